package com.ixderia.iroad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.ixderia.iroad.network.Protocol;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dashcam.Dashcam;
import ftp.FtpStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] FW = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Dashcam cam;
    private FtpStandIn ftp;

    @After
    public void stop() {
        if (ftp != null) ftp.stop();
        if (cam != null) cam.stop();
    }

    /** The connected home, with the FTP stand-in offering version ver of the dashcam's firmware. */
    private HomeActivity connectedHome(String ver) throws Exception {
        cam = StandIns.startDashcam();
        ftp = StandIns.startFtp(tmp.newFolder());
        ftp.version(cam.fwprefix, "fw_test.bin", ver);
        ftp.firmware(cam.fwprefix, "fw_test.bin", FW, "md5=0123");
        new File(Globals.APP_GET_PATH).mkdirs();
        Context ctx = RuntimeEnvironment.getApplication();
        android.location.LocationManager location = (android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        DataManager dm = DataManager.getInstance(ctx);
        WifiApManager wifi = WifiApManager.getInstance(ctx);
        dm.setWifiApManager(wifi);
        ArrayAdapters.BBListInfo bb = new ArrayAdapters.BBListInfo(cam.model, "SERIAL", cam.password, 0, true,
                StandIns.SSID, 0, new Protocol.VERSION_INFO(), cam.fwprefix, 1, false, 0, false, 0, false);
        bb.setVersion(cam.firmwareVersion);
        dm.getBbLists().add(bb);
        dm.setSelectBB(0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final int[] got = {0};
        wifi.ChangeMessageHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got[0] = msg.arg1;
            }
        });
        wifi.setSSID(StandIns.SSID);
        wifi.connectWifi();
        wifi.connectBB();
        assertTrue(StandIns.waitFor(() -> got[0] == 100, 20000));
        return home;
    }

    private static String dialogText(int id) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null || !d.isShowing() ? null : (TextView) d.findViewById(id);
        return v == null ? null : String.valueOf(v.getText());
    }

    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Checks from the home, takes the offer and gives the update screen its dialog with the result. */
    private UpdateDownActivity update(HomeActivity home) {
        home.checkFirmwareUpdate();
        assertTrue(StandIns.waitFor(() -> dialogText(R.id.okcancel_msg) != null, 10000));
        assertEquals(home.getString(R.string.popup_firmware_update_msg), dialogText(R.id.okcancel_msg));
        click(R.id.okcancel_btn_ok);
        Intent intent = shadowOf(home).getNextStartedActivity();
        UpdateDownActivity update = Robolectric.buildActivity(UpdateDownActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        String updating = update.getString(R.string.popup_firmware_updating);
        String downloading = update.getString(R.string.popup_firmware_downloading);
        assertTrue(StandIns.waitFor(() -> {
            String msg = dialogText(R.id.ok_msg) != null ? dialogText(R.id.ok_msg) : dialogText(R.id.okcancel_msg);
            return msg != null && !msg.equals(updating) && !msg.equals(downloading);
        }, 20000));
        return update;
    }

    private static String storedVersion() {
        Protocol.VERSION_INFO v = DataManager.getInstance().getBbLists().get(0).ver;
        return v.getMajor() + "." + v.getMinor() + "." + v.getPatch() + "." + v.getExt();
    }

    @Test
    public void noNewerFirmware() throws Exception {
        HomeActivity home = connectedHome("1.2.0.0");
        home.checkFirmwareUpdate();
        assertTrue(StandIns.waitFor(() -> dialogText(R.id.ok_msg) != null, 10000));
        assertEquals(home.getString(R.string.popup_firmware_latest), dialogText(R.id.ok_msg));
    }

    @Test
    public void newerFirmwareDownloadedAndUploaded() throws Exception {
        UpdateDownActivity update = update(connectedHome("2.2.0.0"));
        assertEquals(update.getString(R.string.popup_firmware_update_success_msg), dialogText(R.id.ok_msg));
        assertArrayEquals(FW, cam.firmware);
        assertEquals("fw_test.bin", cam.firmwareFileName);
        assertEquals("2.2.0.0", cam.firmwareVersion);
        assertEquals("2.2.0.0", storedVersion());
        assertFalse(new File(Globals.APP_GET_PATH + "fw_test.bin").exists());
    }

    @Test
    public void dashcamRefusesTheVersion() throws Exception {
        HomeActivity home = connectedHome("2.2.0.0");
        cam.firmwareVersion = "2.5.0.0";
        UpdateDownActivity update = update(home);
        assertEquals(update.getString(R.string.popup_firmware_update_fail_msg), dialogText(R.id.ok_msg));
        assertNull(cam.firmware);
        assertFalse(new File(Globals.APP_GET_PATH + "fw_test.bin").exists());
        assertFalse(new File(Globals.APP_GET_PATH + "fw_test.bin.txt").exists());
    }

    @Test
    public void uploadBreaksOffAndTryAgainUploads() throws Exception {
        HomeActivity home = connectedHome("2.2.0.0");
        cam.breakUpload = true;
        UpdateDownActivity update = update(home);
        assertEquals(update.getString(R.string.popup_firmware_update_fail_msg), dialogText(R.id.okcancel_msg));
        assertNull(cam.firmware);
        cam.breakUpload = false;
        click(R.id.okcancel_btn_ok);
        assertTrue(StandIns.waitFor(() -> cam.firmware != null && dialogText(R.id.ok_msg) != null, 20000));
        assertEquals(update.getString(R.string.popup_firmware_update_success_msg), dialogText(R.id.ok_msg));
    }

    @Test
    public void ftpServerUnreachable() throws Exception {
        HomeActivity home = connectedHome("2.2.0.0");
        ftp.stop();
        ftp = null;
        home.checkFirmwareUpdate();
        assertTrue(StandIns.waitFor(() -> dialogText(R.id.ok_msg) != null, 10000));
        assertEquals(home.getString(R.string.popup_firmware_server_failed), dialogText(R.id.ok_msg));
    }
}
