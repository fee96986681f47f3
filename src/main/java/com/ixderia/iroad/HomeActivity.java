/*
 * Serves as the home screen: it keeps the list of saved dashcams (add from a Wi-Fi scan with a
 * password, delete, rename), joins the chosen one and shows its live picture with lane lines. A
 * connection runs through mHandler in order: connect joins the Wi-Fi, 114 opens the dashcam
 * sockets, 100 starts live play, and any failure code stops the timer and Wi-Fi thread and shows a
 * message. Static fields let other screens leave a message or a changed setup for onResume, which
 * resumes live play or connects again. A firmware check reads a version file over FTP on a worker
 * thread and offers the update back on the UI thread.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.iroad.network.Protocol;
import com.ixderia.iroad.service.LocationChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/** The launcher: the dashcams, the live picture and the way to every screen. */
public class HomeActivity extends Activity {

    /** A message that another screen leaves for the home to show once. */
    public static String popup_msg;
    /** Set while the home should check the "avoid poor Wi-Fi" setting once. */
    public static boolean try_once_wificheck;
    /** Set when the settings screen sent a changed setup to the dashcam. */
    public static boolean b_settings_change;

    /**
     * The request codes tell onActivityResult which screen returned.
     */
    private static final int REQUEST_PLAYBACK = 10, REQUEST_SETTINGS = 11, REQUEST_OBD = 12;

    private DataManager dataManager;
    private WifiApManager wifiApManager;
    private BroadcastReceiver receiver;
    private ViewThread viewThread;
    private AdasView adasView;
    private PingTask pingTask;
    private Limit_timer limitTimer;
    private Dialog custom_Dialog;
    private ListView bbList, scanList;
    private EditText password;
    private View live, menu;
    private SurfaceView surface;
    private Button btnConnect, btnChannel;
    private final ArrayList<String> scanSSIDs = new ArrayList<String>();
    private ArrayAdapter<String> scanAdapter;
    private ArrayAdapters.BBListAdapterBehavior bbAdapter;
    /**
     * adding shows the scan list and password field; try_connect_bb lets only the first 114 after
     * connect open the sockets; wasLive makes onResume restore live play; open_playback opens the
     * recordings once the next 100 arrives.
     */
    private boolean adding, try_connect_bb, wasLive, open_playback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The first getInstance(Context) loads the saved dashcams; WifiApManager reads it when built.
        dataManager = DataManager.getInstance(this);
        wifiApManager = WifiApManager.getInstance(this);
        dataManager.setWifiApManager(wifiApManager);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        dataManager.setDeviceWidth(metrics.widthPixels);
        dataManager.setDeviceHeight(metrics.heightPixels);
        // The 1080p value is 1 when the longer screen side is at least 1920 (a 1080x1920 phone
        // gives 1), and the last value is true when the first supported ABI starts with "arm".
        dataManager.set_os_1080p(Build.VERSION.SDK_INT, Math.max(metrics.widthPixels, metrics.heightPixels) >= 1920 ? 1 : 0,
                Build.SUPPORTED_ABIS[0].startsWith("arm"));
        // The playback thread pauses the dashcam above the high level and resumes below the low one.
        dataManager.set_queue_level(30, 5);
        dataManager.set_frame_rate(3030);

        // The receiver is unregistered in onDestroy, and Wi-Fi results arrive at mHandler as the
        // message codes below.
        receiver = wifiApManager.create_ap_receiver();
        registerReceiver(receiver, wifiApManager.create_intent());
        wifiApManager.ChangeMessageHandler(mHandler);

        live = findViewById(R.id.home_live);
        menu = findViewById(R.id.home_menu);
        surface = (SurfaceView) findViewById(R.id.home_surface);
        // The lane-line overlay sits inside the live layout, on top of its surface.
        adasView = new AdasView(this);
        ((FrameLayout) live).addView(adasView);
        password = (EditText) findViewById(R.id.edit_home_password);
        btnConnect = (Button) findViewById(R.id.btn_home_connect);
        btnChannel = (Button) findViewById(R.id.btn_home_channel);
        bbList = (ListView) findViewById(R.id.list_home_bb);
        scanList = (ListView) findViewById(R.id.list_home_scan);
        scanAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, scanSSIDs);
        scanList.setAdapter(scanAdapter);
        setBBAdapter(new ArrayAdapters.BBListAdapterBehavior(this, R.layout.listview_bb, dataManager.getBbLists()));

        bbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A chosen dashcam is saved at once, so the choice outlasts the app.
                dataManager.setSelectBB(position);
                dataManager.saveInstanceData(HomeActivity.this);
                showState();
            }
        });
        scanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The checked mark is how case 104 later finds which access point was asked; the
                // device list is rebuilt on each scan, so only taps since the last scan are
                // marked.
                dataManager.getBbDeviceLists().get(position).setCheck(true);
                wifiApManager.ChangeMessageHandler(mHandler);
                wifiApManager.setSSID(dataManager.getBbDeviceLists().get(position).getSSID());
                // The dashcam's answer to this request comes back as 104.
                wifiApManager.connectBB_getInfo(new Protocol.BBSEARCHLIST());
            }
        });
        findViewById(R.id.btn_home_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 the scan needs location on; the popup is shown, but the scan is
                // started either way.
                if (Build.VERSION.SDK_INT >= 23 && !LocationChecker.enableCheck(HomeActivity.this))
                    LocationChecker.ShowPopup(HomeActivity.this);
                adding = true;
                showState();
                NetworkManager.getInstance().ap_scan(HomeActivity.this);
            }
        });
        findViewById(R.id.btn_home_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing delete again while the delete list shows returns to the normal list;
                // nickname works the same way.
                setBBAdapter(bbAdapter instanceof ArrayAdapters.DeleteBBListAdapter ? null
                        : new ArrayAdapters.DeleteBBListAdapter(HomeActivity.this, R.layout.listview_bb, dataManager.getBbLists()));
            }
        });
        findViewById(R.id.btn_home_nickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBBAdapter(bbAdapter instanceof ArrayAdapters.ModifyBBListAdapter ? null
                        : new ArrayAdapters.ModifyBBListAdapter(HomeActivity.this, R.layout.listview_bb, dataManager.getBbLists()));
            }
        });
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        btnChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel switches between 0 and 1, so front becomes rear and back.
                int channel = 1 - dataManager.getPlayChannel();
                dataManager.setPlayChannel(channel);
                dataManager.getStreamSocket().changeChannel(channel);
                viewThread.setChannelChanged(true);
                // The button names the camera it would switch to, not the one shown.
                btnChannel.setText(channel == 0 ? R.string.home_rear : R.string.home_front);
            }
        });
        findViewById(R.id.btn_home_playback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(PlayBackListActivity.class, REQUEST_PLAYBACK);
            }
        });
        findViewById(R.id.btn_home_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(SettingsActivity.class, REQUEST_SETTINGS);
            }
        });
        findViewById(R.id.btn_home_obd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(OBDInfoActivity.class, REQUEST_OBD);
            }
        });
        findViewById(R.id.btn_home_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFirmwareUpdate(false);
            }
        });
        showState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (popup_msg != null) {
            // The message is cleared after showing, so it appears once.
            showMsg(popup_msg);
            popup_msg = null;
        }
        // The flag is not cleared here, so every resume checks while it stays set.
        if (try_once_wificheck && settingRead.isPoorNetworkAvoidanceEnabled(this) == 1)
            startActivity(new Intent(this, WiFiNoticeActivity.class));

        // Back from another screen: the live picture goes on, or the link is made again when it
        // was dropped or the dashcam took new settings.
        if (wasLive) {
            wifiApManager.ChangeMessageHandler(mHandler);
            // A dropped link or a setup the dashcam took from the settings screen needs fresh
            // sockets, so live play is stopped and the whole connect sequence runs again.
            if (!dataManager.isConnected() || b_settings_change) {
                b_settings_change = false;
                stopLive();
                connect();
            } else {
                viewThread.resumeThread();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only drawing is paused while the screen is hidden; the sockets stay open for onResume.
        if (viewThread != null)
            viewThread.pauseThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Everything opened in onCreate and connect is closed here, ending with the receiver.
        stopLive();
        wasLive = false;
        if (limitTimer != null)
            limitTimer.quit();
        wifiApManager.stop_Thread();
        unregisterReceiver(receiver);
        LocationChecker.DismissPopup();
        if (custom_Dialog != null)
            custom_Dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Playback returning 3 leads straight into the settings screen.
        if (requestCode == REQUEST_PLAYBACK && resultCode == 3)
            open(SettingsActivity.class, REQUEST_SETTINGS);
        else if (requestCode == REQUEST_SETTINGS && resultCode == 4)
            open_playback = true;   // the settings dropped the link: onResume connects, 100 opens the recordings
    }

    private void open(Class<?> screen, int request) {
        dataManager.set_InitializeActivity(false);
        dataManager.set_auto_disconnect(false);
        startActivityForResult(new Intent(this, screen), request);
    }

    private void setBBAdapter(ArrayAdapters.BBListAdapterBehavior adapter) {
        // A null adapter means going back to the normal list, and the visible parts are refreshed
        // for it.
        bbAdapter = adapter != null ? adapter
                : new ArrayAdapters.BBListAdapterBehavior(this, R.layout.listview_bb, dataManager.getBbLists());
        bbList.setAdapter(bbAdapter);
        showState();
    }

    private void showState() {
        // Connected here means live play has started, not only that the sockets are open.
        boolean connected = viewThread != null;
        live.setVisibility(connected ? View.VISIBLE : View.GONE);
        menu.setVisibility(connected ? View.VISIBLE : View.GONE);
        // Connect is offered only when a dashcam is saved and live play is off.
        btnConnect.setVisibility(!connected && !dataManager.getBbLists().isEmpty() ? View.VISIBLE : View.GONE);
        password.setVisibility(adding ? View.VISIBLE : View.GONE);
        scanList.setVisibility(adding ? View.VISIBLE : View.GONE);
        if (connected) {
            // The selected index must lie inside the saved list whenever live play runs.
            ArrayAdapters.BBListInfo bblist = dataManager.getBbLists().get(dataManager.getSelectBB());
            btnChannel.setVisibility(dataManager.get_rear_camera() == 1 ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_home_obd).setVisibility(bblist.support_obd >= 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void showMsg(String msg) {
        // Only one dialog is kept; a new message closes the one shown.
        if (custom_Dialog != null)
            custom_Dialog.dismiss();
        custom_Dialog = new Dialog(this, 0, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int button) {
            }
        });
        custom_Dialog.setMsg(msg);
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.show();
    }

    /** Joins the chosen dashcam's Wi-Fi; 114 then opens its sockets. */
    private void connect() {
        // The Connect button stays up while the last dashcam is deleted in the delete list.
        if (dataManager.getBbLists().isEmpty())
            return;
        ArrayAdapters.BBListInfo bblist = dataManager.getBbLists().get(dataManager.getSelectBB());
        // Set before the Wi-Fi thread starts, so the 114 it sends is acted on.
        try_connect_bb = true;
        wifiApManager.ChangeMessageHandler(mHandler);
        wifiApManager.create_Thread();
        wifiApManager.setSSID(bblist.getBbSSID());
        wifiApManager.connectWifi();
        // The timer reports to mHandler and is quit on 100 and in failed.
        limitTimer = new Limit_timer(mHandler, 30);
        limitTimer.execute();
    }

    private void startLive() {
        ArrayAdapters.BBListInfo bblist = dataManager.getBbLists().get(dataManager.getSelectBB());
        // Live play always starts on the front channel, matching the button's rear label.
        dataManager.setPlayChannel(0);
        dataManager.getStreamSocket().changeChannel(0);
        dataManager.setUpdatePlayerHandler(mPlayerHandler);
        viewThread = new ViewThread(this, surface.getHolder(), false, dataManager.get_os(), dataManager.get_1080p(), dataManager.get_neon());
        viewThread.startThread();
        wasLive = true;
        btnChannel.setText(R.string.home_rear);

        // The lane lines run from the far line position (top) to the near one (bottom); the
        // positions are lines of the dashcam's picture (its resolution high), scaled to the view.
        int[] pos = bblist.getAdas_linepos();
        int width = getResources().getDisplayMetrics().widthPixels;
        // When the dashcam gives no resolution, the view height is used as the line count, so the
        // positions are taken as view pixels.
        int height = live.getLayoutParams().height, lines = bblist.getResolution() > 0 ? bblist.getResolution() : height;
        // Example: width 1080, height 600, resolution 1080 and positions 540 and 900 give a far
        // line from x 432 to 648 at y 300 and a near line from 0 to 1080 at y 500.
        adasView.setLinePos(new int[]{width * 2 / 5, width * 3 / 5}, new int[]{pos[0] * height / lines, pos[0] * height / lines},
                new int[]{0, width}, new int[]{pos[1] * height / lines, pos[1] * height / lines});
        adasView.setEnable_line(bblist.isSupport_adas());

        // Pinging the saved dashcam address lets mPingHandler end live play when it stops
        // answering.
        pingTask = new PingTask();
        pingTask.setHandler(mPingHandler);
        pingTask.execute(settingRead.deviceAddress(this));
        showState();
    }

    private void stopLive() {
        if (pingTask != null)
            pingTask.stop();
        pingTask = null;
        if (viewThread != null) {
            viewThread.pauseThread();   // out of live play first, so its pending ping is skipped
            viewThread.stopThread();
        }
        viewThread = null;
        // The link is marked down before both sockets are closed, and either socket may be absent.
        dataManager.setConnected(false);
        if (dataManager.getManagerSocket() != null)
            dataManager.getManagerSocket().disconnection();
        if (dataManager.getStreamSocket() != null)
            dataManager.getStreamSocket().disconnection();
        showState();
    }

    private void failed(int msgId) {
        if (limitTimer != null)
            limitTimer.quit();
        // The Wi-Fi thread is stopped so it sends no more results for this attempt.
        wifiApManager.stop_Thread();
        showMsg(getString(msgId));
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                // 300 carries the scan results, which only matter while adding.
                case 300:
                    if (!adding)
                        break;
                    // The dashcams' access points become the rows to add from.
                    ArrayList<ArrayAdapters.DeviceListInfo> devices = new ArrayList<ArrayAdapters.DeviceListInfo>();
                    scanSSIDs.clear();
                    for (ScanResult ap : (List<ScanResult>) msg.obj) {
                        // Only access points whose SSID contains the dashcam marker are offered.
                        if (ap.SSID.contains(Globals.SSID_DEFINE)) {
                            devices.add(new ArrayAdapters.DeviceListInfo(false, ap.SSID, ap.SSID));
                            scanSSIDs.add(ap.SSID);
                        }
                    }
                    dataManager.setBbDeviceLists(devices);
                    scanAdapter.notifyDataSetChanged();
                    break;
                // 104 is the dashcam's answer to the info request: it becomes a new saved entry
                // with the typed password, selected as the last one and saved.
                case 104:
                    Protocol.BBSEARCHLIST bsl = (Protocol.BBSEARCHLIST) msg.obj;
                    String ssid = null;
                    for (ArrayAdapters.DeviceListInfo device : dataManager.getBbDeviceLists())
                        if (device.getCheck())
                            ssid = device.getSSID();
                    dataManager.getBbLists().add(new ArrayAdapters.BBListInfo(bsl.getModel(), "", password.getText().toString(), 0, false,
                            ssid, bsl.getChangepwd(), bsl.getVersion(), bsl.getFWPreFix(), ArrayAdapters.BLACKBOX_CONNECTION_TYPE_WIFI,
                            bsl.getSupportEventService(), bsl.getLanguage(), bsl.isSupport_adas(), -1, bsl.isSupport_nightvision()));
                    dataManager.setSelectBB(dataManager.getBbLists().size() - 1);
                    dataManager.saveInstanceData(HomeActivity.this);
                    adding = false;
                    password.setText("");
                    bbAdapter.notifyDataSetChanged();
                    showState();
                    showMsg(getString(R.string.home_added));
                    break;
                // 111 tries to join the Wi-Fi again.
                case 111:
                    wifiApManager.connectWifi();
                    break;
                // 114 means the Wi-Fi is joined: the Wi-Fi thread is stopped and the dashcam
                // sockets are opened once.
                case 114:
                    if (try_connect_bb) {
                        try_connect_bb = false;
                        wifiApManager.stop_Thread();
                        wifiApManager.connectBB();
                    }
                    break;
                // 100 means the dashcam accepted the link: live play starts, a recordings visit
                // left by the settings screen goes ahead, and the quiet firmware check runs.
                case 100:
                    if (limitTimer != null)
                        limitTimer.quit();
                    startLive();
                    if (open_playback) {
                        open_playback = false;
                        open(PlayBackListActivity.class, REQUEST_PLAYBACK);
                    }
                    checkFirmwareUpdate(true);
                    break;
                case 55:
                    // An arg2 of 10 is only a warning; any other value ends the attempt.
                    if (msg.arg2 == 10)
                        showMsg(getString(R.string.home_time_warning));
                    else
                        failed(R.string.home_time_over);
                    break;
                // Each remaining code ends the attempt with its own message, and 0 and 51 share
                // the Wi-Fi failure.
                case 0:
                case 51:
                    failed(R.string.home_wifi_failed);
                    break;
                case 52:
                    failed(R.string.popup_connection_failed);
                    break;
                case 105:
                    failed(R.string.home_another_user);
                    break;
                case 106:
                    failed(R.string.home_not_register_mode);
                    break;
                case 107:
                    failed(R.string.home_multi_access);
                    break;
                case 109:
                    failed(R.string.home_lcd_off);
                    break;
                case 117:
                    failed(R.string.home_pass_fail);
                    break;
                case 118:
                    failed(R.string.home_result_fail);
                    break;
            }
        }
    };

    /** The live picture's time, each time the drawing loop reports progress. */
    private final Handler mPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((TextView) findViewById(R.id.txt_home_time)).setText(dataManager.getBeforeTime());
        }
    };

    /** Ping reports: 0 is an unreachable dashcam, which ends the link. */
    private final Handler mPingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A report after stopLive has cleared viewThread is ignored.
            if (msg.arg1 == 0 && viewThread != null) {
                stopLive();
                wasLive = false;
                showMsg(getString(R.string.popup_connection_disconnect_bb));
            }
        }
    };

    /**
     * The firmware-update entry: fetches version.txt from the FTP server and, where it names a
     * newer firmware for the chosen dashcam, offers the update (UpdateDownActivity). The automatic
     * check (auto) offers it only while auto_popup allows, and says nothing else.
     */
    void checkFirmwareUpdate(final boolean auto) {
        final DataManager dataManager = DataManager.getInstance(this);
        final ArrayAdapters.BBListInfo bb = dataManager.getBbLists().get(dataManager.getSelectBB());
        // The handler is made on the UI thread, so the offer and its dialogs run there while the
        // FTP transfer runs on the worker thread.
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                final Protocol.VERSION_INFO newver = getServerVersion(bb.fwprefix);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        offerFirmwareUpdate(dataManager, bb, newver, auto);
                    }
                });
            }
        }.start();
    }

    /** Fetches version.txt into APP_GET_PATH and gives its version for fwprefix; null on failure. */
    private Protocol.VERSION_INFO getServerVersion(String fwprefix) {
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(settingRead.ftpAddress(this), settingRead.ftpPort(this));
            ftp.login(Globals.FTP_ID, Globals.FTP_PW);
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            ftp.changeWorkingDirectory(Globals.FTP_FOLDER_APP_VERSION);
            // version.txt is written over on every check.
            new File(Globals.APP_GET_PATH).mkdirs();
            OutputStream out = new FileOutputStream(Globals.APP_GET_PATH + "version.txt");
            boolean got = ftp.retrieveFile("version.txt", out);
            out.close();
            ftp.logout();
            ftp.disconnect();
            // A failed transfer gives null, which shows as a server failure only for a manual
            // check.
            if (!got) return null;

            BufferedReader reader = new BufferedReader(new FileReader(Globals.APP_GET_PATH + "version.txt"));
            String str;
            boolean section = false;
            Protocol.VERSION_INFO ver = new Protocol.VERSION_INFO(0, 0, 0, 0);
            while ((str = reader.readLine()) != null) {
                if (str.indexOf("[") >= 0) {
                    section = str.equalsIgnoreCase("[" + fwprefix + "]");
                } else if (section && str.startsWith("ver=")) {
                    String[] v = str.substring("ver=".length()).split("\\.");
                    ver = new Protocol.VERSION_INFO(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
                }
            }
            reader.close();
            return ver;
        } catch (IOException e) {
            LOGS.e("HomeActivity.class", "firmware server: " + e);
            return null;
        }
    }

    private void offerFirmwareUpdate(final DataManager dataManager, ArrayAdapters.BBListInfo bb, Protocol.VERSION_INFO newver, boolean auto) {
        if (newver == null) {
            if (!auto) showFirmwareMessage(getString(R.string.popup_firmware_server_failed));
            return;
        }
        ArrayAdapters.FWUpdateListInfo info = new ArrayAdapters.FWUpdateListInfo(bb.bbName, bb.ver, newver, null,
                Globals.APP_GET_PATH + "version.txt", bb.bbNickname, bb.bbSSID);
        // With nothing newer than the dashcam's version, the automatic check stays silent.
        if (!info.getUpdate()) {
            if (!auto) showFirmwareMessage(getString(R.string.popup_firmware_latest));
            return;
        }
        // The automatic check shows the offer only when auto_popup gives a non-zero value for
        // today.
        if (auto && dataManager.auto_popup(new Date()) == 0) return;

        Dialog dialog = new Dialog(this, 2, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
                // Button 2 starts the update; the other button records the refusal and saves it.
                if (btn_num == 2) {
                    stopLive();   // the update screen joins the dashcam itself; onResume connects again
                    startActivity(new Intent(HomeActivity.this, UpdateDownActivity.class)
                            .putExtra("firmware_update_available", false)
                            .putExtra("type", 1));
                } else {
                    dataManager.close_auto_popup(new Date());
                    dataManager.saveInstanceData(HomeActivity.this);
                }
            }
        });
        dialog.setTitle(getString(R.string.popup_firmware_update_title));
        dialog.setMsg(getString(R.string.popup_firmware_update_msg));
        dialog.setBtnCancel(getString(R.string.popup_btn_not_now));
        dialog.setBtnOk(getString(R.string.popup_btn_ok));
        dialog.show();
    }

    private void showFirmwareMessage(String msg) {
        Dialog dialog = new Dialog(this, 1, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
            }
        });
        dialog.setTitle(getString(R.string.popup_firmware_update_title));
        dialog.setMsg(msg);
        dialog.setBtnOk(getString(R.string.popup_btn_ok));
        dialog.show();
    }
}
