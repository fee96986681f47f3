package com.ixderia.iroad;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * Reads settings: the phone's system settings that the Wi-Fi notice depends on, and the app's own
 * addresses of the dashcam and of the firmware server (kept in the "settings" preferences; the
 * defaults are the addresses that the app is made for).
 */
public class settingRead {

    public static final String PREFERENCES = "settings";
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String DEVICE_PORT = "device_port";
    public static final String FTP_ADDRESS = "ftp_address";
    public static final String FTP_PORT = "ftp_port";

    /** The "avoid poor Wi-Fi connections" system setting: 1 when it is on, else 0. */
    public static int isPoorNetworkAvoidanceEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 0) == 1 ? 1 : 0;
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The dashcam's address on its own Wi-Fi. */
    public static String deviceAddress(Context context) {
        return settings(context).getString(DEVICE_ADDRESS, "192.168.1.100");
    }

    /** The dashcam's manager port; its stream port is the next one. */
    public static String devicePort(Context context) {
        return settings(context).getString(DEVICE_PORT, "9091");
    }

    public static String ftpAddress(Context context) {
        return settings(context).getString(FTP_ADDRESS, Globals.FTP_ADDRESS);
    }

    public static int ftpPort(Context context) {
        return settings(context).getInt(FTP_PORT, Globals.FTP_PORT);
    }
}
