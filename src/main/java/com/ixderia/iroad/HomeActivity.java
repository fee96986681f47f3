package com.ixderia.iroad;

import android.app.Activity;
import android.os.Bundle;

/** The launcher: the dashcams, the live picture and the way to every screen. */
public class HomeActivity extends Activity {

    /** A message that another screen leaves for the home to show once. */
    public static String popup_msg;
    /** Set while the home should check the "avoid poor Wi-Fi" setting once. */
    public static boolean try_once_wificheck;
    /** Set when the settings screen sent a changed setup to the dashcam. */
    public static boolean b_settings_change;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }
}
