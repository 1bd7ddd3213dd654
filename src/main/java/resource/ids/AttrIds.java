/*
 * Holds a one-element array of attribute resource IDs and a zero constant.
 */
package resource.ids;

public abstract class AttrIds {
    public static final int[] ATTR_IDS = new int[]{2130968956};
    public static final int NONE_VALUE = 0;
}
