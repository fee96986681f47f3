package com.ixderia.iroad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixderia.iroad.network.Protocol;
import com.ixderia.iroad.network.StreamSocket;

import java.io.File;
import java.time.Duration;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dashcam.Dashcam;
import ftp.FtpStandIn;

/** The firmware update from the connected home's update button against the dashcam and FTP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Nine bytes served as the firmware image; after a successful update the dashcam must hold
     * exactly these bytes.
     */
    private static final byte[] FW = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Dashcam cam;
    private FtpStandIn ftp;
    private Screens screens;

    /**
     * Each field is null-checked because a test may fail before home() sets it, and
     * ftpServerUnreachable stops and clears ftp itself.
     */
    @After
    public void stop() {
        if (screens != null) screens.close();
        if (ftp != null) ftp.stop();
        if (cam != null) cam.stop();
    }

    /** The connected home, with the FTP stand-in offering version ver of the dashcam's firmware; a newer one is offered by itself. */
    private void home(String ver) throws Exception {
        cam = StandIns.startDashcam();
        ftp = StandIns.startFtp(tmp.newFolder());
        // Both files go under the dashcam's own fwprefix, which the dashcam also announces at
        // login.
        ftp.version(cam.fwprefix, "fw_test.bin", ver);
        // The checksum text is passed through as given; dashcamRefusesTheVersion checks that its
        // downloaded ".txt" copy is removed.
        ftp.firmware(cam.fwprefix, "fw_test.bin", FW, "md5=0123");
        screens = new Screens(StandIns.connectedHome(cam));
    }

    /** The offer that comes by itself once the home is connected, put off with "Not now". */
    private void notNow() {
        // Waits for the dialog whose text is exactly the update offer, so the cancel click lands
        // on that dialog and not an earlier one.
        screens.waitUntil(() -> screens.top().getString(R.string.popup_firmware_update_msg).equals(Screens.dialogText()));
        screens.click(R.id.okcancel_btn_cancel);
    }

    /** A click on the home's update button; gives the message that comes back. */
    private String check() {
        screens.click(R.id.btn_home_update);
        // Empty dialog text means no dialog is showing yet.
        screens.waitUntil(() -> !Screens.dialogText().isEmpty());
        return Screens.dialogText();
    }

    /** After "Not now", the button's offer taken; gives the update screen's message with the result. */
    private String update() {
        notNow();
        // After the automatic offer is dismissed, the button must bring up the same offer text.
        assertEquals(screens.top().getString(R.string.popup_firmware_update_msg), check());
        screens.click(R.id.okcancel_btn_ok);
        screens.waitUntil(() -> screens.top() instanceof UpdateDownActivity);
        // the home's live stream has ended: the update screen makes its own link
        screens.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof StreamSocket.VideoStreamThread && t.isAlive()));
        // Robolectric's main looper does not advance time by itself, so the update screen's
        // delayed start runs only once the clock is moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // its start delay
        screens.waitUntil(() -> !Screens.dialogText().isEmpty());
        return Screens.dialogText();
    }

    private static String storedVersion() {
        Protocol.VERSION_INFO v = DataManager.getInstance().getBbLists().get(0).ver;
        return v.getMajor() + "." + v.getMinor() + "." + v.getPatch() + "." + v.getExt();
    }

    @Test
    public void noNewerFirmware() throws Exception {
        // The offered version is meant to be no newer than the dashcam's, so the button reports
        // the firmware is already the latest.
        home("1.2.0.0");
        assertEquals(screens.top().getString(R.string.popup_firmware_latest), check());
    }

    @Test
    public void newerFirmwareDownloadedAndUploaded() throws Exception {
        home("2.2.0.0");
        assertEquals(screens.top().getString(R.string.popup_firmware_update_success_msg), update());
        assertArrayEquals(FW, cam.firmware);
        assertEquals("fw_test.bin", cam.firmwareFileName);
        assertEquals("2.2.0.0", cam.firmwareVersion);
        assertEquals("2.2.0.0", storedVersion());
        // The downloaded image must be deleted from the app's download folder once it has been
        // uploaded.
        assertFalse(new File(Globals.APP_GET_PATH + "fw_test.bin").exists());
    }

    @Test
    public void dashcamRefusesTheVersion() throws Exception {
        home("2.2.0.0");
        cam.firmwareVersion = "2.5.0.0";
        assertEquals(screens.top().getString(R.string.popup_firmware_update_fail_msg), update());
        assertNull(screens.view(R.id.okcancel_btn_ok));                   // OK only
        assertNull(cam.firmware);
        assertFalse(new File(Globals.APP_GET_PATH + "fw_test.bin").exists());
        assertFalse(new File(Globals.APP_GET_PATH + "fw_test.bin.txt").exists());
    }

    @Test
    public void uploadBreaksOffAndTryAgainUploads() throws Exception {
        home("2.2.0.0");
        // The dashcam reports the upload short, so the first attempt fails and nothing is
        // committed.
        cam.breakUpload = true;
        assertEquals(screens.top().getString(R.string.popup_firmware_update_fail_msg), update());
        assertNull(cam.firmware);
        cam.breakUpload = false;
        screens.click(R.id.okcancel_btn_ok);                              // Try again
        // Waits for both the committed image and the result dialog, since the two can arrive at
        // different moments.
        screens.waitUntil(() -> cam.firmware != null && !Screens.dialogText().isEmpty());
        assertEquals(screens.top().getString(R.string.popup_firmware_update_success_msg), Screens.dialogText());
    }

    @Test
    public void leavingTheUpdateScreenAndComingBackItStillHearsTheWifi() throws Exception {
        home("2.2.0.0");
        notNow();
        check();
        screens.click(R.id.okcancel_btn_ok);
        screens.waitUntil(() -> screens.top() instanceof UpdateDownActivity);
        // Counts the receivers registered for connectivity changes; leaving and returning must
        // neither drop nor duplicate the screen's registration.
        IntSupplier heard = () -> shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size();
        int before = heard.getAsInt();
        // Simulates leaving the update screen and coming back, without destroying it.
        screens.topController().pause().stop();
        screens.topController().restart().resume();
        assertEquals(before, heard.getAsInt());
        screens.waitUntil(() -> !Screens.dialogText().isEmpty());
        assertEquals(screens.top().getString(R.string.popup_firmware_update_success_msg), Screens.dialogText());
    }

    @Test
    public void dashcamRefusingTheLoginIsShown() throws Exception {
        home("2.2.0.0");
        // Every login is refused as too many logins, and the update screen must report a
        // connection failure.
        cam.loginError = -50;
        assertEquals(screens.top().getString(R.string.popup_connection_failed), update());
    }

    @Test
    public void ftpServerUnreachable() throws Exception {
        home("2.2.0.0");
        notNow();
        ftp.stop();
        // Cleared so that stop() in @After does not stop the server a second time.
        ftp = null;
        assertEquals(screens.top().getString(R.string.popup_firmware_server_failed), check());
    }
}
