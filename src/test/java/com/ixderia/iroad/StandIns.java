package com.ixderia.iroad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import dashcam.Dashcam;

/** Starts the stand-ins for a test or the start, and waits for the app's own threads. */
public final class StandIns {
    /** The access point that the dashcam stand-in's Wi-Fi shows. */
    public static final String SSID = Globals.SSID_DEFINE + "STANDIN";

    private StandIns() {
    }

    /**
     * Starts the dashcam stand-in on free loopback ports, points the app's device-address setting
     * at it and puts its access point into the phone's scan results. The app's singletons start
     * anew, as in a new process.
     */
    public static Dashcam startDashcam() throws Exception {
        clear(DataManager.class);
        clear(WifiApManager.class);
        Dashcam cam = new Dashcam();
        int port = cam.start(0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(settingRead.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(settingRead.DEVICE_ADDRESS, "127.0.0.1")
                .putString(settingRead.DEVICE_PORT, String.valueOf(port)).commit();
        ScanResult ap = new ScanResult();
        ap.SSID = SSID;
        ap.BSSID = "02:00:00:00:00:01";
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(ap));
        return cam;
    }

    private static void clear(Class<?> singleton) throws Exception {
        Field f = singleton.getDeclaredField("uniqueInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Waits in real time until the condition holds (false on timeout), meanwhile running the main
     * looper with its clock moving as real time does.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
