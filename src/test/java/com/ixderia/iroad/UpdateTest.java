package com.ixderia.iroad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixderia.iroad.network.Protocol;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ftp.FtpStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FtpStandIn ftp;

    @After
    public void stop() {
        if (ftp != null) ftp.stop();
    }

    static FtpStandIn startFtp(File root) throws Exception {
        FtpStandIn ftp = new FtpStandIn(root);
        setFtp(ftp.port);
        return ftp;
    }

    static void setFtp(int port) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString(settingRead.FTP_ADDRESS, "127.0.0.1").putInt(settingRead.FTP_PORT, port).commit();
    }

    private HomeActivity home(String ver) {
        Context ctx = RuntimeEnvironment.getApplication();
        DataManager dm = DataManager.getInstance(ctx);
        ArrayAdapters.BBListInfo bb = new ArrayAdapters.BBListInfo("MODEL", "SERIAL", "pass", 0, false, "IROAD_TEST", 0,
                new Protocol.VERSION_INFO(0, 0, 0, 0), "PFX", 1, false, 0, false, 0, false);
        bb.setVersion(ver);
        dm.getBbLists().clear();
        dm.getBbLists().add(bb);
        dm.setSelectBB(0);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static String dialogText(int id) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(((TextView) d.findViewById(id)).getText());
    }

    @Test
    public void noNewerFirmware() throws Exception {
        ftp = startFtp(tmp.newFolder());
        ftp.version("PFX", "fw_test.bin", "1.2.0.0");
        HomeActivity home = home("1.3.0.0");
        home.checkFirmwareUpdate();
        waitFor(() -> dialogText(R.id.ok_msg) != null);
        assertEquals(home.getString(R.string.popup_firmware_latest), dialogText(R.id.ok_msg));
    }

    @Test
    public void ftpServerUnreachable() throws Exception {
        ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        setFtp(free.getLocalPort());
        free.close();
        HomeActivity home = home("1.0.0.0");
        home.checkFirmwareUpdate();
        waitFor(() -> dialogText(R.id.ok_msg) != null);
        assertEquals(home.getString(R.string.popup_firmware_server_failed), dialogText(R.id.ok_msg));
    }
}
