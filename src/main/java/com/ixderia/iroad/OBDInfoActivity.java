/*
 * Shows live OBD readings from the selected device and switches one screen among a main panel and
 * statistics, diagnosis, version and settings flows. OBDInfoThread polls the manager socket about
 * every eleven seconds, fills obd_list and posts a result code to loadingHandler, whose
 * main-thread callback renders the views. The statistics, diagnosis, version and settings workers
 * first set b_thread_pause, wait until the poller answers with b_is_pause, then make their own
 * socket call and post their own code. A probe thread keeps ping_state current, and a one-second
 * timer on mTimerHandler reads it, sends periodic pings and ends the screen after about 300 ticks.
 * initLoading must run before any worker posts, because it sets b_finish to 0 and creates
 * loadingHandler.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OBDInfoActivity extends Activity {
    private String 	            	CLASS_NAME = "OBDInfoActivity";
    /**
     * Process-wide singleton that owns the sockets, the selected device list and the last OBD
     * replies that the worker threads store and the render methods read back.
     */
    private DataManager             dataManager = DataManager.getInstance();

    private Context                 context;
    private Window                  window;

    /**
     * Gates the periodic ping in mTimerHandler. onPause, onStop, onDestroy, finish and the
     * five-minute limit clear it; onCreate, onResume and onRestart set it again.
     */
    boolean 	                    is_alive;
    /**
     * Replaced on every initLoading call. Workers read the field when they post, so a result goes
     * to whichever handler is current, and finish nulls it so the poller's null checks then drop
     * further results.
     */
    private Handler 								loadingHandler = null;

    private LinearLayout obd_grad_view;

    private LinearLayout obd_main_view;

    private LinearLayout obd_statistics_view;
    private LinearLayout obd_statistics_date_view;
    private LinearLayout obd_statistics_distance_view;
    private LinearLayout obd_statistics_distance_average_view;
    private LinearLayout obd_statistics_info_view;
    private LinearLayout obd_statistics_none_view;
    private LinearLayout obd_statistics_grad_view;

    private RelativeLayout obd_safety_view;
    private LinearLayout obd_dpf_view;
    private RelativeLayout obd_fuel_average_view;
    private RelativeLayout obd_distance_view;
    private RelativeLayout obd_diagnosis_view;
    private RelativeLayout obd_diagnosis_top_view;
    private RelativeLayout obd_diagnosis_info_view;
    private RelativeLayout obd_diagnosis_none_view;
    private RelativeLayout obd_ver_view;
    private RelativeLayout loading_view;

    private LinearLayout 				obd_dpf_soot_rate_view;
    private LinearLayout 				obd_dpf_temperature_view;
    private LinearLayout 				obd_dpf_regeneration_view;

    private View obd_statistics_day_view;
    private View obd_statistics_month_view;

    private ScrollView scroll_view;

    private Button btn_back;
    private Button btn_obd_statistics_back;
    private Button btn_obd_statistics_day;
    private Button btn_obd_statistics_month;
    private Button btn_obd_statistics_left;
    private Button btn_obd_statistics_right;
    private Button btn_obd_diagnosis_back;
    private Button btn_obd_diagnosis_retry;
    private Button btn_obd_ver_back;

    private ImageView img_fuel_grad;
    private ImageView img_statistics_fuel_grad;

    private TextView textview_obd_fuel;
    private TextView textview_obd_coolant;
    private TextView textview_obd_mission;
    private TextView textview_obd_battery;
    private TextView textview_obd_EV_bt;
    private TextView textview_obd_EV_bt_charging;
    private TextView textview_obd_fuel_efficiency_loading;
    private TextView textview_obd_fuel_average;
    private TextView textview_obd_distance;
    private TextView textview_obd_distance_loading;
    private TextView textview_obd_statistics_date;
    private TextView textview_staitstics_obd_fuel_average;
    private TextView textview_obd_statistics_distance;
    private TextView textview_obd_statistics_distance_all;
    private TextView textview_obd_statistics_distance_average;
    private TextView textview_obd_diagnosis_status;
    private TextView textview_obd_dpf;
    private TextView textview_obd_dpf_soot_rate_title;
    private TextView textview_obd_dpf_soot_rate;
    private TextView textview_obd_dpf_soot_rate_2;
    private TextView textview_obd_dpf_temperature;
    private TextView textview_obd_dpf_temperature_2;
    private TextView textview_obd_dpf_regeneration;
    private TextView textview_obd_dpf_regeneration_2;
    private TextView textview_obd_safety_score;
    private TextView textview_obd_safety_rapid_acceleration_score;
    private TextView textview_obd_safety_rapid_acceleration_score_2;
    private TextView textview_obd_safety_rapid_deceleration_score;
    private TextView textview_obd_safety_rapid_deceleration_score_2;
    private TextView textview_obd_safety_rapid_acceleration_count;
    private TextView textview_obd_safety_rapid_deceleration_count;

    /**
     * Rows of the main menu list, built once by make_data and shown by loadingStop.
     */
    private ArrayList<CELL_INFO> 	obd_info_list;
    /**
     * One list row. type picks the row layout in OBDListAdapter (0 to 6), and cell_index picks the
     * click action on the main list, with -1 marking rows that ignore clicks.
     */
    public static final class CELL_INFO{
        private int 								cell_index;
        private String 							cell_title;
        private String 							cell_subtitle;
        private int 								type;
        CELL_INFO(int index, String title, String subtitle, int type){
            this.cell_index = index;
            this.cell_title = title;
            this.cell_subtitle = subtitle;
            this.type = type;
        }
        public int get_cell_index(){
            return cell_index;
        }
        public String get_cell_title(){
            return cell_title;
        }
        public String get_cell_subtitle(){
            return cell_subtitle;
        }
        public int get_type(){
            return type;
        }
    }
    private ListView listview_obd_info;
    private ListView listview_obd_diagnosis;
    private ArrayList<CELL_INFO> 	obd_diagnosis_list;
    private ListView listview_obd_ver;
    private ArrayList<CELL_INFO> 	obd_ver_list;

    private Dialog 							custom_Dialog;

    private ArrayAdapters.BBListInfo bblist;

    /**
     * Sixteen display strings, one per value code that the poller requests, in request order; "-"
     * marks a value the device did not supply. loadingStop reads slot 0 as fuel average, 1 as
     * distance and 2 to 15 as the fuel, temperature, battery, DPF and safety fields.
     */
    private String[]            obd_list;

    private String              obd_etc_mode;        // main, statistics, diagnosis, rediagnosis, version
    private String              obd_statistics_date; // yyyy-MM-dd

    /**
     * True from loadingStart until loadingHandler handles its first message; while set, the back
     * button and the system back key are ignored.
     */
    private boolean             b_load;

    private ProgressBar obd_safety_score_progressbar_progress;
    private boolean             mAlive;
    /**
     * Written by the probe thread and read by mTimerHandler on each tick; a false value ends the
     * screen on the next tick.
     */
    private boolean             ping_state;
    /**
     * Counts one-second timer ticks since the last reset; its value decides when pings go out and
     * when the five-minute limit is hit.
     */
    private int                 disconnect_count;

    /**
     * Set by PingThread for the duration of one ping command.
     */
    boolean                     run_pingthread;
    private boolean             run_checkpingthread;
    private Thread              checkPingThread;
    /**
     * Request flag from the UI thread: true asks the poller to stop fetching so a worker can use
     * the socket; false lets it poll again.
     */
    private boolean             b_thread_pause;
    /**
     * Acknowledgement from the poller: it sets this true only inside its paused branch and false
     * when it polls, and every worker thread spins on it before touching the socket.
     */
    private boolean             b_is_pause;

    /**
     * Result codes carried in Message.arg1 from the worker threads to the loadingHandler callback
     * in initLoading; each value selects one switch case there.
     */
    private final int 					LOADING_OBD_END = 10;
    private final int 					LOADING_OBD_FAIL_END = 11;
    private final int 					LOADING_OBD_RESETTING = 12;
    private final int 					LOADING_OBD_DISCONNECT = 13;
    private final int 					LOADING_OBD_STATISTICS_END = 14;
    private final int 					LOADING_OBD_STATISTICS_FAIL_END = 15;
    private final int 					LOADING_OBD_DIAGNOSIS_END = 16;
    private final int 					LOADING_OBD_DIAGNOSIS_FAIL_END = 17;
    private final int 					LOADING_OBD_VER_END = 18;
    private final int 					LOADING_OBD_VER_FAIL_END = 19;
    private final int 					LOADING_OBD_SETTING = 20;
    private final int 					LOADING_OBD_SETTING_FAIL = 21;
    private final int 					LOADING_OBD_LOAD_FAIL = 22;
    private final int 					LOADING_OBD_END_ONCE = 23;

    private int b_finish = 1; // 0 : none, 1 : finish, 2 : back

    /**
     * Runs on the main thread when the polling loop ends with b_finish other than 2; it leaves a
     * message in HomeActivity.popup_msg for the previous screen and closes this one.
     */
    Handler 	mShutdownHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            HomeActivity.popup_msg = getString(R.string.playback_connection_detail_changed);
            finish();
        }
    };

    /**
     * One-second self-rescheduling timer started by onCreate and onRestart. Each tick counts up,
     * closes the screen on a failed probe, starts a ping at chosen counts and stops itself once
     * the count passes 300.
     */
    Handler 	mTimerHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            disconnect_count += 1;
            // A failed probe resets the counter, stops the probe thread and sets b_finish to 1, so
            // the poller leaves its loop and posts mShutdownHandler, which finishes the activity.
            if(!ping_state){
                disconnect_count = 0;
                run_checkpingthread = false;
                b_finish = 1;
            }
            // Every listed divisor other than 200 is a multiple of 30, so this holds when the
            // count is a multiple of 30 or of 200; from 1 to 300 that is ticks 30, 60, 90, 120,
            // 150, 180, 200, 210, 240, 270 and 300, plus tick 0 right after a probe failure reset
            // the count.
            if((disconnect_count % 30 == 0 || disconnect_count % 60 == 0 || disconnect_count % 90 == 0 || disconnect_count % 120 == 0 || disconnect_count % 150 == 0 || disconnect_count % 180 == 0 || disconnect_count % 200 == 0 || disconnect_count % 240 == 0 || disconnect_count % 270 == 0) && is_alive){
                pingThread = new PingThread();
                pingThread.start();
            }
            // onStop clears mAlive, so the tick pending then is the last one until onRestart
            // starts the timer again.
            if(mAlive) {
                // With the counter at 300 the timer still reschedules; the tick that makes it 301
                // stops the timer, clears is_alive and sets b_finish to 1, which ends the polling
                // loop and leads to the shutdown message.
                if(disconnect_count > 300){
                    b_finish = 1;
                    is_alive = false;
                    disconnect_count = 0;
                }else{
                    mTimerHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        }};

    PingThread pingThread;
    OBDInfoThread obdInfoThread;
    /**
     * Sends one ping command on its own thread so the socket call never blocks the timer running
     * on the main thread.
     */
    class PingThread extends Thread {
        @Override public void run() {
            run_pingthread = true;
            dataManager.getManagerSocket().sendPingCommand();
            run_pingthread = false;
        }
    }

    /**
     * Runs one diagnosis, rediagnosis or version request, chosen by obd_etc_mode, and posts the
     * matching success or failure code; the reply text is read later from
     * dataManager.get_obd_diagnosis by the stop methods.
     */
    class OBDDiagnosisThread extends Thread {
        public void run() {
            // Waits in 10 ms steps until the poller has acknowledged the pause, so the two threads
            // never use the manager socket at the same time; if the poller is already paused the
            // wait ends at once.
            while (!b_is_pause) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A negative count means the request failed; zero or more counts as success, whatever
            // the reply text says.
            int obd_diagnosis_count = dataManager.getManagerSocket().OBD_get_etc(obd_etc_mode);
            // diagnosis and rediagnosis post the same pair of codes; version posts its own pair,
            // and any other mode posts nothing, leaving the overlay up.
            switch (obd_etc_mode){
                case "diagnosis":
                    if(obd_diagnosis_count < 0){
                        Message message = loadingHandler.obtainMessage();
                        message.arg1 = LOADING_OBD_DIAGNOSIS_FAIL_END;
                        loadingHandler.sendMessage(message);
                    }else{
                        Message message = loadingHandler.obtainMessage();
                        message.arg1 = LOADING_OBD_DIAGNOSIS_END;
                        loadingHandler.sendMessage(message);
                    }
                    break;
                case "rediagnosis":
                    if(obd_diagnosis_count < 0){
                        Message message = loadingHandler.obtainMessage();
                        message.arg1 = LOADING_OBD_DIAGNOSIS_FAIL_END;
                        loadingHandler.sendMessage(message);
                    }else{
                        Message message = loadingHandler.obtainMessage();
                        message.arg1 = LOADING_OBD_DIAGNOSIS_END;
                        loadingHandler.sendMessage(message);
                    }
                    break;
                case "version":
                    if(obd_diagnosis_count < 0){
                        Message message = loadingHandler.obtainMessage();
                        message.arg1 = LOADING_OBD_VER_FAIL_END;
                        loadingHandler.sendMessage(message);
                    }else{
                        Message message = loadingHandler.obtainMessage();
                        message.arg1 = LOADING_OBD_VER_END;
                        loadingHandler.sendMessage(message);
                    }
            }
        }
    }

    /**
     * Fetches statistics for obd_statistics_date after the same pause handshake and posts a
     * success or failure code; loadingStatisticsStop reads the reply from dataManager.
     */
    class OBDStatisticsThread extends Thread {
        public void run() {
            while (!b_is_pause) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The date is either a full yyyy-MM-dd day or yyyy-MM-0 for a whole month, as set by
            // the statistics buttons, and is sent ahead of a fixed list of value codes.
            int obd_statistics_count = dataManager.getManagerSocket().OBD_get_statistics(obd_statistics_date+";8;10;19");
            // A negative result posts the failure code, which shows the empty view; any other
            // result lets loadingStatisticsStop inspect the reply text.
            if(obd_statistics_count < 0){
                Message message = loadingHandler.obtainMessage();
                message.arg1 = LOADING_OBD_STATISTICS_FAIL_END;
                loadingHandler.sendMessage(message);
            }else{
                Message message = loadingHandler.obtainMessage();
                message.arg1 = LOADING_OBD_STATISTICS_END;
                loadingHandler.sendMessage(message);
            }
        }
    }

    /**
     * Main polling loop. Each pass sleeps 500 ms; when not paused it refreshes the reset count and
     * requests the sixteen values, then posts one result code per fetch.
     */
    class OBDInfoThread extends Thread {
        /**
         * Pass countdown. Starting at 0, the first pass only moves it to -1 and the second
         * fetches, about half a second after start; each fetch then sets it to 20, so 21 idle
         * passes follow and fetches recur every 22 passes, about 11 s plus the socket time.
         */
        int count = 0;
        /**
         * True until the first successful fetch after a start or a pause, so that fetch posts the
         * scroll-to-top variant of the end code.
         */
        boolean once = true;
        public void run() {
            // Fresh slots on each start, so values from an earlier run do not carry over.
            obd_list = new String[16];
            b_thread_pause = false;
            b_is_pause = false;
            // The polling loop runs only while b_finish is 0, and initLoading is what sets it to
            // 0. Setting 1 ends the loop and posts the shutdown message; setting 2 ends it without
            // a message, which the back button, the settings launch and onPause use. A loop that
            // onResume has replaced ends quietly too.
            while(b_finish == 0 && obdInfoThread == this){
                if(!b_thread_pause){
                    b_is_pause = false;

                    // The test reads count before the decrement, so a fetch happens only on the
                    // pass that starts from -1.
                    if(count-- < 0){
                        count = 20;

                        // This local count holds the reset count and shadows the pass counter
                        // field only inside this block.
                        int count = dataManager.getManagerSocket().OBD_get_reset_count();
                        dataManager.setOBDResetCount(count);
                        // The first count read, not an error, is the total that the settings screen shows.
                        if(dataManager.getOBDTotalCount() == -1 && count >= 0)
                            dataManager.setOBDTotalCount(count);
                        // Persists the updated counts through dataManager before the value
                        // request.
                        dataManager.saveInstanceData(context);

                        // Sixteen codes, one per obd_list slot; the reply is copied positionally,
                        // so the order here fixes which slot loadingStop shows as which reading.
                        String send_obd_info = "8;10;7;14;3;9;31;30;29;26;28;20;21;22;24;25;";
                        int js_result = dataManager.getManagerSocket().OBD_get_value(send_obd_info);
                        // A negative result marks every slot "-" and posts the failure code, whose
                        // dialog then renders those dashes through loadingStop.
                        if(js_result < 0){
                            for(int i=0;i<16;i++){
                                obd_list[i] = "-";
                            }
                            if(loadingHandler != null){
                                Message message = loadingHandler.obtainMessage();
                                message.arg1 = LOADING_OBD_FAIL_END;
                                loadingHandler.sendMessage(message);
                            }
                        }else{
                            // Reply text of the request just made: either FAIL or a
                            // semicolon-separated list of values.
                            String rvstr = dataManager.get_obd_info();
                            // FAIL is split by the device's support_obd flag: below zero it is
                            // reported as a lost OBD connection, otherwise as a reset prompt whose
                            // dialog depends on the reset count.
                            if(rvstr.equalsIgnoreCase("FAIL")){
                                if(dataManager.getBbLists().get(dataManager.getSelectBB()).support_obd < 0){
                                    if(loadingHandler != null){
                                        Message message = loadingHandler.obtainMessage();
                                        message.arg1 = LOADING_OBD_DISCONNECT;
                                        loadingHandler.sendMessage(message);
                                    }
                                }else{
                                    if(loadingHandler != null){
                                        Message message = loadingHandler.obtainMessage();
                                        message.arg1 = LOADING_OBD_RESETTING;
                                        loadingHandler.sendMessage(message);
                                    }
                                }
                            }else{
                                // Copies fields in order into obd_list; -999 and -999.0 become
                                // "-". Java's split drops trailing empty fields, so the
                                // terminating semicolon adds no slot, and slots past the reply's
                                // field count keep what they held before.
                                for(int i=0;i<rvstr.split(";").length;i++){
                                    if(rvstr.split(";")[i].equalsIgnoreCase("-999") || rvstr.split(";")[i].equalsIgnoreCase("-999.0")){
                                        obd_list[i] = "-";
                                    }else{
                                        obd_list[i] = rvstr.split(";")[i];
                                    }
                                }
                                // Posts only while a handler exists; finish sets it to null, after
                                // which results are dropped.
                                if(loadingHandler != null){
                                    if(once){
                                        once = false;
                                        Message message = loadingHandler.obtainMessage();
                                        message.arg1 = LOADING_OBD_END_ONCE;
                                        loadingHandler.sendMessage(message);
                                    }else{
                                        Message message = loadingHandler.obtainMessage();
                                        message.arg1 = LOADING_OBD_END;
                                        loadingHandler.sendMessage(message);
                                    }
                                }
                            }
                        }
                    }
                }else{
                    // Acknowledges the pause so a waiting worker may use the socket. Setting count
                    // to 0 makes the first fetch after resuming come on the second pass, and
                    // resetting once scrolls to the top again on that fetch.
                    b_is_pause = true;
                    count = 0;
                    once = true;
                }
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The shutdown message goes out only for b_finish 1 and only from the current loop, so
            // a loop replaced in onResume or stopped by back, settings or onPause ends without
            // closing the screen.
            if(b_finish != 2 && obdInfoThread == this){
                mShutdownHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Sets up a portrait, always-on screen, fixes today as the statistics date, starts the
     * one-second timer and binds views; the polling and probe threads are started in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_obdinfo);

        context = this;

        window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Uses the default locale; the yyyy-MM-dd shape is what the statistics request and the
        // date buttons split on "-".
        SimpleDateFormat date_form = new SimpleDateFormat("yyyy-MM-dd");
        long now_time = System.currentTimeMillis();
        java.util.Date date = new Date(now_time);

        obd_statistics_date = date_form.format(date);
        ping_state = true;
        run_checkpingthread = true;
        is_alive = true;
        mAlive = true;

        run_pingthread = false;
        b_load = false;

        disconnect_count = 0;
        // Starts the timer chain; each tick schedules the next while mAlive holds.
        mTimerHandler.sendEmptyMessage(0);

        // With no devices there is nothing to show. finish does not return from onCreate, so the
        // view binding below still runs.
        if(dataManager.getBbLists().isEmpty()){
            finish();
        }else{
            bblist = dataManager.getBbLists().get(dataManager.getSelectBB());
        }

        // loadResources must come first, because setListener and the later scroll and height code
        // use the bound views.
        loadResources();
        setListener();
        make_data();

        scroll_view.smoothScrollTo(0,0);

        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Sizes the loading overlay to the display's pixel height so it covers the whole screen
        // while a fetch is under way.
        loading_view.getLayoutParams().height = outMetrics.heightPixels;
    }

    /**
     * Every resume shows the loading overlay and starts a new poller and probe thread; the pause
     * stopped the earlier ones.
     */
    @Override protected void onResume() {
        super.onResume();
        run_checkpingthread = true;
        is_alive = true;
        b_thread_pause = false;

        disconnect_count = 0;
        scroll_view.smoothScrollTo(0,0);
        // loadingStart must come before the thread starts: its initLoading sets b_finish back to 0
        // from the 2 left by onPause and creates loadingHandler, and a thread started first would
        // see b_finish 2 and exit at once.
        loadingStart();
        obdInfoThread = new OBDInfoThread();
        obdInfoThread.start();
        // Each resume starts its own probe thread, which replaces the one that the pause stopped.
        checkpingthread();
    }

    @Override protected void onRestart() {
        super.onRestart();
        is_alive = true;
        // Restart the timer that onStop halted by clearing mAlive; a tick still pending from
        // before the stop is dropped, so only one timer runs. The counter is reset so the
        // five-minute limit starts over.
        mAlive = true;
        mTimerHandler.removeMessages(0);
        mTimerHandler.sendEmptyMessage(0);
        disconnect_count = 0;
    }

    /**
     * Clears the flags that stop the probe thread and the periodic ping.
     */
    @Override protected void onDestroy(){
        super.onDestroy();
        run_checkpingthread = false;
        is_alive = false;
    }

    /**
     * Clearing run_checkpingthread ends the probe loop at its next check, within its 5 s sleep.
     */
    @Override protected void onPause(){
        super.onPause();
        run_checkpingthread = false;
        is_alive = false;
        // Stops the polling loop; onResume starts a new one.
        b_finish = 2;
    }

    /**
     * Also clears mAlive, so the timer stops rescheduling.
     */
    @Override protected void onStop(){
        super.onStop();
        run_checkpingthread = false;
        is_alive = false;
        mAlive = false;
    }

    /**
     * Extends finish to stop the probe loop, dismiss any open dialog and drop loadingHandler with
     * its queued messages, but only while no loading overlay is visible; with the overlay up these
     * steps are left out.
     */
    @Override public void finish() {
        super.finish();

        // loading_view is not bound yet when finishing from onCreate
        if(loading_view != null && loading_view.getVisibility() != View.VISIBLE){
            run_checkpingthread = false;
            is_alive = false;

            if(custom_Dialog != null){
                custom_Dialog.dismiss();
            }

            if(loadingHandler != null){
                loadingHandler.removeCallbacksAndMessages(null);
                loadingHandler = null;
            }
        }
    }

    /**
     * Ignored while the overlay is up or the first result has not come in. On the main panel it
     * closes the screen quietly; on a statistics, diagnosis or version panel it returns to the
     * main panel instead.
     */
    @Override
    public void onBackPressed() {
        if(loading_view.getVisibility() != View.VISIBLE) {
            if(!b_load){
                // b_thread_pause false means the poller is running, which only happens on the main
                // panel; b_finish 2 ends the loop without the shutdown message.
                if(!b_thread_pause){
                    disconnect_count = 0;
                    is_alive = false;
                    b_finish = 2;
                    finish();
                }else{
                    // Unpauses the poller and shows the overlay until its next fetch repaints the
                    // main panel.
                    b_thread_pause = false;
                    scroll_view.smoothScrollTo(0,0);
                    loadingStart();
                }
            }
        }
    }

    /**
     * Binds every view field from activity_obdinfo; later methods assume all of these ids exist in
     * that layout.
     */
    private void loadResources(){
        obd_grad_view = (LinearLayout) findViewById(R.id.obd_grad_view);

        obd_main_view = (LinearLayout) findViewById(R.id.obd_main_view);

        obd_statistics_view = (LinearLayout) findViewById(R.id.obd_statistics_view);
        obd_statistics_distance_view = (LinearLayout) findViewById(R.id.obd_statistics_distance_view);
        obd_statistics_distance_average_view = (LinearLayout) findViewById(R.id.obd_statistics_distance_average_view);
        obd_statistics_grad_view = (LinearLayout) findViewById(R.id.obd_statistics_grad_view);
        obd_statistics_none_view = (LinearLayout) findViewById(R.id.obd_statistics_none_view);
        obd_statistics_date_view = (LinearLayout) findViewById(R.id.obd_statistics_date_view);
        obd_statistics_info_view = (LinearLayout)findViewById(R.id.obd_statistics_info_view);

        obd_dpf_view = (LinearLayout) findViewById(R.id.obd_dpf_view);
        obd_dpf_soot_rate_view = (LinearLayout) findViewById(R.id.obd_dpf_soot_rate_view);
        obd_dpf_temperature_view = (LinearLayout) findViewById(R.id.obd_dpf_temperature_view);
        obd_dpf_regeneration_view = (LinearLayout) findViewById(R.id.obd_dpf_regeneration_view);

        obd_fuel_average_view = (RelativeLayout) findViewById(R.id.obd_fuel_average_view);
        obd_distance_view = (RelativeLayout) findViewById(R.id.obd_distance_view);

        obd_diagnosis_view = (RelativeLayout) findViewById(R.id.obd_diagnosis_view);
        obd_diagnosis_top_view = (RelativeLayout) findViewById(R.id.obd_diagnosis_top_view);
        obd_diagnosis_info_view = (RelativeLayout) findViewById(R.id.obd_diagnosis_info_view);

        obd_diagnosis_none_view = (RelativeLayout) findViewById(R.id.obd_diagnosis_none_view);

        obd_ver_view = (RelativeLayout) findViewById(R.id.obd_ver_view);

        obd_safety_view = (RelativeLayout) findViewById(R.id.obd_safety_view);

        loading_view = (RelativeLayout) findViewById(R.id.loading_view);

        obd_statistics_day_view = findViewById(R.id.obd_statistics_day_view);
        obd_statistics_month_view = findViewById(R.id.obd_statistics_month_view);

        scroll_view = (ScrollView) findViewById(R.id.scroll_view);

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_obd_statistics_back = (Button) findViewById(R.id.btn_obd_statistics_back);
        btn_obd_statistics_day = (Button) findViewById(R.id.btn_obd_statistics_day);
        btn_obd_statistics_month = (Button) findViewById(R.id.btn_obd_statistics_month);
        btn_obd_statistics_left = (Button) findViewById(R.id.btn_obd_statistics_left);
        btn_obd_statistics_right = (Button) findViewById(R.id.btn_obd_statistics_right);
        btn_obd_diagnosis_back = (Button) findViewById(R.id.btn_obd_diagnosis_back);
        btn_obd_diagnosis_retry = (Button) findViewById(R.id.btn_obd_diagnosis_retry);
        btn_obd_ver_back = (Button) findViewById(R.id.btn_obd_ver_back);

        img_fuel_grad = (ImageView) findViewById(R.id.img_fuel_grad);
        img_statistics_fuel_grad = (ImageView) findViewById(R.id.img_statistics_fuel_grad);

        textview_obd_fuel = (TextView) findViewById(R.id.textview_obd_fuel);
        textview_obd_coolant = (TextView) findViewById(R.id.textview_obd_coolant);
        textview_obd_mission = (TextView) findViewById(R.id.textview_obd_mission);
        textview_obd_battery = (TextView) findViewById(R.id.textview_obd_battery);
        textview_obd_fuel_efficiency_loading = (TextView) findViewById(R.id.textview_obd_fuel_efficiency_loading);
        textview_obd_fuel_average = (TextView) findViewById(R.id.textview_obd_fuel_average);
        textview_obd_distance = (TextView) findViewById(R.id.textview_obd_distance);
        textview_obd_distance_loading = (TextView) findViewById(R.id.textview_obd_distance_loading);

        textview_obd_statistics_date = (TextView) findViewById(R.id.textview_obd_statistics_date);
        textview_staitstics_obd_fuel_average = (TextView) findViewById(R.id.textview_staitstics_obd_fuel_average);
        textview_obd_statistics_distance = (TextView) findViewById(R.id.textview_obd_statistics_distance);
        textview_obd_statistics_distance_all = (TextView) findViewById(R.id.textview_obd_statistics_distance_all);
        textview_obd_statistics_distance_average = (TextView) findViewById(R.id.textview_obd_statistics_distance_average);

        textview_obd_diagnosis_status = (TextView) findViewById(R.id.textview_obd_diagnosis_status);
        textview_obd_dpf = (TextView) findViewById(R.id.textview_obd_dpf);
        textview_obd_dpf_soot_rate_title = (TextView) findViewById(R.id.textview_obd_dpf_soot_rate_title);
        textview_obd_dpf_soot_rate = (TextView) findViewById(R.id.textview_obd_dpf_soot_rate);
        textview_obd_dpf_soot_rate_2 = (TextView) findViewById(R.id.textview_obd_dpf_soot_rate_2);
        textview_obd_dpf_temperature = (TextView) findViewById(R.id.textview_obd_dpf_temperature);
        textview_obd_dpf_temperature_2 = (TextView) findViewById(R.id.textview_obd_dpf_temperature_2);
        textview_obd_dpf_regeneration = (TextView) findViewById(R.id.textview_obd_dpf_regeneration);
        textview_obd_dpf_regeneration_2 = (TextView) findViewById(R.id.textview_obd_dpf_regeneration_2);

        textview_obd_safety_score = (TextView) findViewById(R.id.textview_obd_safety_score);
        textview_obd_safety_rapid_acceleration_score = (TextView) findViewById(R.id.textview_obd_safety_rapid_acceleration_score);
        textview_obd_safety_rapid_acceleration_score_2 = (TextView) findViewById(R.id.textview_obd_safety_rapid_acceleration_score_2);
        textview_obd_safety_rapid_deceleration_score = (TextView) findViewById(R.id.textview_obd_safety_rapid_deceleration_score);
        textview_obd_safety_rapid_deceleration_score_2 = (TextView) findViewById(R.id.textview_obd_safety_rapid_deceleration_score_2);
        textview_obd_safety_rapid_acceleration_count = (TextView) findViewById(R.id.textview_obd_safety_rapid_acceleration_count);
        textview_obd_safety_rapid_deceleration_count = (TextView) findViewById(R.id.textview_obd_safety_rapid_deceleration_count);
        listview_obd_info = (ListView)findViewById(R.id.listview_obd_info);
        listview_obd_diagnosis = (ListView)findViewById(R.id.listview_obd_diagnosis);
        listview_obd_ver = (ListView)findViewById(R.id.listview_obd_ver);

        obd_safety_score_progressbar_progress = (ProgressBar)findViewById(R.id.obd_safety_score_progressbar_progress);
    }

    /**
     * Wires the buttons and the main list; each panel's back button returns to the main panel by
     * unpausing the poller and calling loadingStart.
     */
    private void setListener(){
        // Ignored until the first result has arrived; b_finish 2 makes the poller exit without
        // posting the shutdown message.
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!b_load){
                    b_finish = 2;
                    finish();
                }
            }
        });
        btn_obd_statistics_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scroll_view.smoothScrollTo(0,0);
                b_thread_pause = false;
                loadingStart();
            }
        });
        // Day mode: shows the day view, hides the month average row and resets the date to today
        // before reloading.
        btn_obd_statistics_day.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                obd_statistics_day_view.setVisibility(View.VISIBLE);
                obd_statistics_month_view.setVisibility(View.INVISIBLE);
                obd_statistics_distance_view.setVisibility(View.VISIBLE);
                obd_statistics_distance_average_view.setVisibility(View.GONE);
                SimpleDateFormat date_form = new SimpleDateFormat("yyyy-MM-dd");
                long now_time = System.currentTimeMillis();
                java.util.Date date = new Date(now_time);

                obd_statistics_date = date_form.format(date);

                loadingStatisticsStart();
            }
        });
        // Month mode: which of the day and month views is visible is the state that the arrow
        // buttons and loadingStatisticsStop read.
        btn_obd_statistics_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                obd_statistics_day_view.setVisibility(View.INVISIBLE);
                obd_statistics_month_view.setVisibility(View.VISIBLE);
                obd_statistics_distance_view.setVisibility(View.GONE);
                obd_statistics_distance_average_view.setVisibility(View.VISIBLE);

                // Replaces the day part with "0", so yyyy-MM-dd becomes yyyy-MM-0, the month form
                // of the request.
                obd_statistics_date = obd_statistics_date.split("-")[0]+"-"+obd_statistics_date.split("-")[1]+"-0";

                loadingStatisticsStart();
            }
        });
        // Steps back one day or one month, chosen by which view is visible, then reloads; the
        // right button is the same step forward.
        btn_obd_statistics_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SimpleDateFormat date_form = new SimpleDateFormat("yyyy-MM-dd");
                java.util.Date predate;

                Calendar myCal = Calendar.getInstance();

                // SimpleDateFormat parses leniently by default, so day "0" would parse as the last
                // day of the previous month; pinning to the 1st also keeps a one-month step inside
                // the neighbouring month.
                if(obd_statistics_date.split("-")[2].equalsIgnoreCase("0")){
                    obd_statistics_date = obd_statistics_date.split("-")[0]+"-"+obd_statistics_date.split("-")[1]+"-01";
                }

                try {
                    java.util.Date date = date_form.parse(obd_statistics_date);
                    myCal.setTime(date);
                    // If parsing fails the date stays as it was and the same period is loaded
                    // again.
                    if(obd_statistics_day_view.getVisibility() == View.VISIBLE){
                        myCal.add(Calendar.DATE, -1);
                    }else{
                        myCal.add(Calendar.MONTH, -1);
                    }
                    predate = myCal.getTime();
                    obd_statistics_date = date_form.format(predate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The day branch rebuilds the same string; the month branch restores the "-0"
                // month form after the step.
                if(obd_statistics_day_view.getVisibility() == View.VISIBLE){
                    obd_statistics_date = obd_statistics_date.split("-")[0]+"-"+obd_statistics_date.split("-")[1]+"-"+obd_statistics_date.split("-")[2];
                }else{
                    obd_statistics_date = obd_statistics_date.split("-")[0]+"-"+obd_statistics_date.split("-")[1]+"-0";
                }

                loadingStatisticsStart();
            }
        });
        // Mirror of the left button with +1 in place of -1.
        btn_obd_statistics_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SimpleDateFormat date_form = new SimpleDateFormat("yyyy-MM-dd");
                java.util.Date predate;

                Calendar myCal = Calendar.getInstance();

                if(obd_statistics_date.split("-")[2].equalsIgnoreCase("0")){
                    obd_statistics_date = obd_statistics_date.split("-")[0]+"-"+obd_statistics_date.split("-")[1]+"-01";
                }

                try {
                    java.util.Date date = date_form.parse(obd_statistics_date);
                    myCal.setTime(date);
                    if(obd_statistics_day_view.getVisibility() == View.VISIBLE){
                        myCal.add(Calendar.DATE, 1);
                    }else{
                        myCal.add(Calendar.MONTH, 1);
                    }
                    predate = myCal.getTime();
                    obd_statistics_date = date_form.format(predate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(obd_statistics_day_view.getVisibility() == View.VISIBLE){
                    obd_statistics_date = obd_statistics_date.split("-")[0]+"-"+obd_statistics_date.split("-")[1]+"-"+obd_statistics_date.split("-")[2];
                }else{
                    obd_statistics_date = obd_statistics_date.split("-")[0]+"-"+obd_statistics_date.split("-")[1]+"-0";
                }

                loadingStatisticsStart();
            }
        });
        btn_obd_diagnosis_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scroll_view.smoothScrollTo(0,0);
                b_thread_pause = false;
                loadingStart();
            }
        });
        // Repeats the diagnosis with mode rediagnosis; OBDDiagnosisThread treats both modes alike.
        btn_obd_diagnosis_retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadingDiagnosisStart("rediagnosis");
            }
        });
        btn_obd_ver_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scroll_view.smoothScrollTo(0,0);
                b_thread_pause = false;
                loadingStart();
            }
        });
        // Opens the panel for the row's cell_index; rows with index -1 are the header and footer
        // added by make_data.
        listview_obd_info.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                CELL_INFO cellInfo = (CELL_INFO) adapter.getAdapter().getItem(position);
                // Header and footer rows carry index -1 and do nothing.
                if(cellInfo.get_cell_index() < 0) return;

                obd_main_view.setVisibility(View.GONE);
                if(cellInfo.get_cell_index() == 0){
                    loadingStatisticsStart();
                }else if(cellInfo.get_cell_index() == 1){
                    // A reset count of -1 blocks diagnosis and settings; the main view is restored
                    // and OBDListAdapter shows these two rows at 0.3 alpha in that case.
                    if(dataManager.getOBDResetCount() == -1){
                        obd_main_view.setVisibility(View.VISIBLE);
                    }else{
                        loadingDiagnosisStart("diagnosis");
                    }
                }
                else if(cellInfo.get_cell_index() == 2){
                    if(dataManager.getOBDResetCount() == -1){
                        obd_main_view.setVisibility(View.VISIBLE);
                    }else{
                        loadingSettingOBD();
                    }
                }else if(cellInfo.get_cell_index() == 3){
                    loadingVerStart();
                }
            }
        });
    }

    /**
     * Starts a new reachability probe thread each call; the thread stores its result in
     * ping_state. The return value is always false.
     */
    private boolean checkpingthread(){
        checkPingThread = new Thread() {
            public void run() {
                // Probes reachability every 5 s with a 3 s timeout. Any exception counts as
                // unreachable. The loop ends once run_checkpingthread is false, which onPause,
                // onStop, onDestroy and finish all set, or once a resume has started another.
                while(run_checkpingthread && checkPingThread == this){
                    try {
                        // Resolves the address from settingRead.deviceAddress on every pass, so a
                        // changed address is picked up on the next probe.
                        InetAddress address = InetAddress.getByName(settingRead.deviceAddress(OBDInfoActivity.this));
                        boolean reachable = address.isReachable(3000);
                        if(reachable){
                            ping_state = true;
                        }else{
                            ping_state = false;
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        ping_state = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        ping_state = false;
                    }

                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        checkPingThread.start();
        return false;
    }

    /**
     * Builds the six main menu rows: statistics and diagnosis as detail rows (type 3), a header
     * separator, settings and version as plain rows (type 2), and a footer; the index values 0 to
     * 3 are what the click handler dispatches on.
     */
    private void make_data(){
        obd_info_list = new ArrayList<>();
        obd_info_list.add(new CELL_INFO(0, getString(R.string.obd_statistics), getString(R.string.obd_statistics_sub), 3));
        obd_info_list.add(new CELL_INFO(1, getString(R.string.obd_diagnosis), getString(R.string.obd_diagnosis_sub), 3));
        obd_info_list.add(new CELL_INFO(-1, "", "", 0));
        obd_info_list.add(new CELL_INFO(2, getString(R.string.obd_settings), "", 2));
        obd_info_list.add(new CELL_INFO(3, getString(R.string.obd_ver_info), "", 2));
        obd_info_list.add(new CELL_INFO(-1, "", "", 1));
    }

    /**
     * Called at the start of every load. Sets b_finish to 0, which lets the poller run, shows the
     * overlay and installs a fresh handler whose callback maps each result code to its render
     * method or dialog.
     */
    private void initLoading() {
        b_finish = 0;
        loading_view.setVisibility(View.VISIBLE);
        // Created on the main thread, so the callback runs on the main thread and may change views
        // posted about from the worker threads.
        loadingHandler = new Handler(new Handler.Callback() {
            @Override public boolean handleMessage(Message msg) {
                // Any result, success or failure, ends the initial load and re-enables back
                // handling.
                b_load = false;
                switch (msg.arg1) {
                    case LOADING_OBD_END:
                        loadingStop();
                        loading_view.setVisibility(View.GONE);
                        break;
                    // First fetch after a start or pause: scrolls to the top before rendering.
                    case LOADING_OBD_END_ONCE:
                        scroll_view.smoothScrollTo(0, 0);
                        loadingStop();
                        loading_view.setVisibility(View.GONE);
                        break;
                    case LOADING_OBD_FAIL_END:
                        loading_view.setVisibility(View.GONE);
                        LoadingFailDialog();
                        break;
                    // Reset count below zero shows the load failure dialog; otherwise the reset
                    // dialog offers the settings screen.
                    case LOADING_OBD_RESETTING:
                        if(dataManager.getOBDResetCount() < 0) {
                            OBDLoadFailDialog("OBD "+getString(R.string.obd_load_fail));
                        }else{
                            OBDReSettingsDialog();
                        }
                        loading_view.setVisibility(View.GONE);
                        break;
                    case LOADING_OBD_DISCONNECT:
                        DisconnectDialog(getString(R.string.popup_connection_disconnect_obd));
                        loading_view.setVisibility(View.GONE);
                        break;
                    case LOADING_OBD_STATISTICS_END:
                        loadingStatisticsStop(true);
                        loading_view.setVisibility(View.GONE);
                        break;
                    case LOADING_OBD_STATISTICS_FAIL_END:
                        loadingStatisticsStop(false);
                        loading_view.setVisibility(View.GONE);
                        break;
                    case LOADING_OBD_DIAGNOSIS_END:
                        loadingDiagnosisStop(true);
                        loading_view.setVisibility(View.GONE);
                        break;
                    case LOADING_OBD_DIAGNOSIS_FAIL_END:
                        loadingDiagnosisStop(false);
                        loading_view.setVisibility(View.GONE);
                        break;
                    case LOADING_OBD_VER_END:
                        loadingVerStop(true);
                        loading_view.setVisibility(View.GONE);
                        break;
                    case LOADING_OBD_VER_FAIL_END:
                        loadingVerStop(false);
                        loading_view.setVisibility(View.GONE);
                        break;
                    // The reset count is positive. b_finish 2 ends the poller quietly before the
                    // settings screen opens; the onPause and onResume that follow start a fresh
                    // one on return.
                    case LOADING_OBD_SETTING:
                        b_finish = 2;
                        loading_view.setVisibility(View.GONE);
                        Intent intent = new Intent(context, OBDSettingsActivity.class);
                        startActivityForResult(intent, 0);
                        break;
                    case LOADING_OBD_SETTING_FAIL:
                        loading_view.setVisibility(View.GONE);
                        OBDLoadFailDialog(getString(R.string.obd_setting_count_over));
                        break;
                    case LOADING_OBD_LOAD_FAIL:
                        loading_view.setVisibility(View.GONE);
                        OBDLoadFailDialog("OBD "+getString(R.string.obd_load_fail));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Buckets fuel efficiency into three grades: 16.0 or more gives 1, above 9.4 and below 16.0
     * gives 2, and anything else, including 9.4 itself and NaN, gives 3. For example 12.3 gives 2.
     */
    private int getRate(double fuel_efficiency){
        int rate = 3;
        if(fuel_efficiency >= 16.0){
            rate = 1;
        }else if(fuel_efficiency > 9.4 && fuel_efficiency < 16.0){
            rate = 2;
        }else{
            rate = 3;
        }

        return rate;
    }

    /**
     * Resets the screen to the main panel in its searching state and restarts result handling
     * through initLoading. Back and the menu list stay disabled until loadingStop runs.
     */
    private void loadingStart(){
        b_load = true;
        initLoading();
        obd_etc_mode = "main";

        btn_back.setEnabled(false);
        listview_obd_info.setEnabled(false);

        textview_obd_fuel_efficiency_loading.setVisibility(View.VISIBLE);
        textview_obd_distance_loading.setVisibility(View.VISIBLE);
        obd_main_view.setVisibility(View.VISIBLE);
        obd_fuel_average_view.setVisibility(View.GONE);
        obd_distance_view.setVisibility(View.GONE);
        obd_statistics_view.setVisibility(View.GONE);
        obd_diagnosis_view.setVisibility(View.GONE);
        obd_ver_view.setVisibility(View.GONE);

        textview_obd_fuel.setText(R.string.obd_info_searching);
        textview_obd_coolant.setText(R.string.obd_info_searching);
        textview_obd_mission.setText(R.string.obd_info_searching);
        textview_obd_battery.setText(R.string.obd_info_searching);
    }

    /**
     * Renders obd_list onto the main panel and re-enables back and the menu list; it runs on a
     * successful fetch and from the failure dialog's OK, where every slot is "-".
     */
    private void loadingStop(){
        OBDListAdapter obdListAdapter = new OBDListAdapter(context, R.layout.listview_normal, obd_info_list);
        listview_obd_info.setAdapter(obdListAdapter);

        btn_back.setEnabled(true);
        listview_obd_info.setEnabled(true);

        textview_obd_fuel_efficiency_loading.setVisibility(View.GONE);
        textview_obd_distance_loading.setVisibility(View.GONE);
        obd_fuel_average_view.setVisibility(View.VISIBLE);
        obd_distance_view.setVisibility(View.VISIBLE);

        // Slot 0 is shown as text first; only a numeric value also sets the grade colour, so "-"
        // leaves the previous colour in place.
        textview_obd_fuel_average.setText(obd_list[0]);
        if(isStringDouble(obd_list[0])) {
            int fuel_rate = getRate(Double.parseDouble(obd_list[0]));
            if(fuel_rate == 1){
                obd_grad_view.setBackgroundResource(R.drawable.obd_1_gradient);
                img_fuel_grad.setAlpha(1.0f);
            }else if(fuel_rate == 2){
                obd_grad_view.setBackgroundResource(R.drawable.obd_2_gradient);
                img_fuel_grad.setAlpha(0.5f);
            }else{
                obd_grad_view.setBackgroundResource(R.drawable.obd_3_gradient);
                img_fuel_grad.setAlpha(0.5f);
            }
        }
        textview_obd_distance.setText(obd_list[1]);

        if(obd_list[2].equalsIgnoreCase("-")){
            textview_obd_fuel.setText(obd_list[2]);
        }else{
            textview_obd_fuel.setText(obd_list[2]);
        }
        if(obd_list[3].equalsIgnoreCase("-")){
            textview_obd_coolant.setText(obd_list[3]);
        }else{
            textview_obd_coolant.setText(obd_list[3]+"°C");
        }
        if(obd_list[4].equalsIgnoreCase("-")){
            textview_obd_mission.setText(obd_list[4]);
        }else{
            textview_obd_mission.setText(obd_list[4]+"°C");
        }
        if(obd_list[5].equalsIgnoreCase("-")){
            textview_obd_battery.setText(obd_list[5]);
        }else{
            textview_obd_battery.setText(obd_list[5]+"V");
        }

        //DPF
        if(obd_list[6].equalsIgnoreCase("-")){
            obd_dpf_view.setBackgroundResource(R.drawable.round_style_2);
            textview_obd_dpf.setTextColor(getResources().getColor(R.color.color_DEDEDE));
            textview_obd_dpf.setText("N/A");
        }else{
            textview_obd_dpf.setTextColor(getResources().getColor(R.color.color_FFFFFF));
            // Slot 6 is used as a level: 0.5 or more shows regenerating, so 1 shows regenerating
            // and 0 shows working.
            if(Double.parseDouble(obd_list[6]) >= 0.5){
                obd_dpf_view.setBackgroundResource(R.drawable.round_style_3);
                textview_obd_dpf.setText(getString(R.string.obd_DPF_regenerating));
            }else{
                obd_dpf_view.setBackgroundResource(R.drawable.round_style_4);
                textview_obd_dpf.setText(getString(R.string.obd_DPF_working));
            }
        }

        // Slots 7 and 8 share one row. Slot 8 wins when present, shown with "%"; slot 7 alone is
        // shown with "g"; with neither the row shows N/A under both titles.
        if(obd_list[7].equalsIgnoreCase("-") && !obd_list[8].equalsIgnoreCase("-")){
            textview_obd_dpf_soot_rate_title.setText(getString(R.string.obd_DPF_soot_quantity));
            textview_obd_dpf_soot_rate.setTextColor(getResources().getColor(R.color.color_0E4F90));
            textview_obd_dpf_soot_rate.setText(obd_list[8]);
            textview_obd_dpf_soot_rate_2.setVisibility(View.VISIBLE);
            textview_obd_dpf_soot_rate_2.setText("%");
        }else if(!obd_list[7].equalsIgnoreCase("-") && obd_list[8].equalsIgnoreCase("-")){
            textview_obd_dpf_soot_rate_title.setText(getString(R.string.obd_DPF_soot_rate));
            textview_obd_dpf_soot_rate.setTextColor(getResources().getColor(R.color.color_0E4F90));
            textview_obd_dpf_soot_rate.setText(obd_list[7]);
            textview_obd_dpf_soot_rate_2.setVisibility(View.VISIBLE);
            textview_obd_dpf_soot_rate_2.setText("g");
        }else if(!obd_list[7].equalsIgnoreCase("-") && !obd_list[8].equalsIgnoreCase("-")){
            textview_obd_dpf_soot_rate_title.setText(getString(R.string.obd_DPF_soot_quantity));
            textview_obd_dpf_soot_rate.setTextColor(getResources().getColor(R.color.color_0E4F90));
            textview_obd_dpf_soot_rate.setText(obd_list[8]);
            textview_obd_dpf_soot_rate_2.setVisibility(View.VISIBLE);
            textview_obd_dpf_soot_rate_2.setText("%");
        }else{
            textview_obd_dpf_soot_rate_title.setText(getString(R.string.obd_DPF_soot_rate)+" / "+getString(R.string.obd_DPF_soot_quantity));
            textview_obd_dpf_soot_rate.setTextColor(getResources().getColor(R.color.color_DEDEDE));
            textview_obd_dpf_soot_rate.setText("N/A");
            textview_obd_dpf_soot_rate_2.setVisibility(View.GONE);
        }
        if(obd_list[9].equalsIgnoreCase("-")){
            textview_obd_dpf_temperature.setTextColor(getResources().getColor(R.color.color_DEDEDE));
            textview_obd_dpf_temperature.setText("N/A");
            textview_obd_dpf_temperature_2.setVisibility(View.GONE);
        }else{
            textview_obd_dpf_temperature.setTextColor(getResources().getColor(R.color.color_0E4F90));
            textview_obd_dpf_temperature.setText(obd_list[9]);
            textview_obd_dpf_temperature_2.setVisibility(View.VISIBLE);
        }
        if(obd_list[10].equalsIgnoreCase("-")){
            textview_obd_dpf_regeneration.setTextColor(getResources().getColor(R.color.color_DEDEDE));
            textview_obd_dpf_regeneration.setText("N/A");
            textview_obd_dpf_regeneration_2.setVisibility(View.GONE);
        }else{
            textview_obd_dpf_regeneration.setTextColor(getResources().getColor(R.color.color_0E4F90));
            textview_obd_dpf_regeneration.setText(obd_list[10]);
            textview_obd_dpf_regeneration_2.setVisibility(View.VISIBLE);
        }

        if(obd_list[11].equalsIgnoreCase("-")){
            obd_safety_view.setBackgroundResource(R.drawable.round_style_2);
            textview_obd_safety_score.setText("N/A");
            obd_safety_score_progressbar_progress.setProgress(0);
        }else{
            // Score bands: below 30 uses style 7, 30 up to below 50 uses style 6, 50 up to below
            // 80 uses style 5, and 80 or more uses style 3; for example 45 gives style 6. The
            // lower bound checks always hold, since earlier branches took the smaller values.
            if(Double.parseDouble(obd_list[11]) < 30){
                obd_safety_view.setBackgroundResource(R.drawable.round_style_7);
            }else if(29 <= Double.parseDouble(obd_list[11]) && Double.parseDouble(obd_list[11]) < 50){
                obd_safety_view.setBackgroundResource(R.drawable.round_style_6);
            }else if(49 <= Double.parseDouble(obd_list[11]) && Double.parseDouble(obd_list[11]) < 80){
                obd_safety_view.setBackgroundResource(R.drawable.round_style_5);
            }else{
                obd_safety_view.setBackgroundResource(R.drawable.round_style_3);
            }
            // Shown through Double, so a score of 85 reads 85.0; the progress bar takes the value
            // truncated to an int.
            textview_obd_safety_score.setText(String.valueOf(Double.parseDouble(obd_list[11])));
            obd_safety_score_progressbar_progress.setProgress((int)Double.parseDouble(obd_list[11]));
        }

        if(obd_list[12].equalsIgnoreCase("-")){
            textview_obd_safety_rapid_acceleration_score.setText("N/A");
            textview_obd_safety_rapid_acceleration_score_2.setVisibility(View.GONE);
        }else{
            textview_obd_safety_rapid_acceleration_score.setText(obd_list[12]);
            textview_obd_safety_rapid_acceleration_score_2.setVisibility(View.VISIBLE);
        }

        if(obd_list[13].equalsIgnoreCase("-")){
            textview_obd_safety_rapid_deceleration_score.setText("N/A");
            textview_obd_safety_rapid_deceleration_score_2.setVisibility(View.GONE);
        }else{
            textview_obd_safety_rapid_deceleration_score.setText(obd_list[13]);
            textview_obd_safety_rapid_deceleration_score_2.setVisibility(View.VISIBLE);
        }

        if(obd_list[14].equalsIgnoreCase("-")){
            textview_obd_safety_rapid_acceleration_count.setText("N/A");
        }else{
            textview_obd_safety_rapid_acceleration_count.setText(obd_list[14]+getString(R.string.obd_safety_count));
        }

        if(obd_list[15].equalsIgnoreCase("-")){
            textview_obd_safety_rapid_deceleration_count.setText("N/A");
        }else{
            textview_obd_safety_rapid_deceleration_count.setText(obd_list[15]+getString(R.string.obd_safety_count));
        }
    }

    /**
     * Shows the statistics panel, pauses the poller and starts the statistics worker; the arrow
     * and mode buttons stay disabled until the result is handled.
     */
    private void loadingStatisticsStart(){
        initLoading();
        // Must be set before the worker starts, since the worker waits for the poller to answer
        // this flag.
        b_thread_pause = true;
        obd_etc_mode = "statistics";

        btn_obd_statistics_back.setEnabled(false);
        btn_obd_statistics_left.setEnabled(false);
        btn_obd_statistics_right.setEnabled(false);
        btn_obd_statistics_day.setEnabled(false);
        btn_obd_statistics_month.setEnabled(false);

        // A new worker per request; the date used is whatever obd_statistics_date holds when the
        // worker reaches its socket call.
        OBDStatisticsThread obdStatisticsThread = new OBDStatisticsThread();
        obdStatisticsThread.start();

        obd_main_view.setVisibility(View.GONE);

        obd_statistics_view.setVisibility(View.VISIBLE);
        obd_statistics_none_view.setVisibility(View.GONE);

        obd_diagnosis_view.setVisibility(View.GONE);
        obd_ver_view.setVisibility(View.GONE);
    }

    /**
     * Re-enables the statistics buttons, shows the date in the current mode's form and fills the
     * panel from the stored statistics reply.
     */
    private void loadingStatisticsStop(boolean b_success){
        btn_obd_statistics_back.setEnabled(true);
        btn_obd_statistics_left.setEnabled(true);
        btn_obd_statistics_right.setEnabled(true);
        btn_obd_statistics_day.setEnabled(true);
        btn_obd_statistics_month.setEnabled(true);

        // Month mode drops the "0" day part, so yyyy-MM-0 is shown as yyyy-MM.
        if(obd_statistics_day_view.getVisibility() == View.VISIBLE){
            textview_obd_statistics_date.setText(obd_statistics_date);
        }else{
            textview_obd_statistics_date.setText(obd_statistics_date.split("-")[0]+"-"+obd_statistics_date.split("-")[1]);
        }

        if(b_success){
            // Three literal replies mean no data: two of them also open a dialog and all three
            // show the empty view.
            if(dataManager.get_obd_statistics().equalsIgnoreCase("AFTER SUPPROT;")){
                NoSupportDialog(getString(R.string.obd_no_support));
                obd_statistics_info_view.setVisibility(View.GONE);
                obd_statistics_none_view.setVisibility(View.VISIBLE);
            }else if(dataManager.get_obd_statistics().equalsIgnoreCase("FAIL")){
                NoSupportDialog(getString(R.string.obd_statistics)+" "+getString(R.string.obd_load_fail));
                obd_statistics_info_view.setVisibility(View.GONE);
                obd_statistics_none_view.setVisibility(View.VISIBLE);
            }else if(dataManager.get_obd_statistics().equalsIgnoreCase("NONE")){
                obd_statistics_info_view.setVisibility(View.GONE);
                obd_statistics_none_view.setVisibility(View.VISIBLE);
            }else{
                obd_statistics_info_view.setVisibility(View.VISIBLE);
                obd_statistics_none_view.setVisibility(View.GONE);

                // Fields: 0 fuel efficiency, 1 distance (the day's in day mode, the total in month
                // mode) and 2 the month's average distance; -999 and -999.0 show as "-".
                String[] obd_statistics = dataManager.get_obd_statistics().split(";");
                // Grade 2 is the default when the fuel value is missing.
                int fuel_rate = 2;
                if(obd_statistics[0].equalsIgnoreCase("-999") || obd_statistics[0].equalsIgnoreCase("-999.0")){
                    fuel_rate = 2;
                    textview_staitstics_obd_fuel_average.setText("-");
                }else{
                    fuel_rate = getRate(Double.parseDouble(obd_statistics[0]));
                    textview_staitstics_obd_fuel_average.setText(obd_statistics[0]);
                }

                if(fuel_rate == 1){
                    obd_statistics_grad_view.setBackgroundResource(R.drawable.obd_1_gradient);
                    img_statistics_fuel_grad.setAlpha(1.0f);
                }else if(fuel_rate == 2){
                    obd_statistics_grad_view.setBackgroundResource(R.drawable.obd_2_gradient);
                    img_statistics_fuel_grad.setAlpha(1.0f);
                }else{
                    obd_statistics_grad_view.setBackgroundResource(R.drawable.obd_3_gradient);
                    img_statistics_fuel_grad.setAlpha(1.0f);
                }
                // The day view's visibility decides which distance fields are filled, matching the
                // rows shown by the day and month buttons.
                if(obd_statistics_day_view.getVisibility() == View.VISIBLE){
                    if(obd_statistics[1].equalsIgnoreCase("-999") || obd_statistics[1].equalsIgnoreCase("-999.0")){
                        textview_obd_statistics_distance.setText("-");
                    }else{
                        textview_obd_statistics_distance.setText(obd_statistics[1]);
                    }
                }else{
                    if(obd_statistics[1].equalsIgnoreCase("-999") || obd_statistics[1].equalsIgnoreCase("-999.0")){
                        textview_obd_statistics_distance_all.setText("-");
                    }else{
                        textview_obd_statistics_distance_all.setText(obd_statistics[1]);
                    }
                    if(obd_statistics[2].equalsIgnoreCase("-999") || obd_statistics[2].equalsIgnoreCase("-999.0")){
                        textview_obd_statistics_distance_average.setText("-");
                    }else{
                        textview_obd_statistics_distance_average.setText(obd_statistics[2]);
                    }
                }
            }
        }else{
            obd_statistics_info_view.setVisibility(View.GONE);
            obd_statistics_none_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the diagnosis panel in its loading state, pauses the poller and starts the diagnosis
     * worker in the given mode.
     */
    private void loadingDiagnosisStart(String mode){
        initLoading();
        b_thread_pause = true;

        obd_etc_mode = mode;

        listview_obd_diagnosis.setVisibility(View.GONE);
        obd_diagnosis_list = new ArrayList<>();

        btn_obd_diagnosis_back.setEnabled(false);
        btn_obd_diagnosis_retry.setEnabled(false);

        OBDDiagnosisThread obdDiagnosisThread = new OBDDiagnosisThread();
        obdDiagnosisThread.start();

        obd_main_view.setVisibility(View.GONE);
        obd_statistics_view.setVisibility(View.GONE);
        obd_diagnosis_view.setVisibility(View.VISIBLE);
        obd_diagnosis_none_view.setVisibility(View.GONE);

        obd_ver_view.setVisibility(View.GONE);
    }

    private void loadingDiagnosisStop(boolean b_success){
        btn_obd_diagnosis_back.setEnabled(true);
        btn_obd_diagnosis_retry.setEnabled(true);

        if(b_success){
            // GOOD and NONE show a status text; any other reply is treated as a list of fault
            // entries.
            if(dataManager.get_obd_diagnosis().equalsIgnoreCase("GOOD")){
                obd_diagnosis_none_view.setVisibility(View.VISIBLE);
                textview_obd_diagnosis_status.setText(getString(R.string.obd_diagnosis_good));
            }else if(dataManager.get_obd_diagnosis().equalsIgnoreCase("NONE")){
                obd_diagnosis_none_view.setVisibility(View.VISIBLE);
                textview_obd_diagnosis_status.setText(getString(R.string.obd_diagnosis_none));
            }else{
                obd_diagnosis_none_view.setVisibility(View.GONE);
                listview_obd_diagnosis.setVisibility(View.VISIBLE);
                obd_diagnosis_list = new ArrayList<>();

                obd_diagnosis_list.add(new CELL_INFO(-1, getString(R.string.obd_diagnosis_list), "", 4));

                // Each semicolon-separated field becomes one row after the header; a trailing
                // semicolon adds no empty row, since Java's split drops trailing empty fields.
                String[] obd_diagnosis = dataManager.get_obd_diagnosis().split(";");
                for(int i = 0;i<obd_diagnosis.length;i++){
                    obd_diagnosis_list.add(new CELL_INFO(i, "", obd_diagnosis[i], 5));
                }

                OBDListAdapter obdListAdapter = new OBDListAdapter(context, R.layout.listview_obd_diagnosis, obd_diagnosis_list);
                listview_obd_diagnosis.setAdapter(obdListAdapter);
            }
        }else{
            obd_diagnosis_none_view.setVisibility(View.VISIBLE);
            textview_obd_diagnosis_status.setText(getString(R.string.obd_diagnosis_fail));
        }
    }

    /**
     * Shows the version panel, pauses the poller and runs OBDDiagnosisThread in version mode,
     * which posts the version result codes.
     */
    private void loadingVerStart(){
        initLoading();
        b_thread_pause = true;

        btn_obd_ver_back.setEnabled(false);

        obd_etc_mode = "version";

        // Shares the diagnosis worker; only obd_etc_mode differs.
        OBDDiagnosisThread obdVerThread = new OBDDiagnosisThread();
        obdVerThread.start();

        obd_main_view.setVisibility(View.GONE);
        obd_statistics_view.setVisibility(View.GONE);
        obd_diagnosis_view.setVisibility(View.GONE);
        obd_ver_view.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the version list each time. On success the first three fields of the stored reply
     * fill the three rows; on failure four labelled rows show "-".
     */
    private void loadingVerStop(boolean b_success){
        btn_obd_ver_back.setEnabled(true);

        obd_ver_list = new ArrayList<>();

        obd_ver_list.add(new CELL_INFO(-1, getString(R.string.obd_ver_info), "", 4));
        if(b_success){
            // The version reply is read from the same dataManager field as the diagnosis reply.
            String[] obd_ver = dataManager.get_obd_diagnosis().split(";");
            obd_ver_list.add(new CELL_INFO(0, getString(R.string.obd_ver_model), obd_ver[0], 6));
            obd_ver_list.add(new CELL_INFO(1, getString(R.string.obd_ver_obd_version), obd_ver[1], 6));
            obd_ver_list.add(new CELL_INFO(2, getString(R.string.obd_ver_obd_db_version), obd_ver[2], 6));
        }else{
            obd_ver_list.add(new CELL_INFO(0, getString(R.string.obd_ver_model), "-", 6));
            obd_ver_list.add(new CELL_INFO(1, getString(R.string.obd_ver_version), "-", 6));
            obd_ver_list.add(new CELL_INFO(2, getString(R.string.obd_ver_obd_version), "-", 6));
            obd_ver_list.add(new CELL_INFO(3, getString(R.string.obd_ver_obd_db_version), "-", 6));
        }

        OBDListAdapter obdListAdapter = new OBDListAdapter(context, R.layout.listview_obd_ver, obd_ver_list);
        listview_obd_ver.setAdapter(obdListAdapter);
    }

    /**
     * A reset count of 0 shows the count-over dialog and stays on the main panel; otherwise it
     * pauses the poller and checks the count again on the device before opening settings.
     */
    private void loadingSettingOBD(){
        if(dataManager.getOBDResetCount() == 0){
            obd_main_view.setVisibility(View.VISIBLE);
            OBDCountOverDialog();
        }else{
            b_thread_pause = true;
            initLoading();

            OBDThread obdThread = new OBDThread();
            obdThread.start();
        }
    }

    /**
     * Shows the OBD load failure; OK renders whatever obd_list holds through loadingStop.
     */
    private void LoadingFailDialog() {
        if(custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        // Each dialog method dismisses any open dialog first and replaces custom_Dialog, so at
        // most one of these dialogs is open at a time.
        custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton(){
            @Override public void onClickButton(int btnId){
                if(btnId == 2){
                    custom_Dialog.dismiss();
                    loadingStop();
                }
            }
        });
        custom_Dialog.setTitle(getString(R.string.obd_ver_info));
        custom_Dialog.setMsg("OBD"+getString(R.string.obd_load_fail));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(false);
        custom_Dialog.show();
    }

    /**
     * Reports unsupported or failed statistics; button 2 only dismisses it.
     */
    private void NoSupportDialog(String msg) {
        if(custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton(){
            @Override public void onClickButton(int btnId){
                if(btnId == 2){
                    custom_Dialog.dismiss();
                }
            }
        });
        custom_Dialog.setTitle(getString(R.string.obd_statistics));
        custom_Dialog.setMsg(msg);
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(false);
        custom_Dialog.show();
    }

    /**
     * Tells the user the connection is gone; button 2 always closes the screen.
     */
    public void DisconnectDialog(final String str_msg) {
        if(custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(context, 1, new Dialog.onClickCustomButton(){
            @Override public void onClickButton(int btnId){
                if(btnId == 2){
                    // The sockets are torn down only for the device disconnect text; for any other
                    // text, such as the OBD disconnect text posted by the handler, the button just
                    // closes the screen.
                    if(str_msg.equalsIgnoreCase(getString(R.string.popup_connection_disconnect_bb))){
                        dataManager.setConnected(false);
                        if(dataManager.getManagerSocket() != null){
                            dataManager.getManagerSocket().disconnection();
                        }

                        if(dataManager.getStreamSocket() != null){
                            dataManager.getStreamSocket().stop();
                            dataManager.getStreamSocket().disconnection();
                        }

                        // Unbinds the process from the network it was bound to; the API exists
                        // from Lollipop on.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ConnectivityManager.setProcessDefaultNetwork(null);
                        }
                    }
                    finish();
                }
            }
        });
        custom_Dialog.setTitle("IROAD "+dataManager.getBbLists().get(dataManager.getSelectBB()).bbName);
        custom_Dialog.setMsg(str_msg);
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }
    /**
     * Offers the OBD settings screen after a FAIL reply. Button 2 opens settings unless the reset
     * count is 0, and button 1 closes the screen.
     */
    private void OBDReSettingsDialog() {
        if(custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(context, 6, new Dialog.onClickCustomButton(){
            @Override public void onClickButton(int btnId){
                switch (btnId) {
                    case 2:
                        custom_Dialog.dismiss();
                        if(dataManager.getOBDResetCount() == 0){
                            OBDLoadFailDialog(getString(R.string.obd_setting_count_over));
                        }else{
                            // Ends the poller quietly before opening settings, as the settings
                            // handler case does.
                            b_finish = 2;
                            Intent intent = new Intent(context, OBDSettingsActivity.class);
                            startActivityForResult(intent, 0);
                        }
                        break;
                    case 1:
                        custom_Dialog.dismiss();
                        finish();
                        break;
                }
            }
        });
        custom_Dialog.setTitle(getString(R.string.obd_settings));
        custom_Dialog.setMsg(getString(R.string.obd_resettings));
        custom_Dialog.setBtnCancel(getString(R.string.popup_btn_cancel));
        custom_Dialog.setBtnOk(getString(R.string.obd_settings_retry));
        custom_Dialog.setCancelable(false);
        custom_Dialog.show();
    }

    /**
     * Tells the user the reset count is used up; its button handler does nothing itself.
     */
    private void OBDCountOverDialog() {
        if(custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton(){
            @Override public void onClickButton(int btnId){
            }
        });
        custom_Dialog.setTitle(getString(R.string.obd_settings));
        custom_Dialog.setMsg(getString(R.string.obd_setting_count_over));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    /**
     * Shows a failure message; button 2 fills obd_list with "-", restores the main panel and posts
     * the failure code, whose dialog then renders the dashes.
     */
    private void OBDLoadFailDialog(String msg) {
        if(custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton(){
            @Override public void onClickButton(int btnId){
                if(btnId == 2){
                    obd_list = new String[16];
                    for(int i=0;i<16;i++){
                        obd_list[i] = "-";
                    }

                    obd_main_view.setVisibility(View.VISIBLE);
                    Message message = loadingHandler.obtainMessage();
                    message.arg1 = LOADING_OBD_FAIL_END;
                    loadingHandler.sendMessage(message);
                }
            }
        });
        custom_Dialog.setTitle(getString(R.string.obd_settings));
        custom_Dialog.setMsg(msg);
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    /**
     * Re-reads the reset count on the device after the pause handshake, stores it and posts a code
     * that opens settings only when the count is positive.
     */
    class OBDThread extends Thread {
        public void run() {
            // Same pause handshake as the other workers, so the poller is idle while the count is
            // read.
            while (!b_is_pause) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            int setting_result = dataManager.getManagerSocket().OBD_get_reset_count();
            dataManager.setOBDResetCount(setting_result);

            // Below zero posts a load failure, exactly 0 posts the count-over failure, and any
            // positive count opens settings.
            if(dataManager.getOBDResetCount() < 0){
                Message message = loadingHandler.obtainMessage();
                message.arg1 = LOADING_OBD_LOAD_FAIL;
                loadingHandler.sendMessage(message);
            }else if(dataManager.getOBDResetCount() == 0) {
                Message message = loadingHandler.obtainMessage();
                message.arg1 = LOADING_OBD_SETTING_FAIL;
                loadingHandler.sendMessage(message);
            }else{
                Message message = loadingHandler.obtainMessage();
                message.arg1 = LOADING_OBD_SETTING;
                loadingHandler.sendMessage(message);
            }
        }
    }

    /**
     * Shared by the menu, diagnosis and version lists; each row's type picks its layout, and every
     * row is inflated fresh.
     */
    class OBDListAdapter extends ArrayAdapter<CELL_INFO> {
        private LayoutInflater inflater;
        private CELL_INFO             thisCell;
        private Context             context;

        public OBDListAdapter(Context context, int textViewResourceId, ArrayList<CELL_INFO> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        /**
         * Builds one row: inflates the layout for the cell type, sets the title and, for types 3,
         * 5 and 6, the subtitle.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            thisCell = getItem(position);

            View view;
            // Types 0 to 6 each map to one layout; any other type falls back to the recycled view.
            if (thisCell.get_type() == 0) {
                view = inflater.inflate(R.layout.listview_obd_header, null);
            }else if(thisCell.get_type() == 1) {
                view = inflater.inflate(R.layout.listview_obd_footer, null);
            }else if(thisCell.get_type() == 2) {
                view = inflater.inflate(R.layout.listview_obd_normal, null);
            }else if(thisCell.get_type() == 3) {
                view = inflater.inflate(R.layout.listview_obd_detail, null);
            }else if(thisCell.get_type() == 4) {
                view = inflater.inflate(R.layout.listview_obd_header_2, null);
            }else if(thisCell.get_type() == 5) {
                view = inflater.inflate(R.layout.listview_obd_diagnosis, null);
            }else if(thisCell.get_type() == 6) {
                view = inflater.inflate(R.layout.listview_obd_ver, null);
            }else {
                view = convertView;
            }

            TextView menu_title = (TextView) view.findViewById(R.id.menu_title);
            menu_title.setText(thisCell.get_cell_title());

            // Rows with index 1 or 2 are dimmed to 0.3 on the main panel when the reset count is
            // -1, matching the click handler that ignores them then; in other modes they are shown
            // at full alpha.
            if(thisCell.cell_index == 1 || thisCell.cell_index == 2){
                if(obd_etc_mode.equalsIgnoreCase("main")){
                    if(dataManager.getOBDResetCount() == -1){
                        view.setAlpha(0.3f);
                    }
                }else{
                    view.setAlpha(1.0f);
                }
            }

            // Only these three types have a subtitle field in their layout.
            if(thisCell.get_type() == 3 || thisCell.get_type() == 5 || thisCell.get_type() == 6) {
                TextView menu_subtitle = (TextView) view.findViewById(R.id.menu_subtitle);
                menu_subtitle.setText(thisCell.get_cell_subtitle());
            }

            return view;
        }
    }

    /**
     * True only when Double.parseDouble accepts the text: "12.5" gives true and "-" gives false,
     * which is how loadingStop avoids parsing a missing value.
     */
    public static boolean isStringDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
