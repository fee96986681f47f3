package com.ixderia.iroad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ixderia.iroad.network.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }

    /**
     * The firmware-update entry: fetches version.txt from the FTP server and, where it names a
     * newer firmware for the chosen dashcam, offers the update (UpdateDownActivity).
     */
    void checkFirmwareUpdate() {
        final DataManager dataManager = DataManager.getInstance(this);
        final ArrayAdapters.BBListInfo bb = dataManager.getBbLists().get(dataManager.getSelectBB());
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                final Protocol.VERSION_INFO newver = getServerVersion(bb.fwprefix);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        offerFirmwareUpdate(dataManager, bb, newver);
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
            new File(Globals.APP_GET_PATH).mkdirs();
            OutputStream out = new FileOutputStream(Globals.APP_GET_PATH + "version.txt");
            boolean got = ftp.retrieveFile("version.txt", out);
            out.close();
            ftp.logout();
            ftp.disconnect();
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

    private void offerFirmwareUpdate(final DataManager dataManager, ArrayAdapters.BBListInfo bb, Protocol.VERSION_INFO newver) {
        if (newver == null) {
            showFirmwareMessage(getString(R.string.popup_firmware_server_failed));
            return;
        }
        ArrayAdapters.FWUpdateListInfo info = new ArrayAdapters.FWUpdateListInfo(bb.bbName, bb.ver, newver, null,
                Globals.APP_GET_PATH + "version.txt", bb.bbNickname, bb.bbSSID);
        if (!info.getUpdate()) {
            showFirmwareMessage(getString(R.string.popup_firmware_latest));
            return;
        }
        if (dataManager.auto_popup(new Date()) == 0) return;

        Dialog dialog = new Dialog(this, 2, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btn_num) {
                if (btn_num == 2) {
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
