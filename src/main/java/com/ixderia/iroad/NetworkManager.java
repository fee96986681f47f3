/*
 * Holds one shared NetworkManager that turns Wi-Fi on, starts access point scans, and reports the
 * OS level check and the Wi-Fi P2P support flag.
 */
package com.ixderia.iroad;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

public class NetworkManager {


    private static volatile NetworkManager uniqueInstance = null;

    public boolean  support_wifip2p = false;
    public boolean  os_version = os_versionCheck();

    public NetworkManager() {
        os_version = os_versionCheck();
    }

    /**
     * Double-checked lazy creation; the volatile field keeps a second thread from seeing a partly
     * built instance.
     */
    public static NetworkManager getInstance() {
        if (uniqueInstance == null) {
            synchronized (WifiApManager.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new NetworkManager();
                }
            }
        }
        return uniqueInstance;
    }

    public void  ap_scan(Context context){
        WifiManager wifiMgr;
        wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiMgr.isWifiEnabled()) {
            wifiMgr.setWifiEnabled(true);
        }
        // startScan only requests a scan; the results arrive later through the system's
        // scan-results broadcast.
        wifiMgr.startScan();
    }

    public void  ap_enable(Context context){
        WifiManager wifiMgr;
        wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiMgr.isWifiEnabled()) {
            wifiMgr.setWifiEnabled(true);
        }
    }

    public boolean os_versionCheck() {
        boolean result = true;

        // True from API 15 onward, since ICE_CREAM_SANDWICH is level 14.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            result = true;
        else
            result = false;
        return result;
    }

    public int  get_usep2pInt(){
        if(support_wifip2p)
            return 1;
        else
            return 0;
    }
}
