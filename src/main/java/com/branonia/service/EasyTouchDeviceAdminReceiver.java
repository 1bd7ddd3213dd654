package com.branonia.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin (force-lock policy, res/xml/device_admin.xml) that ScreenLockController needs
 * for lockNow.
 */
public class EasyTouchDeviceAdminReceiver extends DeviceAdminReceiver {
}
