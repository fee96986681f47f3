/*
 * Second page of a chain of OBD settings screens. On creation it shows a loading dialog that
 * cannot be cancelled and starts OBDSettingsThread, which asks the socket for this page's menu
 * list based on the setting chosen on page 0, fills obd_list, and posts the outcome to
 * loadingHandler. On the main thread the handler either builds the list rows or shows a failure
 * dialog whose OK closes the activity. The toggles keep a single choice in g_obd_selected. Next
 * stores that choice for page 1 and opens OBDSettings3Activity, whose result codes 100 and 101 are
 * passed back so this page closes too.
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

public class OBDSettings2Activity extends Activity {
	
	private Context						context;
	/**
	 * Shared singleton that holds the OBD titles, menus, chosen settings and the socket used by
	 * the loader thread.
	 */
	private DataManager					dataManager = DataManager.getInstance();
	private Dialog						custom_Dialog, custom_loading_Dialog;

	private TextView					textview_obd_settings_title;
	private RelativeLayout				btn_view;
	private Button						btn_settings_prev, btn_settings_next, btn_back;
	private ListView					listview_obd_settings;
	private ArrayList<CELL_INFO>		obd_settings_list;
	/**
	 * Null until a load succeeds; written by OBDSettingsThread before it posts LOADING_OBD_END,
	 * then read on the main thread by make_data, the adapter and Next.
	 */
	private String						obd_list[];
	/**
	 * Index into obd_list, with -1 meaning nothing is chosen. The matching list row is this value
	 * plus one because row 0 is the header.
	 */
	private int							g_obd_selected = -1;
	
	/**
	 * Page index passed to every DataManager title, menu and setting call; the loader reads page
	 * 0's saved setting as its input.
	 */
	private final int					OBD_SETTINGS_PAGE_INDEX = 1;
	/**
	 * Carried in Message.arg1 from the loader thread to loadingHandler.
	 */
	private final int					LOADING_OBD_END = 10;
	private final int					LOADING_OBD_FAIL_END = 11;
	private Handler						loadingHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.activity_settings_obd);
		
		context = this;
		
		loadResources();
		setListener();
		// Must run before the thread starts so loadingHandler already exists when the thread posts
		// its result.
		initLoading();
		
		OBDSettingsThread	obdSettingThread = new OBDSettingsThread();
		obdSettingThread.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (custom_loading_Dialog != null) {
			custom_loading_Dialog.dismiss();
		}
		// The handler is cleared so that a late result from OBDSettingsThread is dropped instead
		// of touching a destroyed activity. A pause keeps it, so the load's result still shows.
		if (loadingHandler != null) {
			loadingHandler.removeCallbacksAndMessages(null);
			loadingHandler = null;
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Only the failure dialog is closed here; the loading dialog stays until the handler or
		// onDestroy dismisses it.
		if (custom_Dialog != null) {
			custom_Dialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void finish() {
		super.finish();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one used for OBDSettings3Activity. Result 100 or 101 is handed to
		// this page's caller and this page finishes, so the chain unwinds; any other result leaves
		// the page open.
		if ( requestCode == 0 ) {
			if ( resultCode == 100 ) {
				this.setResult(100);
				finish();
			}
			else if ( resultCode == 101 ) {
				this.setResult(101);
				finish();
			}
		}
	}
	
	/**
	 * Leaves without setting a result, the same as the back and previous buttons.
	 */
	public void onBackPressed() {
		finish();
	}
	
	private void loadResources() {
		btn_view = (RelativeLayout) this.findViewById(R.id.btn_view);
		btn_view.setVisibility(View.VISIBLE);
		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_settings_prev = (Button) this.findViewById(R.id.btn_settings_prev);
		btn_settings_next = (Button) this.findViewById(R.id.btn_settings_next);
		textview_obd_settings_title = (TextView) this.findViewById(R.id.textview_obd_settings_title);
		textview_obd_settings_title.setText(dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX));
		listview_obd_settings = (ListView) this.findViewById(R.id.listview_obd_settings);
	}
	
	private void setListener() {
		btn_back.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_settings_prev.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_settings_next.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a selection the menu name is cut from the title before its last "(", for
				// example "Gear (2/4)" gives "Gear ". Status 1 means OK only closes the dialog.
				if ( g_obd_selected == -1 ) {
					String		obdMenuStr = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring( 0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("(") );
					String		msg = obdMenuStr + " " + getString(R.string.obd_retry_msg); 
					FailDialog(1, obdMenuStr, msg);
				}
				else {
					dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);
					Intent		intent = new Intent(context, OBDSettings3Activity.class);
					startActivityForResult(intent, 0);
				}
			}
		});
		
		// Row clicks are ignored; the choice is made only through the toggles.
		listview_obd_settings.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	private void initLoading() {
		LoadingDialog();
		// Created on the main thread, so handleMessage runs there and may touch views.
		loadingHandler = new Handler( new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch ( msg.arg1 ) {
				case LOADING_OBD_END:
					// Rows are built before the loading dialog is dismissed.
					make_data();
					custom_loading_Dialog.dismiss();
					break;
				case LOADING_OBD_FAIL_END:
					custom_loading_Dialog.dismiss();
					// Status 0 makes the OK button finish the activity, because the page cannot
					// work without its menu.
					FailDialog(0, getString(R.string.obd_settings), dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring( 0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("(")) + getString(R.string.obd_load_fail) );
					break;
				}
				return false;
			}
		});
	}
	
	private void make_data() {
		// Rows are the header at 0, entries 1 to n, then the footer at n+1; three entries give
		// five rows.
		obd_settings_list = new ArrayList<CELL_INFO>();
		obd_settings_list.add(new CELL_INFO(-1, "", "", CELL_INFO.HEADER_CELL));
		
		for ( int i = 0 ; i < obd_list.length ; i++ ) {
			obd_settings_list.add(new CELL_INFO(i, obd_list[i], "", CELL_INFO.TOGGLE_SETTINGS_CELL));
		}
		
		obd_settings_list.add(new CELL_INFO(-1, "", "", CELL_INFO.FOOTER_CELL));

		OBDSettingsAdapter obd_settings_adapter = new OBDSettingsAdapter(context, R.layout.listview_obd_settings_toggle, obd_settings_list);
		listview_obd_settings.setAdapter(obd_settings_adapter);
	}
	
	private void LoadingDialog() {
		if ( custom_loading_Dialog != null ) {
			custom_loading_Dialog.dismiss();
		}
		// The button callback does nothing; setCancelable(false) keeps the dialog up until code
		// dismisses it.
		custom_loading_Dialog = new Dialog( context, 7, new Dialog.onClickCustomButton() {
			@Override
			public void onClickButton(int buttonIndex) {
			}
		});
		
		custom_loading_Dialog.setMsg(getString(R.string.popup_loading));
		custom_loading_Dialog.setCancelable(false);
		custom_loading_Dialog.setProgressBarMax();
		custom_loading_Dialog.setProgressBar(0);
		
		custom_loading_Dialog.show();
	}
	
	private void FailDialog(final int status, String title, String msg) {
		// Only one failure dialog is kept, so a previous one is closed first.
		if ( custom_Dialog != null ) {
			custom_Dialog.dismiss();
		}
    	custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton() {
       		@Override
    		public void onClickButton(int buttonIndex) {
       			// Only button index 2 reacts. A status of 0 (load failure) also closes the
       			// activity.
       			if ( buttonIndex == 2 ) {
       				custom_Dialog.dismiss();
       				if ( status == 0 ) {
       					// Loading error
       					finish();
       				}
       			}
    		}
    	});
    	custom_Dialog.setTitle(title);
    	custom_Dialog.setMsg(msg);
    	custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
    	custom_Dialog.setCancelable(false);
    	
    	custom_Dialog.show();
	}
	
	class OBDSettingsAdapter extends ArrayAdapter<CELL_INFO> {
		private CELL_INFO 			thisCell;
		private ArrayList<CELL_INFO> thisArrayList;
		private Context 			context;
		
		public OBDSettingsAdapter(Context context, int textViewResourceId, ArrayList<CELL_INFO> objects) {
			super(context, textViewResourceId, objects);
			thisArrayList = objects;
			this.context = context;
		}

		/**
		 * convertView is never reused; each call inflates a fresh layout for the row type. An
		 * unknown type returns convertView unchanged.
		 */
		private View getInflaterView(View view, int type) {
			View v = view;
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (type == CELL_INFO.HEADER_CELL) {
				v = vi.inflate(R.layout.listview_obd_header, null);
			}
			else if (type == CELL_INFO.FOOTER_CELL) {
				v = vi.inflate(R.layout.listview_obd_footer, null);
			}
			else if (type == CELL_INFO.CHECK_SETTINGS_CELL) {
				v = vi.inflate(R.layout.listview_obd_settings_detail, null);
			}
			else if (type == CELL_INFO.TOGGLE_SETTINGS_CELL) {
				v = vi.inflate(R.layout.listview_obd_settings_toggle, null);
			}

			return v;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// thisCell is overwritten on every call and only holds the row being drawn.
			thisCell = getItem(position);
			View v = getInflaterView(convertView, thisCell.get_type());

			TextView	menu_title = (TextView)v.findViewById(R.id.menu_title);
			menu_title.setText(thisCell.get_cell_title());
			
			if ( thisCell.get_type() == CELL_INFO.CHECK_SETTINGS_CELL ) {
				TextView	menu_subtitle = (TextView)v.findViewById(R.id.menu_subtitle);
				menu_subtitle.setText(thisCell.get_cell_subtitle());
			}
			else if ( thisCell.get_type() == CELL_INFO.TOGGLE_SETTINGS_CELL ) {
				ToggleButton 	menu_toggle = (ToggleButton)v.findViewById(R.id.menu_toggle);
				// With a single entry it is chosen automatically, so Next works without touching
				// the toggle.
				if ( obd_list.length == 1 ) {
					g_obd_selected = 0;
					menu_toggle.setChecked(true);
				}
				// Row position is g_obd_selected+1, so a selection of 2 checks row 3. Other rows
				// start from their freshly inflated layout.
				if ( position == (g_obd_selected+1) ) {
					menu_toggle.setChecked(true);
				}
				
				// The tag holds the row position so the listener can map back to an obd_list
				// index.
				menu_toggle.setTag(position);
				// The listener is attached after setChecked, so the checks above do not trigger
				// it. Any change, including unchecking, selects that row, and the redraw leaves
				// only that row checked. Unchecking the chosen row therefore redraws it as
				// checked.
				menu_toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int	select_position = (int)buttonView.getTag();  
						g_obd_selected = select_position-1;
						OBDSettingsAdapter.this.notifyDataSetChanged();
					}
				});
			}
			
			return v;
		}
	}
	
	/**
	 * One list row. The index is the obd_list position for entries and -1 for the header and
	 * footer; the type picks the layout in getInflaterView.
	 */
	public static final class CELL_INFO {
		private int 		cell_index;
		private String 		cell_title;
		private String 		cell_subtitle;
		private int			type;
		
		private final static int HEADER_CELL = 0;
		private final static int FOOTER_CELL = 1;
		private final static int CHECK_SETTINGS_CELL = 2;
		private final static int TOGGLE_SETTINGS_CELL = 3;
		
		CELL_INFO(int index, String title, String subtitle,  int type) {
			this.cell_index = index;
			this.cell_title = title;
			this.cell_subtitle = subtitle;
			this.type = type;
		}
		
		public int get_cell_index() {
			return cell_index;
		}

		public String get_cell_title() {
			return cell_title;
		}

		public String get_cell_subtitle() {
			return cell_subtitle;
		}
		
		public int get_type() {
			return type;
		}
	}
	
	/**
	 * Runs the blocking socket request off the main thread; results reach the UI only through
	 * loadingHandler.
	 */
	class OBDSettingsThread extends Thread {
		
		@Override
		public void run() {
			// A negative return means the request failed; otherwise the menu is read back from
			// dataManager.
			int OBD_get_setting_res = dataManager.getManagerSocket().OBD_get_setting_menu_list(OBD_SETTINGS_PAGE_INDEX, dataManager.get_obd_setting(0));
			if ( OBD_get_setting_res < 0 ) {
				// onDestroy may have released the handler meanwhile
				Handler handler = loadingHandler;
				if ( handler != null ) {
					Message msg = handler.obtainMessage();
					msg.arg1 = LOADING_OBD_FAIL_END;
					handler.sendMessage(msg);
				}
			}
			else {
				int obd_menu_count = dataManager.get_obd_menu_count(OBD_SETTINGS_PAGE_INDEX);
				// Filled completely before LOADING_OBD_END is sent, so the handler sees the whole
				// array.
				obd_list = new String[obd_menu_count];
				for ( int i = 0 ; i < obd_menu_count ; i++ ) {
					obd_list[i] = dataManager.get_obd_menu(OBD_SETTINGS_PAGE_INDEX, i);
				}
				Handler handler = loadingHandler;
				if ( handler != null ) {
					Message msg = handler.obtainMessage();
					msg.arg1 = LOADING_OBD_END;
					handler.sendMessage(msg);
				}
			}
		}
	}
}
