/*
 * Shows the top-level settings menu for the selected black box and saves changed settings back to
 * it. onCreate starts WiFi through WifiApManager, and mCheckHandler polls until the access point
 * is connected. It then posts CONNECTION_AP_CONNECTED to mThreadHandler, which requests the setup;
 * a message with arg1 100 later fills the menu from DataManager. Each menu row opens
 * Settings2Activity. On finish() the current setup is compared with a snapshot from the first
 * load. If it differs, a save prompt appears, and on OK mNetworkHandler's next tick sends the
 * setup on a background thread and closes the screen.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.iroad.network.Protocol;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsActivity extends Activity {

    /**
     * One menu row. cell_index is the section index passed to Settings2Activity, or -1 for the
     * header row, which cannot be opened. type 0 selects the header layout; any other value
     * selects the normal row layout.
     */
    public static final class CELL_INFO
    {
        private int cell_index;
        private String name;
        private int type;
        private boolean visible;

        CELL_INFO( int cell_index, String name, int type, boolean visible )
        {
            this.cell_index = cell_index;
            this.name = name;
            this.type = type;
            this.visible = visible;
        }

        public int get_cell_index() { return cell_index; }
        public String get_name() { return name; }
        public int get_type() { return type; }
        public boolean get_visible() { return visible; }
    }

	private String CLASS_NAME = "SettingsActivity";

	private Context context;

	/**
	 * Static so it outlives this instance. Reset in onCreate and set to true only when the user
	 * confirms saving. While true, mNetworkHandler stops polling and calls connect(). finish()
	 * copies it to HomeActivity.b_settings_change.
	 */
	public static boolean isChanged;
	/**
	 * Public static flags checked in onResume. When another screen sets one, this screen closes on
	 * return with result 1 or 4, the same codes the home and play buttons use.
	 */
	public static boolean isHome = false;
	public static boolean isPlay = false;
	private boolean b_backpressed = false;
	/**
	 * Lets a CONNECTION_AP_CONNECTED message request the setup only once until a connect failure
	 * re-arms it.
	 */
	private boolean try_connect_bb = true;

	// Wifi
	private WifiApManager wifiApManager = null;
	private BroadcastReceiver receiver = null;

	private ArrayList<CELL_INFO> first;

	private Dialog custom_Dialog;
	private Handler loadingHandler = null;

	private DataManager dataManager = DataManager.getInstance();	
	private ArrayAdapters.BBListInfo bblist;

	private ListView list_view;

	private Button btn_home;
	private Button btn_play;
	private Button btn_settings;
	private Button btn_back;
	
	private int disconnect_count;

	private Handler mCheckHandler, mThreadHandler;

	/**
	 * Set by every save-prompt outcome so the following finish() call closes instead of prompting
	 * again.
	 */
	private boolean b_once;

	/**
	 * mbsetup is the setup currently held by DataManager, re-read in onResume after returning from
	 * Settings2Activity. mFirstSetup is a copy of the first setup received and is the baseline for
	 * detecting edits.
	 */
	private Protocol.BBSETUP mbsetup = null;
	private Protocol.BBSETUP mFirstSetup = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_settings);
		
		context = this;

		isChanged = false;
		b_once = false;
		isHome = false;
		isPlay = false;

		// With no dashcam listed there is nothing to set up: the screen closes at once.
		if (dataManager.getBbLists().isEmpty() ) {
			finish();
			return;
		} else {
			bblist = (ArrayAdapters.BBListInfo) dataManager.getBbLists().get(dataManager.getSelectBB());
		}
		
		loadResources();
		setListener();
		create_Handler();

		// Starts the one-second poll for the access point connection and the five-second network
		// loop; both handlers must exist first, which create_Handler ensures.
		mCheckHandler.sendEmptyMessage(0);
		mNetworkHandler.sendEmptyMessage(0);
		initManager();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Both flags are checked, so finish() may run twice when both are set; the second call
		// only repeats the close path once b_once is set, or the prompt otherwise.
		if ( isHome )
		{
			setResult(1);
			finish(); 
		}
		if ( isPlay )
		{
			setResult(4);
			finish(); 
		}
		
		mbsetup = dataManager.getBBSetup();
		
		HomeActivity.try_once_wificheck = true;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// The check handler's retry flag is already false after the first connection, so this
		// message runs a single check and does not reschedule.
		if ( wifiApManager != null ) wifiApManager.setEnable(true);

		mCheckHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		if ( custom_Dialog != null )
		{
			custom_Dialog.dismiss();
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if ( custom_Dialog != null )
		{
			custom_Dialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if ( custom_Dialog != null )
		{
			custom_Dialog.dismiss();
		}

		// The receiver is registered in initManager only; unregistering an unregistered receiver
		// throws, so the null check guards it.
		if( receiver != null ) {
			unregisterReceiver(receiver);
			receiver = null;

			if ( wifiApManager != null )
			{
				wifiApManager.deleteHandler();
			}
		}
		
		destroy_Handler();
		mNetworkHandler.removeMessages(0);
	}
	
	@Override
	public void finish() {
		LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " );

		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "Before");
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + (mbsetup == null ? null : mbsetup.get_all_info()));
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "After");
		LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + (mFirstSetup == null ? null : mFirstSetup.get_all_info()));

		// Unsaved edits (current setup differs from the snapshot taken on first load) open the
		// save prompt instead of closing. Before the setup has arrived there is no snapshot and
		// nothing to save. Every prompt choice sets b_once, so the next finish() call skips this
		// check and really closes.
		if ( mFirstSetup != null && Protocol.BBSETUP.compare(mbsetup, mFirstSetup) == false && !b_once) {
			SaveSettingsDialog();
		} else {
			// Drops the command socket and persists the disconnected state before the screen
			// closes.
			if ( dataManager.getManagerSocket() != null ) {
				dataManager.getManagerSocket().disconnection();

				dataManager.setConnected(false);
				dataManager.saveInstanceData(context);
			}
			
			if ( Build.VERSION.SDK_INT >= 21 ) {
				// Removes the process binding to a specific network so later traffic uses the
				// system default again.
				ConnectivityManager.setProcessDefaultNetwork(null);
			}

			if ( isChanged )
				HomeActivity.b_settings_change = true;

			if ( custom_Dialog != null )
			{
				custom_Dialog.dismiss();
			}

			if ( mThreadHandler != null )
				mThreadHandler.removeMessages(0);
			super.finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// finish() may show the save prompt instead of closing; the result code set here still
		// applies once it closes.
		setResult(1);
		finish(); 
	}
	
	/**
	 * Clears pending messages so no handler touches views or dialogs after destruction;
	 * mNetworkHandler is cleared separately in onDestroy.
	 */
	public void destroy_Handler()
	{
		if(  loadingHandler != null )
			loadingHandler.removeCallbacksAndMessages(null);

		if( mCheckHandler != null )
			mCheckHandler.removeCallbacksAndMessages(null);

		if( mThreadHandler != null )
			mThreadHandler.removeCallbacksAndMessages(null);
		
	}

	/**
	 * Reposts itself every 5000 ms while nothing is marked for saving and no save is pending.
	 * After the save prompt's OK sets isChanged and b_backpressed, the already queued tick, at
	 * most 5 s later, reaches connect().
	 */
	Handler mNetworkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			disconnect_count = 0;

			if ( !isChanged ) {
				if ( !b_backpressed ) {
					if ( disconnect_count > 40 ) {
						int res = dataManager.getManagerSocket().sendPingCommand();

						if ( res < 0 ) return;

						disconnect_count = 0;
					}

					disconnect_count++;
					mNetworkHandler.sendEmptyMessageDelayed(0, 5000);
				}
			} else {
				connect();
			}
		}
	};

	/**
	 * Sends the setup off the main thread because setsetup uses the socket. The rear camera value
	 * is passed plus one, so a get_rear_camera() of 0 is sent as 1. finish() then closes the
	 * screen, since b_once is already true. Always returns true.
	 */
	private boolean connect()
	{
		new Thread()
		{
			public void run()
			{
				if ( isChanged )
					dataManager.getManagerSocket().setsetup(mbsetup, dataManager.get_rear_camera() + 1);
				
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " );
				
				finish(); 
			}
		}.start();
		
		return true;
	}

	/**
	 * Tries the no-argument getInstance first and falls back to the context overload only when
	 * that yields null. WiFi events reach mThreadHandler through ChangeMessageHandler, so
	 * create_Handler must have run before this.
	 */
	protected void initManager()
	{
		if ( wifiApManager == null )
			wifiApManager = WifiApManager.getInstance();

		if ( wifiApManager == null )
			wifiApManager = WifiApManager.getInstance(context);

		if ( wifiApManager != null && bblist.getBbSSID() != null )
			wifiApManager.setSSID(bblist.getBbSSID());

		if ( wifiApManager != null ) {
			if ( receiver == null )
				receiver = wifiApManager.create_ap_receiver();

			registerReceiver( receiver, wifiApManager.create_intent());

			wifiApManager.ChangeMessageHandler(mThreadHandler);
		}

		initLoading();

		// Re-arms the setup request so the first CONNECTION_AP_CONNECTED after this connect
		// attempt asks the black box for its setup.
		try_connect_bb = true;
		connect_wifi(true);
	}

	// Starts connecting to the black box WiFi, or stops the WiFi thread
	private void connect_wifi(boolean connect) {

		if (connect) {
			if ( wifiApManager != null ) {
				wifiApManager.create_Thread();
				wifiApManager.setSSID(bblist.getBbSSID());
				wifiApManager.connectWifi();
			}
		} else {
			if ( wifiApManager != null )
				wifiApManager.stop_Thread();
		}
	}

	private void initLoading() {
		LoadingDialog();
		// Returning false lets the Handler's own handleMessage run too, as Handler.Callback
		// specifies.
		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if ( msg.arg1 == Connect_state.LOADING_END ) {
					custom_Dialog.dismiss();
				}
				return false;
			}
		});
	}
	
	
	public void create_Handler()
	{
		if( mCheckHandler == null )
		{
			// retry is per-handler state. The poll checks check_connect() every 1000 ms until it
			// first succeeds, then posts CONNECTION_AP_CONNECTED to mThreadHandler after 500 ms
			// and stops rescheduling for good.
			mCheckHandler = new Handler ()
			{
				boolean retry = true;
				
				public void handleMessage(Message msg)
				{
					boolean bcheck = false;
					if ( wifiApManager != null ) bcheck = wifiApManager.check_connect();

					if ( bcheck && retry )
					{
						Message message = mThreadHandler.obtainMessage();
				        message.arg1 = Connect_state.CONNECTION_AP_CONNECTED;
				        mThreadHandler.sendMessageDelayed(message, 500);
						retry = false;
					}

                    if ( retry )
                    	mCheckHandler.sendEmptyMessageDelayed(0, 1000);
				}
			};
		}
		
		if( mThreadHandler == null )
		{
			mThreadHandler = new Handler ()
			{
				public void handleMessage(Message msg)
				{
					switch ( msg.arg1 )
					{
						// These states need no action on this screen.
						case Connect_state.LOADING_ALL:
						case Connect_state.CONNECT_FAIL:
						case Connect_state.CONNECT_NEED_RETRY:
						case Connect_state.CONNECT_TIMEOVER:
						case Connect_state.CONNECTION_RESULT_READY:
						case Connect_state.CONNECTION_RESULT_MULTI_ACCESS:
						case Connect_state.CONNECTION_AP_NOT_FOUND:
							break;
						case Connect_state.CONNECTION_AP_FOUND:
							if ( wifiApManager != null )
								wifiApManager.connectWifi();
							break;
						// Re-arms try_connect_bb so the next successful access point connection
						// requests the setup again.
						case Connect_state.CONNECTION_RESULT_PASS_FAIL:
							try_connect_bb = true;
							break;
						case Connect_state.CONNECTION_RESULT_FAIL:
							try_connect_bb = true;
							break;
						// WiFi connected: request the black box setup
						case Connect_state.CONNECTION_AP_CONNECTED:
							LOGS.d(CLASS_NAME, "["+new Throwable().getStackTrace()[0].getLineNumber()+"] ");
							
							if ( wifiApManager != null && try_connect_bb )
							{
								wifiApManager.connectBB_getSetup();
								try_connect_bb = false;
							}
							break;
						case 100:
							
							// The setup has arrived: the selected entry is re-read because
							// DataManager may have replaced it.
							bblist = (ArrayAdapters.BBListInfo) dataManager.getBbLists().get(dataManager.getSelectBB());

							if ( bblist.getLanguage() == 0 )
							{
								// Only when the entry's language field is 0 and the phone locale
								// equals neither Locale.KOREAN nor Locale.KOREA are the sockets
								// closed and the authentication-fail dialog shown. Loading of the
								// menu continues below either way.
								if (!getResources().getConfiguration().locale.equals(Locale.KOREAN)
										&& !getResources().getConfiguration().locale.equals(Locale.KOREA))
								{
									LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");

									if ( dataManager.getManagerSocket() != null ) {
										dataManager.getManagerSocket().disconnection();
									}

									if (dataManager.getManagerSocket() != null) {
										dataManager.getStreamSocket().stop();
										dataManager.getStreamSocket().disconnection();
									}

									if ( Build.VERSION.SDK_INT >= 21 ) {
										ConnectivityManager.setProcessDefaultNetwork(null);
									}

									AuthenticationFailDialog();
								}
								else
								{
									LOGS.d(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
								}
							}

							Message message = loadingHandler.obtainMessage();
							message.arg1 = Connect_state.LOADING_END;
							loadingHandler.sendMessage(message);

							mbsetup = dataManager.getBBSetup();

							// The snapshot is taken only on the first arrival, so later reloads do
							// not move the baseline that finish() compares against.
							if ( mFirstSetup == null ) {
								mFirstSetup = new Protocol.BBSETUP();
								Protocol.BBSETUP.copy( mFirstSetup, mbsetup );
							}

							make_data();
							MenuFirstAdapter settingsAdapter = new MenuFirstAdapter(context, R.layout.listview_normal, first);
							ListView settings_menu = (ListView) findViewById(R.id.settings_list);
							settings_menu.setAdapter(settingsAdapter);
							
							break;							
					}
				}
			};
		}
	}

	private void loadResources()
	{
		btn_home = (Button) findViewById(R.id.btn_home);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_settings = (Button) findViewById(R.id.btn_settings);
		btn_back = (Button) findViewById(R.id.btn_back);
		list_view = (ListView) findViewById(R.id.settings_list);
	}

	private void setListener()
	{
		btn_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1);
				finish();
			}
		});

		btn_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(4);
				finish();
			}
		});
		
		btn_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(1);
				finish(); 
			}
		});

		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Header rows carry index -1 and are ignored. Other rows pass their stable section
				// index, not their list position.
				CELL_INFO cell = (CELL_INFO) parent.getAdapter().getItem(position); 

				if ( cell.get_cell_index() >= 0 )
				{
					Intent intent = new Intent(context, Settings2Activity.class);
					intent.putExtra("INDEX", cell.get_cell_index());
					intent.putExtra("TITLE", cell.get_name());
					
			      	startActivityForResult(intent, 0);
				}
			}
		});
	}

	/**
	 * Rebuilds the rows from scratch for each setup load. The ADAS row is added only when the
	 * device supports it, but indices stay fixed. For example, without ADAS the list positions 1
	 * to 5 map to indices 0, 1, 2, 4 and 5.
	 */
	private void make_data()
	{
		first = new ArrayList<CELL_INFO>();

		first.add(new CELL_INFO(-1, getString(R.string.settings).toUpperCase(), 0, true));
		first.add(new CELL_INFO(0, getString(R.string.settings_recording), 3, true));
		first.add(new CELL_INFO(1, getString(R.string.settings_time), 3, true));
		first.add(new CELL_INFO(2, getString(R.string.settings_sound), 3, true));
		if ( bblist.isSupport_adas() )
		{
			first.add(new CELL_INFO(3, getString(R.string.settings_adas), 3, true));
		}
		first.add(new CELL_INFO(4, getString(R.string.settings_event), 3, true));
		first.add(new CELL_INFO(5, getString(R.string.settings_system), 3, true));
	}

	class MenuFirstAdapter extends ArrayAdapter<CELL_INFO>
	{
		private ArrayList<CELL_INFO> thisArrayList;
		private CELL_INFO thisCell;
		private Context context;

		public MenuFirstAdapter(Context context, int textViewResourceId, ArrayList<CELL_INFO> objects)
		{
			super(context, textViewResourceId, objects);
			thisArrayList = objects;
			this.context = context;
		}

		/**
		 * A new view is inflated only when none is recycled, with the header layout for type 0 and
		 * the normal layout otherwise.
		 */
		private View getInflaterView(View view, int type)
		{
			View v = view;

			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if ( type == 0 )
					v = vi.inflate(R.layout.listview_header, null);
				else
					v = vi.inflate(R.layout.listview_normal, null);
			}

			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			thisCell = getItem(position);

			View v = getInflaterView(convertView, thisCell.get_type());

			TextView menu_title;

			if ( thisCell.get_type() == 0 )
				menu_title = (TextView) v.findViewById(R.id.menu_title);
			else
				menu_title = (TextView) v.findViewById(R.id.menu_title);

			// A layout without a menu_title view is returned with no text set.
			if ( menu_title == null ) return v;
			
			menu_title.setText(thisCell.get_name());

			return v;
		}
	}
	
	/**
	 * The button callback is empty; the dialog is closed by loadingHandler on LOADING_END or by
	 * lifecycle dismissals. The dialog replaces custom_Dialog, so later dismiss calls target it.
	 */
	private void LoadingDialog()
	{
		custom_Dialog = new Dialog(context, 4, new Dialog.onClickCustomButton()
		{
			@Override
			public void onClickButton(int btnIndex)
			{
			}
		});
		custom_Dialog.setMsg(getString(R.string.popup_loading));
		custom_Dialog.setCancelable(true);
		custom_Dialog.setProgressBarMax();
		custom_Dialog.setProgressBar(0);
		custom_Dialog.show();
	}
	
	/**
	 * Shown after the save prompt's OK and left up until connect() finishes the screen, which
	 * dismisses it.
	 */
	private void SavingSettingsDialog()
	{
		custom_Dialog = new Dialog(context, 4, new Dialog.onClickCustomButton()
		{
			@Override
			public void onClickButton(int btnIndex)
			{
			}
		});
		custom_Dialog.setMsg(getString(R.string.popup_settings_save_loading));
		custom_Dialog.setCancelable(true);
		custom_Dialog.setProgressBarMax();
		custom_Dialog.setProgressBar(0);
		custom_Dialog.show();
	}
	
	/**
	 * Any open dialog is dismissed first because custom_Dialog holds only one reference. Button 2
	 * closes the screen; button 1 only closes the dialog.
	 */
	public void AuthenticationFailDialog()
	{
		if ( custom_Dialog != null )
		{
			custom_Dialog.dismiss();
		}
		
		custom_Dialog = new Dialog(context, 1, new Dialog.onClickCustomButton()
		{
			@Override
			public void onClickButton(int btnIndex)
			{
				switch( btnIndex )
				{
				case 1 :
					break;
				case 2 :
					finish(); 
					break;
				}

			}
		});
		custom_Dialog.setTitle(getString(R.string.popup_authentication_fail_title));
		custom_Dialog.setMsg(getString(R.string.popup_authentication_fail_msg));
		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
		custom_Dialog.setCancelable(true);
		custom_Dialog.show();
	}

	public void SaveSettingsDialog()
	{
		if ( custom_Dialog != null )
		{
			custom_Dialog.dismiss();
		}
		
		custom_Dialog = new Dialog(context, 2, new Dialog.onClickCustomButton()
		{
			@Override
			public void onClickButton(int btnIndex)
			{
				switch( btnIndex )
				{
				case 1 : // cancel
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
					
					b_once = true;
					finish(); 
					
					break;
				case 2 : // ok
					// Nothing is sent here. The flags below make mNetworkHandler's next tick call
					// connect(), which writes the setup and then finishes.
					SavingSettingsDialog();
					isChanged = true;
					b_backpressed = true;
					b_once = true;

					break;
				}
			}
		});
		// Dismissing the prompt by cancelling behaves like the cancel button: the screen closes
		// and the edits are not sent.
		custom_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				b_once = true;
				finish(); 
			}
		});
		custom_Dialog.setTitle(getString(R.string.settings));
		custom_Dialog.setMsg(getString(R.string.popup_settings_save_msg));
		custom_Dialog.setBtnCancel(getString(R.string.popup_btn_cancel));
		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
		custom_Dialog.setCancelable(true);
		custom_Dialog.show();
	}
}
