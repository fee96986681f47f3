package com.ixderia.iroad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import dashcam.Dashcam;
import dashcam.Recording;

/** The recordings screens, from the home, against the dashcam and decoder stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackTest {
    private Dashcam cam;

    @Before
    public void setUp() throws Exception {
        cam = StandIns.startDashcam();
        cam.addRecording(0, "2024-05-01 10:00:00", 300, 300);
        cam.addRecording(1, "2024-05-02 10:00:00", 60, 60);
        cam.addRecording(2, "2024-05-03 10:00:00", 300, 300);
    }

    @After
    public void tearDown() {
        cam.stop();
    }

    /** Interim connect, as the home will do it; then the list screen. */
    private ActivityController<PlayBackListActivity> openList() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataManager dm = DataManager.getInstance(ctx);
        WifiApManager wm = WifiApManager.getInstance(ctx);
        dm.setWifiApManager(wm);
        dm.set_queue_level(4, 1);
        dm.set_frame_rate(3030);
        dm.set_os_1080p(0, 1, false);
        dm.set_InitailizeActivity(false);
        dm.set_auto_disconnect(false);
        dm.getBbLists().add(new ArrayAdapters.BBListInfo("SIMCAM", "S1", cam.password, 0, true, StandIns.SSID, 0, new com.ixderia.iroad.network.Protocol.VERSION_INFO(),
                cam.fwprefix, 0, false, 1, false, 0, false));
        dm.setSelectBB(0);
        int[] got = {0};
        wm.ChangeMessageHandler(new Handler(Looper.getMainLooper(), m -> { if (got[0] == 0) got[0] = m.arg1; return true; }));
        wm.setSSID(StandIns.SSID);
        wm.connectBB();
        assertTrue(StandIns.waitFor(() -> got[0] != 0, 20000));
        assertEquals(100, got[0]);
        ActivityController<PlayBackListActivity> c = Robolectric.buildActivity(PlayBackListActivity.class).setup();
        ListView list = c.get().findViewById(R.id.playback_list);
        assertTrue(StandIns.waitFor(() -> list.getAdapter().getCount() > 2, 10000));
        return c;
    }

    /** Waits until the picture shown is a frame of that recording and camera (the blue byte is the frame number). */
    private static boolean shows(Recording r, int channel) {
        return StandIns.waitFor(() -> {
            DataManagerStructure.DrawImageInfo d = DataManager.getInstance().getBeforeDrawInfo();
            return d != null && (d.getImage().getPixel(0, 0) & 0xFFFFFF00) == (Dashcam.frameColor(r.index, channel, 0) & 0xFFFFFF00);
        }, 8000);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseSeekCameraPrevNext() {
        PlayBackListActivity pbl = openList().get();
        ListView list = pbl.findViewById(R.id.playback_list);
        List<Recording> order = cam.listOrder();
        assertEquals(order.size() + 2, list.getCount());

        list.performItemClick(null, 1, 1);
        assertTrue(shows(order.get(0), 0));

        click(pbl, R.id.btn_play_pause);
        assertTrue(StandIns.waitFor(() -> cam.commands.contains("305 PLAY 0\nCH 1"), 3000));
        click(pbl, R.id.btn_play_pause);
        assertTrue(StandIns.waitFor(() -> cam.commands.get(cam.commands.size() - 1).equals("305 PLAY 1\nCH 1"), 3000));

        click(pbl, R.id.btn_change_channel);
        assertTrue(shows(order.get(0), 1));
        click(pbl, R.id.btn_change_channel);

        click(pbl, R.id.btn_prev);
        assertTrue(shows(order.get(1), 0));
        SeekBar bar = pbl.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        assertTrue(StandIns.waitFor(() -> cam.commands.contains("305 GOTO 30\nPLAY 1\nCH 1"), 3000));
        click(pbl, R.id.btn_next);
        assertTrue(shows(order.get(0), 0));
    }

    @Test
    public void fullScreenInPlaceAndPlayer() {
        cam.supportH265 = false;
        PlayBackListActivity pbl = openList().get();
        ((ListView) pbl.findViewById(R.id.playback_list)).performItemClick(null, 1, 1);
        Recording r = cam.listOrder().get(0);
        assertTrue(shows(r, 0));
        click(pbl, R.id.btn_fullview);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, pbl.getRequestedOrientation());
        assertEquals(View.GONE, pbl.findViewById(R.id.playback_list_view).getVisibility());
        DataManager.getInstance().setBeforeDrawInfo(null);
        assertTrue(shows(r, 0));
        click(pbl, R.id.btn_fullview);
        assertEquals(View.VISIBLE, pbl.findViewById(R.id.playback_list_view).getVisibility());
        assertTrue(cam.commands.size() > 0);

        // an HEVC dashcam opens the full-screen player, which returns 6 to the list
        ((ArrayAdapters.BBListInfo) DataManager.getInstance().getBbLists().get(0)).support_h265 = true;
        click(pbl, R.id.btn_fullview);
        Intent started = shadowOf(pbl).getNextStartedActivityForResult().intent;
        assertEquals(PlayBackActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PlayBackActivity> pb = Robolectric.buildActivity(PlayBackActivity.class, started).setup();
        DataManager.getInstance().setBeforeDrawInfo(null);
        assertTrue(shows(r, 0));
        click(pb.get(), R.id.btn_smallview);
        assertEquals(6, shadowOf(pb.get()).getResultCode());
        shadowOf(pbl).receiveResult(started, 6, null);
        DataManager.getInstance().setBeforeDrawInfo(null);
        assertTrue(shows(r, 0));
    }

    @Test
    public void savePhotoThenHome() throws Exception {
        cam.playbackSpeed = 1;
        PlayBackListActivity pbl = openList().get();
        ((ListView) pbl.findViewById(R.id.playback_list)).performItemClick(null, 2, 2);
        Recording r = cam.listOrder().get(1);
        assertTrue(shows(r, 0));

        click(pbl, R.id.btn_save);
        click(pbl, R.id.btn_save_photo);
        File dir = new File(Globals.DCIM_IROAD);
        String[] photos = dir.list((d, n) -> n.startsWith("SIMCAM_") && n.endsWith(".jpg"));
        assertEquals(1, photos.length);

        click(pbl, R.id.btn_home);
        assertEquals(2, shadowOf(pbl).getResultCode());
        assertTrue(pbl.isFinishing());
        assertTrue(!DataManager.getInstance().get_InitailizeActivity());
    }
}
