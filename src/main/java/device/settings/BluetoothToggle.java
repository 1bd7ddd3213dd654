package device.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtils;

public class BluetoothToggle {

    private Context context;
    private BluetoothAdapter adapter;

    public BluetoothToggle(Context context)
    {
        this.context = context;

        // This is null on devices without Bluetooth, which the methods below read as off.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void openBluetoothSettings()
    {
        Intent intent =  new Intent("android.settings.BLUETOOTH_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    // CHECKING
    public int isBluetoothEnabled()
    {
        // Returns 1 for on and 0 for off, the same encoding setBluetoothEnabled takes.
        return (adapter != null && adapter.isEnabled()) ? 1 : 0;
    }

    // TOGGLE
    public void setBluetoothEnabled(int enable)
    {
        // Without Bluetooth or the connect permission the request is dropped silently.
        if (adapter == null || !AppUtils.hasBluetoothConnectPermission(context)) {
            return;
        }

        // Only 0 disables; any other value enables.
        if(enable == 0)
        {
            adapter.disable();
        }
        else
        {
            adapter.enable();
        }
    }
}
