/*
 * Static lookups of the serial number, the Wi-Fi MAC address and the Android ID, each read fresh
 * from the platform through the AppContext context.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import core.AppContext;

/**
 * The device's identifiers; a lookup that the device refuses throws.
 */
public class DeviceIds {

    /**
     * Build.getSerial needs a phone-state permission and throws SecurityException without it; the
     * annotation only silences the lint check.
     */
    @SuppressLint("MissingPermission")
    public static String getSerialNumber() {
        return Build.getSerial();
    }

    public static String getMacAddress() {
        WifiManager wifi = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
