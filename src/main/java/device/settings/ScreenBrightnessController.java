/*
 * Maps the system screen brightness to levels 0 to 3, and writes brightness values and modes. The
 * constructor first scales the shared thresholds to the device maximum, which it reads by
 * reflection on PowerManager, and then reads the current level. setBrightness switches to manual
 * mode before it writes a value.
 */
package device.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;

/*
0 - LOW
1 - MID
2 - HIGH
3 - AUTO
*/

public class ScreenBrightnessController {

    /**
     * These thresholds are static and can be changed, so scaling them in one instance changes them
     * for every instance.
     */
    public static int LOW_LEVEL = 60;
    public static int MID_LEVEL = 120;
    public static int HIGH_LEVEL = 180;

    /**
     * The percentages are used only when the device maximum is above 255.
     */
    public static int LOW_PERCENT = 20;
    public static int MID_PERCENT = 50;
    public static int HIGH_PERCENT = 80;

    private final String logTag = "ScreenBrightnessController---";
    private Context context;
    ContentResolver resolver;
    private int currentMode;
    private ArrayList history = new ArrayList();

    public ScreenBrightnessController(Context context)
    {
        this.context = context;
        resolver = context.getContentResolver();

        // This must run before getCurrentLevel, so that bucketing uses the scaled thresholds.
        adjustThresholds();

        currentMode = getCurrentLevel();
    }

    /**
     * Only LOW_LEVEL and HIGH_LEVEL split the buckets. With defaults, raw 60 gives 0, raw 61 gives
     * 1 and raw 180 gives 2.
     */
    private int toBrightnessBucket(int rawBrightness)
    {
        int i = rawBrightness - 1;
        if (i < LOW_LEVEL) {
            return 0;
        } else if (rawBrightness < HIGH_LEVEL) {
            return 1;
        } else {
            return 2;
        }
    }

    private void adjustThresholds()
    {
        // HIGH_LEVEL is the fallback, so when no field is found, max is 180, which is at most 255,
        // and the defaults are kept.
        int max = readBrightnessOn(context, HIGH_LEVEL);
        if (max > 255) {
            // For example, a maximum of 1023 gives HIGH 818, MID 511 and LOW 204, because integer
            // division drops the fractions.
            HIGH_LEVEL = (max * HIGH_PERCENT) / 100;
            MID_LEVEL = (max * MID_PERCENT) / 100;
            LOW_LEVEL = (max * LOW_PERCENT) / 100;
        }
    }

    // GETTERS
    public int getCurrentLevel()
    {
        // A missing mode setting is treated as automatic, which gives level 3.
        if(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        {
            return 3;
        }
        else
        {
            // A missing brightness reads as 0, which falls into level 0.
            int brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0);

            return toBrightnessBucket(brightness);
        }
    }

    public int getRawBrightness()
    {
        try
        {
            // This returns the raw value without bucketing it; a missing setting gives 0.
            return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Settings.SettingNotFoundException e)
        {
            return 0;
        }
    }

    // Reads the hidden maximum brightness constant of the PowerManager
    public int readBrightnessOn(Context context, int defaultVal)
    {
        int brightnessOnValue = defaultVal;

        PowerManager mPower = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(mPower != null)
        {
            // getDeclaredFields lists only the fields of the runtime class itself, not those of
            // its superclasses.
            Field[] fields = mPower.getClass().getDeclaredFields();
            for (Field f : fields) {
                if (f.getName().equals("BRIGHTNESS_ON")) {
                    // The field is not public, so access must be opened before it is read.
                    f.setAccessible(true);

                    try
                    {
                        brightnessOnValue = (int)f.get(mPower);
                    }
                    catch (IllegalAccessException e)
                    {
                        // If the read fails, the caller's default is kept.
                        brightnessOnValue = defaultVal;
                    }
                }
            }
        }

        return brightnessOnValue;
    }

    public boolean isAutoBrightness()
    {
        boolean isOn;

        try {
            // Any failure, a missing setting included, gives false here, while getCurrentLevel
            // treats a missing mode as automatic.
            isOn = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Exception ignored) {
            isOn = false;
        }

        return isOn;
    }

    // SETTERS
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
            // The fallback is the general settings screen; the intent keeps the NEW_TASK flag that
            // was set above.
            intent.setAction(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        }
    }

    public void setBrightness(int value)
    {
        try
        {
            int automaticBrightnessOn = Settings.System.
                    getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

            if(automaticBrightnessOn == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            {
                // Manual mode is set first, so the value written below is not left under automatic
                // control.
                setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }

            // The value is written as given, with no clamping to the thresholds or to the device
            // maximum.
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setBrightnessMode(int mode)
    {
        try
        {
            // Any mode other than automatic is written as manual.
            if(mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
            else
            {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
