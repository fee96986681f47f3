/*
 * Shows one OBD settings page, page index 3, as a list of toggle rows with one row per menu entry
 * fetched from a device. On create it shows a loading dialog that cannot be cancelled and starts
 * OBDSettingsThread, which asks DataManager's socket for the menu list, passing the setting stored
 * for page 2. The thread fills obd_list and posts a result to loadingHandler, which either builds
 * the list rows or shows an alert that closes the page. The rows and the Next button share
 * g_obd_selected; Next stores the chosen string in DataManager and opens OBDSettings5Activity for
 * a result.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class OBDSettings4Activity extends Activity {
	
	private Context context;
	/**
	 * Singleton shared by every step here: it supplies the page title, stores each page's chosen
	 * setting, and holds the socket used for the load.
	 */
	private DataManager dataManager = DataManager.getInstance();
	private Button btn_back, btn_settings_next, btn_settings_prev;
	private RelativeLayout btn_view;
	private TextView textview_obd_settings_title;
	private ListView listview_obd_settings;
	private String[] obd_list;
	/**
	 * Index into obd_list of the chosen entry, or -1 if none. A row's list position is this value
	 * plus one because of the header row, so the toggle at position 2 sets it to 1.
	 */
	private int g_obd_selected=-1;
	
	/**
	 * Every DataManager call here uses this page index. The load also reads the setting already
	 * stored for page index 2.
	 */
	private final int OBD_SETTINGS_PAGE_INDEX = 3; 
	private Dialog custom_Dialog;
	private Dialog custom_loading_Dialog;
	/**
	 * These codes travel in Message.arg1, not Message.what, from the load thread to
	 * loadingHandler.
	 */
	private final int LOADING_OBD_END 		= 10;
	private final int LOADING_OBD_FAIL_END	= 11;
	private Handler loadingHandler 			= null;	
		  
	private ArrayList<OBDSettings4Activity.CELL_INFO> obd_settings_list;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		setContentView(R.layout.activity_settings_obd);

		context = this;
		
		// The views must be found before listeners are attached. The handler must exist before the
		// thread starts, because the thread gives up without a result if loadingHandler is null.
		loadResources();
		setListener();
		initLoading();
		
		OBDSettingsThread obdSettingsThread = new OBDSettingsThread();
		obdSettingsThread.start();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if(custom_loading_Dialog != null) {
        	custom_loading_Dialog.dismiss();
        }
        // Drops any pending load result so it cannot touch dialogs or views after the activity
        // is destroyed. A pause keeps it, so the load's result shows on return.
        if(loadingHandler != null) {
        	loadingHandler.removeCallbacksAndMessages(null);
        	loadingHandler = null;
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the alert is dismissed on pause; the loading dialog stays up until a result arrives
		// or the activity is destroyed.
		if(custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
	}
	
	@Override
	protected void onStop() { 
        super.onStop();  
    }
	
	@Override
	public void finish() {
		super.finish();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
	    // Request code 0 is the fifth settings page, started from the Next button.
	    case 0:

	       	// Result codes 100 and 101 are passed back to this page's own caller and close this
	       	// page as well, so the chain of pages unwinds. Any other result leaves this page open.
	       	if(resultCode == 100){
	       		setResult(100);
				finish();
	       	}else if(resultCode == 101){
	       		setResult(101);
				finish();
	       	}
	        break;
	    }
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void loadResources() {
		btn_view = (RelativeLayout) findViewById(R.id.btn_view);
		btn_view.setVisibility(View.VISIBLE);
    	
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_settings_prev = (Button) findViewById(R.id.btn_settings_prev);
		btn_settings_next = (Button) findViewById(R.id.btn_settings_next);
		
		textview_obd_settings_title = (TextView) findViewById(R.id.textview_obd_settings_title);
		textview_obd_settings_title.setText(dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX));
		
		listview_obd_settings = (ListView) findViewById(R.id.listview_obd_settings);
	}
	
	private void setListener() {
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});
		btn_settings_prev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});
		btn_settings_next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(g_obd_selected == -1){
					// The page title must contain "("; only the text before its last "(" is used.
					// A title "Speed (4)" gives "Speed ". Status 1 means the alert only closes
					// itself.
					String msg_title = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("));
					String msg_message = msg_title + " " + getString(R.string.obd_retry_msg);
					FailDialog(1,msg_title, msg_message);
				}else{
					// The chosen menu string itself is stored, not its index.
					dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);
					Intent intent = new Intent(context, OBDSettings5Activity.class);
					startActivityForResult(intent, 0);
				}
			}
		});
		// Row clicks do nothing; selection happens only through each row's toggle.
		listview_obd_settings.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
			
		});
	}
	
	private void initLoading() {
		LoadingDialog();
		loadingHandler = new Handler(new Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case LOADING_OBD_END:
					// obd_list was filled by the thread before it sent this message, so the rows
					// can be built from it here.
					make_data();
					custom_loading_Dialog.dismiss();
					break;
				case LOADING_OBD_FAIL_END:
					custom_loading_Dialog.dismiss();
					// Status 0 makes the alert's OK button close this activity, since there is
					// nothing to choose from.
					FailDialog(0, getString(R.string.obd_settings), dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("))+getString(R.string.obd_load_fail));
					break;
				}
				return false;
			}
		});
	}
	
	
	private void make_data() {
		// Builds a header row of type 0, one toggle row of type 3 per entry with cell_index i, and
		// a footer row of type 1. Three entries give five rows, with toggles at positions 1 to 3.
		obd_settings_list = new ArrayList<OBDSettings4Activity.CELL_INFO>();
		obd_settings_list.add(new OBDSettings4Activity.CELL_INFO(-1, "", "", 0));
		for(int i=0; i<obd_list.length ; i++){
			obd_settings_list.add(new OBDSettings4Activity.CELL_INFO(i, obd_list[i], "", 3));
		}
		obd_settings_list.add(new OBDSettings4Activity.CELL_INFO(-1, "", "", 1));
		// The layout id given here is not used for drawing, because getView inflates a layout
		// chosen from each row's type.
		OBDSettingsAdapter obdSettingsAdapter = new OBDSettingsAdapter(context, R.layout.listview_obd_settings_toggle, obd_settings_list);
		listview_obd_settings.setAdapter(obdSettingsAdapter);
	}
	
	private void LoadingDialog() {
        
        if(custom_loading_Dialog != null) {
            custom_loading_Dialog.dismiss();
        }

        // 7: progress dialog type
        custom_loading_Dialog = new Dialog(context, 7, new Dialog.onClickCustomButton() {
            
            @Override
            public void onClickButton(int index) {
            
            }
        });

        custom_loading_Dialog.setMsg(getString(R.string.popup_loading));
        // The loading dialog cannot be dismissed by the user; only the handler's result or
        // onDestroy closes it.
        custom_loading_Dialog.setCancelable(false);
        custom_loading_Dialog.setProgressBarMax(); 
        custom_loading_Dialog.setProgressBar(0);
        custom_loading_Dialog.show();
	}
	
	private void FailDialog(final int status, String title, String msg) {
        
        if(custom_Dialog != null) {
            custom_Dialog.dismiss();
        }

        // 5: alert dialog type
        custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton() {
            
            @Override
            public void onClickButton(int index) {
                // Only button index 2 is handled. After a load failure (status 0) it also finishes
                // the page; after a missing selection (status 1) the page stays open.
                if(index == 2) {
                    custom_Dialog.dismiss();
                    if(status == 0) {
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
		private ArrayList<CELL_INFO> thisArrayList;
		private CELL_INFO thisCell;
		private Context context;

		public OBDSettingsAdapter(Context context, int textViewResourceId,
				ArrayList<CELL_INFO> objects) {
			super(context, textViewResourceId, objects);
			thisArrayList = objects;
			this.context = context;
		}

		/**
		 * Inflates a new view for every call, with no parent. The incoming v is returned as it was
		 * only when the type is not 0 to 3.
		 */
		private View getInflaterView(View v, int type) {
        	LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	if(type == 0){
        		v = vi.inflate(R.layout.listview_obd_header, null);
        	}else if(type == 1){
        		v = vi.inflate(R.layout.listview_obd_footer, null);
        	}else if(type == 2){
        		v = vi.inflate(R.layout.listview_obd_settings_detail, null);
        	}else if(type == 3){
        		v = vi.inflate(R.layout.listview_obd_settings_toggle, null);
        	}
        	return v;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// thisCell is a field that is overwritten on each call, so it only holds the row
			// currently being drawn.
			thisCell = getItem(position);
			
			View v = getInflaterView(convertView, thisCell.get_type());
			    
			// Every row layout must contain menu_title; the header and footer rows get their empty
			// titles.
			TextView menu_title = (TextView) v.findViewById(R.id.menu_title);
			menu_title.setText(thisCell.get_cell_title());
			
			if(thisCell.get_type() == 2){
				TextView menu_subtitle = (TextView) v.findViewById(R.id.menu_subtitle);
				menu_subtitle.setText(thisCell.get_cell_subtitle());
			}else if(thisCell.get_type() == 3){
				ToggleButton menu_toggle = (ToggleButton)v.findViewById(R.id.menu_toggle);
				// With a single entry, it is selected automatically, so Next works without the
				// user touching the toggle.
				if(obd_list.length ==1){
					g_obd_selected = 0;
					menu_toggle.setChecked(true);
				}
				
				// Checks the toggle of the selected row. With the selection at 1, only the row at
				// position 2 is checked.
				if(position == (g_obd_selected+1)){
					menu_toggle.setChecked(true);
				}
				// The row position is stored on the toggle so that the shared listener can tell
				// which row changed.
				menu_toggle.setTag(position);
				menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						// Subtracts one for the header row to get the obd_list index. It then
						// redraws the list so that the checked state follows the new selection.
						int select_position = (Integer)buttonView.getTag();
						g_obd_selected = select_position -1;
						OBDSettingsAdapter.this.notifyDataSetChanged();
					}
				});
			}
			
			return v;
		}
	}
	
	/**
	 * One list row: cell_index is the obd_list index (-1 for the header and footer), with a title,
	 * a subtitle, and a layout type from 0 to 3 that getInflaterView maps to a layout.
	 */
	public static final class CELL_INFO {
		private int cell_index=0;
		private String cell_title;
		private String cell_subtitle;
		private int type = 0;

		CELL_INFO(int cell_index, String cell_title, String cell_subtitle, int type) {
			this.cell_index = cell_index;
			this.cell_title = cell_title;
			this.cell_subtitle = cell_subtitle;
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
	 * Runs the socket request off the main thread; its only output is one message to
	 * loadingHandler and, on success, a new obd_list.
	 */
	class OBDSettingsThread extends Thread{
		@Override
		public void run() {
			Message msg;
			// obd setting menu list 요청
			int ret = dataManager.getManagerSocket().OBD_get_setting_menu_list(OBD_SETTINGS_PAGE_INDEX ,dataManager.get_obd_setting(2));
			// onDestroy may have released the handler meanwhile
			Handler handler = loadingHandler;
			if(handler == null) return;
			// A negative return from the request counts as failure; zero or more continues to read
			// the menu entries.
			if(ret < 0) {
				msg = handler.obtainMessage();
				msg.arg1 = LOADING_OBD_FAIL_END;
				handler.sendMessage(msg);
			} else {
				int obd_menu_count = 0;
				// menu count 가져오기
				obd_menu_count = dataManager.get_obd_menu_count(OBD_SETTINGS_PAGE_INDEX);
				// The array is sized from the count DataManager reports after the request, so a
				// count of zero gives a list with only the header and footer.
				obd_list = new String[obd_menu_count];

				//menu list 값 가져오기
				for(int i=0; i<obd_menu_count; i++) {
					obd_list[i] = dataManager.get_obd_menu(OBD_SETTINGS_PAGE_INDEX,i);
				}				
				msg = handler.obtainMessage();
				msg.arg1 = LOADING_OBD_END;
				handler.sendMessage(msg);
			}
		}
	}
}
