/*
 * Builds one step of the OBD settings flow. It shows a loading dialog, fetches this page's option
 * list on a worker thread and lists the options as toggle rows, or shows a tank-size input row
 * instead. onCreate creates the handler before starting OBDSettingsThread, which fills obd_list
 * and then posts a message so make_data builds the rows on the main thread. The toggles and the
 * next button share g_obd_selected. Next checks the choice, stores it under page index 5 and opens
 * OBDSettings7Activity for a result, and the result codes 100 and 101 are passed back up so the
 * earlier pages close too.
 */
package com.ixderia.iroad;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class OBDSettings6Activity extends Activity {
	private DataManager dataManager = DataManager.getInstance();
	private Context context;
	private String[] obd_list;
	/**
	 * Index into obd_list of the chosen option, or -1 while nothing is chosen. List positions are
	 * one higher because row 0 is the header.
	 */
	private int g_obd_selected = -1;
	
	private EditText listview_edit;
	private ListView listview_obd_settings;
	/**
	 * Rows in display order: a header (type 0), then option toggles (type 3) or a single tank-size
	 * edit row (type 4), then a footer (type 1).
	 */
	private ArrayList<CELL_INFO> obd_settings_list;
	
	private Button btn_back;
	private Button btn_settings_prev;
	private Button btn_settings_next;
	private TextView textview_obd_settings_title;
	
	private RelativeLayout btn_view;
	private Dialog custom_loading_Dialog, custom_Dialog;
	
	/**
	 * One index serves the page title, the menu lookup and the saved setting. The server request
	 * is keyed by the setting saved at index 4 on the previous page.
	 */
	private final int OBD_SETTINGS_PAGE_INDEX = 5;
	/**
	 * These codes travel in Message.arg1, not in what, and the handler switches on arg1.
	 */
	private final int LOADING_OBD_END = 10;
	private final int LOADING_OBD_FAIL_END = 11;
	
	private Handler loadingHandler = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	// requestWindowFeature must run before setContentView, or the platform throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.activity_settings_obd);
    	
    	context = this;
    	
    	// loadResources must come first because setListener attaches to the views it looks up.
    	// initLoading must run before the thread starts, because the thread reads loadingHandler
    	// once its request returns.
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
		// Drops pending loading results, so make_data and the fail dialog do not run after the
		// page is destroyed. A pause keeps them, so the load's result shows on return.
		if (loadingHandler != null) {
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 0 comes from the next button. Codes 100 and 101 are forwarded so every page
		// in the chain finishes; any other result leaves this page open.
		if (requestCode == 0) {
			if (resultCode == 100) {
				setResult(100);
				finish();				
			} else if (resultCode == 101) {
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
		
		btn_view = (RelativeLayout)findViewById(R.id.btn_view);
		btn_view.setVisibility(View.VISIBLE);
		
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_settings_prev = (Button)findViewById(R.id.btn_settings_prev);
		btn_settings_next = (Button)findViewById(R.id.btn_settings_next);
		
		textview_obd_settings_title = (TextView)findViewById(R.id.textview_obd_settings_title);
		// With KOBD selected and setting 3 equal to the gasoline or diesel string, the page asks
		// for a tank size, so it shows that title instead of the server's.
		if (dataManager.get_obd_setting(1).equalsIgnoreCase("KOBD")) {
			if (dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_gasoline)) || dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_diesel))) {
				textview_obd_settings_title.setText(getString(R.string.obd_tanksize));
			} else {
				textview_obd_settings_title.setText(dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX));																		
			}
		} else {
			textview_obd_settings_title.setText(dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX));
		}
		listview_obd_settings = (ListView)findViewById(R.id.listview_obd_settings);
	}
	
	private void setListener() {
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btn_settings_prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_settings_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (g_obd_selected == -1) {
					// The dialog title is the page title cut before its last "(", so a title such
					// as "Fuel (2)" gives "Fuel ".
					String err_title = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("));
					String err_msg = err_title + " " + getString(R.string.obd_retry_msg);
					
					FailDialog(1, err_title, err_msg);
				} else {
					
					if (dataManager.get_obd_setting(1).equalsIgnoreCase("KOBD")) {					
						if (dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_gasoline)) || dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_diesel))) {
							
							// getChildAt counts only visible rows, so child 1 is the edit row
							// right after the header while the list sits at the top.
							listview_edit = (EditText)listview_obd_settings.getChildAt(1).findViewById(R.id.menu_title);
							
							// The accepted tank size is 1 to 99: empty or 0 asks for input, and
							// 100 or more gets the edit-fail message.
							if (listview_edit.getText().toString().length() == 0 || Integer.parseInt(listview_edit.getText().toString()) == 0) {
								String err_title = textview_obd_settings_title.getText().toString().split("\\(")[0];
								String err_msg = getString(R.string.obd_input_tanksize);
								FailDialog(1, err_title, err_msg);
							} else if (Integer.parseInt(listview_edit.getText().toString()) >= 100) {
								String err_title = textview_obd_settings_title.getText().toString().split("\\(")[0];
								String err_msg = getString(R.string.obd_tanksize_edit_fail);
								FailDialog(1, err_title, err_msg);
							} else {
								// The tank size is appended after a ";", so an option "A" with
								// input 45 is stored as "A;45". make_data set g_obd_selected to 0
								// here, so the first option is used.
								dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected] + ";" + listview_edit.getText().toString());
								
								Intent intent = new Intent(context, OBDSettings7Activity.class);
								startActivityForResult(intent, 0);								
							}
						} else {
							dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);
							
							Intent intent = new Intent(context, OBDSettings7Activity.class);
							startActivityForResult(intent, 0);
						}
					} else {
						dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);
						
						Intent intent = new Intent(context, OBDSettings7Activity.class);
						startActivityForResult(intent, 0);
					}
				}
			}

		});
		
		// Clicking a row does nothing; only the toggles inside rows change the selection.
		listview_obd_settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	private void initLoading() {
		
		LoadingDialog();
		
		// The handler is created on the main thread in onCreate, so handleMessage runs there and
		// may touch views and dialogs.
		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				
				switch (msg.arg1) {
				case LOADING_OBD_END:
					// The rows are built before the loading dialog is dismissed, so the list is
					// filled when the dialog goes away.
					make_data();
					
					custom_loading_Dialog.dismiss();
					break;
					
				case LOADING_OBD_FAIL_END:
					custom_loading_Dialog.dismiss();
					
					String err_title = getString(R.string.obd_settings);
					String err_msg = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("(")) + getString(R.string.obd_load_fail);
					// Status 0 makes the OK button finish the activity, so a failed load closes
					// this page.
					FailDialog(0, err_title, err_msg);
					break;					
				}
				
				return false;
			}
		});
	}
	
	class OBDSettingsThread extends Thread {
		public void run() {
			// This is a blocking call on the worker thread, and a negative return means the load
			// failed.
			int retVal = dataManager.getManagerSocket().OBD_get_setting_menu_list(OBD_SETTINGS_PAGE_INDEX, dataManager.get_obd_setting(OBD_SETTINGS_PAGE_INDEX - 1));
			// onDestroy may have released the handler meanwhile
			Handler handler = loadingHandler;
			if (handler == null) {
				return;
			}
			if (retVal < 0) {
				Message msg = handler.obtainMessage();
				msg.arg1 = LOADING_OBD_FAIL_END;
				handler.sendMessage(msg);
			} else {
				int menu_count = dataManager.get_obd_menu_count(OBD_SETTINGS_PAGE_INDEX);
				// obd_list is filled completely before the message is sent, so make_data reads the
				// full array.
				obd_list = new String[menu_count];
				for (int index = 0; index < menu_count; index++) {
					obd_list[index] = dataManager.get_obd_menu(OBD_SETTINGS_PAGE_INDEX, index);
				}
				
				Message msg = handler.obtainMessage();
				msg.arg1 = LOADING_OBD_END;
				handler.sendMessage(msg);
			}
		}
	}
	
	private void make_data() {
		
		obd_settings_list = new ArrayList<CELL_INFO>();
		// The header is added first and the footer last, so option i sits at list position i + 1.
		obd_settings_list.add(new CELL_INFO(-1, "", "", 0));
		
		if (dataManager.get_obd_setting(1).equalsIgnoreCase("KOBD")) {					
			// Gasoline and diesel get a tank size input row instead of the option list
			if (dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_gasoline)) || dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_diesel))) {
				obd_settings_list.add(new CELL_INFO(-1, "", "", 4));
				// The tank-size page has no option to pick, so the selection is preset to 0 to
				// pass the next button's -1 check.
				g_obd_selected = 0;
			} else {
				for (int index = 0; index < obd_list.length; index++) {
					obd_settings_list.add(new CELL_INFO(index, obd_list[index], "", 3));
				}
			}
		} else {
			for (int index = 0; index < obd_list.length; index++) {
				obd_settings_list.add(new CELL_INFO(index, obd_list[index], "", 3));
			}
		}
		obd_settings_list.add(new CELL_INFO(-1, "", "", 1));

		OBDSettingsAdapter obdSettingsAdapter = new OBDSettingsAdapter(context, R.layout.listview_obd_settings_toggle, obd_settings_list);
		listview_obd_settings.setAdapter(obdSettingsAdapter);
	}
	
	/**
	 * Shows each CELL_INFO with the layout chosen by its type and keeps the toggle states in step
	 * with g_obd_selected.
	 */
	class OBDSettingsAdapter extends ArrayAdapter<CELL_INFO> {
		private Context context;
		private CELL_INFO thisCell;
		private ArrayList<CELL_INFO> thisArrayList;
		
		public OBDSettingsAdapter(Context _context, int _resId, ArrayList<CELL_INFO> _thisArrayList) {
			super(_context, _resId, _thisArrayList);
			thisArrayList = _thisArrayList;
			context = _context;
		}

		@SuppressLint("InflateParams")
		private View getInflaterView(View v, final int type) {
			
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (type == 0) {
				v = vi.inflate(R.layout.listview_obd_header, null);
			} else if (type == 1) {
				v = vi.inflate(R.layout.listview_obd_footer, null);
			} else if (type == 2) {
				v = vi.inflate(R.layout.listview_obd_settings_detail, null);
			} else if (type == 3) {
				v = vi.inflate(R.layout.listview_obd_settings_toggle, null);
			} else if (type == 4) {
				v = vi.inflate(R.layout.listview_obd_settings_edit, null);
			}
			
			return v;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			thisCell = getItem(position);
			
			// getInflaterView inflates a fresh view for types 0 to 4, so recycled views are not
			// reused and each row is rebuilt from g_obd_selected.
			v = getInflaterView(v, thisCell.get_type());
			
			if (thisCell.get_type() == 2) {
				TextView menu_title = (TextView)v.findViewById(R.id.menu_title);
    			menu_title.setText(thisCell.get_cell_title());
    			
    			TextView menu_subtitle = (TextView)v.findViewById(R.id.menu_subtitle);
    			menu_subtitle.setText(thisCell.get_cell_subtitle());
    			
			} else if (thisCell.get_type() == 3) {
				TextView menu_title = (TextView)v.findViewById(R.id.menu_title);
    			menu_title.setText(thisCell.get_cell_title());
    			
    			ToggleButton menu_toggle = (ToggleButton)v.findViewById(R.id.menu_toggle);
    			
    			// A list with a single option selects it automatically.
    			if (obd_list.length == 1) {
    				g_obd_selected = 0;
    				menu_toggle.setChecked(true);    				
    			}
    			// The checked state is set before the listener is attached, so building the row
    			// does not fire onCheckedChanged.
    			if (position == g_obd_selected + 1) menu_toggle.setChecked(true);
    			menu_toggle.setTag(position);
    			
    	        menu_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	    	        	// The tag holds the list position, so position 3 gives g_obd_selected 2.
	    	        	// isChecked is not read, and notifyDataSetChanged rebuilds every row so
	    	        	// only the chosen toggle shows checked.
	    	        	final int select_position = (Integer)buttonView.getTag();
    	        		
    	        		g_obd_selected = select_position - 1;	

    	        		OBDSettingsAdapter.this.notifyDataSetChanged();
	    	        }
	            });
    	        
			} else if (thisCell.get_type() == 4) {
				// The next button reads the text again from the visible child, so this assignment
				// only gives the hint a target.
				listview_edit = (EditText)v.findViewById(R.id.menu_title);
				listview_edit.setHint(getString(R.string.obd_tanksize_edit));		
					
			}
			
			return v;
		}
	}
	
	/**
	 * Replaces any earlier loading dialog. It cannot be cancelled, so it stays up until the
	 * handler dismisses it after the load.
	 */
	private void LoadingDialog() {
		
		if (custom_loading_Dialog != null) custom_loading_Dialog.dismiss();
		
		custom_loading_Dialog = new Dialog(context, 7, new Dialog.onClickCustomButton() {
			@Override
			public void onClickButton(int id) {
			}
		});

    	custom_loading_Dialog.setMsg(getString(R.string.popup_loading));
    	custom_loading_Dialog.setCancelable(false);
    	custom_loading_Dialog.setProgressBarMax();
    	custom_loading_Dialog.setProgressBar(0);
    	custom_loading_Dialog.show();
	}
	
	/**
	 * Status 0 finishes the activity when button 2 is pressed, while status 1 only closes the
	 * dialog. An earlier dialog is dismissed first so only one shows, and onPause dismisses it as
	 * well.
	 */
	private void FailDialog(final int status, String _title, String _msg) {
		
		if (custom_Dialog != null) custom_Dialog.dismiss();
		
		custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton() {
			@Override
			public void onClickButton(int id) {
				if (id == 2) {
					custom_Dialog.dismiss();
					
					if (status == 0) finish();
				}
			}
		});
		
    	custom_Dialog.setTitle(_title);
    	custom_Dialog.setMsg(_msg);
    	custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
    	custom_Dialog.setCancelable(false);
    	custom_Dialog.show();
	}
	
	/**
	 * A row descriptor that never changes after it is built. cell_index is the option index, or -1
	 * for the header, footer and edit rows. type picks the layout in getInflaterView: 0 header, 1
	 * footer, 2 detail, 3 toggle, 4 edit.
	 */
	public static final class CELL_INFO {
		private int cell_index;
		private String cell_title;
        private String cell_subtitle;
		private int type;
        
        CELL_INFO(int _cell_index, String _cell_title, String _cell_subtitle, int _type) {
        	cell_index = _cell_index;
            cell_title = _cell_title;
            cell_subtitle = _cell_subtitle;
            type = _type;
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
}
