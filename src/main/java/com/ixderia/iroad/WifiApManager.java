/*
 * Drives the phone's Wi-Fi toward one target access point and then opens the device sockets over
 * it. Every outcome goes to a single Handler as a Message whose arg1 holds a Connect_state code. A
 * broadcast receiver from create_ap_receiver and a polling thread from create_Thread both update
 * the shared flags Found_SSID, IsConnected and net_status. prepare_connect turns those flags and
 * the live NetworkInfo into a retry, found, connected or timeout report. connectWifi reuses or
 * adds a saved pre-shared-key configuration for SSID and enables it, and the connectBB family
 * waits on check_connect before handing a DVRPC endpoint to the sockets kept in DataManager.
 */
package com.ixderia.iroad;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixderia.iroad.network.ManagerSocket;
import com.ixderia.iroad.network.Protocol;
import com.ixderia.iroad.network.StreamSocket;

import java.io.File;
import java.util.List;

public class WifiApManager {
    /**
     * Tag for every LOGS call in this class.
     */
    private final String CLASS_NAME = "WifiApManager.class";
    /**
     * Last scan results, static and so shared by every instance; written by the receiver on each
     * scan broadcast and by each prepare_connect pass that has not yet found the target, and
     * returned as is by both getWifiList methods.
     */
    private static List<ScanResult> scanlist;
    /**
     * Destination of every SendMessage; while it is null, messages are dropped and deadTime is not
     * restamped.
     */
    private Handler mThreadHandler = null;
    /**
     * Static, so the handles from the most recent construction serve all code here.
     */
    private static WifiManager mWifiManager = null;
    private static ConnectivityManager mConnectivityManager = null;
    /**
     * Receiver most recently built by create_ap_receiver; nothing in this class registers it.
     */
    private static BroadcastReceiver mApReceiver = null;
    /**
     * volatile so the unlocked null test in getInstance sees a fully built instance.
     */
    private static volatile WifiApManager uniqueInstance = null;
    /**
     * Entry of the selected device, overwritten by each connectBB-style thread before its password
     * is read.
     */
    private ArrayAdapters.BBListInfo bblist;

    private DataManager dataManager = DataManager.getInstance();
    /**
     * Time of the last scan broadcast, 0 until the first one arrives; only the receiver sets it,
     * so getWifiList(long) measures freshness from broadcasts, not from prepare_connect's direct
     * reads.
     */
    private long update_time = 0;
    /**
     * True once a scanned or connected name matched the target; cleared by init_params, by setSSID
     * and by prepare_connect when it finds Wi-Fi disabled.
     */
    private boolean Found_SSID = false;
    /**
     * True only while Wi-Fi is joined to the target; written by the receiver, check_connect,
     * init_params and prepare_connect, and polled by connectWifi_return.
     */
    public boolean IsConnected = false;
    private static boolean Stop_thread = false;
    private Thread mThread;
    private String SSID = "empty";
    private Context mContext;
    /**
     * -1 after a reset, otherwise the last Connect_state value stored by prepare_connect or
     * connectWifi; prepare_connect reads it to decide whether CONNECTION_AP_FOUND is sent again.
     */
    private int net_status = -1;
    /**
     * Time of the last message that counts as progress; the polling thread reports
     * CONNECT_TIMEOVER once 30000 ms pass without one.
     */
    protected long deadTime = 0;
    /**
     * Loop flag of the polling thread, set by create_Thread and cleared by stop_Thread.
     */
    protected boolean thread_run = false;
    /**
     * Armed by connect_oneshot and cleared right after the receiver calls connectWifi on a
     * connectivity broadcast with Wi-Fi enabled.
     */
    private boolean try_connect_oneshot = false;
    /**
     * Time of the last startScan request, so prepare_connect asks for a new scan at most once per
     * 5000 ms.
     */
    private long scanTime = 0;
    /**
     * Result of connectWifi_return, kept in the instance between calls.
     */
    private boolean _ret = false;
    /**
     * Callback registered by connectWifi_new, kept so the next call can unregister it first.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;

    public WifiApManager(Context context) {
        LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber()+ "] Create WifiApManager");
        // Each construction replaces the static service handles and starts a scan at once;
        // stamping scanTime holds off prepare_connect's next rescan for 5000 ms.
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mContext = context;
        mWifiManager.startScan();
        scanTime = System.currentTimeMillis();
    }

    public static WifiApManager getInstance(Context context) {
        // Double-checked locking: the second null test inside the lock keeps two racing callers
        // from building two instances. The context is used only by the call that builds the
        // instance.
        if(uniqueInstance == null) {
            synchronized(WifiApManager.class) {
                if(uniqueInstance == null) {
                    uniqueInstance = new WifiApManager(context);
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static WifiApManager getInstance() {
        return uniqueInstance;
    }

    public IntentFilter create_intent() {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
        // Six actions are registered, but the receiver from create_ap_receiver acts only on scan
        // results and connectivity changes; the other four arrive and are ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        net_status = -1;

        return intentFilter;
    }

    public BroadcastReceiver create_ap_receiver() {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

        mApReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    // wifi scan update
                    if(scanlist != null && !scanlist.isEmpty()) scanlist.clear();
                    // update_time is stamped even when the result is null, so a null list still
                    // counts as fresh for getWifiList(long), which then returns that null.
                    scanlist = mWifiManager.getScanResults();
                    update_time = System.currentTimeMillis();
                    // A null result is reported as SCANRESULT_EMPTY and ends handling; an empty
                    // non-null list is still reported as SCANRESULT_AVAILABLE and simply finds
                    // nothing below.
                    if(scanlist == null) {
                        SendMessage(Connect_state.SCANRESULT_EMPTY, 0);
                        return;
                    } else {
                        SendMessage(Connect_state.SCANRESULT_AVAILABLE, 0, scanlist);
                    }
                    // Substring test: with SSID "ABC", a scanned "ABC_1" also sets Found_SSID.
                    // Unlike prepare_connect, this loop does not widen SSID to the scanned name.
                    for(int i=0; i<scanlist.size(); i++) {
                        ScanResult ap = scanlist.get(i);
                        if(ap != null) {
                            if(ap.SSID.contains(SSID)) {
                                Found_SSID = true;
                                LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] Found SSID");
                                return;
                            }
                        } else {
                            continue;
                        }
                    }
                } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // On API 23 and later get_NetworkInfo returns the active network of any type,
                    // so info may describe a non-Wi-Fi network here.
                    NetworkInfo info = get_NetworkInfo();
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    // A one-shot request survives broadcasts that arrive while Wi-Fi is off and is
                    // used up by the first one that finds it on.
                    if(try_connect_oneshot) {
                        if(mWifiManager.isWifiEnabled()) {
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                            connectWifi();
                            try_connect_oneshot = false;
                        }
                    }

                    if(info != null) {
                        // A null BSSID counts as not connected even when info reports connected;
                        // when info itself is null, IsConnected keeps its previous value.
                        if(info.isConnected() && (wifiInfo.getBSSID() != null)) {
                            // WifiInfo reports the name in quotes; SSID is kept without them.
                            if(wifiInfo.getSSID().replaceAll("\"", "").equals(SSID)) {
                                IsConnected = true;
                                Found_SSID = true;
                            } else {
                                IsConnected = false;
                            }
                        } else {
                            IsConnected = false;
                        }
                    }
                }
            }
        };
        return mApReceiver;
    }

    /**
     * Below API 23 it asks for the network of type _network; from API 23 on it ignores _network
     * and returns the active network, logging an error when that network's type differs but still
     * returning it. Null means no network was reported.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NetworkInfo GetNetworkInfo(int _network) {
        NetworkInfo netinfo = null;
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            netinfo = mConnectivityManager.getNetworkInfo(_network);
        } else {
            netinfo = mConnectivityManager.getActiveNetworkInfo();
        }

        if(netinfo == null) {
            LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber()+ "] " +"NetworkInfo getNetworkinfo failed NULL");
        } else {
            if(netinfo.getType() != _network)
                LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber()+ "] " +netinfo.toString());
            LOGS.i(CLASS_NAME, "NetworkInfo getNetworkinfo success "+ netinfo.toString());
        }

        return netinfo;
    }
    /**
     * Same lookup fixed to TYPE_WIFI, used by the receiver, check_connect, prepare_connect and
     * connectWifi_return; the API 23 branch again returns the active network whatever its type.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private NetworkInfo get_NetworkInfo() {
        NetworkInfo netinfo = null;
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            netinfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } else {
            netinfo = mConnectivityManager.getActiveNetworkInfo();
        }

        if(netinfo == null) {
            LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber()+ "] " +"NetworkInfo getNetworkinfo failed");
        } else {
            LOGS.i(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber()+ "] " +"NetworkInfo getNetworkinfo success "+ netinfo.toString());
        }

        return netinfo;
    }

    /**
     * Wait condition of the connectBB-style threads: true when the network from get_NetworkInfo is
     * connected and the Wi-Fi name contains the target. A connection to any other name is dropped
     * with disconnect so the waiting loop can try again.
     */
    public boolean check_connect() {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
        NetworkInfo nInfo = get_NetworkInfo();

        if(nInfo == null) return false;

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (nInfo != null){
            if (nInfo.isConnected()){
                // Substring test on the raw reported name, so surrounding quotes do not prevent a
                // match, whereas the receiver needs an exact match after stripping them.
                if(wifiInfo.getSSID().contains(SSID)) {
                    IsConnected = true;
                    Found_SSID = true;
                } else {
                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "Invalid wifi connected : " + wifiInfo.getSSID());
                    mWifiManager.disconnect();
                    IsConnected = false;
                }
            } else {
                IsConnected = false;
            }
        }
        return IsConnected;
    }

    /**
     * Starts the background thread that keeps preparing the Wi-Fi connection.
     */
    public void create_Thread() {
        // A thread that is still alive is kept and nothing is reset; a missing or finished one is
        // replaced.
        if(mThread != null)
            if(mThread.isAlive()) {
                return;
            }

        // clear
        deadTime = System.currentTimeMillis();
        // Resets SSID to "empty" and both flags, so a setSSID made before a real start is lost and
        // the target has to be set afterwards. deadTime was restamped just before, so the 30000 ms
        // timeout counts from this start.
        init_params();
        thread_run = true;
        mThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Checked once per pass. A stop request also interrupts the 1500 ms sleep, so it
                // takes effect once the current prepare_connect is done.
                while(thread_run) {
                    prepare_connect();
                    // Math.abs also fires when the clock moves back by 30 s. Every non-scan
                    // message restamps deadTime, CONNECT_TIMEOVER included, so with no other
                    // message it repeats roughly every 30 s, checked in steps of about 1500 ms.
                    if (Math.abs(deadTime - System.currentTimeMillis()) >= 30000) {
                        SendMessage(Connect_state.CONNECT_TIMEOVER, 0);
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        // The interrupt sent by stop_Thread lands here and ends the thread without
                        // the end log.
                        e.printStackTrace();
                        return;
                    }
                }
                Log.d("test", "thread end");
            }
        };
        mThread.start();
    }

    public void stop_Thread() {
        if(mThread != null) {
            // Interrupted, so a sleeping loop ends at once and a create_Thread that follows
            // cannot revive it through thread_run.
            thread_run = false;
            mThread.interrupt();
            // Dropping the reference lets create_Thread start a new thread even while the old one
            // is still finishing its current pass.
            mThread = null;
        }
    }

    /**
     * Ignores null and a value equal to the current SSID, compared before quotes are stripped, so
     * a quoted form of the current target still resets the flags. Once prepare_connect has widened
     * SSID to a full scanned name, passing the shorter name again also counts as a change. A value
     * made only of quote marks leaves SSID empty.
     */
    public void setSSID(String target_ssid) {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
        if(target_ssid == null) return;
        if(target_ssid.equals(SSID)) return;

        init_params();
        SSID = target_ssid.replaceAll("\"", "");
        Found_SSID = false;
    }

    /**
     * Clears the connection state for a fresh start; the placeholder "empty" is treated by every
     * substring and equality test as an ordinary target name.
     */
    public void init_params() {
        Found_SSID = false;
        IsConnected = false;
        net_status = -1;
        SSID = "empty";
    }

    /**
     * Replaces the handler only when one is already installed; while mThreadHandler is null the
     * call does nothing, so the first handler has to come from ChangeMessageHandler.
     */
    public void SetMessageHandler(Handler handle) {
        LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
        if(mThreadHandler == null)
            return;
        mThreadHandler = handle;
    }

    /**
     * Sets the handler unconditionally; passing null silences every later SendMessage.
     */
    public void ChangeMessageHandler(Handler handle) {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
        mThreadHandler = handle;
    }

    public void deleteHandler() {
        LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
    }

    /**
     * Sends a bare state code: arg1 carries the Connect_state value, arg2 an extra number, and
     * what keeps the obtained message's default. Every code except SCANRESULT_AVAILABLE restamps
     * deadTime, so scan reports alone never hold off CONNECT_TIMEOVER.
     */
    private void SendMessage(int What, int Arg2) {
        LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
        if(mThreadHandler == null) {
            LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] Handler is null");
            return;
        }

        if(What != Connect_state.SCANRESULT_AVAILABLE) deadTime = System.currentTimeMillis();
        Message msg = mThreadHandler.obtainMessage();
        msg.arg1 = What;
        msg.arg2 = Arg2;
        mThreadHandler.sendMessage(msg);
    }

    /**
     * Same as the two-argument form plus a payload in obj, such as the scan list or a search list.
     */
    private void SendMessage(int What, int Arg2, Object obj) {
        LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
        if(mThreadHandler == null) {
            LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] Handler is null");
            return;
        }

        if(What != Connect_state.SCANRESULT_AVAILABLE) deadTime = System.currentTimeMillis();
        Message msg = mThreadHandler.obtainMessage();
        msg.arg1 = What;
        msg.arg2 = Arg2;
        msg.obj = obj;
        LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] Send Message " + msg.arg1);
        mThreadHandler.sendMessage(msg);
    }

    /**
     * One pass of the polling loop, in order: switch Wi-Fi on if it is off, report
     * CONNECT_NEED_RETRY when no network is reported, report CONNECTION_AP_CONNECTED or switch
     * networks when something is connected, otherwise look for the target in the scan list and
     * report CONNECTION_AP_FOUND once it has been seen. Each return ends the pass and the thread
     * calls again after 1500 ms.
     */
    public void prepare_connect() {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + SSID);

        // A disabled radio has no connection, so both flags are cleared; the pass then goes on to
        // the network check below.
        if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            Found_SSID = false;
            IsConnected = false;
            mWifiManager.setWifiEnabled(true);
            mWifiManager.startScan();
            scanTime = System.currentTimeMillis();
            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
        }

        NetworkInfo netinfo = get_NetworkInfo();
        // No network reported: storing CONNECT_NEED_RETRY in net_status also lets
        // CONNECTION_AP_FOUND be sent again on a later pass.
        if(netinfo == null) {
            LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
            SendMessage(Connect_state.CONNECT_NEED_RETRY, 0);
            net_status = Connect_state.CONNECT_NEED_RETRY;
            return;
        }
        // On API 23 and later netinfo is the active network of any type, so a connected non-Wi-Fi
        // network also enters this branch and the Wi-Fi name read below decides.
        if(netinfo.getState() == NetworkInfo.State.CONNECTED) {
            WifiInfo info = mWifiManager.getConnectionInfo();
            if(info.getSSID() != null ) {
                String info_ssid = info.getSSID().replaceAll("\"", "");
                LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + info.getSSID() + " / " + info.getSSID().length());
                LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + info_ssid + " / " + info_ssid.length());
                LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + SSID);
                // Exact match after stripping quotes: target "ABC" matches a reported "\"ABC\""
                // but not "\"ABC_1\""; since the scan branch widens SSID to the scanned name, this
                // usually compares full names.
                if(SSID.equals(info_ssid)) {
                    // connect complete
                    SendMessage(Connect_state.CONNECTION_AP_CONNECTED, 0);
                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    return;
                } else {
                    // change ssid
                    if(info.getSSID().length() > 0) {
                        mWifiManager.disconnect();
                        connectWifi();
                    }
                    connectWifi();
                    LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + info.getSSID());
                    SendMessage(Connect_state.CONNECT_NEED_RETRY, 0);
                    net_status = Connect_state.CONNECT_NEED_RETRY;
                    return;
                }
            }
        }
        // Target not yet seen: the pass scans and searches without sending any message, so
        // deadTime is not restamped and 30000 ms of fruitless searching ends in CONNECT_TIMEOVER.
        if(!Found_SSID) {
            // Rescans are rate-limited: with scanTime 10000 and now 13000 the gap is 3000 and the
            // old results are reused; at 15000 or later a new scan is requested.
            if (Math.abs(scanTime - System.currentTimeMillis()) >= 5000) {
                mWifiManager.startScan();
                scanTime = System.currentTimeMillis();
            }

            // Results are read on every pass whether or not the requested scan has finished, and
            // they replace the shared scanlist without touching update_time.
            scanlist = mWifiManager.getScanResults();
            if(scanlist != null) {
                for(int i=0; i<scanlist.size(); i++) {
                    ScanResult ap = scanlist.get(i);
                    if(ap == null) {
                        Found_SSID = false;
                        continue;
                    }
                    // The first substring match wins and widens the target: SSID "ABC" with a
                    // scanned "ABC_1" becomes "ABC_1", so connectWifi and the exact name checks
                    // then use the full name.
                    if(ap.SSID.contains(SSID)) {
                        Found_SSID = true;
                        SSID = ap.SSID;
                        SSID = SSID.replaceAll("\"", "");
                        break;
                    } else if(i == scanlist.size() + 1){
                        if(!Found_SSID) {
                            Found_SSID = true;
                        }
                    }
                }
            }
            LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
            return;
        } else {
            // net_status becomes 112 only after connectWifi's enableNetwork succeeds. From then
            // on, 111 is no longer sent until net_status changes again: to -1 by init_params or
            // create_intent, to 53 by a pass above, or to 113 by a failed enableNetwork.
            if(net_status != Connect_state.CONNECTION_AP_SUCCESS && !IsConnected) {
                // not connected, target ssid already found
                SendMessage(Connect_state.CONNECTION_AP_FOUND, 0);
                LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return;
            }
        }
        LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
    }

    /**
     * synchronized so two threads cannot interleave the unregister and register of
     * mNetworkCallback; below API 21 the call does nothing.
     */
    public synchronized void connectWifi_new() {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Each call replaces the callback of the call before. Whenever a Wi-Fi network
            // becomes available, the whole process is bound to it, so sockets go over Wi-Fi even
            // while another network is the system default.
            if (mNetworkCallback != null)
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mConnectivityManager.registerNetworkCallback(
                    builder.build(),
                    mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                        /**
                         * Binds the whole process to the Wi-Fi network once it becomes available.
                         */
                        @Override
                        public void onAvailable(Network network) {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    }
            );
        }
    }

    /**
     * Asks the system to join SSID: re-registers the Wi-Fi callback through connectWifi_new,
     * reuses a saved configuration whose name equals the quoted SSID or adds a new one, then
     * enables it with attemptConnect set, which disables the other saved networks. The association
     * itself is seen later by the receiver and prepare_connect.
     */
    public void connectWifi() {
        connectWifi_new();
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
        LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + SSID);
        WifiConfiguration wfc = new WifiConfiguration();
        boolean isConfigured = false;

        // Saved configurations keep names in quotes, so "ABC" becomes "\"ABC\"" for the new entry
        // and for the lookup below.
        wfc.SSID = "\"".concat(SSID).concat("\"");
        wfc.status = WifiConfiguration.Status.DISABLED;
        wfc.priority = 40;
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wfc.preSharedKey = "\"".concat("qwertyuiop").concat("\"");
        int netId = -1;

        // A null list is reported as CONNECT_NEED_RETRY and net_status keeps its old value.
        List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
        if(configList == null) {
            LOGS.e(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
            SendMessage(Connect_state.CONNECT_NEED_RETRY, 0);
            return;
        }
        // The first matching entry is reused so no duplicate is added; entries with a null name
        // are skipped.
        for(WifiConfiguration wifiConfig : configList) {
            if(wifiConfig.SSID == null) continue;
            if(wifiConfig.SSID.equals(wfc.SSID)) {
                netId = wifiConfig.networkId;
                isConfigured = true;
                break;
            } else if(wifiConfig.SSID.replaceAll("\"", "").equals(wfc.SSID)){
                netId = wifiConfig.networkId;
                isConfigured = true;
                break;
            }
        }

        if(!isConfigured) {
            // If adding fails, Wi-Fi is switched off and net_status keeps its old value; a running
            // polling thread finds the radio disabled on its next pass and switches it back on
            // with a fresh scan.
            netId = mWifiManager.addNetwork(wfc);
            if(netId == -1) {
                LOGS.e(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ~~~~~FAILED TO ADD NETWORK");
                mWifiManager.setWifiEnabled(false);
                return;
            } else {
                LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + netId);
                mWifiManager.saveConfiguration();
            }
        }

        boolean ret = mWifiManager.enableNetwork(netId, true);
        LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~Enable Network"+ret);
        // net_status records only whether enableNetwork accepted the request, not whether the link
        // came up; IsConnected tracks the link.
        if(ret) {
            net_status = Connect_state.CONNECTION_AP_SUCCESS;
        } else {
            net_status = Connect_state.CONNECTION_AP_FAILED;
        }
    }

    /**
     * Blocking form of connectWifi: returns true at once if already joined to SSID, otherwise
     * enables the target configuration and polls IsConnected once a second, up to 15 times. It
     * neither re-registers the Wi-Fi callback nor changes net_status, and on an add failure it
     * returns false instead of switching Wi-Fi off; the calling thread sleeps for up to 15000 ms.
     */
    public boolean connectWifi_return() {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
        try {
            LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + SSID);
            NetworkInfo nInfo = get_NetworkInfo();
            // As in get_NetworkInfo, on API 23 and later this may be a non-Wi-Fi network; the
            // exact name check below decides.
            if(nInfo != null && nInfo.isConnected()) {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                if(wifiInfo.getSSID() != null) {
                    LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + wifiInfo.getSSID());
                    String strNew = wifiInfo.getSSID();
                    strNew = strNew.replaceAll("\"", "");
                    LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + strNew);
                    if(SSID.equals(strNew)) {
                        _ret = true;
                        return _ret;
                    }
                }
            }
            WifiConfiguration wfc = new WifiConfiguration();
            boolean isConfigured = false;

            wfc.SSID = "\"".concat(SSID).concat("\"");
            wfc.status = WifiConfiguration.Status.DISABLED;
            wfc.priority = 40;
            wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wfc.preSharedKey = "\"".concat("qwertyuiop").concat("\"");
            int netId = -1;

            List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
            if(configList == null) {
                LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
                return false;
            }
            for(WifiConfiguration wifiConfig : configList) {
                if(wifiConfig.SSID == null) continue;
                if(wifiConfig.SSID.equals(wfc.SSID)) {
                    netId = wifiConfig.networkId;
                    isConfigured = true;
                    break;
                } else if(wifiConfig.SSID.replaceAll("\"", "").equals(wfc.SSID)){
                    netId = wifiConfig.networkId;
                    isConfigured = true;
                    break;
                }
            }

            if(!isConfigured) {
                netId = mWifiManager.addNetwork(wfc);
                if(netId == -1) {
                    LOGS.e(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ~~~~~FAILED TO ADD NETWORK");
                    return false;
                }
                mWifiManager.saveConfiguration();
            }
            mWifiManager.enableNetwork(netId, true);

            // IsConnected changes only through the receiver or check_connect, so this wait depends
            // on one of them running during the sleeps. Example: a link that comes up at 3.2 s is
            // seen on the fifth poll, at about 4 s.
            int retry_count = 0;
            while(retry_count < 15) {
                if(IsConnected) {
                    _ret = true;
                    break;
                }
                _ret = false;
                Thread.sleep(1000);
                retry_count++;
            }
        } catch (InterruptedException e) {
            LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
            e.printStackTrace();
        }
        return _ret;
    }
    /**
     * Starts a thread and returns 0 at once; the real result arrives as a message. The thread
     * waits for check_connect, then asks the device for its list through ManagerSocket.connectlist
     * into a fresh BBSEARCHLIST, which is sent as obj with the mapped code.
     */
    public int connectBB_getInfo(Protocol.BBSEARCHLIST _search_info) {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    boolean first_connect = true;
                    int retry_count = 15;
                    // Only a holder for arg1, arg2 and obj; SendMessage builds the real message
                    // from the handler, and arg1 stays 0 unless a branch sets it.
                    Message msg = new Message();
                    // Post-decrement gives counts 14 down to 1 inside the loop, and giving up at 1
                    // means at most 14 checks and 13 sleeps, about 19.5 s in 1500 ms steps, before
                    // the code 51 is sent. connectWifi is tried once, after the first failed
                    // check.
                    while(retry_count-- > 0) {
                        LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] retry connect " + retry_count);
                        if (check_connect()) {
                            break;
                        } else {
                            if (first_connect) {
                                connectWifi();
                                first_connect = false;
                            }
                            if (retry_count == 1) {
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] failed to connect setup");
                                msg.arg1 = 51;
                                SendMessage(msg.arg1, msg.arg2);
                                return;
                            }
                            sleep(1500);
                        }
                    }

                    // Address and port come from settingRead for this context; the endpoint is
                    // stored in dataManager and a new ManagerSocket replaces the previous one.
                    Protocol.DVRPC dvrPC = new Protocol.DVRPC();
                    dvrPC.getParam().setIpaddr(settingRead.deviceAddress(mContext));
                    dvrPC.getParam().setPort(settingRead.devicePort(mContext));
                    dataManager.setDvrPC(dvrPC);
                    Protocol.BBSEARCHLIST bsl = new Protocol.BBSEARCHLIST();
                    dataManager.setManagerSocket(new ManagerSocket(dvrPC));
                    // Up to 3 attempts: -1 waits 500 ms and tries again; 0, 1, 2, 3 and -4 map to
                    // a code and stop. Any other value tries again at once with arg1 unchanged,
                    // and if all three attempts fail, arg1 is still 0 when the list is sent.
                    for (int cnt = 0; cnt < 3; cnt++) {
                        int res = dataManager.getManagerSocket().connectlist(bsl);

                        if (res == -1) {
                            LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] retry to connect");
                            sleep(500);
                            continue;
                        } else {
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + res);
                            if(res == 0) {
                                msg.arg1 = Connect_state.CONNECTION_RESULT_LIST_CONNECTED;
                                break;
                            }
                            else if(res == 1) {
                                msg.arg1 = Connect_state.CONNECTION_RESULT_NOT_REGISTERMODE;
                                break;
                            }
                            else if(res == 2) {
                                msg.arg1 = Connect_state.CONNECTION_RESULT_ANOTHER_USER;
                                break;
                            }
                            else if(res == 3) {
                                msg.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
                                break;
                            }
                            else if(res == -1) {
                                msg.arg1 = 51;
                                break;
                            } else if(res == -4) {
                                msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
                                break;
                            }
                        }
                    }
                    msg.obj = bsl;
                    SendMessage(msg.arg1, msg.arg2, msg.obj);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    Message msg = new Message();
                    msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
                    SendMessage(msg.arg1, msg.arg2);
                }
            }
        };
        mThread.start();
        return 0;
    }

    /**
     * Logs in to the selected device on a thread: waits for check_connect, builds a DVRPC with the
     * fixed user id and the entry's password, replaces both sockets in dataManager, connects the
     * manager socket and, only if that returns 0, the stream socket. Instance data is saved
     * whatever the manager result, and one message reports the outcome.
     */
    public void connectBB() {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    boolean retry_once = true;
                    int retry_count = 15;
                    Message msg = new Message();
                    while(retry_count-- > 0) {
                        LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] retry connect " + retry_count);
                        if (check_connect()) {
                            break;
                        } else {
                            if (retry_once) {
                                connectWifi();
                                retry_once = false;
                            }
                            if (retry_count == 1) {
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] failed to connect setup");
                                msg.arg1 = 51;
                                SendMessage(msg.arg1, msg.arg2);
                                return;
                            }
                            sleep(1500);
                        }
                    }

                    // The index comes from dataManager; one outside the list throws, which the
                    // catch below reports as CONNECTION_RESULT_FAIL.
                    int index_bb = dataManager.getSelectBB();
                    bblist = dataManager.getBbLists().get(index_bb);
                    Protocol.DVRPC dvrPC = new Protocol.DVRPC();
                    dvrPC.getParam().setIpaddr(settingRead.deviceAddress(mContext));
                    dvrPC.getParam().setPort(settingRead.devicePort(mContext));
                    dvrPC.getParam().setUserid("admin");
                    dvrPC.getParam().setPasswd(bblist.bbPassword);
                    dataManager.setDvrPC(dvrPC);
                    Protocol.DVRPC thisDVRPC = dataManager.getDvrPC();
                    dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
                    dataManager.setStreamSocket(new StreamSocket(thisDVRPC));
                    Log.d("test","connect >>");
                    int managerSocketConnection = dataManager.getManagerSocket().connect(bblist);
                    Log.d("test","connect <<");
                    int streamSocketConnection = 0;
                    dataManager.saveInstanceData(mContext);

                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] managerSocketConnection!!!! :" + managerSocketConnection);
                    if(managerSocketConnection == 0) {
                        streamSocketConnection = dataManager.getStreamSocket().connect();
                        if(managerSocketConnection == 0 && streamSocketConnection == 0) {
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                            SendMessage(Connect_state.CONNECTION_RESULT_CONNECTED, 0);
                            Thread.sleep(500);
                        } else {
                            // Reached only with a manager result of 0, so the chain below ends in
                            // CONNECTION_RESULT_FAIL and arg2 is minus the stream result, for
                            // example stream -3 gives arg2 3.
                            msg.what = 0;
                            if(managerSocketConnection == -2) msg.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
                            else if(managerSocketConnection == -30) msg.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
                            else if(managerSocketConnection == -50) msg.arg1 = Connect_state.CONNECT_FAIL;
                            else if(managerSocketConnection == -80) msg.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
                            else msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;

                            msg.arg2 = managerSocketConnection * -100;
                            msg.arg2 += streamSocketConnection * -1;
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                            SendMessage(msg.arg1, msg.arg2);
                            return;
                        }
                    } else {
                        // Manager failure: arg2 packs it as the manager result times -100, minus
                        // 1. For example -2 gives CONNECTION_RESULT_PASS_FAIL with arg2 199, and
                        // -50 gives CONNECT_FAIL with 4999.
                        msg.what = 0;
                        if(managerSocketConnection == -2) msg.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
                        else if(managerSocketConnection == -30) msg.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
                        else if(managerSocketConnection == -50) msg.arg1 = Connect_state.CONNECT_FAIL;
                        else if(managerSocketConnection == -80) msg.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
                        else msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;

                        msg.arg2 = managerSocketConnection * -100;
                        msg.arg2--;
                        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                        SendMessage(msg.arg1, msg.arg2);
                        return;
                    }
                } catch(Exception ex) {
                    // Any exception, from the sockets, saving or the list lookup, ends in
                    // CONNECTION_RESULT_FAIL with arg2 0.
                    ex.printStackTrace();
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    SendMessage(msg.arg1, msg.arg2);
                }
            }
        };
        mThread.start();
    }

    /**
     * Same flow as connectBB, with connectpassEx called on the new manager socket before connect;
     * its return value is not checked, and a throw from it is reported as CONNECTION_RESULT_FAIL.
     */
    public void connectBB_register() {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    boolean retry_once = true;
                    int retry_count = 15;
                    Message msg = new Message();
                    // Counts run 14 down to 1 with the give-up at 1, so the Wi-Fi wait lasts at
                    // most 13 sleeps of 1500 ms before code 51 goes out.
                    while(retry_count-- > 0) {
                        LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] retry connect " + retry_count);
                        if (check_connect()) {
                            break;
                        } else {
                            if (retry_once) {
                                connectWifi();
                                retry_once = false;
                            }
                            if (retry_count == 1) {
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] failed to connect setup");
                                msg.arg1 = 51;
                                SendMessage(msg.arg1, msg.arg2);
                                return;
                            }
                            sleep(1500);
                        }
                    }

                    int index_bb = dataManager.getSelectBB();
                    bblist = dataManager.getBbLists().get(index_bb);
                    Protocol.DVRPC dvrPC = new Protocol.DVRPC();
                    dvrPC.getParam().setIpaddr(settingRead.deviceAddress(mContext));
                    dvrPC.getParam().setPort(settingRead.devicePort(mContext));
                    dvrPC.getParam().setUserid("admin");
                    dvrPC.getParam().setPasswd(bblist.bbPassword);
                    dataManager.setDvrPC(dvrPC);
                    Protocol.DVRPC thisDVRPC = dataManager.getDvrPC();
                    dataManager.setManagerSocket(new ManagerSocket(thisDVRPC));
                    dataManager.setStreamSocket(new StreamSocket(thisDVRPC));
                    dataManager.getManagerSocket().connectpassEx();
                    Log.d("test","connect >>");
                    int managerSocketConnection = dataManager.getManagerSocket().connect(bblist);
                    Log.d("test","connect <<");
                    int streamSocketConnection = 0;
                    dataManager.saveInstanceData(mContext);

                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] managerSocketConnection!!!! :" + managerSocketConnection);
                    if(managerSocketConnection == 0) {
                        streamSocketConnection = dataManager.getStreamSocket().connect();
                        if(managerSocketConnection == 0 && streamSocketConnection == 0) {
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                            SendMessage(Connect_state.CONNECTION_RESULT_CONNECTED, 0);
                            Thread.sleep(500);
                        } else {
                            msg.what = 0;
                            if(managerSocketConnection == -2) msg.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
                            else if(managerSocketConnection == -30) msg.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
                            else if(managerSocketConnection == -50) msg.arg1 = Connect_state.CONNECT_FAIL;
                            else if(managerSocketConnection == -80) msg.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
                            else msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;

                            // Same packing as connectBB: a manager result of 0 with stream -1
                            // gives CONNECTION_RESULT_FAIL and arg2 1.
                            msg.arg2 = managerSocketConnection * -100;
                            msg.arg2 += streamSocketConnection * -1;
                            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                            SendMessage(msg.arg1, msg.arg2);
                            return;
                        }
                    } else {
                        msg.what = 0;
                        if(managerSocketConnection == -2) msg.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
                        else if(managerSocketConnection == -30) msg.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
                        else if(managerSocketConnection == -50) msg.arg1 = Connect_state.CONNECT_FAIL;
                        else if(managerSocketConnection == -80) msg.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
                        else msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;

                        // For example manager -30 gives CONNECTION_RESULT_MULTI_ACCESS with arg2
                        // 2999, and -80 gives CONNECTION_RESULT_LCD_TURNOFF with 7999.
                        msg.arg2 = managerSocketConnection * -100;
                        msg.arg2--;
                        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                        SendMessage(msg.arg1, msg.arg2);
                        return;
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    SendMessage(msg.arg1, msg.arg2);
                }
            }
        };
        mThread.start();
    }

    /**
     * Reads setup data from the selected device through ManagerSocket.connectsetup. Unlike
     * connectBB, its wait loop never calls connectWifi, so Wi-Fi must already be joining the
     * target by other means, and only the manager socket is replaced.
     */
    public void connectBB_getSetup() {
        LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    int retry_count = 15;
                    Message msg = new Message();
                    while(retry_count-- > 0) {
                        LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] retry connect " + retry_count);
                        if (check_connect()) {
                            break;
                        } else {
                            if (retry_count == 1) {
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] failed to connect setup");
                                msg.arg1 = 51;
                                SendMessage(msg.arg1, msg.arg2);
                                return;
                            }
                            sleep(1500);
                        }
                    }

                    int index_bb = dataManager.getSelectBB();
                    bblist = dataManager.getBbLists().get(index_bb);
                    Protocol.DVRPC dvrPC = new Protocol.DVRPC();
                    dvrPC.getParam().setIpaddr(settingRead.deviceAddress(mContext));
                    dvrPC.getParam().setPort(settingRead.devicePort(mContext));
                    dvrPC.getParam().setUserid("admin");
                    dvrPC.getParam().setPasswd(bblist.bbPassword);
                    dataManager.setDvrPC(dvrPC);
                    dataManager.setManagerSocket(new ManagerSocket(dvrPC));
                    int res = dataManager.getManagerSocket().connectsetup(bblist);
                    // -1 maps to the same code 51 that is sent when the Wi-Fi wait gives up; any
                    // value without a case becomes CONNECTION_RESULT_FAIL.
                    switch (res) {
                        case 0:
                            msg.arg1 = Connect_state.CONNECTION_RESULT_CONNECTED;
                            break;
                        case -1:
                            msg.arg1 = 51;
                            break;
                        case -2:
                            msg.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
                            break;
                        case -30:
                            msg.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
                            break;
                        case -50:
                            msg.arg1 = Connect_state.CONNECT_FAIL;
                            break;
                        case -80:
                            msg.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
                            break;
                        default:
                            msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
                            break;
                    }
                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + res);
                    // The result is sent before saveInstanceData runs, so an exception while
                    // saving sends a second message, CONNECTION_RESULT_FAIL, after it.
                    SendMessage(msg.arg1, msg.arg2);
                    dataManager.saveInstanceData(mContext);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    SendMessage(msg.arg1, msg.arg2);
                }
            }
        };
        mThread.start();
    }

    /**
     * Checks the selected device through ManagerSocket.connectcheck with the same wait, endpoint
     * and mapping as connectBB_getSetup, except that -1 has no case here and becomes
     * CONNECTION_RESULT_FAIL.
     */
    public void connectBB_check() {
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    int retry_count = 15;
                    Message msg = new Message();
                    while(retry_count-- > 0) {
                        LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] retry connect " + retry_count);
                        if (check_connect()) {
                            break;
                        } else {
                            if (retry_count == 1) {
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] failed to connect setup");
                                msg.arg1 = 51;
                                SendMessage(msg.arg1, msg.arg2);
                                return;
                            }
                            sleep(1500);
                        }
                    }
                    LOGS.i(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
                    int index_bb = dataManager.getSelectBB();
                    bblist = dataManager.getBbLists().get(index_bb);
                    Protocol.DVRPC dvrPC = new Protocol.DVRPC();
                    dvrPC.getParam().setIpaddr(settingRead.deviceAddress(mContext));
                    dvrPC.getParam().setPort(settingRead.devicePort(mContext));
                    dvrPC.getParam().setUserid("admin");
                    dvrPC.getParam().setPasswd(bblist.bbPassword);
                    dataManager.setDvrPC(dvrPC);
                    dataManager.setManagerSocket(new ManagerSocket(dvrPC));
                    int res = dataManager.getManagerSocket().connectcheck(bblist);
                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] res : " + res);

                    switch (res) {

                        case 0:
                            msg.arg1 = Connect_state.CONNECTION_RESULT_CONNECTED;
                            break;

                        case -2:
                            msg.arg1 = Connect_state.CONNECTION_RESULT_PASS_FAIL;
                            break;
                        case -30:
                            msg.arg1 = Connect_state.CONNECTION_RESULT_MULTI_ACCESS;
                            break;
                        case -50:
                            msg.arg1 = Connect_state.CONNECT_FAIL;
                            break;
                        case -80:
                            msg.arg1 = Connect_state.CONNECTION_RESULT_LCD_TURNOFF;
                            break;
                        default:
                            msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
                            break;
                    }
                    // Sent before saving, as in connectBB_getSetup, so a failure while saving
                    // follows with a second message.
                    SendMessage(msg.arg1, msg.arg2);
                    dataManager.saveInstanceData(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.arg1 = Connect_state.CONNECTION_RESULT_FAIL;
                    SendMessage(msg.arg1, msg.arg2);
                }
            }
        };
        mThread.start();
    }

    /**
     * Sends firmware data to the connected bb on a background thread.
     * @param _info
     * @param _model
     * @param _fwprefix
     * @param _fw_file_version
     * @param _fw_file_name
     */
    public void send_fw_file(ArrayAdapters.BBListInfo _info, String _model, String _fwprefix, String _fw_file_version, String _fw_file_name) {
        // Final copies let the anonymous thread below read the arguments.
        final String fwprefix = _fwprefix;
        final String model = _model;
        final ArrayAdapters.BBListInfo info = _info;
        final String fw_file_version = _fw_file_version;
        final String fw_file_name = _fw_file_name;
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                    Protocol.DVRPC dvrPC = new Protocol.DVRPC();
                    Protocol.BBUPDATE bbupdate;
                    // A null or empty prefix falls back to the model as the third BBUPDATE
                    // argument.
                    if(fwprefix == null || fwprefix.length() == 0) {
                        bbupdate = new Protocol.BBUPDATE(fw_file_version, fw_file_name, model);
                    } else {
                        bbupdate = new Protocol.BBUPDATE(fw_file_version, fw_file_name, fwprefix);
                    }

                    dvrPC.getParam().setIpaddr(settingRead.deviceAddress(mContext));
                    dvrPC.getParam().setPort(settingRead.devicePort(mContext));
                    dataManager.setDvrPC(dvrPC);
                    dataManager.setManagerSocket(new ManagerSocket(dvrPC));
                    int res = dataManager.getManagerSocket().connectupdate(bbupdate,info);

                    LOGS.v("test","update test = "+res);

                    // The manager socket is closed after every upload result, but not when an
                    // exception skips this line.
                    dataManager.getManagerSocket().disconnection();
                    boolean file_delete = false;
                    // Result mapping: -30 gives FW_UPLOAD_VERSION_FAIL and deletes the files, any
                    // other negative value gives FW_UPLOAD_FAIL and keeps them, and 0 or more
                    // gives FW_UPLOAD_SUCCESS and deletes them.
                    if(res < 0) {
                        if(res == -30) {
                            file_delete = true;
                            res = Connect_state.FW_UPLOAD_VERSION_FAIL;
                        } else {
                            res = Connect_state.FW_UPLOAD_FAIL;
                        }
                    } else {
                        file_delete = true;
                        res = Connect_state.FW_UPLOAD_SUCCESS;
                    }

                    LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " + res);

                    if(file_delete) {
                        // Both files sit under Globals.APP_GET_PATH: for fw_file_name "fw.bin"
                        // they are that path plus "fw.bin" and plus "fw.bin.txt". Each is deleted
                        // only if it is a regular file, and the delete results are not checked.
                        StringBuffer furl = new StringBuffer(Globals.APP_GET_PATH);
                        furl.append(fw_file_name);
                        File fw = new File(furl.toString());
                        furl.append(".txt");
                        File fwmd5 = new File(furl.toString());
                        LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] "+fw.getName() + "\n" + fwmd5.getName());
                        if(fw.isFile()) {
                            fw.delete();
                        }
                        if(fwmd5.isFile()) {
                            fwmd5.delete();
                        }
                    }
                    // The mapped code goes out as arg1 and, like any non-scan message, restamps
                    // deadTime.
                    SendMessage(res, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On an exception the files are kept and FW_UPLOAD_FAIL is sent.
                    SendMessage(Connect_state.FW_UPLOAD_FAIL, 0);
                }
            }
        };
        mThread.start();
    }

    /** Returns the scan list, or null if it is 10 seconds or more older than the given time. */
    public List<ScanResult> getWifiList(long time) {
        // For example update_time 20000 with time 29000 gives 9000 and the list, while time 31000
        // gives 11000 and null. update_time starts at 0, so before the first scan broadcast a
        // current clock value always yields null.
        long diff = Math.abs(time - update_time);
        if(diff >= 10000) {
            LOGS.d(CLASS_NAME,"["+new Throwable().getStackTrace()[0].getLineNumber()+"] "+Math.abs(time - update_time));
            return null;
        }
        return scanlist;
    }

    /** Returns the scan list. */
    public List<ScanResult> getWifiList() {
        return scanlist;
    }
    /**
     * An empty target is a substring of every scan name, so it is reported as not found; the
     * placeholder "empty" counts as a real target.
     */
    public boolean foundSSID() {
        if(SSID.length() > 0)
            return Found_SSID;
        else
            return false;
    }

    /**
     * Passed straight to WifiManager; while the polling thread runs, prepare_connect switches a
     * disabled radio back on at its next pass.
     */
    public void setEnable(boolean on) {
        mWifiManager.setWifiEnabled(on);
    }

    /**
     * Only arms the flag; connectWifi runs later, on the next connectivity broadcast that finds
     * Wi-Fi enabled, and only if the receiver from create_ap_receiver is registered.
     */
    public void connect_oneshot() {
        try_connect_oneshot = true;
    }

    /**
     * Disconnects, then removes every saved configuration whose name contains a fixed marker
     * string, leaving the others in place, and persists the list. A null list stops the method
     * right after the disconnect.
     */
    public void deleteWifiAll() {
        LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

        mWifiManager.disconnect();
        List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
        if(configList == null) {
            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] Failed delete Wifi!!");
            return;
        }
        for(WifiConfiguration wifiConfig : configList) {
            if(wifiConfig.SSID == null) continue;
            if(wifiConfig.SSID.contains("IROAD_")) {
                mWifiManager.removeNetwork(wifiConfig.networkId);
            }
        }
        mWifiManager.saveConfiguration();
    }
    public String GetConnectedSSID() {
        // Returns the name exactly as WifiInfo reports it, quotes included, whereas SSID is stored
        // without them.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }
}
