/*
 * Static helpers for an overlay app: opening the store, other apps and the privacy page; starting
 * services; permission and device checks; bug reports by email; and naming media codec constants
 * and finding encoders. The codec naming code shares four public lookup tables that map a
 * constant's int value to its field name. The lookup methods fill these tables lazily by
 * reflection on first use, and parseProfileLevel reverses the mapping. findEncodersAsync runs
 * findEncodersByType on a background task and hands the array to an EncodersCallback.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.branonia.datamodel.ActionItem;
import com.branonia.easytouch.EasyTouchApplication;
import com.branonia.easytouch.R;
import com.jaredrummler.android.device.DeviceName;
import com.branonia.util.dpreference.AppSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class AppUtils {
    /**
     * Log tag shared by the service-start and encoder-search logging below.
     */
    private static String TAG = "Utils---";
    /**
     * Each table maps a constant's int value to its field name, filled lazily from the codec
     * classes' public fields. aacProfiles holds the AACObject profile names.
     */
    public static SparseArray aacProfiles = new SparseArray();
    public static SparseArray avcProfiles = new SparseArray();
    public static SparseArray avcLevels = new SparseArray();
    public static SparseArray colorFormats = new SparseArray();

    /**
     * A null packageName falls back to this app's own store listing.
     */
    public static void openPlayStore(Context context, String packageName) {
        if (packageName == null) {
            packageName = "cleanerstudio.easytouch.virtualhomebutton";
        }
        String url = "https://play.google.com/store/apps/details?id=" + packageName;
        // If the store app is installed, its own launch intent is turned into a VIEW of the
        // details link so the store app opens it directly. An exception there ends the call
        // without trying the generic intent below.
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
        if (launchIntentForPackage != null) {
            launchIntentForPackage.setAction("android.intent.action.VIEW");
            launchIntentForPackage.setData(Uri.parse(url));
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                context.startActivity(launchIntentForPackage);
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        // Without the store app, a plain VIEW intent lets any handler of the web link, such as a
        // browser, open the page. NEW_TASK is added because the context may not be an Activity.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public static void sendLocalBroadcast(String action, Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * Changes both the process-wide default locale and the Resources configuration, so strings
     * loaded from this context afterwards use the new locale.
     */
    public static void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    public static void sendBugReport(Context context) {
        try {
            // The device lookup is asynchronous and its callback builds the report. Only an
            // exception thrown while starting the request reaches the catch, which sends a plain
            // email with a subject and no device details.
            DeviceName.with(context).request((deviceInfo, exc) -> sendDeviceReport(context, deviceInfo, exc));
        } catch (Exception ignored) {
            // A SENDTO intent with a mailto URI limits the chooser to email apps.
            Intent intent = new Intent("android.intent.action.SENDTO");
            intent.setData(Uri.parse("mailto:support@example.com"));
            intent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.app_name) + " Report");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name) + " Report"));
        }
    }

    /**
     * An app with no launch intent, usually one that is not installed, is sent to its store page
     * instead.
     */
    public static void openApp(Context context, String packageName) {
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntentForPackage == null) {
            openPlayStore(context, packageName);
            return;
        }
        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launchIntentForPackage);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.error_already_exit, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From API 26 on, startForegroundService is used, which obliges the started service to call
     * startForeground soon after. Any failure, such as background start limits, is only logged.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to start service");
        }
    }

    /**
     * Returns the constant's field name, for example a COLOR_ name, or the hex form of an unnamed
     * value, so 255 with no matching constant becomes "0xff".
     */
    public static String getColorFormatName(int colorFormat) {
        if (colorFormats.size() == 0) {
            initColorFormatNames();
        }
        int indexOfKey = colorFormats.indexOfKey(colorFormat);
        if (indexOfKey >= 0) {
            return (String) colorFormats.valueAt(indexOfKey);
        }
        return "0x" + Integer.toHexString(colorFormat);
    }

    public static String profileLevelToString(MediaCodecInfo.CodecProfileLevel profileLevel) {
        // Both tables are refilled together when either is empty, because a single reflection pass
        // fills all profile and level tables.
        if (avcProfiles.size() == 0 || avcLevels.size() == 0) {
            initProfileLevelNames();
        }
        int indexOfKey = avcProfiles.indexOfKey(profileLevel.profile);
        String levelName = null;
        // Each half falls back to its decimal value when unnamed. An unnamed profile 12345 whose
        // level has a name prints as "12345-" followed by that level name.
        String profileName = indexOfKey < 0 ? null : (String) avcProfiles.valueAt(indexOfKey);
        int indexOfKey2 = avcLevels.indexOfKey(profileLevel.level);
        if (indexOfKey2 >= 0) {
            levelName = (String) avcLevels.valueAt(indexOfKey2);
        }
        if (profileName == null) {
            profileName = String.valueOf(profileLevel.profile);
        }
        if (levelName == null) {
            levelName = String.valueOf(profileLevel.level);
        }
        return profileName + "-" + levelName;
    }

    /**
     * Inverse of profileLevelToString. Returns null when the text cannot be parsed or the profile
     * resolves to zero or less.
     */
    public static MediaCodecInfo.CodecProfileLevel parseProfileLevel(String text) {
        MediaCodecInfo.CodecProfileLevel result = null;
        String levelPart;
        if (avcProfiles.size() == 0 || avcLevels.size() == 0 || aacProfiles.size() == 0) {
            initProfileLevelNames();
        }
        // Format is "<profile>-<level>", the level part being optional
        int indexOf = text.indexOf('-');
        String profilePart = text;
        // Requiring indexOf > 0 means a leading dash stays in the profile part, so "-5" parses as
        // profile -5 and is rejected below.
        if (indexOf > 0) {
            profilePart = text.substring(0, indexOf);
            levelPart = text.substring(indexOf + 1);
        } else {
            levelPart = null;
        }
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        // Names are looked up in the table matching their prefix. An unknown name yields -1 from
        // findKeyByValue, which the final check rejects.
        if (profilePart.startsWith("AVC")) {
            profileLevel.profile = findKeyByValue(avcProfiles, profilePart);
        } else if (profilePart.startsWith("AAC")) {
            profileLevel.profile = findKeyByValue(aacProfiles, profilePart);
        } else {
            try {
                profileLevel.profile = Integer.parseInt(profilePart);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        // With no level part, level stays at the object's default of 0, which the >= 0 check
        // accepts. "5" therefore gives profile 5, level 0.
        if (levelPart != null) {
            if (levelPart.startsWith("AVC")) {
                profileLevel.level = findKeyByValue(avcLevels, levelPart);
            } else {
                try {
                    profileLevel.level = Integer.parseInt(levelPart);
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        }
        if (profileLevel.profile > 0 && profileLevel.level >= 0) {
            result = profileLevel;
        }
        return result;
    }

    /**
     * Names come out in SparseArray index order, which is ascending by constant value.
     */
    public static String[] getAacProfileNames() {
        if (aacProfiles.size() == 0) {
            initProfileLevelNames();
        }
        int i = 0;
        String[] names = new String[aacProfiles.size()];
        while (i < aacProfiles.size()) {
            names[i] = (String) aacProfiles.valueAt(i);
            i++;
        }
        return names;
    }

    /**
     * True when WRITE_EXTERNAL_STORAGE is not granted. Unlike hasStoragePermission, there is no
     * SDK-level shortcut here.
     */
    public static boolean isStoragePermissionDenied(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;
    }

    public static String[] getCodecNames(MediaCodecInfo[] codecInfos) {
        String[] names = new String[codecInfos.length];
        for (int i = 0; i < codecInfos.length; i++) {
            names[i] = codecInfos[i].getName();
        }
        return names;
    }

    /**
     * Linear scan that returns the first non-null ActionItem whose action matches, or null when
     * none does. Entries that are not ActionItems would fail the cast.
     */
    public static ActionItem findActionItem(int action, ArrayList items) {
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ActionItem actionItem = (ActionItem) it.next();
            if (actionItem != null && actionItem.getAction() == action) {
                return actionItem;
            }
        }
        return null;
    }

    public static MediaCodecInfo[] findEncodersByType(String mimeType) {
        // ALL_CODECS includes secure and tunneled codecs as well as regular ones.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        List<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo mediaCodecInfo : mediaCodecList.getCodecInfos()) {
            if (mediaCodecInfo.isEncoder()) {
                try {
                    Log.d(TAG, "findEncodersByType: info : " + mediaCodecInfo.getName());
                    // getCapabilitiesForType throws IllegalArgumentException when the codec does
                    // not support the MIME type, so the catch skips such encoders. Only encoders
                    // that return capabilities are added.
                    MediaCodecInfo.CodecCapabilities capabilitiesForType = mediaCodecInfo.getCapabilitiesForType(mimeType);
                    Log.d(TAG, "findEncodersByType: cap : " + capabilitiesForType.toString());
                } catch (IllegalArgumentException ignored) {
                    Log.d(TAG, "findEncodersByType: info exception : " + mediaCodecInfo.getName());
                    continue;
                }
                Log.d(TAG, "findEncodersByType: add info : " + mediaCodecInfo.getName());
                encoders.add(mediaCodecInfo);
            }
        }
        return encoders.toArray(new MediaCodecInfo[encoders.size()]);
    }

    /**
     * Returns at once. The callback receives the encoder array later on the main thread through
     * EncodersTask.
     */
    public static void findEncodersAsync(String mimeType, EncodersCallback encodersCallback) {
        new EncodersTask(encodersCallback).execute(mimeType);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Reads the platform's own navigation_bar_height dimension by name. It returns 0 when that
        // resource does not exist, which getIdentifier reports as 0.
        int identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (identifier > 0) {
            return resources.getDimensionPixelSize(identifier);
        }
        return 0;
    }

    /**
     * Prefers the instance held by the application class. Until that is set, each call builds a
     * new AppSettings over the same named preferences file.
     */
    public static AppSettings getPrefs(Context context) {
        AppSettings settings = EasyTouchApplication.settings;
        if (settings != null) {
            return settings;
        }
        return new AppSettings(context, "cleanerstudio.easytouch.virtualhomebutton.pref");
    }

    public static String getScreenshotDirectory() {
        // Builds a path under the public Movies directory without creating the folder.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/Screenshots";
    }

    public static int getOverlayWindowType() {
        // Overlays use TYPE_PHONE below API 26 and TYPE_APPLICATION_OVERLAY from 26 on, the only
        // overlay type allowed for apps from that level.
        return Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    private static void initColorFormatNames() {
        for (Field field : MediaCodecInfo.CodecCapabilities.class.getFields()) {
            // static or final fields only
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) {
                String name = field.getName();
                if (name.startsWith("COLOR_")) {
                    try {
                        // getInt(null) reads the field as a static value. When two fields share a
                        // value, the later one's name replaces the earlier one.
                        colorFormats.put(field.getInt(null), name);
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
    }

    private static void initProfileLevelNames() {
        for (Field field : MediaCodecInfo.CodecProfileLevel.class.getFields()) {
            // static or final fields only
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) {
                String name = field.getName();
                // The name prefix picks the target table. Fields matching none of the three
                // prefixes are ignored.
                SparseArray sparseArray = name.startsWith("AVCProfile") ? avcProfiles : name.startsWith("AVCLevel") ? avcLevels : name.startsWith("AACObject") ? aacProfiles : null;
                if (sparseArray != null) {
                    try {
                        sparseArray.put(field.getInt(null), name);
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
    }

    public static boolean isAccessibilityServiceEnabled(Context context, Class serviceClass) {
        // The secure setting holds the enabled services as package/class component names joined by
        // colons. The substring check looks for this app's entry for serviceClass.
        String enabledServices = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
        if (enabledServices != null) {
            return enabledServices.contains(context.getPackageName() + "/" + serviceClass.getName());
        }
        return false;
    }

    public static boolean hasAudioPermissions(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        // Both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS must be granted. Below API 23, permissions
        // are granted at install, hence the early true.
        return context.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission("android.permission.MODIFY_AUDIO_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBluetoothConnectPermission(Context context) {
        // BLUETOOTH_CONNECT exists only from API 31, so earlier versions report it as granted.
        if (Build.VERSION.SDK_INT < 31) {
            return true;
        }
        return context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return context.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        // From API 33 on, the method returns true even when the write permission is denied,
        // because the final line reports every 33+ device as having storage access.
        if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return Build.VERSION.SDK_INT >= 33;
    }

    public static boolean isHuawei() {
        // Checks a lowercase form of the manufacturer string. Any Throwable, such as a null
        // manufacturer, yields false.
        try {
            return Build.MANUFACTURER.toLowerCase().contains("huawei");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isProVersion(AppSettings appSettings) {
        // Reads the pro flag from the given settings, defaulting to false when it is absent.
        return PrefsHelper.getBoolean(appSettings, "key_assistive_touch_pro_version", false);
    }

    public static boolean hasNotificationPermission(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions return
        // true.
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        }
        return context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Compares only the class name of each running service, not its package. The list the
        // platform returns may be limited to this app's own services.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reverse lookup by linear scan that returns the key of the first equal value, or -1 when none
     * matches. parseProfileLevel treats -1 as a failed lookup.
     */
    private static int findKeyByValue(SparseArray sparseArray, Object value) {
        int size = sparseArray.size();
        for (int i = 0; i < size; i++) {
            Object valueAt = sparseArray.valueAt(i);
            if (valueAt == value || valueAt.equals(value)) {
                return sparseArray.keyAt(i);
            }
        }
        return -1;
    }

    /**
     * Callback target for the device-name request. It puts the device fields, SDK level and a
     * fixed app-version line into the email body, ending with a prompt for the user to describe
     * the problem.
     */
    private static void sendDeviceReport(Context context, DeviceName.DeviceInfo deviceInfo, Exception exc) {
        String manufacturer = deviceInfo.manufacturer;
        String marketName = deviceInfo.marketName;
        String model = deviceInfo.model;
        String codename = deviceInfo.codename;
        String deviceName = deviceInfo.getName();
        int sdkVersion = Build.VERSION.SDK_INT;
        StringBuilder sb = new StringBuilder("Device info:\n");
        sb.append("App version: 17 - 1.1.17\n");
        sb.append("Manufacturer: " + manufacturer + "\n");
        sb.append("MarketName: " + marketName + "\n");
        sb.append("Model: " + model + "\n");
        sb.append("Codename: " + codename + "\n");
        sb.append("DeviceName:" + deviceName + "\n");
        sb.append("Version SDK: " + sdkVersion + "\n");
        sb.append("Your problem detail:  ");
        String body = sb.toString();
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:support@example.com"));
        intent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.app_name) + " Report");
        intent.putExtra("android.intent.extra.TEXT", body);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name) + " Report"));
    }

    public static void openPrivacyPolicy(Context context) {
        // NEW_TASK lets a non-Activity context start the browser. Failure to start shows the same
        // toast as openApp.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://policy.example/2021/09/assistive-touch-policy.html"));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.error_already_exit, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs findEncodersByType for the first MIME type on AsyncTask's background thread.
     * onPostExecute then passes the result to the callback on the main thread.
     */
    public static final class EncodersTask extends AsyncTask<String, Void, MediaCodecInfo[]> {
        private EncodersCallback callback;

        EncodersTask(EncodersCallback encodersCallback) {
            this.callback = encodersCallback;
        }

        /**
         * Only mimeTypes[0] is used, so execute needs at least one argument, and any others are
         * ignored.
         */
        protected MediaCodecInfo[] encodersFor(String... mimeTypes) {
            return AppUtils.findEncodersByType(mimeTypes[0]);
        }

        protected void deliverResult(MediaCodecInfo[] encoders) {
            this.callback.onEncodersFound(encoders);
        }

        @Override
        protected MediaCodecInfo[] doInBackground(String... mimeTypes) {
            return encodersFor(mimeTypes);
        }

        @Override
        protected void onPostExecute(MediaCodecInfo[] encoders) {
            deliverResult(encoders);
        }
    }

    /**
     * Receives the encoders supporting the requested MIME type, an empty array when none do.
     */
    public interface EncodersCallback {
        void onEncodersFound(MediaCodecInfo[] encoders);
    }
}
