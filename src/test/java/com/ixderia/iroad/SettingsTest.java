package com.ixderia.iroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.iroad.network.Protocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import dashcam.Dashcam;

/** The device-settings screens against the dashcam stand-in: load, edit on each page, save. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SettingsTest {
    private Dashcam cam;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Before
    public void start() throws Exception {
        cam = StandIns.startDashcam();
    }

    @After
    public void stop() {
        cam.stop();
    }

    @Test
    public void loadsAndShowsTheDashcamsSettings() throws Exception {
        ActivityController<SettingsActivity> s1 = openSettings();
        assertNotNull(row(s1.get(), s1.get().getString(R.string.settings_adas)));
        Activity rec = open(s1.get(), R.string.settings_recording);
        assertEquals("1080p", subtitle(rec, R.string.settings_recording_resolution));
        assertEquals("Normal", subtitle(rec, R.string.settings_recording_brightness));
        assertEquals("30fps", subtitle(rec, R.string.settings_recording_normal));
        assertNotNull(row(rec, rec.getString(R.string.settings_recording_rearcam)));
        close(rec);
        close(s1.get());
        assertEquals(0, cam.settingsRequests.get());

        screens.pop().pause().stop().destroy();
        cam.stop();
        cam = StandIns.startDashcam();
        cam.cameras = 1;
        cam.supportAdas = false;
        s1 = openSettings();
        assertNull(row(s1.get(), s1.get().getString(R.string.settings_adas)));
        rec = open(s1.get(), R.string.settings_recording);
        assertNull(row(rec, rec.getString(R.string.settings_recording_rearcam)));
    }

    @Test
    public void switchAndListChoiceReachTheDashcam() throws Exception {
        ActivityController<SettingsActivity> s1 = openSettings();
        Activity sys = open(s1.get(), R.string.settings_system);
        ((CompoundButton) row(sys, sys.getString(R.string.setting_system_overwrite)).findViewById(R.id.menu_switch)).performClick();
        close(sys);
        Activity rec = open(s1.get(), R.string.settings_recording);
        Activity brightness = open(rec, R.string.settings_recording_brightness);
        row(brightness, "Brightest").findViewById(R.id.menu_toggle).performClick();
        close(brightness);
        close(rec);
        save(s1);
        assertEquals("0", cam.settings.get("recycle"));
        assertEquals("4", cam.settings.get("ch0_adjust_brightness"));

        s1 = openSettings();
        rec = open(s1.get(), R.string.settings_recording);
        assertEquals("Brightest", subtitle(rec, R.string.settings_recording_brightness));
    }

    @Test
    public void timeZoneAndAutoRebootOffReachTheDashcam() throws Exception {
        cam.settings.put("auto_reboot", "03:30");
        ActivityController<SettingsActivity> s1 = openSettings();
        Activity time = open(s1.get(), R.string.settings_time);
        ((CompoundButton) row(time, time.getString(R.string.settings_time_auto_reboot)).findViewById(R.id.menu_switch)).performClick();
        Activity zones = open(time, R.string.settings_time_time_zone);
        String tijuana = zones.getResources().getStringArray(R.array.arStandard_time_zone)[5];
        ((ListView) zones.findViewById(R.id.settings_list)).setSelection(4);
        row(zones, tijuana).findViewById(R.id.menu_toggle).performClick();
        assertTrue(((CompoundButton) row(zones, tijuana).findViewById(R.id.menu_toggle)).isChecked());
        close(zones);
        close(time);
        save(s1);
        assertEquals("disable", cam.settings.get("auto_reboot"));
        assertEquals("-8", cam.settings.get("gmt_new"));
        assertEquals("2", cam.settings.get("summertime_idx"));

        s1 = openSettings();
        time = open(s1.get(), R.string.settings_time);
        assertEquals(tijuana, subtitle(time, R.string.settings_time_time_zone));
    }

    @Test
    public void driverInfoReachesTheDashcam() throws Exception {
        ActivityController<SettingsActivity> s1 = openSettings();
        Activity sys = open(s1.get(), R.string.settings_system);
        Activity info = open(sys, R.string.settings_system_info);
        Activity edit = open(info, R.string.settings_system_driver_name);
        ((EditText) ((ListView) edit.findViewById(R.id.settings_list)).getChildAt(1).findViewById(R.id.menu_title)).setText("HONG");
        edit.findViewById(R.id.btn_done).performClick();
        close(edit);
        assertEquals("HONG", subtitle(info, R.string.settings_system_driver_name));
        close(info);
        close(sys);
        save(s1);
        assertEquals("HONG", cam.settings.get("driver_info"));
    }

    /** A refused frame-rate choice changes nothing, and leaving without a change sends nothing. */
    @Test
    public void refusedFrameRateStaysAndNothingIsSent() throws Exception {
        cam.settings.put("ch0_normal_frame", "3");
        cam.settings.put("ch0_event_frame", "3");
        ActivityController<SettingsActivity> s1 = openSettings();
        Activity rec = open(s1.get(), R.string.settings_recording);
        Activity normal = open(rec, R.string.settings_recording_normal);
        row(normal, "30fps").findViewById(R.id.menu_toggle).performClick();
        assertFalse(((CompoundButton) row(normal, "30fps").findViewById(R.id.menu_toggle)).isChecked());
        assertTrue(((CompoundButton) row(normal, "20fps").findViewById(R.id.menu_toggle)).isChecked());
        close(normal);
        assertEquals("20fps", subtitle(rec, R.string.settings_recording_normal));
        close(rec);
        close(s1.get());
        assertTrue(s1.get().isFinishing());
        StandIns.waitFor(() -> false, 300);
        assertEquals(0, cam.settingsRequests.get());
    }

    // ------------------------------------------------------------------ the user's steps

    /** From the home, connected to the stand-in, opens the settings and waits for them to load. */
    private ActivityController<SettingsActivity> openSettings() {
        if (screens.isEmpty()) {
            screens.push(StandIns.connectedHome(cam));
        } else {
            View live = screens.peek().get().findViewById(R.id.home_live);
            assertTrue(StandIns.waitFor(live::isShown, 10000));
        }
        Activity home = screens.peek().pause().stop().get();
        ActivityController<SettingsActivity> s1 = StandIns.open(home, R.id.btn_home_settings, SettingsActivity.class);
        screens.push(s1);
        ListView list = s1.get().findViewById(R.id.settings_list);
        assertTrue(StandIns.waitFor(() -> list.getChildCount() > 0, 10000));
        return s1;
    }

    /** The row whose title is the given text, or null. */
    private static View row(Activity a, String title) {
        StandIns.waitFor(() -> true, 0);
        ListView list = a.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.menu_title);
            if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static String subtitle(Activity a, int title) {
        return ((TextView) row(a, a.getString(title)).findViewById(R.id.menu_subtitle)).getText().toString();
    }

    /** Taps the row and builds the screen it starts, the one below going to the back. */
    private Activity open(Activity from, int title) throws Exception {
        ListView list = from.findViewById(R.id.settings_list);
        View v = row(from, from.getString(title));
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        Intent started = shadowOf(from).getNextStartedActivity();
        screens.peek().pause().stop();
        screens.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
        return screens.peek().get();
    }

    /** The back button; the screen below comes to the front again. */
    private void close(Activity a) {
        if (!a.isFinishing()) a.findViewById(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());
        if (screens.size() > 1) {
            ActivityController<? extends Activity> done = screens.pop().pause();
            if (done.get() instanceof SettingsActivity)
                shadowOf(screens.peek().get()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), null);
            screens.peek().restart().resume();
            done.stop().destroy();
        }
        StandIns.waitFor(() -> true, 0);
    }

    /** Back on the settings list, OK on the save prompt, then waits until the dashcam got the settings. */
    private void save(ActivityController<SettingsActivity> s1) {
        s1.get().findViewById(R.id.btn_back).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okcancel_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(StandIns.waitFor(() -> cam.settingsRequests.get() == 1 && s1.get().isFinishing(), 5000));
        close(s1.get());
    }
}
