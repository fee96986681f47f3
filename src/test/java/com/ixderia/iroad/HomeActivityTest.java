/*
 * Runs the home screen under Robolectric against a dashcam started by StandIns, covering adding a
 * dashcam, renaming and deleting it, reconnecting after the settings screen, the live picture, a
 * wrong password, the screen buttons and messages left for the home. Most tests put their dashcam
 * in the field cam, and stop() shuts it down after each test whatever the outcome. Results that
 * arrive later are polled with StandIns.waitFor or Screens.waitUntil under a time limit instead of
 * being asserted at once. What the app wrote to disk is read back through saved().
 */
package com.ixderia.iroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;

import dashcam.Dashcam;
import host.ShadowSurfaceDisplay;

/**
 * Native graphics lets getPixel on the bitmaps the surface shows return the drawn colours, which
 * the live-picture tests compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {
    private Dashcam cam;

    @After
    public void stop() {
        // Null in the tests that start no dashcam, such as launcherOpens.
        if (cam != null) cam.stop();
    }

    @Test
    public void launcherOpens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(home.getWindow().getDecorView());
    }

    @Test
    public void addingADashcamStoresItInSettingDat() throws Exception {
        cam = StandIns.startDashcam();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_home_add).performClick();
        ListView scan = home.findViewById(R.id.list_home_scan);
        // The scan list must show exactly one entry within 10 s before its first row can be
        // clicked.
        assertTrue(StandIns.waitFor(() -> scan.getCount() == 1, 10000));
        ((EditText) home.findViewById(R.id.edit_home_password)).setText(cam.password);
        // The password field is filled before the row click, and the stored entry's password is
        // checked against it below.
        scan.performItemClick(null, 0, 0);
        assertTrue(StandIns.waitFor(() -> home.getString(R.string.home_added).equals(Screens.dialogText()), 10000));

        // Read back from the file, not from memory, so this proves the entry was written to
        // setting.dat.
        ArrayAdapters.BBListInfo info = saved().getBbLists().get(0);
        assertEquals(StandIns.SSID, info.bbSSID);
        assertEquals(cam.model, info.bbName);
        assertEquals(cam.password, info.bbPassword);
    }

    /**
     * Deserialises the whole DataManager from setting.dat in the app's files directory; it throws
     * if the file was never written.
     */
    private static DataManager saved() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "setting.dat");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (DataManager) in.readObject();
        }
    }

    @Test
    public void renamingAndDeletingWhileLiveAreSaved() throws Exception {
        cam = StandIns.startDashcam();
        HomeActivity home = StandIns.connectedHome(cam).get();
        home.findViewById(R.id.btn_home_nickname).performClick();
        assertTrue(StandIns.waitFor(() -> home.findViewById(R.id.bb_nickname).isShown(), 10000));
        EditText nickname = home.findViewById(R.id.bb_nickname);
        nickname.setText("Car");
        // The Done action commits the nickname, and the file is checked right after with no wait,
        // so the save must already have happened.
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Car", saved().getBbLists().get(0).bbNickname);

        home.findViewById(R.id.btn_home_delete).performClick();
        // The delete button first shows the bb_check confirmation; clicking it removes the only
        // entry, which leaves the saved list empty.
        assertTrue(StandIns.waitFor(() -> home.findViewById(R.id.bb_check).isShown(), 10000));
        home.findViewById(R.id.bb_check).performClick();
        assertTrue(saved().getBbLists().isEmpty());
    }

    @Test
    public void backFromTheSettingsTheHomeConnectsAgain() throws Exception {
        cam = StandIns.startDashcam();
        Screens screens = new Screens(StandIns.connectedHome(cam));
        screens.click(R.id.btn_home_settings);
        // Waiting for rows in the settings list means the settings screen has finished loading
        // before back is pressed.
        screens.waitUntil(() -> screens.top() instanceof SettingsActivity
                && ((ListView) screens.view(R.id.settings_list)).getChildCount() > 0);
        screens.top().onBackPressed();
        // The settings screen drops the link as it closes; the home makes it again.
        screens.waitUntil(() -> screens.top() instanceof HomeActivity && DataManager.getInstance().isConnected()
                && screens.top().findViewById(R.id.home_live).isShown());
        // Each join replaces the app's request for the Wi-Fi network; they do not pile up.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one network callback is registered once the home has reconnected.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        screens.close();
    }

    @Test
    public void connectingShowsTheFrontCameraLiveAndTheSwitchTheRear() throws Exception {
        cam = StandIns.startDashcam();
        cam.liveFps = 25;
        HomeActivity home = StandIns.connectedHome(cam).get();
        // What the drawing loop posts to the surface, as the display shows it.
        ShadowSurfaceDisplay display = Shadow.extract(home.findViewById(R.id.home_surface));
        // Reads the pixel at (10, 10) of the last picture the display showed, or 0 before the
        // first one.
        IntSupplier pixel = () -> display.getShown() == null ? 0 : display.getShown().getPixel(10, 10);
        // Red and green of the front camera's live colour (the 565 picture keeps them exactly);
        // the blue is the frame counter, so a second colour shows that the frames keep coming.
        int front = Dashcam.liveFrameColor(0, 0) >> 8 & 0xffff;
        int[] seen = {0};
        // An opaque pixel 0xFFRRGGBB shifted right by 8 without sign becomes 0x00FFRRGG, so it
        // matches 0xFF0000 | front only when alpha, red and green all agree; the match is kept in
        // seen[0].
        assertTrue(StandIns.waitFor(() -> (seen[0] = pixel.getAsInt()) >>> 8 == (0xff0000 | front), 10000));
        assertTrue(StandIns.waitFor(() -> {
            int now = pixel.getAsInt();
            // The same red and green with a different whole value means the blue byte, the frame
            // counter, has moved on.
            return now >>> 8 == (0xff0000 | front) && now != seen[0];
        }, 5000));
        home.findViewById(R.id.btn_home_channel).performClick();
        // The rear camera's green (0xC0, about 0xBE after 565) against the front's 0x20.
        int rear = Dashcam.liveFrameColor(1, 0) >> 8 & 0xff;
        // The tolerance of 8 absorbs the 565 rounding of the green.
        assertTrue(StandIns.waitFor(() -> Math.abs((pixel.getAsInt() >> 8 & 0xff) - rear) < 8, 10000));
    }

    @Test
    public void aFullHdLivePictureIsDrawnWhole() throws Exception {
        cam = StandIns.startDashcam();
        // A full HD width, so the test checks that a picture this wide is still drawn over the
        // whole screen.
        cam.liveWidth = 1920;
        HomeActivity home = StandIns.connectedHome(cam).get();
        ShadowSurfaceDisplay display = Shadow.extract(home.findViewById(R.id.home_surface));
        // The picture spans the screen's longer side; its right half (the decoder stand-in paints it
        // in the inverse colour: green 0xDF against the front camera's 0x20) starts in the middle.
        DataManager dm = DataManager.getInstance();
        // Half the longer side of the screen: where the picture's right half must begin if the
        // picture spans that side.
        int middle = Math.max(dm.getDeviceWidth(), dm.getDeviceHeight()) / 2;
        IntUnaryOperator green = x -> display.getShown() == null ? 0 : display.getShown().getPixel(x, 10) >> 8 & 0xff;
        // Samples 10 pixels on each side of the middle, for example 950 and 970 when the longer
        // side is 1920: a front-camera green on the left and the inverse green on the right show
        // that the picture is neither cropped nor shifted.
        assertTrue(StandIns.waitFor(() -> green.applyAsInt(middle - 10) < 0x40 && green.applyAsInt(middle + 10) > 0xC0, 10000));
    }

    @Test
    public void aWrongPasswordShowsTheFailure() throws Exception {
        cam = StandIns.startDashcam();
        // Opens the home set up with a wrong password; it does not connect until the button below
        // is clicked.
        HomeActivity home = StandIns.home(cam, "wrong").get();
        home.findViewById(R.id.btn_home_connect).performClick();
        assertTrue(StandIns.waitFor(() -> home.getString(R.string.home_result_fail).equals(Screens.dialogText()), 10000));
        // The connect button is still shown after the failure, so another attempt can be made.
        assertTrue(home.findViewById(R.id.btn_home_connect).isShown());
    }

    @Test
    public void eachScreenButtonOpensItsScreen() throws Exception {
        cam = StandIns.startDashcam();
        HomeActivity home = StandIns.connectedHome(cam).get();
        home.findViewById(R.id.btn_home_playback).performClick();
        // getNextStartedActivity takes intents off the queue in order, so each assertion checks
        // the screen started by the click just before it.
        assertEquals(PlayBackListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_home_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_home_obd).performClick();
        assertEquals(OBDInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSettingsPlayButtonOpensTheLoadedRecordings() throws Exception {
        cam = StandIns.startDashcam();
        // Two recordings, so the playback list reached through the settings screen must show both
        // of them.
        cam.addRecording(0, "2024-05-01 10:00:00", 300, 300);
        cam.addRecording(1, "2024-05-02 10:00:00", 300, 300);
        Screens screens = new Screens(StandIns.connectedHome(cam));
        screens.click(R.id.btn_home_settings);
        screens.waitUntil(() -> screens.top() instanceof SettingsActivity
                && ((ListView) screens.view(R.id.settings_list)).getChildCount() > 0);
        screens.click(R.id.btn_play);
        // The settings screen drops the link as it closes; the home makes it again, then opens the recordings.
        screens.waitUntil(() -> screens.top() instanceof PlayBackListActivity
                && ((ListView) screens.view(R.id.playback_list)).getCount() == 2 + 2);   // header and footer
        screens.close();
    }

    @Test
    public void messagesLeftForTheHomeShowOnce() {
        // These static fields are set before the activity is built so that the new home picks them
        // up.
        HomeActivity.popup_msg = "left for the home";
        HomeActivity.try_once_wificheck = true;
        // Turns the poor-network setting on, so settingRead.isPoorNetworkAvoidanceEnabled returns
        // 1 for the Wi-Fi check.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("left for the home", Screens.dialogText());
        // The home clears the message once it has shown it, so a later home does not show it
        // again.
        assertNull(HomeActivity.popup_msg);
        assertEquals(WiFiNoticeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Static state outlives this test, so the flag is set back to keep other tests from
        // getting the Wi-Fi notice.
        HomeActivity.try_once_wificheck = false;
    }
}
