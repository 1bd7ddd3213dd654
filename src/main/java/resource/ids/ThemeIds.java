package resource.ids;

public abstract class ThemeIds {

    /**
     * These are compile-time constants, so callers inline them and must be rebuilt when a value
     * changes.
     */
    public static final int PRIMARY_ID = 2131492933;
    public static final int SECONDARY_ID = 2131492934;

}
