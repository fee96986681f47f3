/*
 * Runs the OBD screens, opened from a connected home, against a dashcam started by StandIns: the
 * live values, leaving and returning, day and month statistics, diagnosis, the module version, and
 * the nine-page settings wizard with both a saved and a refused profile. The fields cam and
 * screens are shared by the helpers, and close() shuts both down after each test. openObd starts a
 * dashcam only if the test has not already set one up, so a test can change the dashcam's data
 * first. pollers() and probes() count the OBD screen's live threads, so that tests can check that
 * leaving and returning leaves exactly one of each. Tests check the commands the dashcam received
 * by searching cam.commands by prefix or by exact text.
 */
package com.ixderia.iroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import dashcam.Dashcam;

/** The OBD screens from the connected home against the dashcam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OBDTest {
    private Dashcam cam;
    /**
     * Set by obdButton; it can still be null when close() runs, and close() allows for that.
     */
    private Screens screens;

    @Test
    public void liveValuesShowTheDashcamsValues() throws Exception {
        OBDInfoActivity obd = openObd();
        // Each expected text is the dashcam's value as the screen formats it.
        assertEquals("12.5", screens.text(R.id.textview_obd_fuel_average));
        assertEquals("2.8", screens.text(R.id.textview_obd_fuel));
        assertEquals("90°C", screens.text(R.id.textview_obd_coolant));
        assertEquals("-", screens.text(R.id.textview_obd_mission));              // -999: not available
        assertEquals(obd.getString(R.string.obd_DPF_working), screens.text(R.id.textview_obd_dpf));
        assertEquals("N/A", screens.text(R.id.textview_obd_dpf_temperature));    // -999
        assertEquals("85.0", screens.text(R.id.textview_obd_safety_score));
        assertEquals("2" + obd.getString(R.string.obd_safety_count), screens.text(R.id.textview_obd_safety_rapid_deceleration_count));
        // leaving the screen and coming back keeps one polling loop
        screens.topController().pause().stop();
        // The 700 ms gap makes this return come well after the stop; the at-once case is covered
        // at the end of the test.
        Thread.sleep(700);
        screens.topController().restart().resume();
        screens.waitUntil(() -> obd.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        // Exactly one polling thread is alive, so the return did not start a second loop next to
        // the first.
        assertEquals(1, pollers());
        // the timer goes on after the return: its ping after 30 s
        long pings = cam.commands.stream().filter(c -> c.startsWith("269 ")).count();
        // idleFor moves the main looper's clock forward by 30 s and runs every task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        screens.waitUntil(() -> cam.commands.stream().filter(c -> c.startsWith("269 ")).count() > pings);
        // coming back at once, while the last loop and probe still sleep, keeps one of each
        screens.topController().pause().stop().restart().resume();
        // Waits until both thread counts settle at one, since extra threads may take a moment to
        // end.
        screens.waitUntil(() -> pollers() == 1 && probes() == 1);
    }

    @Test
    public void aWizardPageLeftWhileItsMenuLoadsShowsItOnReturn() throws Exception {
        openObd();
        // Row 3 of the info list opens the OBD settings screen.
        screens.row(R.id.listview_obd_info, 3);
        screens.waitUntil(() -> screens.top() instanceof OBDSettingsActivity);
        cam.obdMenusHeld = true;                                         // the dashcam answers late
        screens.row(R.id.listview_obd_settings, 1);
        // Also waits for the menu request "401 OBD_START" to reach the dashcam, so the screen is
        // left while its answer is still outstanding.
        screens.waitUntil(() -> screens.top() instanceof OBDSettings1Activity && cam.commands.contains("401 OBD_START"));
        screens.topController().pause().stop();                          // home, then back to the app
        screens.topController().restart().resume();
        // The loading dialog is still shown after the return, because the held answer has not
        // arrived yet.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());          // still loading
        cam.obdMenusHeld = false;
        // More than one child means the held menu rows have been drawn.
        screens.waitUntil(() -> list(R.id.listview_obd_settings).getChildCount() > 1);
        // The first and last entries have empty text, with the three makers between them.
        assertEquals("[, HYUNDAI, KIA, GM, ]", rows(R.id.listview_obd_settings));
    }

    @Test
    public void statisticsOfADayAndAMonth() throws Exception {
        // Today is taken from the shadow clock so that it matches the dates the app works with.
        LocalDate today = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDate();   // the app's clock
        cam = StandIns.startDashcam();
        cam.obdDailyStatistics.clear();
        cam.obdDailyStatistics.put(today.toString(), new double[] {12.0, 30.0});
        // The second day is yesterday, or tomorrow on the first of the month, so both days always
        // fall in the same month.
        cam.obdDailyStatistics.put((today.getDayOfMonth() == 1 ? today.plusDays(1) : today.minusDays(1)).toString(), new double[] {10.0, 20.0});
        openObd();
        screens.row(R.id.listview_obd_info, 0);
        // The day button is enabled again once loading has finished, so the values below are
        // final.
        screens.waitUntil(() -> screens.top().findViewById(R.id.btn_obd_statistics_day).isEnabled());
        assertEquals(today.toString(), screens.text(R.id.textview_obd_statistics_date));
        assertEquals("12.0", screens.text(R.id.textview_staitstics_obd_fuel_average));
        assertEquals("30.0", screens.text(R.id.textview_obd_statistics_distance));
        statistics(R.id.btn_obd_statistics_month);
        // The first seven characters of the ISO date, year and month, are the month's label.
        assertEquals(today.toString().substring(0, 7), screens.text(R.id.textview_obd_statistics_date));
        // The month's values combine the two days: fuel average (12 + 10) / 2 = 11.0, distance 30
        // + 20 = 50.0, and average distance 50 / 2 = 25.0.
        assertEquals("11.0", screens.text(R.id.textview_staitstics_obd_fuel_average));
        assertEquals("50.0", screens.text(R.id.textview_obd_statistics_distance_all));
        assertEquals("25.0", screens.text(R.id.textview_obd_statistics_distance_average));
        statistics(R.id.btn_obd_statistics_left);                        // the month before: none
        assertEquals(today.minusMonths(1).toString().substring(0, 7), screens.text(R.id.textview_obd_statistics_date));
        assertEquals(View.VISIBLE, screens.top().findViewById(R.id.obd_statistics_none_view).getVisibility());
    }

    @Test
    public void diagnosisWithNoCodesThenWithCodes() throws Exception {
        OBDInfoActivity obd = openObd();
        screens.row(R.id.listview_obd_info, 1);
        // The retry button is enabled again once the diagnosis answer has arrived.
        screens.waitUntil(() -> obd.findViewById(R.id.btn_obd_diagnosis_retry).isEnabled());
        assertEquals(obd.getString(R.string.obd_diagnosis_good), screens.text(R.id.textview_obd_diagnosis_status));
        // Two codes are added on the dashcam, so the retry has to fetch a new answer rather than
        // show the old one.
        cam.obdDiagnosisCodes.addAll(Arrays.asList("P0300", "P0171"));
        screens.click(R.id.btn_obd_diagnosis_retry);
        screens.waitUntil(() -> obd.findViewById(R.id.btn_obd_diagnosis_retry).isEnabled());
        // The list's first row is the header text, followed by the codes in the order the dashcam
        // gave them.
        assertEquals("[" + obd.getString(R.string.obd_diagnosis_list) + ", P0300, P0171]", rows(R.id.listview_obd_diagnosis));
        assertTrue(cam.commands.contains("405 rediagnosis"));
    }

    @Test
    public void versionOfTheObdModule() throws Exception {
        OBDInfoActivity obd = openObd();
        // Row 4 of the info list is the version page.
        screens.row(R.id.listview_obd_info, 4);
        screens.waitUntil(() -> obd.findViewById(R.id.btn_obd_ver_back).isEnabled());
        assertEquals("[" + obd.getString(R.string.obd_ver_info) + ", SIM-OBD, 1.0.0, 2024.01]", rows(R.id.listview_obd_ver));
    }

    @Test
    public void wizardFromPageOneToASavedProfile() throws Exception {
        openObd();
        screens.row(R.id.listview_obd_info, 3);
        screens.waitUntil(() -> screens.top() instanceof OBDSettingsActivity);
        // the total: the first count that the OBD screen read from the dashcam
        assertEquals(screens.top().getString(R.string.settings_obd_msg_1) + cam.obdResetCount + screens.top().getString(R.string.settings_obd_msg_2), screens.text(R.id.textview_obd_settings));
        // Nine picks, one per wizard page; the typed numbers go into the KOBD input pages.
        String msg = wizard("KIA", "KOBD", "2019", "GASOLINE", "1600", "50", "7", "4800", "B");
        msg = msg.replace("  ", " ");                                    // titles end in " (n/9)"
        assertTrue(msg, msg.contains("2. Car : KOBD\n") && msg.contains("5. Engine : 1600\n") && msg.contains("6. Fuel efficiency : 50\n"));
        screens.click(R.id.okcancel_btn_ok);                              // save
        screens.waitUntil(() -> Screens.dialogText().equals(screens.top().getString(R.string.obd_settigs_save_success)));
        screens.click(R.id.ok_btn_ok);
        screens.waitUntil(() -> screens.top() instanceof OBDInfoActivity);
        // The dashcam received the nine values in page order; for the two typed numbers, it
        // received the sent form with the typed value after the semicolon.
        assertEquals(Arrays.asList("KIA", "KOBD", "2019", "GASOLINE", "1600cc;1600", "10.0;50", "7", "4800", "B"), cam.obdSavedProfile);
        // After the save, the app's reset count reads 2.
        assertEquals(2, DataManager.getInstance().getOBDResetCount());
        // The saved entry for the dashcam is now marked as supporting OBD.
        assertEquals(1, DataManager.getInstance().getBbLists().get(0).support_obd);
    }

    @Test
    public void resettingPromptAndARefusedSave() throws Exception {
        cam = StandIns.startDashcam();
        cam.supportObd = 0;                                              // no vehicle set up: values FAIL
        cam.obdSaveSucceeds = false;
        // obdButton rather than openObd, because this test waits for the reset prompt instead of
        // loaded values.
        obdButton();
        screens.waitUntil(() -> Screens.dialogText().equals(screens.top().getString(R.string.obd_resettings)));
        screens.click(R.id.okcancel_btn_ok);
        screens.waitUntil(() -> screens.top() instanceof OBDSettingsActivity);
        // The pause gives any polling loop time to start before the count below checks that none
        // did.
        Thread.sleep(700);
        assertEquals(0, pollers());                                      // no polling under the wizard
        wizard("HYUNDAI", "SONATA", "2020", "LPG", "2000cc", "12.0", "5", "4500", "A");
        screens.click(R.id.okcancel_btn_ok);
        screens.waitUntil(() -> Screens.dialogText().equals(screens.top().getString(R.string.obd_settigs_save_fail)));
        screens.click(R.id.ok_btn_ok);
        screens.waitUntil(() -> screens.top() instanceof OBDSettingsActivity);           // stays open for another try
        // The refused save still raised the dashcam's count to 3, and the settings list shows that
        // number.
        assertEquals("[, " + screens.top().getString(R.string.settings_obd_car_times) + "3" + screens.top().getString(R.string.settings_obd_car_times_2) + "]", rows(R.id.listview_obd_settings));
        assertTrue(cam.obdSavedProfile == null && cam.obdResetCount == 3);
        // Backing out of the unsaved wizard returns to the info screen, which prompts for reset
        // again and resumes exactly one polling loop.
        screens.top().onBackPressed();
        screens.waitUntil(() -> screens.top() instanceof OBDInfoActivity && Screens.dialogText().equals(screens.top().getString(R.string.obd_resettings)));
        assertEquals(1, pollers());
    }

    @After
    public void close() {
        // Screens are closed before the dashcam is stopped.
        if (screens != null) screens.close();
        if (cam != null) cam.stop();
    }

    /** The OBD button of the home connected to the stand-in; the OBD screen in front. */
    private OBDInfoActivity obdButton() {
        // Builds the home connected to cam and tracks the screens opened from it.
        screens = new Screens(StandIns.connectedHome(cam));
        screens.click(R.id.btn_home_obd);
        screens.waitUntil(() -> screens.top() instanceof OBDInfoActivity);
        return (OBDInfoActivity) screens.top();
    }

    /** The OBD screen opened from the home, its values loaded. */
    private OBDInfoActivity openObd() throws Exception {
        // Keeps a dashcam that the test has already set up, as the statistics test does.
        if (cam == null) cam = StandIns.startDashcam();
        OBDInfoActivity obd = obdButton();
        screens.waitUntil(() -> obd.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        return obd;
    }

    /** Walks the wizard from the settings screen: one pick per page (a number on the KOBD input pages); returns the summary. */
    private String wizard(String... picks) {
        screens.row(R.id.listview_obd_settings, 1);
        // The wizard has nine pages, OBDSettings1Activity to OBDSettings9Activity.
        for (int page = 0; page < 9; page++) {
            String name = "OBDSettings" + (page + 1) + "Activity";
            // A page counts as ready when its class is in front and its list has more than one
            // child, that is, rows beyond the first.
            screens.waitUntil(() -> screens.top().getClass().getSimpleName().equals(name) && list(R.id.listview_obd_settings).getChildCount() > 1);
            ListView list = list(R.id.listview_obd_settings);
            for (int i = 0; i < list.getChildCount(); i++) {
                View title = list.getChildAt(i).findViewById(R.id.menu_title);
                // A title that is an EditText marks an input page, so the pick is typed; on other
                // pages, the row whose title equals the pick is toggled.
                if (title instanceof EditText) ((EditText) title).setText(picks[page]);
                else if (((TextView) title).getText().toString().equals(picks[page])) list.getChildAt(i).findViewById(R.id.menu_toggle).performClick();
            }
            screens.click(R.id.btn_settings_next);
        }
        // The summary dialog's text starts with its first numbered line, "1. ".
        screens.waitUntil(() -> Screens.dialogText().startsWith("1. "));
        return Screens.dialogText();
    }

    private void statistics(int button) {
        screens.click(button);
        screens.waitUntil(() -> screens.top().findViewById(R.id.btn_obd_statistics_day).isEnabled());
    }

    private ListView list(int id) {
        return (ListView) screens.view(id);
    }

    /** Each row's subtitle where it shows one, else its title. */
    private String rows(int listId) {
        ListAdapter a = list(listId).getAdapter();
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < a.getCount(); i++) {
            // Builds each row's view from the adapter, so rows that are not on screen are included
            // too.
            View v = a.getView(i, null, list(listId));
            TextView sub = v.findViewById(R.id.menu_subtitle);
            // Takes the subtitle when there is one and it is not empty, otherwise the title.
            sb.append(i == 0 ? "" : ", ").append((sub == null || sub.length() == 0 ? (TextView) v.findViewById(R.id.menu_title) : sub).getText());
        }
        return sb.append(']').toString();
    }

    /** Live polling loops of the OBD screen. */
    private static long pollers() {
        // getAllStackTraces covers the JVM's threads, which are filtered to live OBDInfoThread
        // instances.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof OBDInfoActivity.OBDInfoThread && t.isAlive()).count();
    }

    /** Live reachability probes of the OBD screen. */
    private static long probes() {
        // getEnclosingMethod is non-null only for local and anonymous classes, so this counts live
        // threads whose class is declared inside checkpingthread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getClass().getEnclosingMethod() != null && t.getClass().getEnclosingMethod().getName().equals("checkpingthread")).count();
    }
}
