/*
 * Checks whether the device has both the GPS and the network location providers turned on, and
 * shows a prompt that can open the system location settings. One static dialog reference is shared
 * by the popup methods, so DismissPopup closes whatever ShowPopup last opened.
 */
package com.ixderia.iroad.service;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.ixderia.iroad.Dialog;
import com.ixderia.iroad.LOGS;
import com.ixderia.iroad.R;

public class LocationChecker {
    /**
     * The one popup being tracked; button handlers set it back to null so later calls do not act
     * on a closed dialog.
     */
    private static Dialog custom_Dialog = null;

    public static boolean enableCheck(Context context) {
        boolean enable = false;

        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled;
        boolean isNetworkEnabled;

        isGpsEnabled = false;
        isNetworkEnabled = false;
        // Each provider is queried in its own try block, so an exception from one leaves only that
        // flag false and the other is still checked.
        try {
            isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        try {
            isNetworkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex) {
            ex.printStackTrace();
        }

        // True only when both providers are on; for example, GPS on with network off gives false.
        if(isGpsEnabled == true && isNetworkEnabled == true) {
            enable = true;
        }
        return enable;
    }

    public static void DismissPopup() {
        if(custom_Dialog != null && custom_Dialog.isShowing() == true) {
            custom_Dialog.dismiss();
        }
    }

    public static boolean ShowPopup(final Context context) {
        boolean enable = false;

        // Dismissing and clearing any earlier dialog here means a new dialog is built on every
        // call.
        if(custom_Dialog != null) {
            custom_Dialog.dismiss();
            custom_Dialog = null;
        }
        if(custom_Dialog != null && custom_Dialog.isShowing() == true) {
            LOGS.d("LocationChecker", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] SKIP");
        }else {
            custom_Dialog = new Dialog(context, 2, new Dialog.onClickCustomButton() {
                @Override
                public void onClickButton(int btn) {
                    // Button 1 only closes the dialog; button 2 first opens the location source
                    // settings screen, then closes it.
                    switch(btn) {
                        case 1:
                            custom_Dialog.dismiss();
                            custom_Dialog = null;
                            break;
                        case 2:
                            // GPS 설정으로 이동
                            final Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(gpsOptionsIntent);
                            custom_Dialog.dismiss();
                            custom_Dialog = null;
                            break;
                    }
                }
            });
            custom_Dialog.setTitle(context.getString(R.string.popup_location_setting_title));
            custom_Dialog.setMsg(context.getString(R.string.popup_location_setting_msg));
            custom_Dialog.setBtnCancel(context.getString(R.string.popup_btn_cancel));
            custom_Dialog.setBtnOk(context.getString(R.string.popup_btn_ok));
            custom_Dialog.show();
            // False on every path, regardless of which button is later pressed.
            enable = false;

        }
        return enable;
    }
}
