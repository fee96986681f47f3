/*
 * Collects app-wide constants for the Wi-Fi and FTP connection, external storage paths and player
 * message codes. Interface fields are implicitly public static final, so the path strings are
 * computed from Environment once, when Globals is first initialized.
 */
package com.ixderia.iroad;

import android.os.Environment;

public interface Globals {

    // For net way

    String SSID_DEFINE = "IROAD_";
    int FTP_PORT = 21;            // default port
    String FTP_ID = "anonymous";  // default account
    String FTP_PW = "";           // default password

    int SOCKET_BUFFER_SIZE = 8012;

    int NETWORK_PING_TIME = 30000;		// 30 second

    String APP_BUILD_DATE = "19.08.29";

    // APP PATH
    // Update
    String APP_GET_PATH = Environment.getExternalStorageDirectory().getPath() + "/IROAD/";
    String APP_GET_ABSOLUTE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IROAD/";
    // Screenshot and Video (Media Scanner)
    String DCIM_IROAD = Environment.getExternalStoragePublicDirectory(Environment.
            DIRECTORY_DCIM).getAbsolutePath() + "/IROAD/";
    /**
     * Unlike the paths above, DCIM has no trailing slash, so callers must add the separator
     * themselves.
     */
    String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "";

    String FTP_ADDRESS = "ftp.vendor.example";

    String FTP_FOLDER_MODEL_VERSION = "BlackBox";
    String FTP_FOLDER_MODEL_IMAGE = "BlackBox/Model_IMG/IROAD";
    String FTP_FOLDER_APP_VERSION = "BlackBox/App_Version";

// Definition

    // Key Definition
    int LANG_KO = 0;
    /**
     * The PLAYER_ codes are distinct only among themselves; PLAYER_UI_UPDATE shares the value 0
     * with LANG_KO.
     */
    int PLAYER_UI_UPDATE = 0;
    int PLAYER_UI_TOUCH = 1;
    int PLAYER_UI_UPDATE_HEVC = 2;			// decode hevc
    int PLAYER_UI_UPDATE_H264 = 3;
    int PLAYER_ZOOM = 4;
    int PLAYER_SCREENSHOT_HEVC = 5;


    // Struct define
    int CFS_FRAME_SIZE = 44;
}
