/*
 * Opens the system airplane-mode settings screen and reads whether airplane mode is on, using the
 * context it was given.
 */
package device.settings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AirplaneModeToggle {

    private Context context;

    public AirplaneModeToggle(Context context)
    {
        this.context = context;
    }

    public void openAirplaneSettings()
    {
        Intent intent =  new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    // CHECKING
    public boolean isAirplaneModeOn()
    {
        // A missing value reads as 0, which means off; any nonzero value means on.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
