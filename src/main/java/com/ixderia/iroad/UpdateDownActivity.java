/*
 * Runs a two-stage firmware update for the selected device. First it downloads the firmware file
 * and its companion .txt from an FTP server into Globals.APP_GET_PATH. Then it joins the device's
 * Wi-Fi through WifiApManager and passes the file to send_fw_file for upload. onCreate picks the
 * stage from the intent extras, and six seconds later mStartHandler calls fw_download, whose
 * worker thread reports each step to mThreadHandler as an arg1 code. mThreadHandler is the
 * main-thread state machine: it starts the progress pollers (mDownloadHandler for file growth,
 * mTimerHandler for bytes sent), switches from download to upload, counts search retries and keeps
 * one custom_Dialog on screen at a time. The flags update_only, download_complete, is_update,
 * bUpload_start and cancel_available carry the stage between these callbacks and the dialog
 * buttons.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.ixderia.iroad.network.Protocol;
import com.ixderia.iroad.service.LocationChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class UpdateDownActivity extends Activity implements Globals {
    private final String CLASS_NAME = "UpdateDownActivity.class";

    /**
     * Codes posted in msg.arg1 to mThreadHandler, where they share one switch with Connect_state
     * codes. These fields are constants, so a value equal to a Connect_state code would put two
     * identical case labels in that switch.
     */
    private final int FW_DOWNLOADING = 3;
    private final int FW_DOWNLOAD_FAIL = 4;
    private final int FW_DOWNLOAD_SUCCESS = 5;
    private final int FW_UPLOADING = 6;
    private final int FW_CANCEL = 9;
    private final int UPDATE_FAIL = 10;
    private final int FW_DOWNLOAD_LOGIN = 12;
    private final int FW_DOWNLOAD_SEARCH = 13;
    private final int FW_DOWNLOAD_START = 14;
    private final int FW_BB_CONNECTING = 15;
    private final int FW_BB_CONNECTED = 16;
    private final int LOADING_END = 50;

    /**
     * Reasons carried in msg.arg2 with UPDATE_FAIL. Only FAILED_CHECKFILESIZE gets its own dialog;
     * any other value leads to UpdateFailDialog.
     */
    private final int BEFORE_WIFI_CONNECT = -10;
    private final int FAILED_CHECKFILESIZE = -20;
    private final int FAILED_CONNECT_FTP = -30;

    /**
     * check_wifi turns Wi-Fi off and on again when the current SSID contains filter1.
     */
    private final String filter1 = "IROAD_";
    private final String filter2 = "_bb";

    /**
     * Compared with DataManager.get_save_network() in check_wifi to decide whether Wi-Fi ends up
     * enabled or disabled.
     */
    private final int NET_TYPE_NONE = 0;
    private final int NET_TYPE_WIFI = 1;
    private final int NET_TYPE_3G = 2;

    /**
     * Shared manager obtained in initManager. It is pointed at the device SSID, runs its own
     * connect thread through create_Thread and stop_Thread, and is given mThreadHandler through
     * ChangeMessageHandler.
     */
    private WifiApManager wifiApManager = null;
    /**
     * Built by create_ap_receiver and registered in initManager. onStop, finish and onDestroy
     * unregister it and set it to null, so the null check stops a second unregister.
     */
    private BroadcastReceiver receiver = null;
    /**
     * Main-thread handlers built once in create_Handler. destroy_Handler empties their queues,
     * which ends their self-reposting loops.
     */
    private Handler mCheckHandler = null;
    private Handler mTimerHandler = null;
    private Handler mDownloadHandler = null;
    private Handler mThreadHandler = null;
    private Handler mStartHandler = null;

    private ArrayAdapters.BBListInfo bbListInfo;
    private Context mContext;
    private DataManager mDataManager;
    private String mFwprefix = null;
    private String mModelName = null;
    /**
     * True when the activity skips the FTP download and uploads the file already in APP_GET_PATH.
     * It comes from the intent and is also set after a finished download when update_type is not
     * 0.
     */
    private boolean update_only = false;
    /**
     * Lets onBackPressed finish the activity. Failure cases set it to true and transfer steps set
     * it to false, so back can't stop a running transfer.
     */
    private boolean cancel_available = false;
    /**
     * Set by the first FW_DOWNLOAD_SUCCESS that starts the upload stage. The second
     * FW_DOWNLOAD_SUCCESS, posted by the update-only fw_download, therefore does not start the
     * stage again.
     */
    private boolean is_update;
    /**
     * Lets CONNECTION_AP_CONNECTED call connectBB_check only once per attempt.
     * CONNECTION_RESULT_FAIL, initManager(true) and the retry buttons set it back to true.
     */
    private boolean try_connect_bb = true;
    /**
     * Read when the device connection succeeds: true uploads fw_file_name, false posts
     * CONNECT_NEED_RETRY instead.
     */
    private boolean download_complete = false;
    /**
     * Counts search and retry codes. Once it reaches 8, the next such code resets it to 0 and
     * posts 51 for the timeout dialog.
     */
    protected int searching_count;
    /**
     * Extra fw_download attempts allowed after an exception. Nothing in this class raises it
     * again, so at most one retry happens per activity.
     */
    private int ftp_retry = 1;

    /**
     * Intent extra "type". With 0 the activity finishes after the download; any other value goes
     * on to the upload.
     */
    private int update_type;

    /**
     * FTP session created on the download thread and used there by download_fw_file and
     * check_FileSize. onDestroy logs out and disconnects it on a separate thread.
     */
    private FTPClient mFTP;
    /**
     * Filled from version.txt by download_fw_file or get_filename. The name locates the local file
     * for progress and upload, and the version is stored on the device entry after a successful
     * upload.
     */
    String fw_file_name;
    String fw_file_version;
    /**
     * Server size of the firmware, written by check_FileSize (-1 when the server listing lacks the
     * file). mDownloadHandler divides by it to get the percentage.
     */
    private long fwSize;
    /**
     * Controls the mTimerHandler loop. FW_BB_CONNECTED sets it and the upload results clear it;
     * once it is cleared, the next tick returns without posting again.
     */
    private boolean bTimer;

    private Dialog custom_Dialog;
    /**
     * Forwards Wi-Fi network state changes as the app broadcast "wifi.ON_NETWORK_STATE_CHANGED";
     * scan-result broadcasts are received but ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // scan results are not used here
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
            }
        }
    };
    /**
     * Records whether mReceiver is registered. unregisterReceiver throws IllegalArgumentException
     * for a receiver that isn't registered, so every unregister checks this flag first.
     */
    private boolean breceiver;
    /**
     * One-shot guard: only the first CONNECTED or AP_SUCCESS message closes the sockets and starts
     * the upload. The try-again button of UpdateFailDialog clears it.
     */
    private boolean bUpload_start;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatedown);
        mContext = this;

        // Keeps the display awake while this activity is showing, so the screen doesn't sleep
        // during a long download or upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mDataManager = DataManager.getInstance();
        // The device entry selected elsewhere via getSelectBB(). Its fw prefix and name choose the
        // FTP folder and the version.txt keys used later.
        bbListInfo = mDataManager.getBbLists().get(mDataManager.getSelectBB());
        mFwprefix = bbListInfo.getFWPreFix();
        mModelName = bbListInfo.bbName;

        mFTP = null;
        fw_file_version = null;
        fw_file_name = null;
        bTimer = false;
        breceiver = false;
        bUpload_start = false;

        Intent intent = getIntent();
        // A true "firmware_update_available" means the file is already downloaded, so the activity
        // goes straight to joining the device's Wi-Fi.
        update_only = intent.getBooleanExtra("firmware_update_available", false);
        update_type = intent.getIntExtra("type", 0);
        is_update = false;

        // Upload-only start joins the device network now. The download path calls deleteWifiAll
        // instead and waits for the FTP stage before any device connection.
        if (update_only) {
            initManager(true);
            connect_wifi(true);
            create_Handler();
            UpdateloadingDialog();
        } else {
            initManager(false);
            wifiApManager.deleteWifiAll();

            create_Handler();
            DownloadingDialog();
        }

        // Six seconds later mStartHandler starts the work. In update-only mode it reads the name
        // from version.txt and reports success at once; otherwise fw_download opens the FTP
        // session.
        mStartHandler.sendEmptyMessageDelayed(0, 6000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LOGS.d(CLASS_NAME,
                new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

        // onStop or finish may already have removed both receivers. The breceiver flag and the
        // null check stop a second unregister.
        if (mReceiver != null && breceiver) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
            breceiver = false;
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;

            if (wifiApManager != null) {
                wifiApManager.deleteHandler();
            }
        }

        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }

        // FTP logout and disconnect send data over the socket, and Android forbids network I/O on
        // the main thread (NetworkOnMainThreadException). They therefore run on a short-lived
        // thread, and any failure there is only printed.
        new Thread() {
            @Override
            public void run() {
                try {

                    LOGS.w(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    if (mFTP != null) {
                        if (mFTP.isConnected()) {
                            LOGS.w(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                            mFTP.logout();
                            mFTP.disconnect();
                        }
                        LOGS.w(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                        mFTP = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        LocationChecker.DismissPopup();
        // Clearing the handler queues stops every polling loop. connect_wifi(false) then stops
        // wifiApManager's connect thread.
        destroy_Handler();

        connect_wifi(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        initManager(false);   // onStop dropped the Wi-Fi receiver
        // On Android 6.0 and later the location check repeats on restart, and LocationChecker's
        // popup appears when enableCheck returns false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!LocationChecker.enableCheck(mContext)) {
                LocationChecker.ShowPopup(mContext);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HomeActivity.try_once_wificheck = true;

        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!LocationChecker.enableCheck(mContext)) {
                LocationChecker.ShowPopup(mContext);
            }
        }
    }

    @Override
    protected void onStop() {
        // onStop sets receiver to null, so the initManager call in onRestart builds and registers
        // a fresh one.
        if (mReceiver != null && breceiver) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
            breceiver = false;
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        if (wifiApManager != null) {
            wifiApManager.deleteHandler();
        }

        super.onStop();
    }

    @Override
    public void finish() {
        LOGS.d(CLASS_NAME,
                new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

        // Dialog buttons, back and FW_CANCEL all end here. Each of those exits marks the device
        // disconnected and saves DataManager before the receivers are released.
        mDataManager.setConnected(false);
        mDataManager.saveInstanceData(mContext);

        // Setting the fields to null after unregistering lets onStop and onDestroy, which run
        // after finish, skip these receivers.
        if (mReceiver != null && breceiver) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
            breceiver = false;
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;

            if (wifiApManager != null) {
                wifiApManager.deleteHandler();
            }
        }

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // cancel_available starts false, and only failure cases set it true, so back is ignored
        // until something has failed.
        if (!cancel_available) return;

        finish();
    }

    public void destroy_Handler() {
        // removeCallbacksAndMessages(null) drops every pending message and runnable, which ends
        // the 500 ms, 100 ms and one-second re-post chains.
        if (mCheckHandler != null) {
            mCheckHandler.removeCallbacksAndMessages(null);
        }

        if (mTimerHandler != null) {
            mTimerHandler.removeCallbacksAndMessages(null);
        }

        if (mDownloadHandler != null) {
            mDownloadHandler.removeCallbacksAndMessages(null);
        }

        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacksAndMessages(null);
        }

        if (mStartHandler != null) {
            mStartHandler.removeCallbacksAndMessages(null);
        }
    }

    public void create_Handler() {
        if (mCheckHandler == null) { //	WiFi 연결 기다리기
            mCheckHandler = new Handler() {
                // retry lives in this handler instance. After check_connect first reports true the
                // loop stops and never fires again.
                boolean retry = true;

                @Override
                public void handleMessage(Message msg) {
                    if (wifiApManager != null) {
                        if (wifiApManager.check_connect() && retry) { // WiFi 연결확인
                            retry = false;
                            Message message = mThreadHandler.obtainMessage();
                            LOGS.w(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] gogogogogogogogogogogogogogoggoo");
                            message.arg1 = Connect_state.CONNECTION_RESULT_CONNECTED;
                            mTimerHandler.sendMessageDelayed(message, 500);
                        }
                    }
                    if (retry) {
                        mCheckHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            };
        }

        if (mTimerHandler == null) { // 소켓으로 message를 받을 경우,	진행률 Dialog update
            mTimerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Returning without a re-post is what ends this loop once bTimer is cleared.
                    if (!bTimer) return;

                    int i = 0;
                    try {
                        // getSendByte is read as the upload progress and shown only in update
                        // mode. An exception, such as getManagerSocket() returning null, only
                        // schedules another try in 500 ms.
                        i = mDataManager.getManagerSocket().getSendByte();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mTimerHandler.sendEmptyMessageDelayed(0, 500);
                        return;
                    }
                    if (update_only) {
                        custom_Dialog.setProgressBar(i);
                    }
                    mTimerHandler.sendEmptyMessageDelayed(0, 500);
                }
            };
        }

        if (mStartHandler == null) {
            mStartHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // Upload-only: reads the name and version from the local version.txt and marks
                    // the download as done before fw_download reports success. Otherwise
                    // download_complete stays false until the FTP transfer succeeds.
                    if (update_only) {
                        download_complete = true;
                        get_filename(bbListInfo.bbName, bbListInfo.fwprefix);
                        fw_download();
                    } else {
                        download_complete = false;
                        fw_download();
                    }
                }
            };
        }

        if (mDownloadHandler == null) { //	다운로드 중일때, update
            mDownloadHandler = new Handler() {
                // fw and value persist between ticks; fw is built once from fw_file_name on the
                // first tick.
                File fw = null;
                int value;

                @Override
                public void handleMessage(Message msg) {
                    // If the file isn't there yet, the first tick retries once after 300 ms. On
                    // later ticks fw is already set, so a file that is still missing falls to the
                    // error log below and the loop stops.
                    if (fw == null) {
                        fw = new File(Globals.APP_GET_PATH + fw_file_name);
                        if ((fw == null) || (!fw.exists())) {
                            mDownloadHandler.sendEmptyMessageDelayed(0, 300);
                        }
                    }

                    if (fw != null && fw.exists()) {
                        if (fw.length() != 0 && fwSize != 0) {
                            // The percentage is computed from bytes on disk. For example,
                            // 3,000,000 of fwSize 12,000,000 gives 300,000,000 / 12,000,000 = 25.
                            // The multiply is done in long arithmetic, so large files don't
                            // overflow before the int cast.
                            value = (int) ((fw.length() * 100) / fwSize);

                            if (!update_only) {
                                Log.d("test", "value :    " + fw.length() + " - " + fwSize + " = " + value);
                                custom_Dialog.setProgressBar(value);
                            }
                        }

                        // The download counts as done when the local length equals the server size
                        // stored by check_FileSize. Until then the handler polls again every 100
                        // ms.
                        if (fw.length() == fwSize) {
                            custom_Dialog.setProgressBar(100);
                            LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                            return;
                        }
                        mDownloadHandler.sendEmptyMessageDelayed(0, 100);
                    } else {
                        LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    }
                }
            };
        }

        if (mThreadHandler == null) { //	socket message or thread message
            mThreadHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    LOGS.i(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + msg.arg1);
                    // Messages still queued after finish() are dropped here. Every message that
                    // passes this check and is not returned from inside the switch schedules an
                    // empty message a second later. That message schedules another in turn, so
                    // each one starts a chain that runs until the activity is finishing or
                    // destroy_Handler clears the queue.
                    if (((Activity) mContext).isFinishing()) {
                        return;
                    }

                    switch (msg.arg1) {
                        // Only the first success continues. It closes the sockets to the device,
                        // clears the process network binding on API 21 and later, and stops
                        // wifiApManager's connect thread before the upload.
                        case Connect_state.CONNECTION_RESULT_CONNECTED:
                        case Connect_state.CONNECTION_AP_SUCCESS: {
                            LOGS.i(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                            if (!bUpload_start) {
                                bUpload_start = true;
                                if (mDataManager.getManagerSocket() != null) {
                                    mDataManager.getManagerSocket().disconnection();
                                }
                                if (mDataManager.getStreamSocket() != null) {
                                    mDataManager.getStreamSocket().disconnection();
                                }
                                if (android.os.Build.VERSION.SDK_INT >= 21) {
                                    ConnectivityManager.setProcessDefaultNetwork(null);
                                }

                                connect_wifi(false);
                                // FW_BB_CONNECTED is queued here to start the upload progress
                                // timer.
                                Message msg6 = new Message();
                                msg6.what = 0;
                                msg6.arg1 = FW_BB_CONNECTED;
                                mThreadHandler.sendMessage(msg6);

                                // With no finished download there is nothing to send, so the
                                // attempt is counted as a retry through CONNECT_NEED_RETRY.
                                if (download_complete) {
                                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_name);
                                    // cancel_available is cleared so back can't finish the
                                    // activity during the upload. send_fw_file receives the name
                                    // and version parsed from version.txt.
                                    cancel_available = false;
                                    wifiApManager.send_fw_file(bbListInfo, bbListInfo.bbName, bbListInfo.fwprefix, fw_file_version, fw_file_name);
                                } else {
                                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                                    msg6 = new Message();
                                    msg6.what = 0;
                                    msg6.arg1 = Connect_state.CONNECT_NEED_RETRY;
                                    mThreadHandler.sendMessage(msg6);
                                }
                            } else {
                                return;
                            }
                        }
                        break;

                        case FW_BB_CONNECTING:
                            break;

                        case FW_BB_CONNECTED:
                            bTimer = true;
                            mTimerHandler.sendEmptyMessage(0);
                            break;

                        case FW_DOWNLOAD_LOGIN:
                            break;

                        case FW_DOWNLOAD_SEARCH:
                            break;

                        // download_fw_file posts this just before retrieveFile, after
                        // check_FileSize has set fwSize, so the poller has a divisor.
                        case FW_DOWNLOAD_START:
                            mDownloadHandler.sendEmptyMessage(0);
                            break;

                        case FW_DOWNLOADING:
                            break;

                        case FW_DOWNLOAD_SUCCESS:
                            // Type 0 means download only, and the activity ends here. Otherwise
                            // the first success switches to upload mode: initManager(true)
                            // registers the receiver and starts joining, the loading dialog
                            // replaces the download dialog, and mStartHandler runs fw_download in
                            // update-only mode. That run posts FW_DOWNLOAD_SUCCESS again, but
                            // is_update is now true, so the second message does nothing.
                            if (update_type == 0) {
                                finish();
                            } else if (!is_update) {
                                is_update = true;
                                update_only = true;
                                try_connect_bb = true;
                                initManager(true);
                                if (custom_Dialog != null) {
                                    custom_Dialog.dismiss();
                                }
                                UpdateloadingDialog();
                                mStartHandler.sendEmptyMessageDelayed(0, 0);
                            }
                            break;

                        case FW_UPLOADING:
                            break;

                        case FW_DOWNLOAD_FAIL:
                            // Covers a null server listing (arg2 0), an unknown model (arg2 0) and
                            // a failed transfer (arg2 1). arg2 is not read here, and the dialog
                            // offers only OK.
                            cancel_available = true;
                            UpdateFailDialog2();
                            break;

                        case FW_CANCEL:
                            finish();
                            break;

                        // 51 is posted by the search-retry case below once searching_count runs
                        // out. It ends the same way as a timeout, with a stopped connect thread
                        // and a try-again dialog.
                        case 51:
                        case Connect_state.CONNECT_TIMEOVER:
                        case Connect_state.CONNECTION_RESULT_MULTI_ACCESS:
                        case Connect_state.CONNECTION_RESULT_LCD_TURNOFF:
                            cancel_available = true;
                            connect_wifi(false);
                            ConnectFailTimeOverDialog();
                            break;

                        // Also posted by CONNECTION_RESULT_FAIL when either decoded value is -4.
                        // The dialog offers only OK, which finishes the activity.
                        case Connect_state.CONNECT_FAIL:
                            connect_wifi(false);
                            ConnectFailDialog();
                            break;

                        case Connect_state.CONNECTION_AP_FOUND:
                            if (wifiApManager != null) {
                                wifiApManager.connectWifi();
                            }
                            break;

                        case Connect_state.FW_UPLOAD_SUCCESS:
                            // update list 저장
                            int index = mDataManager.getSelectBB();

                            mDataManager.getBbLists().get(index).setVersion(fw_file_version);

                            if (!compVersion(make_version(fw_file_version), make_version("2.0.0.0"))) {
                                mDataManager.getBbLists().get(index).setVersion("2.0.0.0");
                            }
                            mDataManager.saveInstanceData(mContext);

                            Protocol.VERSION_INFO my = mDataManager.getBbLists().get(index).getVersion();

                            LOGS.i(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + my.getVersion());
                            bTimer = false;
                            UpdateSuccessDialog();
                            break;

                        case Connect_state.FW_UPLOAD_VERSION_FAIL:
                            cancel_available = true;
                            bTimer = false;
                            UpdateFailDialog2();
                            break;

                        case Connect_state.FW_UPLOAD_FAIL:
                            // Unlike the version failure above, this case offers try again through
                            // UpdateFailDialog, which resets bUpload_start and try_connect_bb.
                            bTimer = false;
                            UpdateFailDialog();
                            break;

                        case Connect_state.CONNECT_NEED_RETRY:
                        case Connect_state.CONNECTION_AP_SEARCHING:
                        case Connect_state.CONNECTION_AP_NOT_FOUND:
                            // searching_count climbs from 0 to 8 over eight of these codes; the
                            // ninth resets it, stops the connect thread and posts 51. Nothing else
                            // resets the count, so codes from earlier attempts count as well.
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] retry" + searching_count);

                            if (searching_count < 8) {
                                searching_count++;
                            } else {
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                                searching_count = 0;

                                connect_wifi(false);
                                // sendMessage sets the message's target to mThreadHandler, so the
                                // message reaches this switch even though it was obtained from
                                // mTimerHandler.
                                Message msg_ = mTimerHandler.obtainMessage();
                                msg_.arg1 = 51;
                                mThreadHandler.sendMessage(msg_);
                            }
                            break;

                        case Connect_state.CONNECTION_AP_CONNECTED:
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                            // Once the phone has joined, the connect thread stops and
                            // connectBB_check runs a single time. try_connect_bb blocks repeat
                            // calls until a failure or a retry sets it back to true.
                            connect_wifi(false);
                            if (wifiApManager != null && try_connect_bb) {
                                wifiApManager.connectBB_check();
                                try_connect_bb = false;
                            }
                            break;

                        case Connect_state.CONNECTION_RESULT_FAIL:
                            cancel_available = true;
                            // arg2 carries the manager and stream socket error codes together
                            int temp = msg.arg2;
                            // Java integer division truncates toward zero. arg2 400 gives temp1 =
                            // 400 / -100 = -4 and temp2 = (400 - 4) * -1 = -396. arg2 4 gives
                            // temp1 = 0 and temp2 = -4. Either -4 posts CONNECT_FAIL; any other
                            // value only allows back and sets try_connect_bb for the next attempt.
                            int temp1 = temp / -100;
                            int temp2 = (temp + temp1) * -1;

                            if (temp1 == -4 || temp2 == -4) {
                                Message msg_ = mThreadHandler.obtainMessage();
                                msg_.arg1 = Connect_state.CONNECT_FAIL;
                                mThreadHandler.sendMessage(msg_);
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                            }
                            try_connect_bb = true;
                            break;

                        case UPDATE_FAIL:
                            cancel_available = true;
                            if (msg.arg2 == FAILED_CHECKFILESIZE) {
                                CheckFileSizeFailDialog();
                            } else {
                                connect_wifi(false);
                                UpdateFailDialog();
                            }
                            break;

                        default:
                            break;
                    }
                    // poll again in one second
                    mThreadHandler.sendEmptyMessageDelayed(0, 1000);
                }
            };
        }
    }

    private Protocol.VERSION_INFO make_version(String fw_file_version) {
        Protocol.VERSION_INFO tmp = new Protocol.VERSION_INFO();

        String str = fw_file_version;
        int major = 0, minor = 0, patch = 0, ext = 0;

        int pre = 0, des = 0;

        if (str != null && str.length() > 0) {
            des = str.indexOf('.');
            major = Integer.parseInt(str.substring(pre, des));
            pre = des + 1;
            des = str.indexOf('.', pre);
            minor = Integer.parseInt(str.substring(pre, des));
            pre = des + 1;
            des = str.indexOf('.', pre);
            patch = Integer.parseInt(str.substring(pre, des));
            pre = des + 1;
            ext = Integer.parseInt(str.substring(pre));
        }

        tmp.setMajor(major);
        tmp.setMinor(minor);
        tmp.setPatch(patch);
        tmp.setExt(ext);

        return tmp;
    }

    // 버전 비교
    public boolean compVersion(Protocol.VERSION_INFO ver1, Protocol.VERSION_INFO ver2) {
        if (ver1.getMajor() > ver2.getMajor()) {
            return true;
        } else if (ver1.getMajor() == ver2.getMajor() && ver1.getMinor() > ver2.getMinor()) {
            return true;
        } else if (ver1.getMajor() == ver2.getMajor() && ver1.getMinor() == ver2.getMinor() && ver1.getPatch() > ver2.getPatch()) {
            return true;
        } else if (ver1.getMajor() == ver2.getMajor() && ver1.getMinor() == ver2.getMinor() && ver1.getPatch() == ver2.getPatch() && ver1.getExt() > ver2.getExt()) {
            return true;
        } else if (ver1.getMajor() == ver2.getMajor() && ver1.getMinor() == ver2.getMinor() && ver1.getPatch() == ver2.getPatch() && ver1.getExt() == ver2.getExt()) {
            return true;
        }
        return false;
    }

    /**
     * Runs the download stage on a new worker thread and reports each step to mThreadHandler. It
     * logs in with the Globals credentials to the server named by settingRead, moves into the
     * folder for the model's fw prefix, and calls download_fw_file. In update-only mode it posts
     * FW_DOWNLOAD_SUCCESS without touching the network.
     */
    private void fw_download() {
        new Thread() {
            @Override
            public void run() {
                // The selected entry is read again on the worker thread and replaces bbListInfo.
                int index = mDataManager.getSelectBB();
                bbListInfo = mDataManager.getBbLists().get(index);

                if (!update_only) {
                    try {

                        mFTP = new FTPClient();
                        // Any exception from connect, login, listing or download_fw_file,
                        // including unchecked ones, lands in the catch below.
                        mFTP.connect(settingRead.ftpAddress(mContext), settingRead.ftpPort(mContext));

                        int reply = mFTP.getReplyCode();
                        // Only a positive-completion greeting goes on. Any other reply code ends
                        // the thread without posting a result.
                        if (FTPReply.isPositiveCompletion(reply)) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = FW_DOWNLOAD_LOGIN;
                            mThreadHandler.sendMessage(msg);

                            mFTP.login(Globals.FTP_ID, Globals.FTP_PW);
                            mFTP.setFileType(FTP.BINARY_FILE_TYPE);
                            mFTP.enterLocalPassiveMode();
                            mFTP.changeWorkingDirectory("BlackBox/BlackBox" + "/App_Version");

                            if (mFTP.listFiles() == null) {
                                Message msg1 = new Message();
                                msg1.what = 0;
                                msg1.arg1 = FW_DOWNLOAD_FAIL;
                                msg1.arg2 = 0;
                                mThreadHandler.sendMessage(msg1);
                                LOGS.i(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                                return;
                            }

                            String model = bbListInfo.bbName;
                            String fwprefix = bbListInfo.fwprefix;
                            String model_name;
                            String model_ver;
                            String folder;
                            // The prefix picks the folder and the version keys. A non-empty
                            // fwprefix such as "ABC" uses folder "ABC/" with "name=" and "ver=".
                            // The "Classic Limited" model without a prefix uses "G3000/" with the
                            // g3000_ keys. Any other model fails with arg2 0.
                            if (fwprefix != null && fwprefix.length() != 0) {
                                model_name = "name=";
                                model_ver = "ver=";
                                folder = fwprefix + "/";
                            } else if ("Classic Limited".equalsIgnoreCase(model)) {
                                model_name = "g3000_name=";
                                model_ver = "g3000_ver=";
                                folder = "G3000/";
                            } else {
                                Message msg1 = new Message();
                                msg1.what = 0;
                                msg1.arg1 = FW_DOWNLOAD_FAIL;
                                msg1.arg2 = 0;
                                mThreadHandler.sendMessage(msg1);
                                LOGS.i(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                                return;
                            }

                            Message msg2 = new Message();
                            msg2.what = 0;
                            msg2.arg1 = FW_DOWNLOAD_SEARCH;
                            mThreadHandler.sendMessage(msg2);

                            // changeWorkingDirectory is evaluated as a log argument, so the move
                            // into the model folder happens even though its result is only logged.
                            // download_fw_file and check_FileSize then work in that folder.
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + mFTP.changeWorkingDirectory("BlackBox/" + folder));

                            mFTP.printWorkingDirectory();
                            String path = mFTP.printWorkingDirectory();
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + path);

                            // Success sets download_complete, which the CONNECTED case checks
                            // before uploading. Failure logs out and closes the session.
                            if (download_fw_file(model_name, model_ver, fwprefix)) {
                                Message msg3 = new Message();
                                msg3.what = 0;
                                msg3.arg1 = FW_DOWNLOAD_SUCCESS;
                                mThreadHandler.sendMessage(msg3);
                                download_complete = true;
                            } else {
                                Message msg3 = new Message();
                                msg3.what = 0;
                                msg3.arg1 = FW_DOWNLOAD_FAIL;
                                msg3.arg2 = 1;
                                mThreadHandler.sendMessage(msg3);
                                LOGS.i(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                                mFTP.logout();
                                mFTP.disconnect();
                                download_complete = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                        // ftp_retry allows one new attempt on a fresh thread after 1.5 s. A second
                        // failure, or an interrupted sleep, posts UPDATE_FAIL with
                        // FAILED_CONNECT_FTP, which shows the try-again dialog.
                        if (ftp_retry > 0) {
                            ftp_retry--;
                            try {
                                sleep(1500);
                                fw_download();
                                return;
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = UPDATE_FAIL;
                        msg.arg2 = FAILED_CONNECT_FTP;
                        mThreadHandler.sendMessage(msg);
                    }
                } else {
                    // Nothing to download here: success is reported at once. FW_DOWNLOAD_SUCCESS
                    // then finishes the activity or enters upload mode, depending on update_type
                    // and is_update.
                    Message msg3 = new Message();
                    msg3.what = 0;
                    msg3.arg1 = FW_DOWNLOAD_SUCCESS;
                    mThreadHandler.sendMessage(msg3);
                    download_complete = true;
                }
            }
        }.start();
    }

    /**
     * Gets the shared WifiApManager and points it at the selected device's SSID. It then registers
     * the manager's receiver and gives the manager mThreadHandler. getInstance() is tried first,
     * and getInstance(mContext) only when that returns null. With connect true it also sets
     * try_connect_bb and starts joining.
     */
    protected void initManager(boolean connect) {
        if (wifiApManager == null) {
            wifiApManager = WifiApManager.getInstance();
        }

        if (wifiApManager == null) {
            wifiApManager = WifiApManager.getInstance(mContext);
        }

        if (wifiApManager != null) {
            if (bbListInfo.getBbSSID() != null) {
                wifiApManager.setSSID(bbListInfo.getBbSSID());
                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
            }
        }

        if (wifiApManager != null) {
            if (receiver == null) {
                receiver = wifiApManager.create_ap_receiver();
            }
            registerReceiver(receiver, wifiApManager.create_intent());
            wifiApManager.ChangeMessageHandler(mThreadHandler);
            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
        }

        if (connect) {
            try_connect_bb = true;
            connect_wifi(true);
        }
    }

    /**
     * true starts wifiApManager's connect thread, sets the SSID again and begins joining. false
     * only stops that thread. Both do nothing when the manager is null.
     */
    private void connect_wifi(boolean connect) {
        if (connect) {
            if (wifiApManager != null) {
                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                wifiApManager.create_Thread();
                wifiApManager.setSSID(bbListInfo.getBbSSID());
                wifiApManager.connectWifi();
            }
        } else {
            if (wifiApManager != null) {
                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                wifiApManager.stop_Thread();
            }
        }
    }

    /**
     * Streams the file through MD5 in 1024-byte reads and returns the digest as lowercase hex. A
     * missing file or any other exception returns null, and the finally block closes the stream,
     * ignoring close errors.
     */
    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            byte[] md5Bytes = digest.digest();
            return convertHashToString(md5Bytes);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Adding 0x100 forces three hex digits, so substring(1) keeps exactly two. Byte 0x0a gives
     * 266, then "10a", then "0a"; byte -1 gives 511, then "1ff", then "ff". A 16-byte MD5
     * therefore yields 32 characters.
     */
    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal;
    }

    /**
     * Reads the firmware name and version from the local APP_GET_PATH version.txt and checks that
     * the name stays inside APP_GET_PATH. It then fetches the firmware and its .txt companion from
     * the current FTP folder, unless the local copies already match the server sizes. Returns true
     * when both end up matching, and false on any mismatch, failed transfer or IOException; other
     * exceptions reach fw_download's catch. mFTP must be logged in and already in the model
     * folder.
     */
    private boolean download_fw_file(String name, String ver, String fwprefix) {
        String txt_name_old = "version.txt";
        String txt_name_new = null;

        try {
            if (!"Classic Limited".equalsIgnoreCase(mModelName)) {
                if (mFwprefix.contains("/")) {
                    txt_name_new = "version_" + mModelName + ".txt";
                } else {
                    txt_name_new = "version_" + mFwprefix + ".txt";
                }
            }

            FileInputStream fis = new FileInputStream(Globals.APP_GET_PATH + txt_name_old);
            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] new Version File! " + Globals.APP_GET_PATH + txt_name_old);

            boolean new_txt_type = false;
            if (fis.available() <= 0) {
                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] new Version File!");
                fis.close();
                fis = new FileInputStream(Globals.APP_GET_PATH + txt_name_old);
                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] old Version File!" + Globals.APP_GET_PATH + txt_name_old);
                new_txt_type = false;
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));

            String str;
            String compare_str1 = "name=";
            String compare_str2 = "[" + fwprefix + "]";

            // new_txt_type is false on every path above, so the keys passed in and compare_str2
            // "[fwprefix]" are used unchanged.
            if (!new_txt_type) {
            } else if ("Classic Limited".equalsIgnoreCase(mModelName)) {
                compare_str2 = "[FW_G3000]";
            } else {
                name = "file=";
                ver = "version=";
                compare_str2 = "[FIRMWARE]";
            }

            if ((!name.equalsIgnoreCase(compare_str1) && !new_txt_type) || "Classic Limited".equalsIgnoreCase(mModelName)) {
                while ((str = bufferedReader.readLine()) != null) {
                    if ((str != null) && str.length() > 0) {
                        if (str.indexOf(name) >= 0) {
                            // The cut uses the lengths of "g3000_name=" (11) and "g3000_ver="
                            // (10), so it assumes each line starts with those keys.
                            // "g3000_name=G3000.bin" gives "G3000.bin". A later matching line
                            // overwrites the earlier value.
                            fw_file_name = str.substring("g3000_name=".length());
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_name);
                        }
                        if (str.indexOf(ver) >= 0) {
                            fw_file_version = str.substring("g3000_ver=".length());
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_version);
                        }
                    }
                }
            } else {
                while ((str = bufferedReader.readLine()) != null) {
                    if ((str != null) && str.length() > 0 && compare_str2.equalsIgnoreCase(str)) {
                        while ((str = bufferedReader.readLine()) != null) {
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + str.toString());
                            if (str.indexOf("[") >= 0) {
                                break;
                            }
                            if (str.indexOf(name) >= 0) {
                                // Cutting at the key length assumes the key starts the line.
                                // Within the section, a later matching line overwrites the earlier
                                // value.
                                fw_file_name = str.substring(name.length());
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_name);
                            }

                            if (str.indexOf(ver) >= 0) {
                                fw_file_version = str.substring(ver.length());
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_version);
                            }
                        }
                    }
                }
            }

            bufferedReader.close();
            fis.close();

            // A name such as "../x.bin" resolves outside APP_GET_PATH and returns false before any
            // local file is created.
            if (!isInDirectory(Globals.APP_GET_PATH, fw_file_name)) {
                LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] invalid file name : " + fw_file_name);
                return false;
            }

            File fw = new File(Globals.APP_GET_PATH + fw_file_name);
            File md5 = new File(Globals.APP_GET_PATH + fw_file_name + ".txt");

            // check_FileSize also stores fwSize and deletes a local copy whose size differs.
            // FileOutputStream without append truncates, so a partial file is fetched again from
            // the start.
            if (!check_FileSize(Globals.APP_GET_PATH + fw_file_name)) {
                OutputStream fw_output = new FileOutputStream(fw);

                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = FW_DOWNLOAD_START;
                // FW_DOWNLOAD_START makes mDownloadHandler poll the file's growth while
                // retrieveFile blocks this thread.
                mThreadHandler.sendMessage(msg);

                cancel_available = false;

                if (mFTP.retrieveFile(fw_file_name, fw_output)) {
                    fw_output.close();

                    OutputStream md5_output = new FileOutputStream(md5);
                    cancel_available = false;
                    // The firmware is checked against the server size again before the companion
                    // .txt is fetched, and the .txt must match its own server size as well.
                    if (check_FileSize(Globals.APP_GET_PATH + fw_file_name)) {
                        if (mFTP.retrieveFile(fw_file_name + ".txt", md5_output)) {
                            md5_output.close();
                            return check_FileSize(Globals.APP_GET_PATH + fw_file_name + ".txt");
                        } else {
                            md5_output.close();
                            return false;
                        }
                    } else {
                        md5_output.close();
                        return false;
                    }
                } else {
                    fw_output.close();
                    return false;
                }
            } else {
                // The firmware is already complete, so only the .txt is fetched, and only when its
                // local copy is missing or has a different size. When both match, nothing is
                // transferred and the result is true.
                if (!check_FileSize(Globals.APP_GET_PATH + fw_file_name + ".txt")) {
                    OutputStream md5_output = new FileOutputStream(md5);
                    cancel_available = false;

                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] md5 down");

                    if (mFTP.retrieveFile(fw_file_name + ".txt", md5_output)) {
                        md5_output.close();
                        return check_FileSize(Globals.APP_GET_PATH + fw_file_name + ".txt");
                    } else {
                        md5_output.close();
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only when base + name canonicalizes to a path under base. The separator is added before
     * startsWith so that a sibling such as "/data/app2" doesn't pass for base "/data/app".
     * IOException from getCanonicalPath reaches the caller.
     */
    private static boolean isInDirectory(String base, String name) throws IOException {
        String dir = new File(base).getCanonicalPath();
        String target = new File(base + name).getCanonicalPath();
        return target.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
    }

    /**
     * Compares the local file's length with the size the current FTP folder lists for the same
     * base name, matched case-insensitively. Returns true only when the local file exists, the
     * server lists it and the sizes are equal. Paths without "txt" also store the server size in
     * fwSize. Each call runs a fresh FTP listing, so it needs a connected mFTP and a thread other
     * than the main one.
     */
    private boolean check_FileSize(String file_name) {
        if (file_name == null) return false;
        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + file_name);

        long fileSize = -1;
        File checkFile = new File(file_name);

        try {
            // An IOException while listing returns false before fwSize is touched.
            FTPFile[] files = mFTP.listFiles();
            for (int i = 0; i < files.length; i++) {
                FTPFile file = files[i];
                if (file.getName().equalsIgnoreCase(checkFile.getName())) {
                    fileSize = file.getSize();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (!file_name.contains("txt")) {
            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
            fwSize = fileSize;
        }

        if (checkFile.exists() && fileSize != -1) {
            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + file_name +
                    " / \nserver file size : " + fileSize +
                    "\ndownloaded file size : " + checkFile.length());

            // Example: 12,000,000 bytes on the server and 11,500,000 locally deletes the local
            // file and returns false, so download_fw_file fetches it again.
            if (checkFile.length() == fileSize) {
                return true;
            } else {
                checkFile.delete();
                return false;
            }
        }
        return false;
    }

    /**
     * Recovers fw_file_name and fw_file_version from the local version.txt without FTP, for
     * upload-only runs and retries. A non-empty prefix uses the section format with "name=" and
     * "ver=". Classic Limited without a prefix uses the flat format with the g3000 keys. Any other
     * model returns false at once. Exceptions are only printed, so a missing version.txt leaves
     * ret at 0 and returns true.
     */
    private boolean get_filename(String _name, String _fwprefix) {
        int ret = 0;
        String model = _name;
        String fwprefix = _fwprefix;

        String compare_str2;
        String txt_name_old = "version.txt";
        String model_name = null;
        String model_ver = null;
        String txt_name_new = null;

        boolean new_txt_type = false;
        try {
            if (fwprefix != null && fwprefix.length() != 0) {
                new_txt_type = true;
                model_name = "name=";
                model_ver = "ver=";
                if (_fwprefix.contains("/")) {
                    txt_name_new = "version_" + _name + ".txt";
                } else {
                    txt_name_new = "version_" + _fwprefix + ".txt";
                }
            } else if ("Classic Limited".equalsIgnoreCase(model)) {
                new_txt_type = true;
                model_name = "g3000_name=";
                model_ver = "g3000_ver=";
            } else {
                return false;
            }

            FileInputStream fis = null;
            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] new Version File!");

            fis = new FileInputStream(Globals.APP_GET_PATH + txt_name_old);
            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] old Version File!" + Globals.APP_GET_PATH + txt_name_old);
            new_txt_type = false;

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));

            String str;
            String compare_str1 = "name=";
            compare_str2 = "[" + fwprefix + "]";

            // new_txt_type was set to false just above, so this key switch never runs and the keys
            // chosen earlier stay in force.
            if (new_txt_type) {
                if ("Classic Limited".equalsIgnoreCase(model)) {
                    model_name = "g3000_name";
                    model_ver = "g3000_ver";
                    compare_str2 = "[FW_G3000]";
                } else {
                    model_name = "file=";
                    model_ver = "version=";
                    compare_str2 = "[FIRMWARE]";
                }
            }

            // The section format applies when the key is "name=" and the model isn't Classic
            // Limited; every other case scans all lines in the flat format.
            if ((model_name.equalsIgnoreCase(compare_str1) || new_txt_type) && !"Classic Limited".equalsIgnoreCase(model)) {
                while ((str = bufferedReader.readLine()) != null) {
                    if ((str != null) && str.length() > 0 && compare_str2.equalsIgnoreCase(str)) {
                        while ((str = bufferedReader.readLine()) != null) {
                            if (str.indexOf("[") >= 0) {
                                break;
                            }
                            if (str.indexOf(model_name) >= 0) {
                                ret++;
                                fw_file_name = str.substring(model_name.length());
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_name);
                            }
                            if (str.indexOf(model_ver) >= 0) {
                                ret++;
                                fw_file_version = str.substring(model_ver.length());
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_version);
                            }
                        }
                    }
                }
            } else {
                while ((str = bufferedReader.readLine()) != null) {
                    if ((str != null) && str.length() > 0) {
                        if (str.indexOf(model_name) >= 0) {
                            ret++;
                            fw_file_name = str.substring("g3000_name=".length());
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_name);
                        }
                        if (str.indexOf(model_ver) >= 0) {
                            ret++;
                            fw_file_version = str.substring("g3000_ver=".length());
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + fw_file_version);
                        }
                    }
                }
            }
            bufferedReader.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ret counts both keys. A section with both a name line and a ver line gives 2 and returns
        // false; nothing found returns true.
        return ret == 0;
    }

    /**
     * OK-only dialog for CONNECT_FAIL: button 2, or cancelling the dialog, finishes the activity.
     */
    private void ConnectFailDialog() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(mContext, 1, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
                switch (btn_num) {
                    case 2:
                        finish();
                        break;
                }
            }
        });

        custom_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        custom_Dialog.setTitle(getString(R.string.popup_firmware_update_title));
        custom_Dialog.setMsg(getString(R.string.popup_connection_failed));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    /**
     * Timeout dialog: button 1 finishes and button 2 tries again in the current mode. In upload
     * mode it reads the name again, clears is_update and calls fw_download, whose
     * FW_DOWNLOAD_SUCCESS re-enters the upload switch when type isn't 0 and finishes when it is.
     * In download mode it restarts the FTP download.
     */
    private void ConnectFailTimeOverDialog() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(mContext, 2, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
                switch (btn_num) {
                    case 1:
                        finish();
                        break;
                    case 2:
                        try_connect_bb = true;
                        if (update_only) {
                            download_complete = true;
                            get_filename(bbListInfo.bbName, bbListInfo.fwprefix);
                            UpdateloadingDialog();
                            is_update = false;
                            fw_download();
                        } else {
                            download_complete = false;
                            DownloadingDialog();
                            fw_download();
                        }
                        break;
                }
            }
        });

        custom_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        custom_Dialog.setTitle(getString(R.string.popup_firmware_update_title));
        custom_Dialog.setMsg(getString(R.string.popup_connection_failed));
        custom_Dialog.setBtnCancel(getString(R.string.popup_btn_not_now));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_try_again));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    /**
     * Button 2 closes the device sockets, clears the process network binding on API 21 and later,
     * and runs fw_download under the loading dialog. Button 1 or cancelling finishes the activity.
     */
    private void DownloadFWDialog() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(mContext, 2, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
                switch (btn_num) {
                    case 1:
                        finish();
                        break;
                    case 2:
                        if (mDataManager.getManagerSocket() != null) {
                            mDataManager.getManagerSocket().disconnection();
                        }
                        if (mDataManager.getStreamSocket() != null) {
                            mDataManager.getStreamSocket().disconnection();
                        }
                        if (android.os.Build.VERSION.SDK_INT >= 21) {
                            ConnectivityManager.setProcessDefaultNetwork(null);
                        }

                        UpdateloadingDialog();
                        fw_download();
                        break;
                }
            }
        });

        custom_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        custom_Dialog.setTitle(getString(R.string.popup_firmware_update_title));
        custom_Dialog.setMsg(getString(R.string.popup_firmware_update_msg));
        custom_Dialog.setBtnCancel(getString(R.string.popup_btn_cancel));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    /**
     * Non-cancelable progress dialog for the upload stage. mTimerHandler updates its bar while
     * update_only is true.
     */
    private void UpdateloadingDialog() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(mContext, 3, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
            }
        });

        custom_Dialog.setMsg(getString(R.string.popup_firmware_updating));
        custom_Dialog.setCancelable(false);
        custom_Dialog.setProgressBarMax();
        custom_Dialog.setProgressBar(0);
        custom_Dialog.show();
    }

    /**
     * Non-cancelable progress dialog for the download stage. mDownloadHandler updates its bar
     * while update_only is false.
     */
    private void DownloadingDialog() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(mContext, 3, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
            }
        });

        custom_Dialog.setMsg(getString(R.string.popup_firmware_downloading));
        custom_Dialog.setCancelable(false);
        custom_Dialog.setProgressBarMax();
        custom_Dialog.setProgressBar(0);
        custom_Dialog.show();
    }

    /**
     * Shown for UPDATE_FAIL with FAILED_CHECKFILESIZE. Try again closes the device sockets, clears
     * the network binding and sets update_only to false, so fw_download takes the FTP path. Cancel
     * stops the connect thread and finishes the activity.
     */
    private void CheckFileSizeFailDialog() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(mContext, 2, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
                switch (btn_num) {
                    case 1:
                        connect_wifi(false);
                        finish();
                        break;
                    case 2:
                        if (mDataManager.getManagerSocket() != null) {
                            mDataManager.getManagerSocket().disconnection();
                        }
                        if (mDataManager.getStreamSocket() != null) {
                            mDataManager.getStreamSocket().disconnection();
                        }
                        if (android.os.Build.VERSION.SDK_INT >= 21) {
                            ConnectivityManager.setProcessDefaultNetwork(null);
                        }

                        update_only = false;
                        DownloadingDialog();
                        fw_download();
                        break;
                }
            }
        });

        custom_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                connect_wifi(false);
                finish();
            }
        });
        custom_Dialog.setTitle(getString(R.string.popup_firmware_update_title));
        custom_Dialog.setMsg(getString(R.string.popup_firmware_update_fail_msg));
        custom_Dialog.setBtnCancel(getString(R.string.popup_btn_cancel));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_try_again));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    /**
     * Try-again dialog for upload and FTP failures. Button 2 clears bUpload_start and sets
     * try_connect_bb so that the next connection can start an upload, then repeats the current
     * stage. Button 1 or cancelling finishes the activity.
     */
    private void UpdateFailDialog() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(mContext, 2, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
                switch (btn_num) {
                    case 1:
                        finish();
                        break;
                    case 2:
                        try_connect_bb = true;
                        bUpload_start = false;
                        if (update_only) {
                            download_complete = true;
                            get_filename(bbListInfo.bbName, bbListInfo.fwprefix);
                            UpdateloadingDialog();
                            is_update = false;
                            fw_download();
                        } else {
                            download_complete = false;
                            DownloadingDialog();
                            fw_download();
                        }
                        break;
                }
            }
        });

        custom_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        custom_Dialog.setMsg(getString(R.string.popup_firmware_update_fail_msg));
        custom_Dialog.setTitle(getString(R.string.popup_firmware_update_title));
        custom_Dialog.setBtnCancel(getString(R.string.popup_btn_cancel));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_try_again));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    /**
     * OK-only failure dialog; button 2 finishes the activity, and unlike UpdateFailDialog no retry
     * is offered.
     */
    private void UpdateFailDialog2() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(mContext, 1, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
                switch (btn_num) {
                    case 2:
                        finish();
                        break;
                }
            }
        });
        custom_Dialog.setTitle(getString(R.string.popup_firmware_update_title));
        custom_Dialog.setMsg(getString(R.string.popup_firmware_update_fail_msg));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    /**
     * Shown after FW_UPLOAD_SUCCESS has saved the new version. Button 2 finishes the activity, and
     * finish() saves DataManager once more.
     */
    private void UpdateSuccessDialog() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        custom_Dialog = new Dialog(mContext, 1, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
                switch (btn_num) {
                    case 2:
                        finish();
                        break;
                }
            }
        });
        custom_Dialog.setTitle(getString(R.string.popup_firmware_update_title));
        custom_Dialog.setMsg(getString(R.string.popup_firmware_update_success_msg));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    /**
     * Sets Wi-Fi to match the saved network type, on a background thread because the toggle
     * sleeps. For the Wi-Fi type it enables Wi-Fi, and if the current SSID contains filter1 it
     * turns Wi-Fi off for a second and back on to leave that network. For 3G or none it turns
     * Wi-Fi off.
     */
    private void check_wifi() {
        new Thread(){
            @Override
            public void run(){

                int save_network = mDataManager.get_save_network();
                switch (save_network) {
                    case NET_TYPE_WIFI:
                        WifiManager wfmgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if(!wfmgr.isWifiEnabled()) wfmgr.setWifiEnabled(true);
                        WifiInfo info = wfmgr.getConnectionInfo();
                        if(info.getSSID().contains(filter1)){
                            wfmgr.setWifiEnabled(false);
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            wfmgr.setWifiEnabled(true);
                        }
                        break;
                    case NET_TYPE_3G:
                    case NET_TYPE_NONE:
                        wfmgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if(wfmgr.isWifiEnabled()) wfmgr.setWifiEnabled(false);
                        break;
                    default:
                        break;
                }
            }
        }.start();
    }

    /**
     * Joins _ssid with a WPA/WPA2-PSK configuration and blocks until the connection is confirmed
     * or about 20 s pass, so it must run off the main thread. Returns true at once if the phone is
     * already on that SSID. It reuses a saved configuration whose SSID matches and otherwise adds
     * and saves a new one.
     */
    protected boolean connectWifi_simple(String _ssid) {
        WifiConfiguration wfc = new WifiConfiguration();
        int id = -1;
        boolean isConfigured = false;

        // WifiConfiguration.SSID takes the name in double quotes, and getSSID() also reports it
        // quoted, which is why the comparisons below strip quotes.
        wfc.SSID = "\"".concat(_ssid).concat("\"");
        wfc.status = WifiConfiguration.Status.DISABLED;
        wfc.priority = 40;

        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        WifiManager wfMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wfMgr.getConnectionInfo();
        if(info.getSSID() != null){
            if(_ssid.equals(info.getSSID().replaceAll("\"", ""))) {
                // 같은 ssid를 연결 시도할 경우
                return true;
            }
        } else {
            if(_ssid.equals(info.getSSID())) {
                // 같은 ssid를 연결 시도할 경우
                return true;
            }
        }

        // A null configuration list is treated as a failure.
        List<WifiConfiguration> configList = wfMgr.getConfiguredNetworks();
        if (configList == null) {
            return false;
        }
        for (WifiConfiguration wifiConfig : configList) {
            if(wifiConfig.SSID == null) continue;

            if (wfc.SSID.equals(wifiConfig.SSID)) {
                id = wifiConfig.networkId;

                isConfigured = true;
                break;
            } else if (wfc.SSID.equals(wifiConfig.SSID.replaceAll("\"", ""))) {
                id = wifiConfig.networkId;

                isConfigured = true;
                break;
            }
        }
        if (!isConfigured) {
            id = wfMgr.addNetwork(wfc);
            wfMgr.saveConfiguration();
        }

        // With attemptConnect true, enableNetwork also disables the other configured networks, so
        // the phone joins this one.
        wfMgr.enableNetwork(id, true);

        // Polls every 500 ms, up to 40 times (about 20 s). Each poll that finds Wi-Fi connected or
        // connecting to _ssid lowers count_ssid, and the fourth such poll (3, 2, 1, 0, then -1)
        // breaks while count is still positive, so the method returns true. Seeing a different
        // SSID resets count_ssid to 3. Running out of polls leaves count at 0 and returns false.
        int count = 40;
        int count_ssid = 3;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        while (count > 0) {
            NetworkInfo ni = null;
            ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isAvailable() && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                if (ni.getState() == NetworkInfo.State.CONNECTED
                        || ni.getState() == NetworkInfo.State.CONNECTING) {
                    WifiInfo inf = wfMgr.getConnectionInfo();
                    if (inf.getSSID() != null) {
                        if (_ssid.equals(inf.getSSID().replaceAll("\"", "")) || _ssid.equals(inf.getSSID())){
                            count_ssid--;
                            if(count_ssid < 0) {
                                break;
                            }
                        } else {
                            count_ssid = 3;
                        }
                    }
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count--;
        }
        return (count > 0);
    }
}
