/*
 * Shows the third OBD settings page, a single-choice list of menu entries loaded in the
 * background. A thread asks the socket manager for page 2's menu list, passing the choice stored
 * for page 1. It copies the entries into obd_list and posts a message to a main-thread handler.
 * The handler either builds the list from obd_list or shows a failure dialog whose OK closes the
 * screen, and a loading dialog blocks input until then. Checking a toggle sets g_obd_selected, and
 * "next" stores that entry in DataManager and opens the fourth page, whose result codes 100 and
 * 101 are passed back while this page closes.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class OBDSettings3Activity extends Activity {
	
	private DataManager dataManager = DataManager.getInstance();
	
	private Context 		context;
	private Dialog 			custom_Dialog, custom_loading_Dialog;
	
	private Button 			btn_back;
	private Button 			btn_settings_prev;
	private Button 			btn_settings_next;
	private TextView		textview_obd_settings_title;
	private ListView 		listview_obd_settings;
	private RelativeLayout 	btn_view;

	private ArrayList<CELL_INFO> 	obd_settings_list;
	private String[] 			 	obd_list;
	/**
	 * Index into obd_list of the chosen entry, or -1 when none is chosen; list positions are one
	 * higher because of the header row, so position p means entry p-1.
	 */
	private int						g_obd_selected = -1;
	
	/**
	 * The same page index is used for the title, the menu count, the menu fetch and storing the
	 * choice.
	 */
	private final int 			OBD_SETTINGS_PAGE_INDEX = 2;
	/**
	 * These codes travel in msg.arg1, not msg.what.
	 */
	private final int			LOADING_OBD_END = 10;
	private final int			LOADING_OBD_FAIL_END = 11;
	
	private 	Handler 		loadingHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Always On Screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// 타이틀바 삭제
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Vertical
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_settings_obd);

		context = this;

		loadResources();		
		setListener();
		// initLoading must run before the thread starts, because the thread reads loadingHandler
		// and drops its result when that field is null.
		initLoading();
		
		OBDSettingsThread obdSettingsThread = new OBDSettingsThread();
		obdSettingsThread.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (custom_loading_Dialog != null) 	custom_loading_Dialog.dismiss();
		
		// Dropping queued messages keeps make_data and the dialogs from running after destroy
		// (a pause keeps them, so the load's result shows on return). Nulling the field makes
		// the thread discard its result.
		if ( loadingHandler != null) {
			loadingHandler.removeCallbacksAndMessages(null);
			loadingHandler = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// dismiss
		if (custom_Dialog != null) 			custom_Dialog.dismiss();
	} 
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	public void finish() {
		super.finish();
	}
	
	/**
	 * Request code 0 is the fourth page. Result codes 100 and 101 are set again here and this page
	 * finishes, so the whole chain of pages unwinds; any other code leaves this page open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ( requestCode == 0 ) {
			if ( resultCode == 100 ) {
				setResult(100);
				finish();
			} else if ( resultCode == 101) {
				setResult(101);
				finish();
			}
		}
	}
	
	public void onBackPressed() {
		finish();
	}
	
	private void loadResources() {
		
		// Main View
		btn_view 		= (RelativeLayout)findViewById(R.id.btn_view);
		btn_view.setVisibility(View.VISIBLE);
				
		// Button init
		btn_back 			= (Button)findViewById(R.id.btn_back);
		
		btn_settings_prev 	= (Button)findViewById(R.id.btn_settings_prev);
		btn_settings_next 	= (Button)findViewById(R.id.btn_settings_next);
			
		textview_obd_settings_title = (TextView)findViewById(R.id.textview_obd_settings_title);
		// The page title comes from DataManager for index 2 and is later cut at its last "(" for
		// dialog text.
		textview_obd_settings_title.setText(dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX));
		
		// ListView Init
		listview_obd_settings	= (ListView)findViewById(R.id.listview_obd_settings);
		
	}
	
	private void setListener() {

		// back
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// prev
		btn_settings_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes back without setting a result, so the previous page stays open.
				finish();
			}
		});
		
		// next
		btn_settings_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (g_obd_selected == -1) {
					// Keeps the title up to its last "(", e.g. "Fuel Type (3/5)" gives "Fuel Type
					// "; the title must contain "(", since lastIndexOf returns -1 otherwise and
					// substring(0, -1) throws.
					String sub_title = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0,dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("));
					
					String sub_msg = sub_title + " " + getString(R.string.obd_retry_msg);
					// Status 1 makes OK only dismiss the dialog, so the user stays here to pick an
					// entry.
					FailDialog(1, sub_title, sub_msg);
				} else {				
					// The entry's text, not its index, is what gets stored for this page.
					dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);
				
					Intent intent = new Intent(context, OBDSettings4Activity.class);
					startActivityForResult(intent, 0);
				}
			}
		});	

		// ListView item click
		listview_obd_settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
			}});
		
	}
	
	private void initLoading() {
		LoadingDialog();
		
		loadingHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				
				// The handler returns false, so Handler's own handleMessage also runs afterwards;
				// any arg1 other than the two codes is ignored.
				switch( msg.arg1 ) {
					case LOADING_OBD_FAIL_END:
						custom_loading_Dialog.dismiss();
						
						// Status 0 makes OK finish the activity, since the page has nothing to
						// show.
						FailDialog(0, 
								getString(R.string.obd_settings), 
								dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0,dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("))+getString(R.string.obd_load_fail));
						break;
					case LOADING_OBD_END:
						// The list is built before the loading dialog is dismissed, so the user
						// never sees an empty page.
						make_data();
						custom_loading_Dialog.dismiss();
						break;
				}				
				
				return false;
			}});	
	}
	
	private void make_data() {
		// Rows are a header at position 0, entries at 1..n and a footer at n+1; three entries give
		// five rows, with entry i at position i+1.
		obd_settings_list = new ArrayList<CELL_INFO>();
		
		obd_settings_list.add(new CELL_INFO(-1, "", "",TYPE_HEADER));
		for ( int i=0; i < obd_list.length; i++) {
			obd_settings_list.add(new CELL_INFO(i, obd_list[i], "",TYPE_TOGGLE));
		}
		obd_settings_list.add(new CELL_INFO(-1, "", "",TYPE_FOOTER));
		
		OBDSettingsAdapter obdSettingsAdapter = new OBDSettingsAdapter(context, R.layout.listview_obd_settings_toggle, obd_settings_list);
		listview_obd_settings.setAdapter(obdSettingsAdapter);
	}
	
	private void LoadingDialog() {
		
		// The old dialog is dismissed before the field is replaced, so no earlier instance stays
		// on screen.
		if (custom_loading_Dialog != null) custom_loading_Dialog.dismiss();
		
		custom_loading_Dialog = new Dialog(context, 7, new Dialog.onClickCustomButton() {
			@Override
			public void onClickButton(int btnIndex) {
				
			}
		});
		
		custom_loading_Dialog.setMsg(getString(R.string.popup_loading));
		// Not cancelable, so the dialog stays until the handler reports success or failure.
		custom_loading_Dialog.setCancelable(false);
		
		custom_loading_Dialog.setProgressBarMax();
		custom_loading_Dialog.setProgressBar(0);
		
		custom_loading_Dialog.show();
	}
	
	private void FailDialog(final int status, final String dlg_title, final String dlg_msg) {
		if (custom_Dialog != null) custom_Dialog.dismiss();
		
		// Create Dialog
		custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton() {
				@Override
				public void onClickButton(int btnIndex) {
					// Only button index 2 acts; every other index is ignored.
					if ( btnIndex == 2 ) 	{
						custom_Dialog.dismiss();
						if ( status == 0 ) {
							finish();
						}	
					} 
				}
			});

		custom_Dialog.setTitle(dlg_title);
		custom_Dialog.setMsg(dlg_msg);
		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
		custom_Dialog.setCancelable(false);
		custom_Dialog.show();
	} 
	
	class OBDSettingsThread extends Thread {
		 
		public void run() {
			// A negative return means the fetch failed; otherwise DataManager holds the menu for
			// page 2.
			int ret = dataManager.getManagerSocket().OBD_get_setting_menu_list(OBD_SETTINGS_PAGE_INDEX, dataManager.get_obd_setting(1));
			
			if (ret <0 ) {
				// handler is cleared in onDestroy
				Handler handler = loadingHandler;
				if (handler == null) return;
				Message msg = handler.obtainMessage();
				msg.arg1 = LOADING_OBD_FAIL_END;
				handler.sendMessage(msg);
			} else {
				int menu_count = dataManager.get_obd_menu_count(OBD_SETTINGS_PAGE_INDEX);
				// obd_list is filled on this thread before the message is sent, so make_data on
				// the main thread sees the full array. A count of zero gives an empty list with
				// only the header and footer, and "next" then shows the retry dialog.
				obd_list = new String[menu_count];
				
				for ( int i=0; i < menu_count; i++) {
					obd_list[i] = dataManager.get_obd_menu(OBD_SETTINGS_PAGE_INDEX, i);
				}
				
				Handler handler = loadingHandler;
				if (handler == null) return;
				Message msg = handler.obtainMessage();
				msg.arg1 = LOADING_OBD_END;
				handler.sendMessage(msg);
			}
		}
	}
	 
	 //---------------------------------------------------------------------
	// MenuList Class
	//---------------------------------------------------------------------
	public static final class CELL_INFO {
		/**
		 * cell_index is the entry's index in obd_list, or -1 for the header and footer rows; type
		 * is one of the TYPE_ constants below.
		 */
		private int cell_index;
		private String cell_title;
		private String cell_subtitle;
		private int type;
	
		CELL_INFO(int index, String title, String subtitle,int type) {
			this.cell_index 	= index;
			this.cell_title 	= title;
			this.cell_subtitle 	= subtitle;
			this.type = type;
		}
	
		public int get_cell_index() { return this.cell_index; }
		public String get_cell_title() 	{ return this.cell_title; }
		public String get_cell_subtitle() 	{ return this.cell_subtitle; }
		public int get_type() { return type;}
	}
	
	/**
	 * The row kinds pick the layout in getInflaterView and decide which views getView fills.
	 */
	private final int 		TYPE_HEADER = 0;
	private final int		TYPE_FOOTER = 1;
	private final int		TYPE_DETAIL = 2;
	private final int		TYPE_TOGGLE = 3;
	
	//---------------------------------------------------------------------
	// MenuList Adapter Class
	//---------------------------------------------------------------------
	class OBDSettingsAdapter extends ArrayAdapter<CELL_INFO> {

		private ArrayList<CELL_INFO> 	 thisArrayList;
		private CELL_INFO                thisCell;
		private Context                  context;

		public OBDSettingsAdapter(Context context, int textViewResourceId, ArrayList<CELL_INFO> objects) {
			super(context, textViewResourceId, objects);
			thisArrayList = objects;
			this.context  = context;
		}

		/**
		 * A fresh view is inflated on every call, and the passed-in view is not reused; a type
		 * that matches no constant returns v unchanged.
		 */
		private View getInflaterView(View v, int type) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if ( type == TYPE_HEADER ) {
				v = vi.inflate(R.layout.listview_obd_header, null);
			} else if ( type == TYPE_FOOTER ) {
				v = vi.inflate(R.layout.listview_obd_footer, null);
			} else if ( type == TYPE_DETAIL ) {
				v = vi.inflate(R.layout.listview_obd_settings_detail, null);
			} else if ( type == TYPE_TOGGLE ) {
				v = vi.inflate(R.layout.listview_obd_settings_toggle, null);
			}
				
			return v;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// thisCell is a shared field overwritten on each getView call.
			thisCell = getItem(position);
			
			v = getInflaterView(v,thisCell.get_type());
			// title
			TextView menu_title = (TextView) v.findViewById(R.id.menu_title);
			menu_title.setText(thisCell.get_cell_title());
			
			if ( thisCell.get_type() == TYPE_DETAIL ) {
				TextView menu_subtitle = (TextView) v.findViewById(R.id.menu_subtitle);
				menu_subtitle.setText(thisCell.get_cell_subtitle());				
			} else if ( thisCell.get_type() == TYPE_TOGGLE ) {
				ToggleButton menu_toggle = (ToggleButton) v.findViewById(R.id.menu_toggle);
				
				// A single entry is chosen automatically, so "next" works without a tap.
				if ( obd_list.length == 1 ) {
					g_obd_selected = 0;
					menu_toggle.setChecked(true);
				}
				
				// The entry at g_obd_selected shows as row g_obd_selected+1, e.g. entry 1 is row
				// 2. Because each row is inflated anew, only these two branches set the checked
				// state.
				if ( position == g_obd_selected+1) {
					menu_toggle.setChecked(true);
				} 
				
				// The tag carries the list position into the listener.
				menu_toggle.setTag(position);
				menu_toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						int select_position = ((Integer)buttonView.getTag()).intValue();
						// Any change, checking or unchecking, selects this row.
						// notifyDataSetChanged redraws every row, so only the new row comes back
						// checked.
						g_obd_selected = select_position-1;
						
						notifyDataSetChanged();
					}
				});
			}

			return v;
		}
		
		
	}
}
