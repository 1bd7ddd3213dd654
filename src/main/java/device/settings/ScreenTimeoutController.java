/*
 * Cycles the screen-off timeout through six fixed durations and writes each one to the system
 * setting. timeoutIndex starts from the current device value. nextTimeout moves it forward and
 * writes the matching duration. readTimeout maps a stored duration back to an index.
 */
package device.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/*
0 - 15 sec
1 - 30 sec
2 - 1 min
3 - 2 min
4 - 5 min
5 - 10 min
*/

public class ScreenTimeoutController {
    private Context context;
    /**
     * This index ranges from 0 to 5 and picks an entry in the table of getTimeoutForIndex.
     */
    private int timeoutIndex;
    ContentResolver resolver;

    public ScreenTimeoutController(Context context)
    {
        this.context = context;

        resolver = context.getContentResolver();

        // The cycle starts from the timeout the device already has.
        timeoutIndex = readTimeout();
    }

    /**
     * For example, 15000 ms gives index 0, 15001 gives 1, and 60000 gives 2. Zero or negative
     * input gives 0. Anything above 600000 falls back to 2, one minute.
     */
    private int toTimeoutIndex(int timeoutMillis)
    {
        if (timeoutMillis <= 15000) {
            return 0;
        } else if (timeoutMillis <= 30000) {
            return 1;
        } else {
            if (timeoutMillis <= 60000) {
                return 2;
            }
            if (timeoutMillis <= 120000) {
                return 3;
            }
            if (timeoutMillis <= 300000) {
                return 4;
            }
            if (timeoutMillis <= 600000) {
                return 5;
            }
            return 2;
        }
    }

    public boolean nextTimeout()
    {
        timeoutIndex++;

        // This wraps around, so index 5 becomes 0 and the next write is 15000 ms.
        if(timeoutIndex == 6) timeoutIndex = 0;

        // A failed write returns false and goes back to the device's real timeout.
        if (!setTimeout(getTimeoutForIndex())) {
            timeoutIndex = readTimeout();
            return false;
        }

        return true;
    }

    public boolean setTimeout(int timeout)
    {
        try {
            // A write that throws, such as one without settings-write permission, is reported as
            // false.
            Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout);
        } catch (Exception ignored) {
            return false;
        }

        return true;
    }

    public int getTimeoutForIndex()
    {
        switch (timeoutIndex) {
            case 0:
                return 15000;
            case 1:
                return 30000;
            case 2:
                return 60000;
            case 3:
                return 120000;
            case 4:
                return 300000;
            case 5:
                return 600000;
            default:
                // An index out of range gives one minute.
                return 60000;
        }
    }

    public int readTimeout()
    {
        // A missing setting defaults to 60000 ms, which gives index 2.
        int timeoutMillis = Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60 * 1000);

        return toTimeoutIndex(timeoutMillis);
    }

    public void openDisplaySettings()
    {
        Intent intent =  new Intent(Settings.ACTION_DISPLAY_SETTINGS);

        try
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Exception ignored)
        {
            intent.setAction(Settings.ACTION_SETTINGS);
            // The fallback is the general settings screen, and the NEW_TASK flag is kept.
            context.startActivity(intent);
        }

    }
}
