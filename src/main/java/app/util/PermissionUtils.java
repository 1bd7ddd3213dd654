package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Overlay permission and the vendor screens (autostart, background start) some manufacturers add.
 */
public abstract class PermissionUtils {
    /**
     * The application context, set by EasyTouchApplication.onCreate for the no-argument checks.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(appContext);
    }

    /**
     * The autostart screen of this device's manufacturer, or null when it has none known.
     */
    private static ComponentName getManufacturerComponent() {
        switch (Build.MANUFACTURER.toLowerCase()) {
            case "xiaomi":
                return new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            case "oppo":
                return new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            case "vivo":
                return new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
            case "huawei":
            case "honor":
                return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            case "letv":
                return new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
            case "asus":
                return new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity");
            default:
                return null;
        }
    }

    /**
     * Opens the vendor screen where there is one; otherwise, or when it is missing on the device,
     * this app's system settings page.
     */
    public static void openManufacturerSettings(Activity activity) {
        ComponentName component = getManufacturerComponent();
        if (component != null) {
            try {
                activity.startActivity(new Intent().setComponent(component));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * Only MIUI asks separately for showing windows while running in the background.
     */
    public static boolean shouldShowBackgroundPopup() {
        return Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
    }

    public static boolean shouldShowManufacturer() {
        return getManufacturerComponent() != null;
    }
}
