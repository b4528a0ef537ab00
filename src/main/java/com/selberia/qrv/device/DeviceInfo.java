package com.selberia.qrv.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Describes this phone for the login: its model, its Android version and its id.
 */
public class DeviceInfo {

    public enum Device {
        DEVICE_VERSION,
        DEVICE_SYSTEM_VERSION
    }

    public static String getDeviceInfo(Context context, Device device) {
        if (device == Device.DEVICE_SYSTEM_VERSION) {
            return Build.VERSION.RELEASE;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
