/*
 * Stand-in for the phone's Wi-Fi radio under Robolectric (the app's host here): Robolectric's
 * ShadowWifiManager only records enableNetwork, so this shadow also joins the network that the app
 * enables, as a phone does, through the shadow's own reconnect (registered in robolectric.properties).
 * Like a phone, it hands out a fresh copy of the scan results on each call, and the app's threads
 * may change and read its saved networks at the same time.
 */
package host;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

@Implements(WifiManager.class)
public class ShadowWifiRadio extends ShadowWifiManager {

    @Implementation
    @Override
    protected synchronized boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        if (enabled && attemptConnect) reconnect();
        return enabled;
    }

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = super.getScanResults();
        return results == null ? null : new ArrayList<>(results);
    }

    @Implementation
    @Override
    protected synchronized List<WifiConfiguration> getConfiguredNetworks() {
        return super.getConfiguredNetworks();
    }

    @Implementation
    @Override
    protected synchronized int addNetwork(WifiConfiguration config) {
        return super.addNetwork(config);
    }

    @Implementation
    @Override
    protected synchronized boolean removeNetwork(int netId) {
        return super.removeNetwork(netId);
    }
}
