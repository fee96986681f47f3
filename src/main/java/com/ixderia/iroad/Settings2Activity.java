/*
 * Shows one page of device settings, chosen by the INDEX extra, as a list whose rows make_data
 * describes with CELL_INFO entries and MenuFirstAdapter draws from the setup object that
 * DataManager.getBBSetup returns. Switches, the time picker and the plus/minus row write straight
 * into that object. Rows of type 2, 3 and 7 open Settings3Activity for the row's cell index. Rows
 * drawn at alpha 0.3 depend on a switch that is off, and the click handler ignores them. The
 * static SettingsActivity.isHome and isPlay flags close this page when it resumes, and finish
 * hands the object back through setBBSetup, but on the home path it refuses to close while an
 * event frame rate is below its normal one.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixderia.iroad.network.Protocol;

import java.util.ArrayList;

public class Settings2Activity extends Activity {

    private Context context;

    /**
     * Shared singleton. The setup, the device list and the rear-camera flag are read from it, and
     * the edited setup goes back through it in finish.
     */
    private DataManager dataManager = DataManager.getInstance();
    /**
     * Setup being edited. It is loaded in onCreate and again in every onResume, read by make_data
     * and getView, changed by the row listeners and EnableAdas, and passed to setBBSetup when
     * finish completes. It must be set before make_data runs, because pages 2 to 5 call its
     * getters while building rows.
     */
    private Protocol.BBSETUP mbsetup = null;

    private android.app.Dialog dialog;

    private ArrayAdapters.BBListInfo bbListInfo = null;

    private Button btn_home, btn_play, btn_settings, btn_back;
    private ListView list_view;
    private TextView text_title;
    /**
     * Page number from the INDEX extra, 0 when absent. make_data only builds rows for 0 to 5, so
     * any other value leaves the page empty.
     */
    private int g_index;

    /**
     * Rows of the current page in display order. The adapter wraps this very list, so the
     * plus/minus buttons can rename an entry by adapter position and the next redraw picks the new
     * name up.
     */
    private ArrayList<CELL_INFO> second;

    /**
     * Six ADAS values held while the ADAS master switch is off. EnableAdas(false) refreshes all
     * six, including speed and sensitivities, even though only the three on/off flags get cleared.
     * They only matter on page 3.
     */
    private int temp_ldws, temp_lds, temp_ldws_sensitivity, temp_fvdw, temp_fcws, temp_fcws_sensitivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The no-title request has to come before setContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_settings);
        context = this;

        // Views are looked up before setListener attaches handlers to them. Reversing the two
        // calls would dereference null view fields.
        loadResources();
        setListener();

        // Loaded before make_data, because several pages test setup values to decide which rows
        // exist.
        mbsetup = dataManager.getBBSetup();
        // bbListInfo stays null when no devices are listed. make_data(0) reads it for the
        // night-vision row, which is then left out.
        if (dataManager.getBbLists().size() > 0) {
            // getSelectBB must be a valid index into the device list. The cast assumes the list
            // holds BBListInfo entries.
            bbListInfo = (ArrayAdapters.BBListInfo) dataManager.getBbLists().get(dataManager.getSelectBB());
        }

        Intent intent = getIntent();
        String title = intent.getStringExtra("TITLE");
        text_title.setText(title);
        g_index = intent.getIntExtra("INDEX", 0);

        // Rows must exist before the adapter is created, since the adapter wraps the list object
        // itself.
        make_data(g_index);
        MenuFirstAdapter settingsAdapter = new MenuFirstAdapter(context, R.layout.listview_normal, second);
        list_view.setAdapter(settingsAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A flag set by any page, including this one before it opened the next, closes this page
        // as soon as it is shown again. A home or play tap made deeper in the settings therefore
        // also closes this page when control returns here.
        if (SettingsActivity.isHome) {
            finish();
        }

        if (SettingsActivity.isPlay) {
            finish();
        }

        // Reloaded so the redraw below reflects the current setup. make_data is not run again, so
        // conditional rows and the post-alarm label keep the state they had in onCreate.
        mbsetup = dataManager.getBBSetup();

        // A new adapter on the same row list makes the ListView redraw every visible row through
        // getView, so subtitles and switch states follow the reloaded setup.
        MenuFirstAdapter settingsAdapter = new MenuFirstAdapter(context, R.layout.listview_normal, second);
        list_view.setAdapter(settingsAdapter);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {

        // The frame-rate check runs only while isHome is set. With the flag clear, finish goes
        // straight to setBBSetup.
        if (SettingsActivity.isHome) {

            // Devices whose channel 0 reports 60 as frame support use the arFPS_60 labels, others
            // use arFPS. val2row turns each stored frame value into a row of that array, and the
            // text before "fps" is parsed as a number: a label written "15fps" splits to "15" and
            // parses to 15. All four lookups use channel 0's support.
            if (mbsetup.get_support_frame(0) == 60) {
                String eventF = getResources().getStringArray(R.array.arFPS_60)[val2row(mbsetup.get_event_frame(0), 0)].split("fps")[0];
                String normalF = getResources().getStringArray(R.array.arFPS_60)[val2row(mbsetup.get_normal_frame(0), 0)].split("fps")[0];
                String rearEventF = getResources().getStringArray(R.array.arFPS_60)[val2row(mbsetup.get_event_frame(1), 0)].split("fps")[0];
                String rearNormalF = getResources().getStringArray(R.array.arFPS_60)[val2row(mbsetup.get_normal_frame(1), 0)].split("fps")[0];
                // Fails when either channel's event rate is below its normal rate, for example
                // event 10 with normal 15; equal rates pass. The popup is shown, and returning
                // skips super.finish, so the page stays open and the setup is not handed back.
                if (Integer.parseInt(eventF) < Integer.parseInt(normalF) || Integer.parseInt(rearEventF) < Integer.parseInt(rearNormalF)) {
                    FrameFailDialog();
                    return;
                }
            } else {
                String normalF = getResources().getStringArray(R.array.arFPS)[val2row(mbsetup.get_normal_frame(0), 0)].split("fps")[0];
                String eventF = getResources().getStringArray(R.array.arFPS)[val2row(mbsetup.get_event_frame(0), 0)].split("fps")[0];
                String rearNormalF = getResources().getStringArray(R.array.arFPS)[val2row(mbsetup.get_normal_frame(1), 0)].split("fps")[0];
                String rearEventF = getResources().getStringArray(R.array.arFPS)[val2row(mbsetup.get_event_frame(1), 0)].split("fps")[0];
                if (Integer.parseInt(eventF) < Integer.parseInt(normalF) || Integer.parseInt(rearEventF) < Integer.parseInt(rearNormalF)) {
                    FrameFailDialog();
                    return;
                }
            }
        }
        // Writes the edited setup back before the activity closes. Every exit that passes the
        // check goes through here.
        dataManager.setBBSetup(mbsetup);
        super.finish();
    }

    private void loadResources() {
        dialog = new android.app.Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        btn_home = (Button) findViewById(R.id.btn_home);
        btn_play = (Button) findViewById(R.id.btn_play);
        btn_settings = (Button) findViewById(R.id.btn_settings);
        btn_back = (Button) findViewById(R.id.btn_back);
        list_view = (ListView) findViewById(R.id.settings_list);
        text_title = (TextView) findViewById(R.id.text_title);
    }

    private void setListener() {
        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static flag outlives this activity, so the onResume of any page that checks
                // it, as this class does, finishes that page as well. Setting it also turns on the
                // frame-rate check in finish.
                SettingsActivity.isHome = true;
                finish();
            }
        });
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlay makes pages that test it in onResume close too. Unlike isHome, it does
                // not turn on the frame-rate check.
                SettingsActivity.isPlay = true;
                finish();
            }
        });
        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getChildAt expects a child index, so the adapter position is shifted by the
                // first visible position. Rows drawn at alpha 0.3 by getView or by a switch
                // listener are inactive and ignore taps.
                if (list_view.getChildAt(position - list_view.getFirstVisiblePosition()).getAlpha() != 1f) {
                    return;
                }
                // Cleared before the next page opens. When that page returns, onResume here then
                // keeps this page open unless isHome was set again in the meantime.
                SettingsActivity.isHome = false;
                CELL_INFO cell = (CELL_INFO) parent.getAdapter().getItem(position);
                // Negative indices mark headers, footers and the resolution rows -2 and -3. Taps
                // on those rows do nothing, even though the resolution rows are type 2.
                if (cell.get_cell_index() >= 0) {
                    // Types 2 and 3 open the detail page at once, passing the cell index and row
                    // name. Type 7 (event capacity) asks for confirmation first. Switch, picker
                    // and plus/minus rows handle their input inside the row.
                    if (cell.get_type() == 2 || cell.get_type() == 3) {
                        Intent intent = new Intent(context, Settings3Activity.class);
                        intent.putExtra("INDEX", cell.get_cell_index());
                        intent.putExtra("TITLE", cell.get_name());
                        // The row is redrawn on return because onResume reloads the setup and
                        // resets the adapter.
                        startActivityForResult(intent, 0);
                    } else if (cell.get_type() == 7) {
                        CapacityCautionDialog(cell.get_cell_index(), cell.get_name());
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the row list for one page. Each row gets a cell index that getView and the click
     * handler use to choose the setting, a display name and a layout type; -1 marks rows with
     * nothing to edit. Conditional rows make the list shorter, so positions can differ between
     * devices, except where listeners rely on fixed neighbours.
     */
    private void make_data(int index) {
        second = new ArrayList<>();
        if (index == 0) {
            // Page 0 holds a front camera block, then a rear camera block only when
            // get_rear_camera() returns 1. The night-vision and reverse rows are switches; the
            // others open the detail page.
            second.add(new CELL_INFO(-1, getString(R.string.settings_recording_frontcam), 0, true));
            second.add(new CELL_INFO(-2, getString(R.string.settings_recording_resolution), 2, true));
            second.add(new CELL_INFO(0, getString(R.string.settings_recording_brightness), 3, true));
            second.add(new CELL_INFO(1, getString(R.string.settings_recording_normal), 3, true));
            second.add(new CELL_INFO(2, getString(R.string.settings_recording_event), 3, true));
            if (bbListInfo != null && bbListInfo.isSupport_nightvision()) {
                second.add(new CELL_INFO(3, getString(R.string.settings_recording_nightvision), 4, true));
            }
            if (dataManager.get_rear_camera() == 1) {
                second.add(new CELL_INFO(-1, getString(R.string.settings_recording_rearcam), 0, true));
                second.add(new CELL_INFO(-3, getString(R.string.settings_recording_resolution), 2, true));
                second.add(new CELL_INFO(4, getString(R.string.settings_recording_brightness), 3, true));
                second.add(new CELL_INFO(5, getString(R.string.settings_recording_normal), 3, true));
                second.add(new CELL_INFO(6, getString(R.string.settings_recording_event), 3, true));
                second.add(new CELL_INFO(7, getString(R.string.settings_recording_reverse), 4, true));
                second.add(new CELL_INFO(-1, "", 1, true));
            }
        } else if (index == 1) {
            second.add(new CELL_INFO(-1, "", 0, true));
            second.add(new CELL_INFO(8, getString(R.string.settings_time_auto_reboot), 4, true));
            second.add(new CELL_INFO(-1, getString(R.string.settings_time_reboot_time).toUpperCase(), 0, true));
            // The time picker must stay at position 3 of page 1. The auto-reboot switch finds it
            // by that position.
            second.add(new CELL_INFO(9, "", 5, true));
            second.add(new CELL_INFO(-1, "", 0, true));
            second.add(new CELL_INFO(10, getString(R.string.settings_time_summer_time), 4, true));
            // Opens the detail page. Its subtitle is resolved through timezoneIndex in getView.
            second.add(new CELL_INFO(11, getString(R.string.settings_time_time_zone), 3, true));
            second.add(new CELL_INFO(-1, "", 1, true));
        } else if (index == 2) {
            second.add(new CELL_INFO(-1, "", 0, true));
            // A volume of -1 leaves the row out. The same -1 test gates voice guidance on this
            // page, and the security LED, high-temperature and auto-off blocks on page 5.
            if (mbsetup.get_volume() != -1) {
                second.add(new CELL_INFO(12, getString(R.string.settings_sound_volume), 3, true));
            }
            second.add(new CELL_INFO(-1, getString(R.string.settings_sound_record).toUpperCase(), 0, true));
            second.add(new CELL_INFO(13, getString(R.string.settings_sound_audio_recording), 4, true));
            second.add(new CELL_INFO(-1, getString(R.string.settings_sound_noti), 0, true));
            if (mbsetup.get_voice_guidance() != -1)
                second.add(new CELL_INFO(14, getString(R.string.settings_sound_voice_guidance), 4, true));
            second.add(new CELL_INFO(15, getString(R.string.settings_sound_event_buzzer), 4, true));
            second.add(new CELL_INFO(-1, "", 1, true));
        } else if (index == 3) {
            second.add(new CELL_INFO(-1, "", 0, true));
            // Row 16 is the ADAS master switch, and the LDWS, FVDW and FCWS rows below it are
            // dimmed while it is off. The speed and sensitivity rows must follow LDWS directly,
            // and FCWS sensitivity must follow FCWS, because those switch listeners dim rows at
            // fixed offsets.
            second.add(new CELL_INFO(16, getString(R.string.settings_ADAS), 4, true));
            second.add(new CELL_INFO(-1, getString(R.string.settings_ADAS_LDWS_full), 0, true));
            second.add(new CELL_INFO(17, getString(R.string.settings_ADAS_LDWS), 4, true));
            second.add(new CELL_INFO(18, getString(R.string.settings_ADAS_LDS), 3, true));
            second.add(new CELL_INFO(19, getString(R.string.settings_ADAS_LDWS_sensitivity), 3, true));
            second.add(new CELL_INFO(-1, getString(R.string.settings_ADAS_FVDW_full).toUpperCase(), 0, true));
            second.add(new CELL_INFO(20, getString(R.string.settings_ADAS_FVDW), 4, true));
            second.add(new CELL_INFO(-1, getString(R.string.settings_ADAS_FCWS_full).toUpperCase(), 0, true));
            second.add(new CELL_INFO(21, getString(R.string.settings_ADAS_FCWS), 4, true));
            second.add(new CELL_INFO(22, getString(R.string.settings_ADAS_FCWS_sensitivity), 3, true));
            second.add(new CELL_INFO(-1, "", 1, true));
            // remember the current ADAS values so EnableAdas(true) can restore them
            temp_ldws = mbsetup.getUse_adas_ldws();
            temp_lds = mbsetup.getAdas_ldSpeed();
            temp_ldws_sensitivity = mbsetup.getAdas_ldw_sense();
            temp_fvdw = mbsetup.getUse_adas_fvsa();
            temp_fcws = mbsetup.getUse_adas_cw();
            temp_fcws_sensitivity = mbsetup.getAdas_fcw_sense();
        } else if (index == 4) {
            second.add(new CELL_INFO(-1, "", 0, true));
            // The impact and parking switches each sit directly above their sensitivity row, which
            // their listeners dim at offset +1.
            second.add(new CELL_INFO(23, getString(R.string.settings_event_impact), 4, true));
            second.add(new CELL_INFO(24, getString(R.string.settings_event_impact_sensitivity), 3, true));
            second.add(new CELL_INFO(-1, "", 0, true));
            second.add(new CELL_INFO(25, getString(R.string.settings_event_parking_mode), 4, true));
            second.add(new CELL_INFO(26, getString(R.string.settings_event_parking_mode_sensitivity), 3, true));
            second.add(new CELL_INFO(-1, "", 0, true));
            second.add(new CELL_INFO(27, getString(R.string.settings_event_motion), 4, true));
            second.add(new CELL_INFO(-1, getString(R.string.settings_event_recording_length).toUpperCase(), 0, true));
            // The post-alarm row carries its value in the name: a stored 10 becomes "10", a space
            // and the seconds string. The plus/minus buttons rewrite this name.
            second.add(new CELL_INFO(28, String.valueOf(mbsetup.get_post_alarm()) + " " + getString(R.string.seconds), 6, true));
            second.add(new CELL_INFO(-1, getString(R.string.settings_event_recording_capacity), 0, true));
            // Type 7 is drawn like a normal row, but a tap shows the capacity caution popup before
            // the detail page opens.
            second.add(new CELL_INFO(29, getString(R.string.settings_event_capacity), 7, true));
            second.add(new CELL_INFO(-1, getString(R.string.settings_event_capacity_warning), 1, true));
        } else if (index == 5) {
            second.add(new CELL_INFO(-1, "", 0, true));
            second.add(new CELL_INFO(30, getString(R.string.settings_system_info), 3, true));
            second.add(new CELL_INFO(-1, getString(R.string.settings_system_lbp).toUpperCase(), 0, true));
            // The battery protection switch sits right above the power-off row. Its listener dims
            // that row at offset +1, and getView dims it while protection is off.
            second.add(new CELL_INFO(31, getString(R.string.settings_system_battery_protection), 4, true));
            second.add(new CELL_INFO(32, getString(R.string.settings_system_power_off), 3, true));
            if (mbsetup.get_security_led() != -1) {
                second.add(new CELL_INFO(-1, getString(R.string.settings_system_security_led).toUpperCase(), 0, true));
                second.add(new CELL_INFO(33, getString(R.string.settings_system_security_led), 4, true));
            }
            if (mbsetup.get_high_temperature_shutdown() != -1) {
                second.add(new CELL_INFO(-1, getString(R.string.settings_system_high_temperature_shutdown).toUpperCase(), 0, true));
                second.add(new CELL_INFO(34, getString(R.string.settings_system_high_temperature_shutdown), 4, true));
                second.add(new CELL_INFO(-1, getString(R.string.settings_system_temperature_75), 1, true));
            }
            if (mbsetup.get_auto_off() != -1) {
                second.add(new CELL_INFO(-1, getString(R.string.settings_system_parking_mode_timer).toUpperCase(), 0, true));
                second.add(new CELL_INFO(35, getString(R.string.settings_system_auto_off), 3, true));
                second.add(new CELL_INFO(-1, getString(R.string.settings_system_automatically_turn_off), 1, true));
            }
            second.add(new CELL_INFO(-1, getString(R.string.setting_system_memory).toUpperCase(), 0, true));
            second.add(new CELL_INFO(36, getString(R.string.setting_system_overwrite), 4, true));
            second.add(new CELL_INFO(-1, getString(R.string.setting_system_overwrite_warning), 0, true));
        }
    }

    /**
     * Turns getAdas_ldSpeed into a label. Only 50, 60 and 70 are handled. With getUse_mile 1 they
     * map to fixed mph texts, so 60 gives "37 mph". Otherwise the number is followed by the km
     * string, so 60 gives "60" plus that string. Any other stored value returns an empty string.
     */
    String LDSpeed() {
        String speed = new String();
        if (mbsetup.getUse_mile() == 1) {
            switch (mbsetup.getAdas_ldSpeed()) {
                case 50:
                    speed = "31 mph";
                    break;
                case 60:
                    speed = "37 mph";
                    break;
                case 70:
                    speed = "43 mph";
                    break;
            }
        } else {
            switch (mbsetup.getAdas_ldSpeed()) {
                case 50:
                    speed = "50" + getString(R.string.km);//km/h
                    break;
                case 60:
                    speed = "60" + getString(R.string.km);//km/h
                    break;
                case 70:
                    speed = "70" + getString(R.string.km);//km/h
                    break;
            }
        }

        return speed;
    }

    /**
     * The single custom popup this page keeps. Both popup methods dismiss it before creating the
     * next one, so at most one is shown.
     */
    private Dialog custom_Dialog;

    /**
     * Asks for confirmation before the capacity detail page opens. Result 2 from the popup starts
     * Settings3Activity with the row's index and name; result 1 closes without action. The
     * parameters are final so the callback can use them after this method returns.
     */
    private void CapacityCautionDialog(final int cell_index, final String cell_name) {
        if (custom_Dialog != null)
            custom_Dialog.dismiss();

        custom_Dialog = new Dialog(context, 2, new Dialog.onClickCustomButton() {
            public void onClickButton(int result) {

                switch (result) {
                    case 1:
                        break;
                    case 2:

                        Intent intent = new Intent(context, Settings3Activity.class);
                        intent.putExtra("INDEX", cell_index);
                        intent.putExtra("TITLE", cell_name);
                        startActivityForResult(intent, 0);
                        break;
                }

            }
        });

        custom_Dialog.setTitle(getString(R.string.settings_event_capacity_caution));
        custom_Dialog.setMsg(getString(R.string.settings_event_capacity_caution_msg));
        custom_Dialog.setBtnCancel(getString(R.string.popup_btn_cancel));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_yes));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    /**
     * Called by the ADAS switch after it has set use_adas. Turning off saves all six ADAS values
     * into the temp fields and then clears only the three on/off flags; speed and sensitivities
     * stay. Turning on writes all six back. Example: with LDWS on, switching ADAS off gives
     * temp_ldws 1 and LDWS 0, and switching ADAS on sets LDWS back to 1.
     */
    public void EnableAdas(boolean b_enable) {
        if (b_enable) {
            mbsetup.setUse_adas_ldws(temp_ldws);
            mbsetup.setAdas_ldSpeed(temp_lds);
            mbsetup.setAdas_ldw_sense(temp_ldws_sensitivity);
            mbsetup.setUse_adas_fvsa(temp_fvdw);
            mbsetup.setUse_adas_cw(temp_fcws);
            mbsetup.setAdas_fcw_sense(temp_fcws_sensitivity);
        } else {
            temp_ldws = mbsetup.getUse_adas_ldws();
            temp_lds = mbsetup.getAdas_ldSpeed();
            temp_ldws_sensitivity = mbsetup.getAdas_ldw_sense();
            temp_fvdw = mbsetup.getUse_adas_fvsa();
            temp_fcws = mbsetup.getUse_adas_cw();
            temp_fcws_sensitivity = mbsetup.getAdas_fcw_sense();

            mbsetup.setUse_adas_ldws(0);
            mbsetup.setUse_adas_fvsa(0);
            mbsetup.setUse_adas_cw(0);
        }
    }

    /**
     * Maps a stored frame value to a row of the frame label array. When channel ch reports 60
     * support, values 6 down to 0 map to rows 0 to 6 and 101 maps to row 7. Otherwise 5 down to 0
     * map to rows 0 to 5 and 101 to row 6. Unlisted values fall to row 0.
     */
    private int val2row(int val, int ch) {
        int index_s = 0;

        if (mbsetup.get_support_frame(ch) == 60) {
            switch (val) {
                case 6:
                    index_s = 0;
                    break;
                case 5:
                    index_s = 1;
                    break;
                case 4:
                    index_s = 2;
                    break;
                case 3:
                    index_s = 3;
                    break;
                case 2:
                    index_s = 4;
                    break;
                case 1:
                    index_s = 5;
                    break;
                case 0:
                    index_s = 6;
                    break;
                case 101:
                    index_s = 7;
                    break;
            }
        } else {
            switch (val) {
                case 5:
                    index_s = 0;
                    break;
                case 4:
                    index_s = 1;
                    break;
                case 3:
                    index_s = 2;
                    break;
                case 2:
                    index_s = 3;
                    break;
                case 1:
                    index_s = 4;
                    break;
                case 0:
                    index_s = 5;
                    break;
                case 101:
                    index_s = 6;
                    break;
            }
        }

        return index_s;
    }

    /**
     * Tells the user the frame settings are not accepted. It cannot be cancelled and its callback
     * does nothing, so closing it leaves this page open for editing.
     */
    public void FrameFailDialog() {

        if (custom_Dialog != null)
            custom_Dialog.dismiss();

        custom_Dialog = new Dialog(context, 1, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int result) {
            }
        });
        custom_Dialog.setTitle(getString(R.string.settings));
        custom_Dialog.setMsg(getString(R.string.popup_frame_fail_msg));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(false);
        custom_Dialog.show();
    }

    /**
     * Picks the row of arStandard_time_zone for a setup's offset value and summer-time index. Each
     * offset owns a run of consecutive rows and the index selects one of them; an index without
     * its own branch falls to the first row of the run. An offset that is not listed gives row 0.
     * Example: time -7 with index 2 gives 8, and with index 5 gives 6.
     */
    int timezoneIndex(int time, int index) {
        int timezone = 0;
        switch (time) {
            case -12:
                timezone = 0;
                break;
            case -11:
                timezone = 1;
                break;
            case -10:
                timezone = 2;
                break;
            case -9:
                timezone = 3;
                break;
            case -8:
                if (index == 2) timezone = 5;
                else                    timezone = 4;
                break;
            case -7:
                if (index == 1) timezone = 7;
                else if (index == 2) timezone = 8;
                else                    timezone = 6;
                break;
            case -6:
                if (index == 1) timezone = 10;
                else if (index == 2) timezone = 11;
                else                    timezone = 9;
                break;
            case -5:
                if (index == 1) timezone = 13;
                else                    timezone = 12;
                break;
            case -4:
                if (index == 1) timezone = 15;
                else if (index == 2) timezone = 16;
                else if (index == 3) timezone = 17;
                else                 timezone = 14;
                break;
            case -3:
                if (index == 1) timezone = 19;
                else if (index == 2) timezone = 20;
                else if (index == 3) timezone = 21;
                else if (index == 4) timezone = 22;
                else                   timezone = 18;
                break;
            case -2:
                timezone = 23;
                break;
            case -1:
                if (index == 1) timezone = 25;
                else                    timezone = 24;
                break;
            case 0:
                if (index == 1) timezone = 27;
                else                    timezone = 26;
                break;
            case 1:
                if (index == 1) timezone = 29;
                else if (index == 2) timezone = 30;
                else if (index == 3) timezone = 31;
                else if (index == 4) timezone = 32;
                else                    timezone = 28;
                break;
            case 2:
                if (index == 1) timezone = 34;
                else if (index == 2) timezone = 35;
                else if (index == 3) timezone = 36;
                else if (index == 4) timezone = 37;
                else if (index == 5) timezone = 38;
                else if (index == 6) timezone = 39;
                else if (index == 7) timezone = 40;
                else if (index == 8) timezone = 41;
                else                    timezone = 33;
                break;
            case 3:
                if (index == 1) timezone = 43;
                else                    timezone = 42;
                break;
            case 4:
                if (index == 1) timezone = 45;
                else if (index == 2) timezone = 46;
                else if (index == 3) timezone = 47;
                else                    timezone = 44;
                break;
            // Values 43, 53 and 63 each have one row, placed between the runs for 4 and 5, for 5
            // and 6, and for 6 and 7. The row numbers therefore rise steadily through the switch.
            case 43:
                timezone = 48;
                break;
            case 5:
                if (index == 1) timezone = 50;
                else                    timezone = 49;
                break;
            case 53:
                timezone = 51;
                break;
            case 6:
                if (index == 1) timezone = 53;
                else                    timezone = 52;
                break;
            case 63:
                timezone = 54;
                break;
            case 7:
                if (index == 1) timezone = 56;
                else                    timezone = 55;
                break;
            case 8:
                if (index == 1) timezone = 58;
                else if (index == 2) timezone = 59;
                else                    timezone = 57;
                break;
            case 9:
                if (index == 1) timezone = 61;
                else                    timezone = 60;
                break;
            case 10:
                if (index == 1) timezone = 63;
                else if (index == 2) timezone = 64;
                else if (index == 3) timezone = 65;
                else                    timezone = 62;
                break;
            case 11:
                timezone = 66;
                break;
            case 12:
                if (index == 1) timezone = 68;
                else                    timezone = 67;
                break;
            case 13:
                timezone = 69;
                break;

        }
        return timezone;
    }

    /**
     * Draws each CELL_INFO row according to its type and binds its control to mbsetup. The view
     * fields are reassigned on every getView call and only hold the row being built; the listeners
     * capture the position and the views they receive, not these fields.
     */
    class MenuFirstAdapter extends ArrayAdapter<CELL_INFO> {
        private ArrayList<CELL_INFO> thisArrayList;
        private CELL_INFO thisCell;
        private Context context;
        private TextView menu_title, menu_subtitle;
        private SwitchCompat menu_switch;
        private Button btn_menu_minus, btn_menu_plus;
        private TimePicker menu_timepicker;

        public MenuFirstAdapter(Context context, int textViewResourceId, ArrayList<CELL_INFO> objects) {
            super(context, textViewResourceId, objects);
            thisArrayList = objects;
            this.context = context;
        }

        /**
         * Inflates a fresh layout for types 0 to 7 without reusing convertView, so every call
         * builds new views; type 7 uses the same layout as type 3. Any other type returns
         * convertView unchanged.
         */
        private View getInflaterView(View view, int type, int index) {
            View v = view;
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (type == 0) v = vi.inflate(R.layout.listview_header, null);
            else
            if (type == 1) v = vi.inflate(R.layout.listview_footer, null);
            else
            if (type == 2)  v = vi.inflate(R.layout.listview_basic, null);
            else
            if (type == 3) v = vi.inflate(R.layout.listview_normal, null);
            else
            if (type == 4) v = vi.inflate(R.layout.listview_switch, null);
            else
            if (type == 5) v = vi.inflate(R.layout.listview_timepicker, null);
            else
            if (type == 6) v = vi.inflate(R.layout.listview_plus_minus, null);
            else
            if (type == 7) v = vi.inflate(R.layout.listview_normal, null);
            return v;
        }

        /**
         * Same mapping as the 60-support branch of val2row: 6 down to 0 become rows 0 to 6, 101
         * becomes row 7, and anything else becomes row 0. The frame subtitles always index
         * arFPS_60 with it.
         */
        private int getfps(int val) {
            int index_s = 0;
            switch (val) {
                case 6:
                    index_s = 0;
                    break;
                case 5:
                    index_s = 1;
                    break;
                case 4:
                    index_s = 2;
                    break;
                case 3:
                    index_s = 3;
                    break;
                case 2:
                    index_s = 4;
                    break;
                case 1:
                    index_s = 5;
                    break;
                case 0:
                    index_s = 6;
                    break;
                case 101:
                    index_s = 7;
                    break;
            }
            return index_s;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            thisCell = getItem(position);
            View v = getInflaterView(convertView, thisCell.get_type(), thisCell.get_cell_index());

            menu_title = (TextView) v.findViewById(R.id.menu_title);
            // Types 2, 3 and 7 show a subtitle chosen by cell index. Each array lookup uses the
            // stored value directly as the index, so it must lie within that array. Indices
            // without a branch, such as 30, keep the layout's own subtitle text.
            if (thisCell.get_type() == 2 ||
                    thisCell.get_type() == 3 ||
                    thisCell.get_type() == 7) {
                menu_subtitle = (TextView) v.findViewById(R.id.menu_subtitle);
                if (thisCell.get_cell_index() == -2) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arSettingsResolution)[mbsetup.get_resolution(0)]);
                } else if (thisCell.get_cell_index() == -3) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arSettingsResolution)[mbsetup.get_resolution(1)]);
                } else if (thisCell.get_cell_index() == 0) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arBrightness)[mbsetup.get_brightness(0)]);
                } else if (thisCell.get_cell_index() == 1) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arFPS_60)[getfps(mbsetup.get_normal_frame(0))]);
                } else if (thisCell.get_cell_index() == 2) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arFPS_60)[getfps(mbsetup.get_event_frame(0))]);
                } else if (thisCell.get_cell_index() == 4) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arBrightness)[mbsetup.get_brightness(1)]);
                } else if (thisCell.get_cell_index() == 5) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arFPS_60)[getfps(mbsetup.get_normal_frame(1))]);
                } else if (thisCell.get_cell_index() == 6) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arFPS_60)[getfps(mbsetup.get_event_frame(1))]);
                } else if (thisCell.get_cell_index() == 11) {
                    // Example: a gmtNew of -6 with summer index 1 selects row 10 through
                    // timezoneIndex.
                    int gmt = mbsetup.get_gmtNew();
                    int gmt_summer = mbsetup.get_gmtSummertimeIDX();
                    int gmt_index = timezoneIndex(gmt, gmt_summer);
                    menu_subtitle.setText(getResources().getStringArray(R.array.arStandard_time_zone)[gmt_index]);
                } else if (thisCell.get_cell_index() == 12) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arVolume)[mbsetup.get_volume()]);
                } else if (thisCell.get_cell_index() == 18) {
                    // Speed and sensitivity are dimmed while ADAS or LDWS is off. The alpha also
                    // makes the click handler ignore the row.
                    if (mbsetup.getUse_adas() == 0) v.setAlpha(0.3f);
                    else if (mbsetup.getUse_adas_ldws() == 0) v.setAlpha(0.3f);
                    else                                    v.setAlpha(1f);
                    menu_subtitle.setText(LDSpeed());
                } else if (thisCell.get_cell_index() == 19) {
                    if (mbsetup.getUse_adas() == 0) v.setAlpha(0.3f);
                    else if (mbsetup.getUse_adas_ldws() == 0) v.setAlpha(0.3f);
                    else                                    v.setAlpha(1f);
                    menu_subtitle.setText(getResources().getStringArray(R.array.arVolume)[mbsetup.getAdas_ldw_sense()]);
                } else if (thisCell.get_cell_index() == 22) {
                    if (mbsetup.getUse_adas() == 0) v.setAlpha(0.3f);
                    else if (mbsetup.getUse_adas_cw() == 0) v.setAlpha(0.3f);
                    else                                   v.setAlpha(1f);
                    menu_subtitle.setText(getResources().getStringArray(R.array.arVolume)[mbsetup.getAdas_fcw_sense()]);
                } else if (thisCell.get_cell_index() == 24) {
                    // The impact sensitivity label also comes from arVolume, indexed by the stored
                    // sensitivity. The row is active only while impact filtering is 1.
                    menu_subtitle.setText(getResources().getStringArray(R.array.arVolume)[mbsetup.get_gsensor_sensitivity()]);
                    if (mbsetup.get_eventfilter_impact() == 1) v.setAlpha(1f);
                    else                                      v.setAlpha(0.3f);
                } else if (thisCell.get_cell_index() == 26) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arVolume)[mbsetup.get_parking_sensitivity()]);
                    if (mbsetup.get_eventfilter_parking() == 1) v.setAlpha(1f);
                    else                                        v.setAlpha(0.3f);
                } else if (thisCell.get_cell_index() == 29) {
                    // Capacity is shown as a percentage, so 40 becomes "40%".
                    menu_subtitle.setText(String.valueOf(mbsetup.get_event_capacity()) + "%");
                } else if (thisCell.get_cell_index() == 32) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arPowerOff)[mbsetup.get_sleep_voltage()]);
                    if (mbsetup.get_use_lbp() == 1) v.setAlpha(1f);
                    else                              v.setAlpha(0.3f);
                }else if (thisCell.get_cell_index() == 35) {
                    menu_subtitle.setText(getResources().getStringArray(R.array.arAutoOff)[mbsetup.get_auto_off()]);
                }
            } else if (thisCell.get_type() == 4) {
                menu_switch = (SwitchCompat) v.findViewById(R.id.menu_switch);
                // A layout without the switch returns early and leaves the title unset.
                if (menu_switch == null) return v;
                if (thisCell.get_cell_index() == 3) {
                    // Each switch is set from mbsetup before its listener is attached, so the
                    // initial setChecked does not write back into the setup. Any non-zero stored
                    // value counts as on.
                    menu_switch.setChecked(mbsetup.getUse_nightvision() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mbsetup.setUse_nightvision(1);
                            } else {
                                mbsetup.setUse_nightvision(0);
                            }
                        }
                    });

                } else if (thisCell.get_cell_index() == 7) {
                    menu_switch.setChecked(mbsetup.getUse_mirror() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mbsetup.setUse_mirror(1);
                            } else {
                                mbsetup.setUse_mirror(0);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 8) {
                    // The auto-reboot string is either "disable", in any letter case, or a time.
                    // Anything else counts as on.
                    if (mbsetup.get_auto_reboot().equalsIgnoreCase("disable")) {
                        menu_switch.setChecked(false);
                    } else {
                        menu_switch.setChecked(true);
                    }
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Finds the time picker by its position 3 from make_data(1), less the
                            // rows scrolled off the top.
                            View view = list_view.getChildAt(3 - list_view.getFirstVisiblePosition());
                            TimePicker tp = (TimePicker) view.findViewById(R.id.menu_timepicker);
                            if (isChecked) {
                                // Hour and minute are zero-padded to two digits, so 7 and 5 become
                                // "07:05". This is the same form the picker row reads back with
                                // fixed substrings.
                                int hour = tp.getCurrentHour();
                                int minute = tp.getCurrentMinute();
                                String hour_t;
                                if (hour < 10) {
                                    hour_t = "0" + Integer.toString(hour);
                                } else {
                                    hour_t = Integer.toString(hour);
                                }
                                String minute_t;
                                if (minute < 10) {
                                    minute_t = "0" + Integer.toString(minute);
                                } else {
                                    minute_t = Integer.toString(minute);
                                }
                                mbsetup.set_auto_reboot(hour_t + ":" + minute_t);
                                // Re-enables and undims the picker row found above. Its other
                                // content is refreshed only on the next getView.
                                tp.setEnabled(true);
                                view.setAlpha(1f);
                            } else {
                                // setHour and setMinute exist from API 23; older versions use
                                // setCurrentHour and setCurrentMinute.
                                if(Build.VERSION.SDK_INT >= 23){
                                    tp.setHour(12);
                                    tp.setMinute(0);
                                }else{
                                    tp.setCurrentHour(12);
                                    tp.setCurrentMinute(0);
                                }
                                // After the picker moves, whose listener stores the time it shows.
                                mbsetup.set_auto_reboot("disable");
                                tp.setEnabled(false);
                                view.setAlpha(0.3f);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 10) {
                    menu_switch.setChecked(mbsetup.get_use_summertime() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mbsetup.set_use_summertime(1);
                            } else {
                                mbsetup.set_use_summertime(0);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 13) {
                    menu_switch.setChecked(mbsetup.get_audio_input() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mbsetup.set_audio_input(1);
                            } else {
                                mbsetup.set_audio_input(0);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 14) {
                    menu_switch.setChecked(mbsetup.get_voice_guidance() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mbsetup.set_voice_guidance(1);
                            } else {
                                mbsetup.set_voice_guidance(0);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 15) {
                    menu_switch.setChecked(mbsetup.get_buzzer() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mbsetup.set_buzzer(1);
                            } else {
                                mbsetup.set_buzzer(0);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 16) {
                    // The master switch sets use_adas first, because getView reads it to dim the
                    // dependent rows. It then saves or restores the sub-settings and redraws every
                    // row, so the dimming and switch states follow.
                    menu_switch.setChecked(mbsetup.getUse_adas() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked)
                                mbsetup.setUse_adas(1);
                            else
                                mbsetup.setUse_adas(0);

                            EnableAdas(isChecked);

                            notifyDataSetChanged();

                        }
                    });
                } else if (thisCell.get_cell_index() == 17) {
                    if (mbsetup.getUse_adas() == 0) v.setAlpha(0.3f);
                    else                              v.setAlpha(1.0f);
                    menu_switch.setChecked(mbsetup.getUse_adas_ldws() != 0);
                    menu_switch.setTag(Integer.valueOf(position));
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // While ADAS is off the toggle is not stored. The redraw rebuilds this
                            // row from mbsetup, which puts the switch back to its stored state.
                            if (mbsetup.getUse_adas() == 0) {
                                notifyDataSetChanged();
                                return;
                            }


                            // The tag holds this row's adapter position. Subtracting the first
                            // visible position turns it into a ListView child index: position 3 in
                            // a list scrolled by 1 gives child 2.
                            int select_position = (Integer) buttonView.getTag();
                            select_position = select_position - list_view.getFirstVisiblePosition();

                            if (isChecked) {
                                mbsetup.setUse_adas_ldws(1);
                                // Positions +1 and +2 are the speed and sensitivity rows placed
                                // right after LDWS in make_data(3). A row below the screen has no
                                // child here; getView dims it from mbsetup when it scrolls in.
                                if (list_view.getChildAt(select_position + 1) != null) list_view.getChildAt(select_position + 1).setAlpha(1f);
                                if (list_view.getChildAt(select_position + 2) != null) list_view.getChildAt(select_position + 2).setAlpha(1f);
                            } else {
                                mbsetup.setUse_adas_ldws(0);
                                if (list_view.getChildAt(select_position + 1) != null) list_view.getChildAt(select_position + 1).setAlpha(0.3f);
                                if (list_view.getChildAt(select_position + 2) != null) list_view.getChildAt(select_position + 2).setAlpha(0.3f);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 20) {
                    // FVDW has no dependent row, so it only dims itself from use_adas.
                    if (mbsetup.getUse_adas() == 0) v.setAlpha(0.3f);
                    else                              v.setAlpha(1.0f);
                    menu_switch.setChecked(mbsetup.getUse_adas_fvsa() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (mbsetup.getUse_adas() == 0) {
                                notifyDataSetChanged();
                                return;
                            }
                            if (isChecked) {
                                mbsetup.setUse_adas_fvsa(1);
                            } else {
                                mbsetup.setUse_adas_fvsa(0);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 21) {
                    if (mbsetup.getUse_adas() == 0) v.setAlpha(0.3f);
                    else                              v.setAlpha(1.0f);
                    menu_switch.setChecked(mbsetup.getUse_adas_cw() != 0);
                    menu_switch.setTag(Integer.valueOf(position));
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (mbsetup.getUse_adas() == 0) {
                                notifyDataSetChanged();
                                return;
                            }

                            // Only the next row, FCWS sensitivity, depends on this switch.
                            int select_position = (Integer) buttonView.getTag();
                            select_position = select_position - list_view.getFirstVisiblePosition();

                            if (isChecked) {
                                mbsetup.setUse_adas_cw(1);
                                if (list_view.getChildAt(select_position + 1) != null) list_view.getChildAt(select_position + 1).setAlpha(1f);
                            } else {
                                mbsetup.setUse_adas_cw(0);
                                if (list_view.getChildAt(select_position + 1) != null) list_view.getChildAt(select_position + 1).setAlpha(0.3f);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 23) {
                    menu_switch.setChecked(mbsetup.get_eventfilter_impact() != 0);
                    menu_switch.setTag(Integer.valueOf(position));
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Lights or dims the impact sensitivity row that make_data places
                            // right below. getView applies the same rule from
                            // get_eventfilter_impact when the row is redrawn.
                            int select_position = (Integer) buttonView.getTag();
                            select_position = select_position - list_view.getFirstVisiblePosition();

                            if (isChecked) {
                                mbsetup.set_eventfilter_impact(1);
                                if (list_view.getChildAt(select_position + 1) != null) list_view.getChildAt(select_position + 1).setAlpha(1f);
                            } else {
                                mbsetup.set_eventfilter_impact(0);
                                if (list_view.getChildAt(select_position + 1) != null) list_view.getChildAt(select_position + 1).setAlpha(0.3f);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 25) {
                    menu_switch.setChecked(mbsetup.get_eventfilter_parking() != 0);
                    menu_switch.setTag(Integer.valueOf(position));
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Same pattern for the parking sensitivity row directly below; getView
                            // repeats the rule from get_eventfilter_parking.
                            int select_position = (Integer) buttonView.getTag();
                            select_position = select_position - list_view.getFirstVisiblePosition();

                            if (isChecked) {
                                mbsetup.set_eventfilter_parking(1);
                                if (list_view.getChildAt(select_position + 1) != null) list_view.getChildAt(select_position + 1).setAlpha(1f);
                            } else {
                                mbsetup.set_eventfilter_parking(0);
                                if (list_view.getChildAt(select_position + 1) != null) list_view.getChildAt(select_position + 1).setAlpha(0.3f);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 27) {
                    menu_switch.setChecked(mbsetup.get_eventfilter_motion() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mbsetup.set_eventfilter_motion(1);
                            } else {
                                mbsetup.set_eventfilter_motion(0);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 31) {
                    menu_switch.setChecked(mbsetup.get_use_lbp() != 0);
                    menu_switch.setTag(Integer.valueOf(position));
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Same pattern for the power-off row directly below; getView repeats
                            // the rule from get_use_lbp.
                            int select_position = (Integer) buttonView.getTag();
                            select_position = select_position - list_view.getFirstVisiblePosition();

                            if (isChecked) {
                                mbsetup.set_use_lbp(1);
                                if (list_view.getChildAt(select_position + 1) != null) list_view.getChildAt(select_position + 1).setAlpha(1f);
                            } else {
                                mbsetup.set_use_lbp(0);
                                if (list_view.getChildAt(select_position + 1) != null) list_view.getChildAt(select_position + 1).setAlpha(0.3f);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 33) {
                    menu_switch.setChecked(mbsetup.get_security_led() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mbsetup.set_security_led(1);
                            } else {
                                mbsetup.set_security_led(0);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 34) {
                    menu_switch.setChecked(mbsetup.get_high_temperature_shutdown() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mbsetup.set_high_temperature_shutdown(1);
                            } else {
                                mbsetup.set_high_temperature_shutdown(0);
                            }
                        }
                    });
                } else if (thisCell.get_cell_index() == 36) {
                    menu_switch.setChecked(mbsetup.get_recycle() != 0);
                    menu_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                mbsetup.set_recycle(1);
                            } else {
                                mbsetup.set_recycle(0);
                            }
                        }
                    });
                }
            } else if (thisCell.get_type() == 5) {
                menu_timepicker = (TimePicker) v.findViewById(R.id.menu_timepicker);
                // A disabled auto-reboot shows 12:00, disabled and dimmed. The time is set before
                // the listener below is attached, so it is not written back.
                if (mbsetup.get_auto_reboot().equalsIgnoreCase("disable")) {
                    menu_timepicker.setEnabled(false);
                    v.setAlpha(0.3f);
                    if(Build.VERSION.SDK_INT >= 23) {
                        menu_timepicker.setHour(12);
                        menu_timepicker.setMinute(0);
                    }else {
                        menu_timepicker.setCurrentHour(12);
                        menu_timepicker.setCurrentMinute(0);
                    }
                } else {
                    menu_timepicker.setEnabled(true);
                    v.setAlpha(1f);
                    String auto_reboot_time = mbsetup.get_auto_reboot();
                    // The stored time must be in "HH:MM" form. Characters 0 and 1 are the hour and
                    // characters 3 and 4 the minute, so "07:05" gives 7 and 5.
                    menu_timepicker.setCurrentHour(Integer.parseInt(auto_reboot_time.substring(0, 2)));
                    menu_timepicker.setCurrentMinute(Integer.parseInt(auto_reboot_time.substring(3, 5)));
                }
                menu_timepicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        // Every change in the picker overwrites the stored time in the same
                        // zero-padded form. This includes changes made by code after this listener
                        // is attached.
                        mbsetup.set_auto_reboot(String.format("%02d:%02d", hourOfDay, minute));
                    }
                });
            } else if (thisCell.get_type() == 6) {
                btn_menu_minus = (Button) v.findViewById(R.id.btn_menu_minus);
                btn_menu_plus = (Button) v.findViewById(R.id.btn_menu_plus);
                btn_menu_minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The range is 2 to 30. The value changes only if the step stays inside
                        // it: 2 minus 1 gives 1, which is below 2, so nothing changes.
                        int post_alarm = mbsetup.get_post_alarm();
                        if (--post_alarm < 2) {
                            return;
                        }
                        mbsetup.set_post_alarm(post_alarm);
                        // The label lives in the row's name, so it is rebuilt here, and
                        // notifyDataSetChanged redraws the row with it.
                        second.get(position).set_name(String.valueOf(mbsetup.get_post_alarm()) + " " + getString(R.string.seconds));
                        notifyDataSetChanged();
                    }
                });
                btn_menu_plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int post_alarm = mbsetup.get_post_alarm();
                        if (++post_alarm > 30) {
                            return;
                        }
                        mbsetup.set_post_alarm(post_alarm);
                        second.get(position).set_name(String.valueOf(mbsetup.get_post_alarm()) + " " + getString(R.string.seconds));
                        notifyDataSetChanged();
                    }
                });
            }

            // findViewById returns null when the row's layout has no menu_title view. Rows with an
            // empty name get an empty title.
            if (menu_title != null) {
                menu_title.setText(thisCell.get_name());
            }

            return v;
        }
    }

    /**
     * One row of a settings page. cell_index names the setting and is negative for rows with
     * nothing to open. type picks the layout in getInflaterView, and name is the shown text, which
     * only set_name can change. visible is stored as given, and every row in make_data passes
     * true.
     */
    public static final class CELL_INFO {
        private int cell_index, type;
        private String name;
        private boolean visible;

        CELL_INFO(int cell_index, String name, int type, boolean visible) {
            this.cell_index = cell_index;
            this.name = name;
            this.type = type;
            this.visible = visible;
        }

        public int get_cell_index() {
            return cell_index;
        }

        public String get_name() {
            return name;
        }

        /**
         * Used by the plus/minus row to replace its value label.
         */
        public void set_name(String name) {
            this.name = name;
        }

        public int get_type() {
            return type;
        }

        public boolean get_visible() {
            return visible;
        }
    }
}
