/*
 * Reads and writes the system accelerometer-rotation setting through the given context's content
 * resolver.
 */
package device.settings;

import android.content.Context;
import android.provider.Settings;

public class AutoRotationController {
    private Context context;

    public AutoRotationController(Context context)
    {
        this.context = context;
    }

    public int getAutoRotation()
    {
        try {
            // This overload throws when the setting is missing; the catch logs it and the method
            // falls through to return 0.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        }
        catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void setAutoRotation(int isOn)
    {
        // The int is stored as is, so callers pass 1 to turn rotation on and 0 to turn it off.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, isOn);
    }
}
