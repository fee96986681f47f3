/*
 * Shows a portrait Wi-Fi notice screen with no title bar, kept awake, with close and OK buttons.
 * Close and the back key finish the screen only when settingRead.isPoorNetworkAvoidanceEnabled
 * does not return 1; otherwise they open a warning dialog whose button value 2 finishes it. OK
 * always finishes, and finish dismisses any dialog first.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class WiFiNoticeActivity extends Activity
{
	
	private Context context;
	
	private Button btn_wifi_notice_close;
	private Button btn_wifi_notice_ok;
	
	private Dialog custom_Dialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.wifi_notice);
        
        this.context = this;

        loadResources();
        
    	setListener();
    	
    	// Cleared each time this screen is created.
    	HomeActivity.try_once_wificheck = false;
    	
    }
	
	@Override
	public void onBackPressed() 
	{	
		// super is not called, so the back key closes the screen only through finish or the
		// dialog.
		boolean poor_wifi_setting = false;
		
		if(settingRead.isPoorNetworkAvoidanceEnabled(this.context) == 1)
		   poor_wifi_setting = true;
		
		if(poor_wifi_setting == true)
			warningDialog();
		else
			finish();
	}
	
	@Override
	public void finish()
	{
		// Dismissed first so the dialog's window does not outlive the activity.
		if(custom_Dialog != null)
			custom_Dialog.dismiss();
	
		super.finish();
	}

    private void loadResources()
    {
    	btn_wifi_notice_close = (Button)findViewById(R.id.btn_wifi_notice_close);
    	btn_wifi_notice_ok = (Button)findViewById(R.id.btn_wifi_notice_ok);
	}
    
    private void setListener()
    {
    	btn_wifi_notice_close.setOnClickListener(new View.OnClickListener() 
    	 {
			@Override
			public void onClick(View v) 
			{
				boolean poor_wifi_setting = false;
				
				if(settingRead.isPoorNetworkAvoidanceEnabled(context) == 1)
					   poor_wifi_setting = true;
				
				if(poor_wifi_setting == true)
					warningDialog();
				else
					finish();
			}
		 });
		
    	btn_wifi_notice_ok.setOnClickListener(new View.OnClickListener() 
		 {
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		 });
    }
    /*---------------------------------------------------------------*
	 * - 팝업창
	 *---------------------------------------------------------------*/

	private void warningDialog()
	{
		// Only button value 2 finishes the screen; other values just leave it open, as does
		// cancelling the dialog.
		custom_Dialog = new Dialog(context, 1, new Dialog.onClickCustomButton() 
		{
			@Override
			public void onClickButton(int which) 
			{
				switch (which) 
				{
				case 2:
					finish();
					break;
				}
				
			}
		});
		
		custom_Dialog.setTitle("Wi-Fi");
		custom_Dialog.setMsg(getString(R.string.wifi_warning_msg));
		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
		custom_Dialog.setCancelable(true);
		custom_Dialog.show();
	}
	
}
