/*
 * Runs the OBD settings page with index 7. On create it shows a loading dialog that cannot be
 * cancelled and starts a worker thread. That thread asks the socket for this page's menu list,
 * passing the value chosen on page 6, copies the entries into obd_list and posts the outcome to
 * loadingHandler. On success the handler builds a list of a header row, one toggle row per entry
 * and a footer row; on failure it shows a dialog that closes the screen. The toggles and the next
 * button share the selection in g_obd_selected, and result codes 100 and 101 from the next page
 * are passed back to this page's caller.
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

public class OBDSettings8Activity extends Activity {
	
	/**
	 * Shared singleton that holds the OBD titles, menus and chosen settings, all looked up by page
	 * index.
	 */
	private DataManager dataManager = DataManager.getInstance();
	private Context context;
	
	private Dialog custom_Dialog;
	private Dialog custom_loading_Dialog;
	
	private RelativeLayout btn_view;
	private Button btn_back;
	private Button btn_settings_prev;
	private Button btn_settings_next;
	private TextView textview_obd_settings_title;
	
	/**
	 * Index into obd_list of the chosen option, or -1 when none is chosen. Its list row is one
	 * higher because row 0 is the header.
	 */
	private int g_obd_selected = -1;
	
	private ListView listview_obd_settings;
	private ArrayList<CELL_INFO> obd_settings_list;
	/**
	 * Written by the worker thread before it posts LOADING_OBD_END, and read by make_data only
	 * after that message arrives.
	 */
	private String [] obd_list;
	
	/**
	 * The previous page's setting is read at this index minus one, so at 6.
	 */
	private final int OBD_SETTINGS_PAGE_INDEX = 7;
	
	/**
	 * Carried in Message.arg1 from the worker thread to loadingHandler.
	 */
	private final int LOADING_OBD_END = 10;
	private final int LOADING_OBD_FAIL_END = 11;
	
	private Handler loadingHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_settings_obd);
		
		context = this;
		// Views must be looked up before setListener attaches to them. initLoading must create
		// loadingHandler before the thread starts, or the thread finds it null and quietly drops
		// the result.
		loadResources();
		setListener();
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
    	if (custom_loading_Dialog != null) {
    		custom_loading_Dialog.dismiss();
    	}
    	
    	// Dropping queued messages here means a load result that arrives after destroy is never
    	// applied; one that arrives while paused still shows.
    	if(loadingHandler != null) {
        	loadingHandler.removeCallbacksAndMessages(null);
        	loadingHandler = null;
        }
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        
    	if (custom_Dialog != null) {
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
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
		// Request code 0 is the one used when opening the next page below.
		if (requestCode == 0) { // OBDSettings9Activity
			if (resultCode == 100) { // 초기화면
				// Passing the same code to setResult lets this page's caller react to it as well;
				// any other result code leaves this page open.
				setResult(100);
				finish();
			} else if (resultCode == 101) { // OBD SETTING
				setResult(101);
				finish();
			}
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
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_settings_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_settings_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (g_obd_selected == -1) {
					// The title is cut before its last "(" to drop that suffix. The title must
					// contain "(", since lastIndexOf returns -1 otherwise and substring(0, -1)
					// throws.
					String tmpTitle = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("));
					String tmpMsg = tmpTitle + " " + getString(R.string.obd_retry_msg);
					// msgflag 1 keeps this screen open after OK, so the user can pick an option
					// and try again.
					FailDialog(1, tmpTitle, tmpMsg);
				} else {
					// The choice is stored before the next page starts, so the next page can read
					// it from dataManager.
					dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);
					
					Intent intent = new Intent(context, OBDSettings9Activity.class);
					startActivityForResult(intent, 0);
				}
			}
		});
		
		// Row clicks do nothing, so a selection can only come from the toggles.
		listview_obd_settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	private void initLoading() {
		LoadingDialog();
		
		// Built on the main thread in onCreate, so messages run where views may be touched.
		// Returning false lets the Handler's own no-op handleMessage run afterwards.
		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
					case LOADING_OBD_END: {
						// The list is filled before the dialog is dismissed, so the user never
						// sees an empty list.
						make_data();
						custom_loading_Dialog.dismiss();
					}
					break;

					case LOADING_OBD_FAIL_END: {
						custom_loading_Dialog.dismiss();
						// msgflag 0 makes the OK button finish the activity.
						FailDialog(0, getString(R.string.obd_settings), dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("(")) + getString(R.string.obd_load_fail));
					}
					break;

					default:
					break;
				}
				
				return false;
			}
		});
	}
	
	/**
	 * One list row. type 0 is the header, 1 the footer, 2 a detail row with subtitle, and 3 a
	 * toggle row; cell_index is the entry's index in obd_list, or -1 for header and footer.
	 */
	public static final class CELL_INFO {
		private int cell_index;
		private String cell_title;
		private String cell_subtitle;
		private int type;
		
		CELL_INFO (int cell_index, String cell_title, String cell_subtitle, int type) {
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
	
	private void make_data() {
		obd_settings_list = new ArrayList<CELL_INFO>();
		
		// For example, three menu entries give rows 0 to 4, with entry i at row i + 1 and the
		// footer at row 4.
		obd_settings_list.add(new CELL_INFO(-1, "", "", 0));
		
		for (int i=0; i<obd_list.length; i++) {
			obd_settings_list.add(new CELL_INFO(i, obd_list[i], "", 3));
		}
		
		obd_settings_list.add(new CELL_INFO(-1, "", "", 1));
		
		OBDSettingsAdapter obdSettingsAdapter = new OBDSettingsAdapter(context, R.layout.listview_obd_settings_toggle, obd_settings_list);
		listview_obd_settings.setAdapter(obdSettingsAdapter);
	}
	
	//리스트 안에 객체(object) -- 어댑터(Adapter) - 리스트뷰(ListView) -- 뷰(View)
	class OBDSettingsAdapter extends ArrayAdapter<CELL_INFO> {
		private ArrayList<CELL_INFO> thisArrayList;
		private CELL_INFO thisCell;
		private Context context;
		
		public OBDSettingsAdapter (Context context, int textViewResourceId, ArrayList<CELL_INFO> objects) {
			super(context, textViewResourceId, objects);
			thisArrayList = objects;
			this.context = context;
		}
		
		/**
		 * A new view is inflated on every call, so convertView is reused only when the type
		 * matches none of the four cases.
		 */
		private View getInflaterView(View view, int type){
			View v = view;
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (type == 0) {
				v = vi.inflate(R.layout.listview_obd_header, null);
			} else if (type == 1) {
				v = vi.inflate(R.layout.listview_obd_footer, null);
			} else if (type == 2) {
				v = vi.inflate(R.layout.listview_obd_settings_detail, null);
			} else if (type == 3) {
				v = vi.inflate(R.layout.listview_obd_settings_toggle, null);
			}
			return v;
		}
		
		@Override
		public View getView (final int position, View convertView, final ViewGroup parent) {
			// thisCell is overwritten on every getView call and only holds the row currently being
			// drawn.
			thisCell = getItem(position);
			
			View v = getInflaterView(convertView, thisCell.get_type());
			
			TextView menu_title = (TextView) v.findViewById(R.id.menu_title);
			menu_title.setText(thisCell.get_cell_title());
			
			if (thisCell.get_type() == 2) {
				TextView menu_subtitle = (TextView) v.findViewById(R.id.menu_subtitle);
				menu_subtitle.setText(thisCell.get_cell_subtitle());
			} else if (thisCell.get_type() == 3) {
				ToggleButton menu_toggle = (ToggleButton) v.findViewById(R.id.menu_toggle);
				
				// A lone option is selected automatically, so next works without a tap.
				if (obd_list.length == 1) {
					g_obd_selected = 0;
					menu_toggle.setChecked(true);
				}
				
				// For example, with g_obd_selected 1, row 2 is drawn checked.
				if (position == g_obd_selected + 1) {
					menu_toggle.setChecked(true);
				}
				
				// The tag keeps the row position for the listener. The listener is attached after
				// setChecked, so drawing the row does not fire it.
				menu_toggle.setTag(position);
				menu_toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						// Both checking and unchecking make this row the selection. The redraw
						// then inflates fresh views, so only the selected row shows as checked.
						int select_position = (int)buttonView.getTag();
						g_obd_selected = select_position - 1;
						OBDSettingsAdapter.this.notifyDataSetChanged();
					}
				});
			}
			
			return v;
		}
	}
	
	class OBDSettingsThread extends Thread {
		public void run() {
			// Blocking socket call kept off the main thread; a negative result means failure.
			int r = dataManager.getManagerSocket().OBD_get_setting_menu_list(OBD_SETTINGS_PAGE_INDEX, dataManager.get_obd_setting(OBD_SETTINGS_PAGE_INDEX - 1));
			// onDestroy may have released the handler meanwhile
			Handler handler = loadingHandler;
			if (handler == null) {
				return;
			}
			
			if (r < 0) { //error
				Message message = handler.obtainMessage();
				message.arg1 = LOADING_OBD_FAIL_END;
				handler.sendMessage(message);
			} else {
				// If the count is 0, only the header and footer appear and next keeps showing the
				// retry message.
				int t_obd_menu_count = dataManager.get_obd_menu_count(OBD_SETTINGS_PAGE_INDEX);
				
				obd_list = new String[t_obd_menu_count];
				
				for (int i=0; i<t_obd_menu_count; i++) {
					obd_list[i] = dataManager.get_obd_menu(OBD_SETTINGS_PAGE_INDEX, i);
				}
				
				Message message = handler.obtainMessage();
				message.arg1 = LOADING_OBD_END;
				handler.sendMessage(message);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
    private void LoadingDialog() {
		// Any earlier loading dialog is dismissed so only one is shown at a time.
		if (custom_loading_Dialog != null) {
			custom_loading_Dialog.dismiss();
		}
		
		custom_loading_Dialog = new Dialog(context, 7, new Dialog.onClickCustomButton() {
			@Override
			public void onClickButton(final int btnIndex) {
			}
		});
		
		custom_loading_Dialog.setMsg(getString(R.string.popup_loading));
		custom_loading_Dialog.setCancelable(false);
		// The progress bar is set to zero and is not updated again on this page; the dialog only
		// closes when the handler dismisses it.
		custom_loading_Dialog.setProgressBarMax();
		custom_loading_Dialog.setProgressBar(0);
		custom_loading_Dialog.show();
	}
	
	//msgflag 1: 메세지에 따라 화면 closing X
	@SuppressWarnings("deprecation")
    private void FailDialog(final int msgflag, final String title, final String msg) {
		// Replacing the dialog dismisses any earlier one first, so they never stack.
		if (custom_Dialog != null) {
			custom_Dialog.dismiss();
		}
		
		custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton() {
			@Override
			public void onClickButton(final int btnIndex) {
				// Only button index 2 does anything. It closes the dialog and, with msgflag 0,
				// also closes the screen.
				if (btnIndex == 2) {
					custom_Dialog.dismiss();
					if (msgflag == 0) {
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
}
