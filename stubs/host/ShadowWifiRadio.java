/*
 * Stand-in for the phone's Wi-Fi radio under Robolectric (the app's host here): Robolectric's
 * ShadowWifiManager only records enableNetwork, so this shadow also joins the network that the app
 * enables, as a phone does, through the shadow's own reconnect (registered in robolectric.properties).
 */
package host;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowWifiRadio extends ShadowWifiManager {

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        if (enabled && attemptConnect) reconnect();
        return enabled;
    }
}
