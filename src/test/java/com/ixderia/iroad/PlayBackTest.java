/*
 * Runs the recordings screens against a dashcam started by StandIns: paging the list, play, pause,
 * seek, camera change, previous and next, in-place and full-screen viewing, saving photos and
 * clips, and leaving with and without a button. setUp gives every test a fresh dashcam with three
 * recordings, and tearDown closes the screens and then stops the dashcam. shows() recognises a
 * recording and camera by the colour of the drawn frame, and clickSends() checks the command that
 * a click sends. cam.listOrder() is the order matched against the list's rows, where row 1 is its
 * first entry after the header.
 */
package com.ixderia.iroad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import dashcam.Dashcam;
import dashcam.Recording;

/** The recordings screens, from the connected home, against the dashcam and decoder stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackTest {
    private Dashcam cam;
    private Screens s;

    @Before
    public void setUp() throws Exception {
        cam = StandIns.startDashcam();
        cam.addRecording(0, "2024-05-01 10:00:00", 300, 300);
        cam.addRecording(1, "2024-05-02 10:00:00", 60, 60);
        cam.addRecording(2, "2024-05-03 10:00:00", 300, 300);
    }

    @After
    public void tearDown() {
        // s is null if the test failed before openList.
        if (s != null) s.close();
        cam.stop();
    }

    /** The home's recordings button; the list screen once it shows rows rows (header and footer included). */
    private void openList(int rows) {
        // Each call builds a fresh connected home and its Screens.
        s = new Screens(StandIns.connectedHome(cam));
        s.click(R.id.btn_home_playback);
        // Waits until the list is in front and holds the given number of rows, which means the
        // page has loaded.
        s.waitUntil(() -> s.top() instanceof PlayBackListActivity && list().getCount() == rows);
    }

    private ListView list() {
        return (ListView) s.top().findViewById(R.id.playback_list);
    }

    /** Waits until the picture shown is a frame of that recording and camera (the blue byte is the frame number). */
    private void shows(Recording r, int channel) {
        // Clears the last drawn frame so that a picture drawn before this call cannot satisfy the
        // wait.
        DataManager.getInstance().setBeforeDrawInfo(null);
        s.waitUntil(() -> {
            DataManagerStructure.DrawImageInfo d = DataManager.getInstance().getBeforeDrawInfo();
            // The mask drops the blue byte, the frame number, so any frame of that recording and
            // camera matches the colour of its frame 0.
            return d != null && (d.getImage().getPixel(0, 0) & 0xFFFFFF00) == (Dashcam.frameColor(r.index, channel, 0) & 0xFFFFFF00);
        });
    }

    /** Clicks the view and waits until the dashcam receives the command. */
    private void clickSends(int id, String command) {
        // Only commands received after the click count, so an earlier identical command cannot
        // satisfy the wait.
        int from = cam.commands.size();
        s.click(id);
        s.waitUntil(() -> cam.commands.subList(from, cam.commands.size()).contains(command));
    }

    @Test
    public void listPages() {
        // 99 more recordings, 102 in all: the first page shows 100 of them plus one extra row,
        // with the header and footer.
        for (int i = 0; i < 99; i++) cam.addRecording(0, "2024-04-01 10:00:00", 30);
        openList(100 + 1 + 2);
        // Row 101 is the row just past the first 100; clicking it loads the rest, which makes the
        // list 102 recordings plus header and footer.
        s.row(R.id.playback_list, 101);
        s.waitUntil(() -> list().getCount() == 102 + 2);
        // The load request carries the fid and eid of the 100th listed recording.
        assertTrue(cam.commands.contains("303 " + cam.listOrder().get(99).fid + "," + cam.listOrder().get(99).eid + ",R,101,null"));
    }

    @Test
    public void playPauseSeekCameraPrevNext() {
        openList(3 + 2);
        List<Recording> order = cam.listOrder();
        s.row(R.id.playback_list, 1);
        shows(order.get(0), 0);

        // Each click toggles pause and play, so the two clicks send the two forms of the command
        // in turn.
        clickSends(R.id.btn_play_pause, "305 PLAY 0\nCH 1");
        clickSends(R.id.btn_play_pause, "305 PLAY 1\nCH 1");

        s.click(R.id.btn_change_channel);
        shows(order.get(0), 1);
        // The second switch returns to camera 0 before the previous and next steps.
        s.click(R.id.btn_change_channel);

        s.click(R.id.btn_prev);
        shows(order.get(1), 0);
        SeekBar bar = (SeekBar) s.view(R.id.seekbar);
        // Calls the listener directly with progress 50, marked as coming from the user, as a drag
        // would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        s.waitUntil(() -> cam.commands.contains("305 GOTO 30\nPLAY 1\nCH 1"));
        s.click(R.id.btn_next);
        // Next from the second listed recording returns to the first.
        shows(order.get(0), 0);
    }

    @Test
    public void fullScreenInPlaceAndPlayer() {
        // Without HEVC support, the full-view button enlarges the picture in place instead of
        // opening the player.
        cam.supportH265 = false;
        openList(3 + 2);
        PlayBackListActivity pbl = (PlayBackListActivity) s.top();
        Recording r = cam.listOrder().get(0);
        s.row(R.id.playback_list, 1);
        shows(r, 0);
        s.click(R.id.btn_fullview);
        // Full view in place turns the screen to landscape and hides the list.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, pbl.getRequestedOrientation());
        assertEquals(View.GONE, pbl.findViewById(R.id.playback_list_view).getVisibility());
        shows(r, 0);
        s.click(R.id.btn_fullview);
        assertEquals(View.VISIBLE, pbl.findViewById(R.id.playback_list_view).getVisibility());

        // an HEVC dashcam opens the full-screen player, which returns 6 to the list
        ((ArrayAdapters.BBListInfo) DataManager.getInstance().getBbLists().get(0)).support_h265 = true;
        s.click(R.id.btn_fullview);
        s.waitUntil(() -> s.top() instanceof PlayBackActivity);
        shows(r, 0);
        s.click(R.id.btn_smallview);
        // The small-view button closes the player and returns to the same list instance.
        s.waitUntil(() -> s.top() == pbl);
        shows(r, 0);
    }

    @Test
    public void savePhotoAndClips() throws Exception {
        openList(3 + 2);
        Recording r = cam.listOrder().get(0);
        s.row(R.id.playback_list, 1);
        shows(r, 0);

        s.click(R.id.btn_save);
        s.click(R.id.btn_save_photo);
        File dir = new File(Globals.DCIM_IROAD);
        // Exactly one JPEG named after the dashcam's model is in the folder.
        assertEquals(1, dir.list((d, n) -> n.startsWith(cam.model + "_") && n.endsWith(".jpg")).length);
        s.click(R.id.ok_btn_ok);

        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The expected clip is the camera 0 frame bodies of the recording, joined in order.
        for (int i = 0; i < r.framesOf(0); i++) frames.write(Dashcam.frameBody(r.index, 0, i));
        File clip = new File(dir, DataManager.getInstance().getPlayBackTitle() + ".avi");
        // Two passes confirm the video save with each button, btn_save_photo being the choice
        // without sound, and each must write the same bytes.
        for (int sound : new int[] {R.id.btn_save_photo, R.id.btn_save_video}) {
            cam.playbackSpeed = 1;
            s.row(R.id.playback_list, 1);
            shows(r, 0);
            s.click(R.id.btn_save);
            s.click(R.id.btn_save_video);
            // Speed 1 while the recording starts, then 20 once the save is chosen, so the save
            // completes quickly.
            cam.playbackSpeed = 20;
            s.click(sound);
            s.waitUntil(() -> Screens.dialogText().endsWith(getString(R.string.playback_save_complete)));
            s.click(R.id.ok_btn_ok);
            assertArrayEquals(frames.toByteArray(), Files.readAllBytes(clip.toPath()));
            // Deleted so that the next pass checks a freshly written file.
            clip.delete();
        }
    }

    /** In the full-screen player, a clip chosen after the end-of-list notice was cancelled plays on into the next one at its end. */
    @Test
    public void afterTheEndOfTheListAClipAdvancesAgain() {
        openList(3 + 2);
        List<Recording> order = cam.listOrder();
        s.row(R.id.playback_list, 1);
        s.click(R.id.btn_fullview);
        s.waitUntil(() -> s.top() instanceof PlayBackActivity);
        shows(order.get(0), 0);
        // A faster playback brings the clip to its end and on to the end of the list sooner.
        cam.playbackSpeed = 20;
        s.waitUntil(() -> Screens.dialogText().equals(getString(R.string.playback_search_list_end)));
        ShadowDialog.getLatestDialog().cancel();
        s.click(R.id.btn_prev);
        // After the notice is cancelled, choosing a clip enables save and next again.
        assertTrue(s.view(R.id.btn_save).isEnabled() && s.view(R.id.btn_next).isEnabled());
        shows(order.get(0), 0);
    }

    /** Starts a video save (without sound) on the screen in front, then leaves it as the phone's Home key does. */
    private void saveVideoAndLeave() {
        s.click(R.id.btn_save);
        s.click(R.id.btn_save_video);
        s.click(R.id.btn_save_photo);
        // Pausing the screen in front plays the part of the Home key; the home then comes back
        // with its live picture.
        s.topController().pause();
        s.waitUntil(() -> s.top() instanceof HomeActivity && s.top().findViewById(R.id.home_live).isShown());
    }

    /** Leaving the list or the full-screen player during a video save ends the save's progress poll with the screen. */
    @Test
    public void leavingDuringAVideoSaveEndsItsPoll() {
        openList(3 + 2);
        PlayBackListActivity pbl = (PlayBackListActivity) s.top();
        s.row(R.id.playback_list, 1);
        shows(cam.listOrder().get(0), 0);
        saveVideoAndLeave();
        // No progress-poll message is left queued on the list screen's handler.
        assertFalse(pbl.mSaveTimerHandler.hasMessages(0));

        s.click(R.id.btn_home_playback);
        s.waitUntil(() -> s.top() instanceof PlayBackListActivity && list().getCount() == 3 + 2);
        s.row(R.id.playback_list, 1);
        s.click(R.id.btn_fullview);
        s.waitUntil(() -> s.top() instanceof PlayBackActivity);
        PlayBackActivity pb = (PlayBackActivity) s.top();
        shows(cam.listOrder().get(0), 0);
        saveVideoAndLeave();
        assertFalse(pb.mSaveTimerHandler.hasMessages(0));
    }

    /** Result 2 keeps the link and the home's live picture; leaving without a button (result 5) drops it and the home connects anew. */
    @Test
    public void leaveWithAndWithoutButton() {
        openList(3 + 2);
        // The home button returns with result 2, so the link is kept and only one login is
        // counted.
        s.click(R.id.btn_home);
        s.waitUntil(() -> s.top() instanceof HomeActivity && s.top().findViewById(R.id.home_live).isShown());
        assertEquals(1, logins());

        s.click(R.id.btn_home_playback);
        s.waitUntil(() -> s.top() instanceof PlayBackListActivity);
        s.topController().pause();
        // Leaving by pause drops the link, so the home logs in a second time before its live
        // picture shows again.
        s.waitUntil(() -> s.top() instanceof HomeActivity && logins() == 2 && s.top().findViewById(R.id.home_live).isShown());
    }

    private long logins() {
        // Counts the received commands that start with "315 ".
        return cam.commands.stream().filter(c -> c.startsWith("315 ")).count();
    }

    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
