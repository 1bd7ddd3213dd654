/*
 * Exposes two layout resource IDs from the app's R class as constants.
 */
package resource.ids;

import com.branonia.easytouch.R;

public abstract class ThemeIds {

    public static final int PRIMARY_ID = R.layout.theme_primary;
    public static final int SECONDARY_ID = R.layout.theme_secondary;

}
