package com.ixderia.iroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import dashcam.Dashcam;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {
    private Dashcam cam;

    @After
    public void stop() {
        if (cam != null) cam.stop();
    }

    private static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d != null && d.isShowing() ? d.findViewById(R.id.ok_msg) : null;
        return msg != null ? msg.getText().toString() : null;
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
        assertTrue(StandIns.waitFor(() -> scan.getCount() == 1, 3000));
        ((EditText) home.findViewById(R.id.edit_home_password)).setText(cam.password);
        scan.performItemClick(null, 0, 0);
        assertTrue(StandIns.waitFor(() -> home.getString(R.string.home_added).equals(dialogText()), 10000));

        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "setting.dat");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
            ArrayAdapters.BBListInfo info = ((DataManager) in.readObject()).getBbLists().get(0);
            assertEquals(StandIns.SSID, info.bbSSID);
            assertEquals(cam.model, info.bbName);
            assertEquals(cam.password, info.bbPassword);
        }
    }

    @Test
    public void connectingShowsTheFrontCameraLive() throws Exception {
        cam = StandIns.startDashcam();
        cam.liveFps = 25;
        StandIns.connectedHome(cam);
        // What the drawing loop posts to the surface (Robolectric's SurfaceView gives no canvas).
        Bitmap screen = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        DataManager.getInstance().getViewThread().setHolder(new SurfaceHolder() {
            public Canvas lockCanvas() { return new Canvas(screen); }
            public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
            public void unlockCanvasAndPost(Canvas canvas) { }
            public void addCallback(Callback callback) { }
            public void removeCallback(Callback callback) { }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int width, int height) { }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
            public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 200); }
            public Surface getSurface() { return null; }
        });
        // Red and green of the front camera's live colour (the 565 picture keeps them exactly);
        // the blue is the frame counter, so a second colour shows that the frames keep coming.
        int front = Dashcam.liveFrameColor(0, 0) >> 8 & 0xffff;
        int[] seen = {0};
        assertTrue(StandIns.waitFor(() -> (seen[0] = screen.getPixel(10, 10)) >>> 8 == (0xff0000 | front), 5000));
        assertTrue(StandIns.waitFor(() -> {
            int pixel = screen.getPixel(10, 10);
            return pixel >>> 8 == (0xff0000 | front) && pixel != seen[0];
        }, 5000));
    }

    @Test
    public void aWrongPasswordShowsTheFailure() throws Exception {
        cam = StandIns.startDashcam();
        HomeActivity home = StandIns.home(cam, "wrong").get();
        home.findViewById(R.id.btn_home_connect).performClick();
        assertTrue(StandIns.waitFor(() -> home.getString(R.string.home_result_fail).equals(dialogText()), 10000));
        assertTrue(home.findViewById(R.id.btn_home_connect).isShown());
    }

    @Test
    public void eachScreenButtonOpensItsScreen() throws Exception {
        cam = StandIns.startDashcam();
        HomeActivity home = StandIns.connectedHome(cam).get();
        home.findViewById(R.id.btn_home_playback).performClick();
        assertEquals(PlayBackListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_home_settings).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        home.findViewById(R.id.btn_home_obd).performClick();
        assertEquals(OBDInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The settings screen's "recordings" result opens the recordings.
        shadowOf(home).receiveResult(settings, 4, null);
        assertEquals(PlayBackListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesLeftForTheHomeShowOnce() {
        HomeActivity.popup_msg = "left for the home";
        HomeActivity.try_once_wificheck = true;
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("left for the home", dialogText());
        assertNull(HomeActivity.popup_msg);
        assertEquals(WiFiNoticeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        HomeActivity.try_once_wificheck = false;
    }
}
