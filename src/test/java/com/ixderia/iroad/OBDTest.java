package com.ixderia.iroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.iroad.network.Protocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import dashcam.Dashcam;

/** The OBD screens from the connected home against the dashcam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OBDTest {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private Dashcam cam;

    @Test
    public void liveValuesShowTheDashcamsValues() throws Exception {
        OBDInfoActivity obd = openObd();
        assertEquals("12.5", text(R.id.textview_obd_fuel_average));
        assertEquals("2.8", text(R.id.textview_obd_fuel));
        assertEquals("90°C", text(R.id.textview_obd_coolant));
        assertEquals("-", text(R.id.textview_obd_mission));              // -999: not available
        assertEquals(obd.getString(R.string.obd_DPF_working), text(R.id.textview_obd_dpf));
        assertEquals("N/A", text(R.id.textview_obd_dpf_temperature));    // -999
        assertEquals("85.0", text(R.id.textview_obd_safety_score));
        assertEquals("2" + obd.getString(R.string.obd_safety_count), text(R.id.textview_obd_safety_rapid_deceleration_count));
        // leaving the screen and coming back keeps one polling loop
        screens.peek().pause().stop();
        Thread.sleep(700);
        screens.peek().restart().resume();
        waitUntil(() -> obd.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals(1, pollers());
    }

    @Test
    public void statisticsOfADayAndAMonth() throws Exception {
        LocalDate today = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDate();   // the app's clock
        cam = StandIns.startDashcam();
        cam.obdDailyStatistics.clear();
        cam.obdDailyStatistics.put(today.toString(), new double[] {12.0, 30.0});
        cam.obdDailyStatistics.put((today.getDayOfMonth() == 1 ? today.plusDays(1) : today.minusDays(1)).toString(), new double[] {10.0, 20.0});
        openObd();
        row(R.id.listview_obd_info, 0);
        waitUntil(() -> top().findViewById(R.id.btn_obd_statistics_day).isEnabled());
        assertEquals(today.toString(), text(R.id.textview_obd_statistics_date));
        assertEquals("12.0", text(R.id.textview_staitstics_obd_fuel_average));
        assertEquals("30.0", text(R.id.textview_obd_statistics_distance));
        statistics(R.id.btn_obd_statistics_month);
        assertEquals(today.toString().substring(0, 7), text(R.id.textview_obd_statistics_date));
        assertEquals("11.0", text(R.id.textview_staitstics_obd_fuel_average));
        assertEquals("50.0", text(R.id.textview_obd_statistics_distance_all));
        assertEquals("25.0", text(R.id.textview_obd_statistics_distance_average));
        statistics(R.id.btn_obd_statistics_left);                        // the month before: none
        assertEquals(today.minusMonths(1).toString().substring(0, 7), text(R.id.textview_obd_statistics_date));
        assertEquals(View.VISIBLE, top().findViewById(R.id.obd_statistics_none_view).getVisibility());
    }

    @Test
    public void diagnosisWithNoCodesThenWithCodes() throws Exception {
        OBDInfoActivity obd = openObd();
        row(R.id.listview_obd_info, 1);
        waitUntil(() -> obd.findViewById(R.id.btn_obd_diagnosis_retry).isEnabled());
        assertEquals(obd.getString(R.string.obd_diagnosis_good), text(R.id.textview_obd_diagnosis_status));
        cam.obdDiagnosisCodes.addAll(Arrays.asList("P0300", "P0171"));
        obd.findViewById(R.id.btn_obd_diagnosis_retry).performClick();
        waitUntil(() -> obd.findViewById(R.id.btn_obd_diagnosis_retry).isEnabled());
        assertEquals("[" + obd.getString(R.string.obd_diagnosis_list) + ", P0300, P0171]", rows(R.id.listview_obd_diagnosis));
        assertTrue(cam.commands.contains("405 rediagnosis"));
    }

    @Test
    public void versionOfTheObdModule() throws Exception {
        OBDInfoActivity obd = openObd();
        row(R.id.listview_obd_info, 4);
        waitUntil(() -> obd.findViewById(R.id.btn_obd_ver_back).isEnabled());
        assertEquals("[" + obd.getString(R.string.obd_ver_info) + ", SIM-OBD, 1.0.0, 2024.01]", rows(R.id.listview_obd_ver));
    }

    @Test
    public void wizardFromPageOneToASavedProfile() throws Exception {
        openObd();
        row(R.id.listview_obd_info, 3);
        waitUntil(() -> top() instanceof OBDSettingsActivity);
        String msg = wizard("KIA", "KOBD", "2019", "GASOLINE", "1600", "50", "7", "4800", "B");
        msg = msg.replace("  ", " ");                                    // titles end in " (n/9)"
        assertTrue(msg, msg.contains("2. Car : KOBD\n") && msg.contains("5. Engine : 1600\n") && msg.contains("6. Fuel efficiency : 50\n"));
        dialogButton(R.id.okcancel_btn_ok);                              // save
        waitUntil(() -> dialogText().equals(top().getString(R.string.obd_settigs_save_success)));
        dialogButton(R.id.ok_btn_ok);
        waitUntil(() -> top() instanceof OBDInfoActivity);
        assertEquals(Arrays.asList("KIA", "KOBD", "2019", "GASOLINE", "1600cc;1600", "10.0;50", "7", "4800", "B"), cam.obdSavedProfile);
        assertEquals(2, DataManager.getInstance().getOBDResetCount());
        assertEquals(1, DataManager.getInstance().getBbLists().get(0).support_obd);
    }

    @Test
    public void resettingPromptAndARefusedSave() throws Exception {
        cam = StandIns.startDashcam();
        cam.supportObd = 0;                                              // no vehicle set up: values FAIL
        cam.obdSaveSucceeds = false;
        connect();
        ActivityController<OBDInfoActivity> obd = Robolectric.buildActivity(OBDInfoActivity.class).setup();
        screens.push(obd);
        waitUntil(() -> dialogText().equals(obd.get().getString(R.string.obd_resettings)));
        dialogButton(R.id.okcancel_btn_ok);
        waitUntil(() -> top() instanceof OBDSettingsActivity);
        Thread.sleep(700);
        assertEquals(0, pollers());                                      // no polling under the wizard
        wizard("HYUNDAI", "SONATA", "2020", "LPG", "2000cc", "12.0", "5", "4500", "A");
        dialogButton(R.id.okcancel_btn_ok);
        waitUntil(() -> dialogText().equals(top().getString(R.string.obd_settigs_save_fail)));
        dialogButton(R.id.ok_btn_ok);
        waitUntil(() -> top() instanceof OBDSettingsActivity);           // stays open for another try
        assertEquals("[, " + top().getString(R.string.settings_obd_car_times) + "3" + top().getString(R.string.settings_obd_car_times_2) + "]", rows(R.id.listview_obd_settings));
        assertTrue(cam.obdSavedProfile == null && cam.obdResetCount == 3);
        top().onBackPressed();
        waitUntil(() -> top() instanceof OBDInfoActivity && dialogText().equals(top().getString(R.string.obd_resettings)));
        assertEquals(1, pollers());
    }

    @After
    public void close() {
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        if (cam != null) cam.stop();
    }

    /** Connects as the home does for a dashcam that reports OBD support, then opens the OBD screen. */
    private OBDInfoActivity openObd() throws Exception {
        if (cam == null) cam = StandIns.startDashcam();
        connect();
        ActivityController<OBDInfoActivity> obd = Robolectric.buildActivity(OBDInfoActivity.class).setup();
        screens.push(obd);
        waitUntil(() -> obd.get().findViewById(R.id.loading_view).getVisibility() == View.GONE);
        return obd.get();
    }

    private void connect() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataManager dm = DataManager.getInstance(ctx);
        WifiApManager wifi = WifiApManager.getInstance(ctx);
        dm.setWifiApManager(wifi);
        dm.getBbLists().add(new ArrayAdapters.BBListInfo(cam.model, "", cam.password, 0, cam.cameras == 2, StandIns.SSID, 0,
                new Protocol.VERSION_INFO(1, 3, 0, 0), cam.fwprefix, 0, false, cam.language, cam.supportAdas, cam.supportObd, false));
        dm.setSelectBB(0);
        wifi.setSSID(StandIns.SSID);
        int[] code = {0};
        wifi.ChangeMessageHandler(new Handler(Looper.getMainLooper(), m -> { code[0] = m.arg1; return true; }));
        wifi.connectBB();
        assertTrue(StandIns.waitFor(() -> code[0] == 100, 15000));
    }

    /** Walks the wizard from the settings screen: one pick per page (a number on the KOBD input pages); returns the summary. */
    private String wizard(String... picks) {
        row(R.id.listview_obd_settings, 1);
        for (int page = 0; page < 9; page++) {
            String name = "OBDSettings" + (page + 1) + "Activity";
            waitUntil(() -> top().getClass().getSimpleName().equals(name) && list(R.id.listview_obd_settings).getChildCount() > 1);
            ListView list = list(R.id.listview_obd_settings);
            for (int i = 0; i < list.getChildCount(); i++) {
                View title = list.getChildAt(i).findViewById(R.id.menu_title);
                if (title instanceof EditText) ((EditText) title).setText(picks[page]);
                else if (((TextView) title).getText().toString().equals(picks[page])) list.getChildAt(i).findViewById(R.id.menu_toggle).performClick();
            }
            top().findViewById(R.id.btn_settings_next).performClick();
        }
        waitUntil(() -> dialogText().startsWith("1. "));
        return dialogText();
    }

    private void statistics(int button) {
        top().findViewById(button).performClick();
        waitUntil(() -> top().findViewById(R.id.btn_obd_statistics_day).isEnabled());
    }

    /** Runs the main looper in real time, opening started screens and closing finished ones as Android does, until cond holds. */
    private void waitUntil(BooleanSupplier cond) {
        assertTrue(StandIns.waitFor(() -> {
            follow();
            return cond.getAsBoolean();
        }, 10000));
    }

    private void follow() {
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        if (started != null) {
            screens.peek().pause().stop();
            try {
                screens.push(Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        } else if (top().isFinishing() && screens.size() > 1) {
            ActivityController<? extends Activity> done = screens.pop();
            done.pause();
            shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            screens.peek().restart().resume();
            done.stop().destroy();
        }
    }

    private Activity top() {
        return screens.peek().get();
    }

    private String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    private ListView list(int id) {
        return (ListView) top().findViewById(id);
    }

    private void row(int listId, int position) {
        ListView l = list(listId);
        l.performItemClick(l.getChildAt(position - l.getFirstVisiblePosition()), position, l.getItemIdAtPosition(position));
    }

    /** Each row's subtitle where it shows one, else its title. */
    private String rows(int listId) {
        ListAdapter a = list(listId).getAdapter();
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list(listId));
            TextView sub = v.findViewById(R.id.menu_subtitle);
            sb.append(i == 0 ? "" : ", ").append((sub == null || sub.length() == 0 ? (TextView) v.findViewById(R.id.menu_title) : sub).getText());
        }
        return sb.append(']').toString();
    }

    private static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        TextView msg = d.findViewById(R.id.okcancel_msg);
        if (msg == null) msg = d.findViewById(R.id.ok_msg);
        return msg == null ? "" : msg.getText().toString();
    }

    private static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Live polling loops of the OBD screen. */
    private static long pollers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof OBDInfoActivity.OBDInfoThread && t.isAlive()).count();
    }
}
