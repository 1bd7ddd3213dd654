/*
 * Locks the screen when the app's device-admin receiver is active, and otherwise opens
 * DeviceAdminActivity. lockOrRequestAdmin sets devicePolicyManager and adminComponent, so
 * lockScreen depends on it running first.
 */
package device.settings;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.branonia.easytouch.DeviceAdminActivity;
import com.branonia.service.EasyTouchDeviceAdminReceiver;

public class ScreenLockController {
    private ComponentName adminComponent;
    private Context context;
    private DevicePolicyManager devicePolicyManager;

    public ScreenLockController(Context context)
    {
        this.context = context;
    }

    private void lockScreen()
    {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard lock is tagged with the app's package name.
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock(context.getPackageName());
        if(keyguardLock != null)
        {
            keyguardLock.disableKeyguard();

            devicePolicyManager.lockNow();
        }

        // This runs whether or not a keyguard lock was obtained.
        devicePolicyManager.lockNow();

        if (keyguardLock != null) {
            // The keyguard that was disabled above is turned back on after locking.
            keyguardLock.reenableKeyguard();
        }
    }

    public void lockOrRequestAdmin()
    {
        // The manager and the component are set again on every call.
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, EasyTouchDeviceAdminReceiver.class);

        // lockNow is only allowed for an active device admin, so the check comes before locking.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            lockScreen();
        }
        else
        {
            // Without admin rights, the admin activity is started in a new task.
            Intent intent = new Intent(context, DeviceAdminActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }
}
