package com.ixderia.iroad;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import com.ixderia.iroad.network.Protocol;

import dashcam.Dashcam;
import ftp.FtpStandIn;

/** Starts the stand-ins for a test or the start, and waits for the app's own threads. */
public final class StandIns {
    /** The access point that the dashcam stand-in's Wi-Fi shows. */
    public static final String SSID = Globals.SSID_DEFINE + "STANDIN";

    private StandIns() {
    }

    /**
     * Starts the dashcam stand-in on free loopback ports, points the app's device-address setting
     * at it (and its FTP setting at a closed loopback port, until startFtp) and puts its access point into the phone's scan results, with location on. The app
     * starts anew, as in a new process: the last test's live picture stops, its singletons go.
     */
    public static Dashcam startDashcam() throws Exception {
        DataManager before = DataManager.getInstance();
        if (before != null && before.getViewThread() != null) before.getViewThread().stopThread();
        clear(DataManager.class);
        clear(WifiApManager.class);
        Dashcam cam = new Dashcam();
        int port = cam.start(0), closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(settingRead.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(settingRead.DEVICE_ADDRESS, "127.0.0.1")
                .putString(settingRead.DEVICE_PORT, String.valueOf(port))
                .putString(settingRead.FTP_ADDRESS, "127.0.0.1").putInt(settingRead.FTP_PORT, closed).commit();
        ScanResult ap = new ScanResult();
        ap.SSID = SSID;
        ap.BSSID = "02:00:00:00:00:01";
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(ap));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return cam;
    }

    /**
     * Starts the FTP stand-in on a free loopback port, serving the folder root, and points the
     * app's ftp_address/ftp_port settings at it.
     */
    public static FtpStandIn startFtp(java.io.File root) throws Exception {
        FtpStandIn ftp = new FtpStandIn(root);
        RuntimeEnvironment.getApplication().getSharedPreferences(settingRead.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(settingRead.FTP_ADDRESS, "127.0.0.1")
                .putInt(settingRead.FTP_PORT, ftp.port).commit();
        return ftp;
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

    /**
     * The home with the stand-in registered as the add job leaves it (its BBListInfo selected and
     * saved in setting.dat), the user's password given; the home is started, not yet connected.
     */
    public static ActivityController<HomeActivity> home(Dashcam cam, String password) {
        Context app = RuntimeEnvironment.getApplication();
        DataManager dm = DataManager.getInstance(app);
        ArrayAdapters.BBListInfo info = new ArrayAdapters.BBListInfo(cam.model, "", password, 0, false, SSID, 0,
                new Protocol.VERSION_INFO(), cam.fwprefix, ArrayAdapters.BLACKBOX_CONNECTION_TYPE_WIFI,
                cam.supportEventService, cam.language, cam.supportAdas, -1, cam.supportNightvision);
        info.setVersion(cam.firmwareVersion);
        dm.getBbLists().add(info);
        dm.setSelectBB(dm.getBbLists().size() - 1);
        dm.saveInstanceData(app);
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** The home connected to the stand-in: a click on Connect, then the live picture is on (100 handled). */
    public static ActivityController<HomeActivity> connectedHome(Dashcam cam) {
        ActivityController<HomeActivity> home = home(cam, cam.password);
        home.get().findViewById(R.id.btn_home_connect).performClick();
        if (!waitFor(() -> home.get().findViewById(R.id.home_live).isShown(), 30000))
            throw new AssertionError("the home did not connect");
        return home;
    }

    /** Clicks the view and builds the screen that {@code from} started, which must be {@code screen}. */
    public static <T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }
}
