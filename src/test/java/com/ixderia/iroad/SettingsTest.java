package com.ixderia.iroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import dashcam.Dashcam;

/** The device-settings screens against the dashcam stand-in: load, edit on each page, save. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SettingsTest {
    /**
     * Replaced before every test by startDashcam, which also drops the app's singletons, so no
     * test sees another's settings or connection.
     */
    private Dashcam cam;
    /**
     * Null until a test builds it. openSettings creates it lazily, and the first test sets it back
     * to null to start over.
     */
    private Screens screens;

    @Before
    public void start() throws Exception {
        cam = StandIns.startDashcam();
    }

    @After
    public void stop() {
        if (screens != null) screens.close();
        cam.stop();
    }

    @Test
    public void loadsAndShowsTheDashcamsSettings() throws Exception {
        Activity s1 = openSettings();
        assertNotNull(row(s1, s1.getString(R.string.settings_adas)));
        Activity rec = open(R.string.settings_recording);
        assertEquals("1080p", subtitle(rec, R.string.settings_recording_resolution));
        assertEquals("Normal", subtitle(rec, R.string.settings_recording_brightness));
        assertEquals("30fps", subtitle(rec, R.string.settings_recording_normal));
        assertNotNull(row(rec, rec.getString(R.string.settings_recording_rearcam)));
        close();
        close();
        assertEquals(0, cam.settingsRequests.get());

        screens.close();
        screens = null;
        cam.stop();
        cam = StandIns.startDashcam();
        cam.cameras = 1;
        cam.supportAdas = false;
        s1 = openSettings();
        // With no ADAS support the top list leaves out the ADAS row; with one camera the recording
        // page leaves out the rear-camera row.
        assertNull(row(s1, s1.getString(R.string.settings_adas)));
        rec = open(R.string.settings_recording);
        assertNull(row(rec, rec.getString(R.string.settings_recording_rearcam)));
    }

    @Test
    public void switchAndListChoiceReachTheDashcam() throws Exception {
        Activity s1 = openSettings();
        Activity sys = open(R.string.settings_system);
        ((CompoundButton) row(sys, sys.getString(R.string.setting_system_overwrite)).findViewById(R.id.menu_switch)).performClick();
        close();
        Activity rec = open(R.string.settings_recording);
        Activity brightness = open(R.string.settings_recording_brightness);
        // List choices are rows with a menu_toggle, and tapping Brightest's toggle picks it.
        row(brightness, "Brightest").findViewById(R.id.menu_toggle).performClick();
        close();
        close();
        // Two closes climb back to the top list, from which save sends everything in a single
        // request.
        save();
        assertEquals("0", cam.settings.get("recycle"));
        assertEquals("4", cam.settings.get("ch0_adjust_brightness"));

        s1 = openSettings();
        rec = open(R.string.settings_recording);
        assertEquals("Brightest", subtitle(rec, R.string.settings_recording_brightness));
    }

    @Test
    public void timeZoneAndAutoRebootOffReachTheDashcam() throws Exception {
        // Auto reboot starts on, so the tap below turns it off.
        cam.settings.put("auto_reboot", "03:30");
        Activity s1 = openSettings();
        Activity time = open(R.string.settings_time);
        ((CompoundButton) row(time, time.getString(R.string.settings_time_auto_reboot)).findViewById(R.id.menu_switch)).performClick();
        // The sixth standard time zone is chosen. Scrolling to position 4 first gives its row a
        // view, since row only searches the list's laid-out children.
        Activity zones = open(R.string.settings_time_time_zone);
        String tijuana = zones.getResources().getStringArray(R.array.arStandard_time_zone)[5];
        ((ListView) zones.findViewById(R.id.settings_list)).setSelection(4);
        row(zones, tijuana).findViewById(R.id.menu_toggle).performClick();
        assertTrue(((CompoundButton) row(zones, tijuana).findViewById(R.id.menu_toggle)).isChecked());
        close();
        close();
        save();
        // Auto reboot off is sent as disable, and the chosen zone as the gmt_new and
        // summertime_idx values checked below.
        assertEquals("disable", cam.settings.get("auto_reboot"));
        assertEquals("-8", cam.settings.get("gmt_new"));
        assertEquals("2", cam.settings.get("summertime_idx"));

        s1 = openSettings();
        time = open(R.string.settings_time);
        assertEquals(tijuana, subtitle(time, R.string.settings_time_time_zone));
    }

    @Test
    public void driverInfoReachesTheDashcam() throws Exception {
        Activity s1 = openSettings();
        Activity sys = open(R.string.settings_system);
        Activity info = open(R.string.settings_system_info);
        // The edit screen's second list child holds an editable title. Done carries the typed name
        // back to the info page, which shows it before anything is sent.
        Activity edit = open(R.string.settings_system_driver_name);
        ((EditText) ((ListView) edit.findViewById(R.id.settings_list)).getChildAt(1).findViewById(R.id.menu_title)).setText("HONG");
        edit.findViewById(R.id.btn_done).performClick();
        close();
        assertEquals("HONG", subtitle(info, R.string.settings_system_driver_name));
        close();
        close();
        save();
        assertEquals("HONG", cam.settings.get("driver_info"));
    }

    /** A refused frame-rate choice changes nothing, and leaving without a change sends nothing. */
    @Test
    public void refusedFrameRateStaysAndNothingIsSent() throws Exception {
        // Both frame settings start at a value under which the app refuses 30fps for normal
        // recording, so the tap leaves 30fps unchecked and 20fps checked.
        cam.settings.put("ch0_normal_frame", "3");
        cam.settings.put("ch0_event_frame", "3");
        Activity s1 = openSettings();
        Activity rec = open(R.string.settings_recording);
        Activity normal = open(R.string.settings_recording_normal);
        row(normal, "30fps").findViewById(R.id.menu_toggle).performClick();
        assertFalse(((CompoundButton) row(normal, "30fps").findViewById(R.id.menu_toggle)).isChecked());
        assertTrue(((CompoundButton) row(normal, "20fps").findViewById(R.id.menu_toggle)).isChecked());
        close();
        // The recording page's subtitle follows the choice that was kept.
        assertEquals("20fps", subtitle(rec, R.string.settings_recording_normal));
        close();
        close();
        // With nothing changed, backing out of the top list finishes it without the save prompt.
        assertTrue(s1.isFinishing());
        StandIns.waitFor(() -> false, 300);
        assertEquals(0, cam.settingsRequests.get());
    }

    /** Back before the dashcam's setup has come: the settings close and send nothing. */
    @Test
    public void backBeforeTheSetupHasComeClosesTheSettings() throws Exception {
        // Built without openSettings, so the back press can come before the settings list has
        // loaded.
        screens = new Screens(StandIns.connectedHome(cam));
        screens.click(R.id.btn_home_settings);
        screens.waitUntil(() -> screens.top() instanceof SettingsActivity);
        // onBackPressed, not btn_back, stands for the phone's own Back key.
        screens.top().onBackPressed();
        screens.waitUntil(() -> screens.top() instanceof HomeActivity);
        assertEquals(0, cam.settingsRequests.get());
    }

    /** Settings tapped after the only dashcam was deleted: the settings close at once. */
    @Test
    public void settingsWithNoDashcamListedCloseAtOnce() throws Exception {
        screens = new Screens(StandIns.connectedHome(cam));
        // Delete shows a confirmation whose bb_check view Screens.view finds in the dialog first.
        // Clicking it removes the only registered dashcam.
        screens.click(R.id.btn_home_delete);
        screens.waitUntil(() -> screens.view(R.id.bb_check) != null && screens.view(R.id.bb_check).isShown());
        screens.click(R.id.bb_check);
        screens.click(R.id.btn_home_settings);
        // The settings screen is seen to open, and then to finish by itself as the home comes
        // back.
        screens.waitUntil(() -> screens.top() instanceof SettingsActivity);
        screens.waitUntil(() -> screens.top() instanceof HomeActivity);
    }

    /** With no driver name on the dashcam, leaving the settings unchanged closes them and sends nothing. */
    @Test
    public void unsetDriverInfoLeavesWithoutSending() throws Exception {
        cam.settings.remove("driver_info");
        openSettings();
        close();
        assertEquals(0, cam.settingsRequests.get());
    }

    /** With no driver name on the dashcam, Done without typing stores no placeholder text. */
    @Test
    public void unsetDriverInfoStoresNoPlaceholder() throws Exception {
        cam.settings.remove("driver_info");
        openSettings();
        open(R.string.settings_system);
        Activity info = open(R.string.settings_system_info);
        Activity edit = open(R.string.settings_system_driver_name);
        edit.findViewById(R.id.btn_done).performClick();
        close();
        // The subtitle stays empty, so Done without typing stores nothing in place of the name.
        assertEquals("", subtitle(info, R.string.settings_system_driver_name));
    }

    /**
     * A short screen, its lists scrolled: the auto-reboot switch finds its picker, and the
     * collision-warning switch at the bottom edge leaves its sensitivity row, below, to come in dimmed.
     */
    @Test
    @Config(qualifiers = "w400dp-h480dp")
    public void switchesWorkInAScrolledList() throws Exception {
        // This test's 480dp-high screen makes the lists scroll.
        openSettings();
        Activity time = open(R.string.settings_time);
        ListView list = time.findViewById(R.id.settings_list);
        // Scrolled by one row, so children are indexed from the first visible position, and
        // position 3 is child 3 minus that.
        list.setSelection(1);
        ((CompoundButton) row(time, time.getString(R.string.settings_time_auto_reboot)).findViewById(R.id.menu_switch)).performClick();
        // Once auto reboot is on, its picker row at position 3 is shown at full alpha.
        assertEquals(1f, list.getChildAt(3 - list.getFirstVisiblePosition()).getAlpha(), 0f);
        close();

        Activity adas = open(R.string.settings_adas);
        list = adas.findViewById(R.id.settings_list);
        // Row 9 is placed so its bottom meets the list's bottom edge, taking the ADAS row's height
        // as a row's height. That leaves row 10 off screen, as the next assert checks.
        list.setSelectionFromTop(9, list.getHeight() - row(adas, adas.getString(R.string.settings_ADAS)).getHeight());
        View fcws = row(adas, adas.getString(R.string.settings_ADAS_FCWS));
        assertEquals(9, list.getLastVisiblePosition());
        ((CompoundButton) fcws.findViewById(R.id.menu_switch)).performClick();
        // Scrolling to position 11 makes the list lay out row 10 anew, and running the looper once
        // lets that layout finish.
        list.setSelection(11);
        StandIns.waitFor(() -> true, 0);
        // The newly laid-out sensitivity row at position 10 comes in dimmed, at 0.3 alpha.
        assertEquals(0.3f, list.getChildAt(10 - list.getFirstVisiblePosition()).getAlpha(), 0f);
    }

    // ------------------------------------------------------------------ the user's steps

    /** From the home, connected to the stand-in, opens the settings and waits for them to load. */
    private Activity openSettings() {
        if (screens == null) screens = new Screens(StandIns.connectedHome(cam));
        screens.waitUntil(() -> screens.top().findViewById(R.id.home_live).isShown());
        screens.click(R.id.btn_home_settings);
        // The settings count as loaded once their list has at least one child row.
        screens.waitUntil(() -> screens.top() instanceof SettingsActivity && ((ListView) screens.view(R.id.settings_list)).getChildCount() > 0);
        return screens.top();
    }

    /** The row whose title is the given text, or null. */
    private static View row(Activity a, String title) {
        // Running the looper once lets a pending layout place the rows before they are searched.
        // Only laid-out children are seen, so a row scrolled off screen gives null.
        StandIns.waitFor(() -> true, 0);
        ListView list = a.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.menu_title);
            if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static String subtitle(Activity a, int title) {
        // Throws if no row has the title.
        return ((TextView) row(a, a.getString(title)).findViewById(R.id.menu_subtitle)).getText().toString();
    }

    /** Taps the row with the title on the screen in front; the screen it starts comes in front. */
    private Activity open(int title) {
        Activity from = screens.top();
        // The found row is turned back into its adapter position, which Screens.row turns into a
        // child again for the item click.
        screens.row(R.id.settings_list, ((ListView) from.findViewById(R.id.settings_list)).getPositionForView(row(from, from.getString(title))));
        // Ends once Screens.follow has pushed the started screen.
        screens.waitUntil(() -> screens.top() != from);
        return screens.top();
    }

    /** The back button (where the screen has not finished itself); the screen below comes to the front again. */
    private void close() {
        Activity a = screens.top();
        // A screen may already have finished itself. The back click is then skipped, and only the
        // pop is awaited.
        if (!a.isFinishing()) screens.click(R.id.btn_back);
        screens.waitUntil(() -> screens.top() != a);
    }

    /** Back on the settings list, OK on the save prompt, then waits until the dashcam got the settings and the home is in front. */
    private void save() {
        // Back on the top list, after a change, brings up the OK/Cancel prompt.
        screens.click(R.id.btn_back);
        screens.click(R.id.okcancel_btn_ok);
        // Moves the main looper's clock five seconds at once, running whatever the app posted for
        // that span, before the real-time wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Exactly one request must arrive, and the home must be in front again.
        screens.waitUntil(() -> cam.settingsRequests.get() == 1 && screens.top() instanceof HomeActivity);
    }
}
