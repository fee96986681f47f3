/*
 * Runs one page of a multi-page OBD setup flow: it loads that page's menu entries, lets the user
 * pick one or type an engine number, and stores the result in DataManager before moving on.
 * onCreate shows a blocking loading dialog, then starts OBDSettingsThread, which fetches the menu
 * over the manager socket, copies it into obd_list and posts arg1 LOADING_OBD_END or
 * LOADING_OBD_FAIL_END to loadingHandler. On the main thread the handler either builds the header,
 * row and footer cells with make_data or shows a failure dialog whose OK finishes the page. Toggle
 * rows write g_obd_selected, and the next button validates it, saves the choice under
 * OBD_SETTINGS_PAGE_INDEX and opens OBDSettings6Activity for a result.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class OBDSettings5Activity extends Activity {

	/**
	 * Singleton shared with the worker thread; it holds the page titles, the settings chosen on
	 * earlier pages, the menus and the socket.
	 */
	private DataManager dataManager = DataManager.getInstance();
	
	private Context context;

	private ListView listview_obd_settings;
	private ArrayList<CELL_INFO> obd_settings_list;
	
	private RelativeLayout btn_view;
	private TextView textview_obd_settings_title;
	
	private Button btn_back;
	private Button btn_settings_prev;
	private Button btn_settings_next;
	private Dialog custom_Dialog;
	private Dialog custom_loading_Dialog;
	
	/**
	 * Written by the worker thread before it posts LOADING_OBD_END, so make_data and the adapter
	 * may read it only after that message; until then it is null.
	 */
	private String[] obd_list;
	
	/**
	 * Index into obd_list of the chosen entry, or -1 when none is chosen. List positions are one
	 * higher because of the header cell, so the row at position p selects entry p-1.
	 */
	private int g_obd_selected = -1;
	/**
	 * Page key passed to every DataManager title, menu and setting call on this page.
	 */
	private final int OBD_SETTINGS_PAGE_INDEX = 4;
	
	/**
	 * Codes carried in Message.arg1 from the worker thread to loadingHandler.
	 */
	private final int LOADING_OBD_END = 10;
	private final int LOADING_OBD_FAIL_END = 11;

	/**
	 * Set in getView when the input cell is drawn; the next button re-reads it from the list's
	 * second child before use.
	 */
	private EditText listview_edit;
	
	/**
	 * Created in initLoading and nulled in onDestroy; a null value tells the worker thread not to
	 * post.
	 */
	private Handler loadingHandler = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_settings_obd);

		context = this;
		
		// Layout 자원 설정
		loadResources();
		// Listener 설정
		setListener();
		// Loading 설정
		initLoading();
		
		// Started after initLoading, so loadingHandler already exists when the worker thread may
		// post.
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
		
		if (custom_loading_Dialog != null)
			custom_loading_Dialog.dismiss();
		
		// Dropping queued messages and the handler keeps make_data and FailDialog from running
		// after the page is destroyed (a pause keeps them, so the load's result shows on
		// return); the worker checks for null before posting.
		if (loadingHandler != null) {
			loadingHandler.removeCallbacksAndMessages(null);
			loadingHandler = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (custom_Dialog != null)
			custom_Dialog.dismiss();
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
		
		// Request 0 is OBDSettings6Activity; results 100 and 101 are passed back and close this
		// page too, so the whole chain unwinds. Any other result leaves this page open.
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
		// The title is expected to contain "("; dialogs later use the text before the last "(",
		// e.g. "A (B)" gives "A ".
		textview_obd_settings_title.setText(dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX));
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
					String strTitle = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("));
					String strMsg = strTitle + " " + getString(R.string.obd_retry_msg);
					
					FailDialog(1, strTitle, strMsg);
					
				} else {
					// In the KOBD gasoline or diesel case make_data placed a single input cell at
					// position 1 and set g_obd_selected to 0. getChildAt(1) is that cell while the
					// header is the first visible child.
					if (dataManager.get_obd_setting(1).equalsIgnoreCase("KOBD")) {
						if (dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_gasoline)) || dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_diesel))) {
							listview_edit = (EditText) listview_obd_settings.getChildAt(1).findViewById(R.id.menu_title);
							
							// An empty entry or the value 0 is rejected before the range check.
							if (listview_edit.getText().toString().length() == 0 || Integer.parseInt(listview_edit.getText().toString()) == 0) {
								FailDialog(
										1,
										textview_obd_settings_title.getText().toString().split("\\(")[0],
										getString(R.string.obd_input_engine)
								);
								
							} else {
								// Accepts 1 to 9999; for example, "1500" is stored as obd_list[0]
								// + ";1500".
								if (Integer.parseInt(listview_edit.getText().toString()) >= 10000) {
									FailDialog(
											1,
											textview_obd_settings_title.getText().toString().split("\\(")[0],
											getString(R.string.obd_engine_edit_fail)
									);
									
								} else {
									dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected] + ";" + listview_edit.getText().toString());
									Intent intent = new Intent(context, OBDSettings6Activity.class);
									startActivityForResult(intent, 0);
								}
							}
							
						} else {
							// Stores the chosen menu string alone, with no number appended.
							dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);
							Intent intent = new Intent(context, OBDSettings6Activity.class);
							startActivityForResult(intent, 0);
						}
					
					} else {
						dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);
						Intent intent = new Intent(context, OBDSettings6Activity.class);
						startActivityForResult(intent, 0);
					}
				}
			}
		});
		
		// Does nothing; selection happens through the toggle buttons inside each row.
		listview_obd_settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	private void initLoading() {
		LoadingDialog();
		
		// Built on the main thread, so make_data and the dialogs run there even though the worker
		// thread sends the message.
		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case LOADING_OBD_END:
					make_data();
					custom_loading_Dialog.dismiss();
					break;
					
				case LOADING_OBD_FAIL_END:
					custom_loading_Dialog.dismiss();
					// Status 0 makes the dialog's OK button finish the page, since there is
					// nothing to choose.
					FailDialog(
							0,
							getString(R.string.obd_settings),
							dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("(")) + getString(R.string.obd_load_fail)
					);
					break;
				}
				
				return false;
			}
		});
	}
	
	class OBDSettingsThread extends Thread {
		@Override
		public void run() {
			// Blocking socket call, kept off the main thread; a negative return means the load
			// failed.
			int ret = dataManager.getManagerSocket().OBD_get_setting_menu_list(OBD_SETTINGS_PAGE_INDEX, dataManager.get_obd_setting(3));
			if (ret < 0) {
				// onDestroy may already have released the handler
				Handler handler = loadingHandler;
				if (handler == null)
					return;
				Message message = handler.obtainMessage();
				message.arg1 = LOADING_OBD_FAIL_END;
				
				handler.sendMessage(message);
				
			} else {
				int count = dataManager.get_obd_menu_count(OBD_SETTINGS_PAGE_INDEX);
				// A count of 0 leaves an empty array, so the list shows only the header and
				// footer.
				obd_list = new String[count];
				for (int i = 0; i < count; i++) {
					obd_list[i] = dataManager.get_obd_menu(OBD_SETTINGS_PAGE_INDEX, i);
				}
				
				Handler handler = loadingHandler;
				if (handler == null)
					return;
				Message message = handler.obtainMessage();
				message.arg1 = LOADING_OBD_END;
				
				handler.sendMessage(message);
			}
		}
	}
	
	private void make_data() {
		// Resulting positions: 0 is the header, 1 to n are the content cells, and the last one is
		// the footer; this is the offset g_obd_selected+1 relies on.
		obd_settings_list = new ArrayList<CELL_INFO>();

		// cell types: 0 header, 1 footer, 2 detail, 3 toggle, 4 input
		obd_settings_list.add(new CELL_INFO(-1, "", "", 0));
		
		if (!dataManager.get_obd_setting(1).equalsIgnoreCase("KOBD")) {
			for (int i=0; i<obd_list.length; i++)
				obd_settings_list.add(new CELL_INFO(i, obd_list[i], "", 3));
			
		} else {
			if (dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_gasoline)) || dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_diesel))) {
				// The input cell has no menu index, so g_obd_selected is forced to 0; the next
				// button then passes its -1 check and saves obd_list[0] with the typed number.
				obd_settings_list.add(new CELL_INFO(-1, "", "", 4));
				g_obd_selected = 0;
				
			} else {
				for (int i=0; i<obd_list.length; i++)
					obd_settings_list.add(new CELL_INFO(i, obd_list[i], "", 3));
			}
		}
		
		obd_settings_list.add(new CELL_INFO(-1, "", "", 1));

		// The layout id is only for the superclass, because getView inflates a layout for each
		// cell type.
		OBDSettingsAdapter obdSettingsAdapter = new OBDSettingsAdapter(context, R.layout.listview_obd_settings_toggle, obd_settings_list);
		listview_obd_settings.setAdapter(obdSettingsAdapter);
	}

	private void LoadingDialog() {
		if (custom_loading_Dialog != null) {
			custom_loading_Dialog.dismiss();
		}
		
		// Non-cancelable with an empty callback, so it stays up until loadingHandler or onDestroy
		// dismisses it.
		custom_loading_Dialog = new Dialog(context, 7, new Dialog.onClickCustomButton() {
			public void onClickButton(int value) {
			}
		});

		custom_loading_Dialog.setMsg(getString(R.string.popup_loading));
		custom_loading_Dialog.setCancelable(false);
		custom_loading_Dialog.setProgressBarMax();
		custom_loading_Dialog.setProgressBar(0);
		custom_loading_Dialog.show();
	}
	
	/**
	 * Replaces any open message dialog. A callback value of 2 dismisses it, and status 0 also
	 * finishes the page.
	 */
	private void FailDialog(final int status, String strTitle, String strmsg) {
		if (custom_Dialog != null) {
			custom_Dialog.dismiss();
		}
		
		custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton() {
			public void onClickButton(int value) {
				if (value == 2) {
					custom_Dialog.dismiss();

					if (status == 0) {
						finish();
					}
					
					if (dataManager.get_obd_setting(1).equalsIgnoreCase("KOBD")) {
						
					}
				}
			}
		});

		custom_Dialog.setTitle(strTitle);
		custom_Dialog.setMsg(strmsg);
		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
		custom_Dialog.setCancelable(false);
		custom_Dialog.show();
	}
	
	/**
	 * Immutable row model; index is -1 for the header, footer and input cells, and type chooses
	 * the layout in getInflaterView.
	 */
	public static final class CELL_INFO {
		private int cell_index;
		private String cell_title;
		private String cell_subtitle;
		private int type;
		
		CELL_INFO(int index, String title, String subtitle, int type) {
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
	
	class OBDSettingsAdapter extends ArrayAdapter<CELL_INFO> {
		private Context context;
		private ArrayList<CELL_INFO> thisArrayList;
		private CELL_INFO thisCell;
		
		public OBDSettingsAdapter(Context context, int textViewResourceId, ArrayList<CELL_INFO> objects) {
			super(context, textViewResourceId, objects);
			this.thisArrayList = objects;
			this.context = context;
		}
		
		/**
		 * Inflates a new view on every call and does not reuse convertView; a type outside 0 to 4
		 * returns convertView unchanged.
		 */
		private View getInflaterView(View view, int type) {
			View result = view;
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (type == 0) {
				result = vi.inflate(R.layout.listview_obd_header, null);
				
			} else if (type == 1) {
				result = vi.inflate(R.layout.listview_obd_footer, null);
				
			} else if (type == 2) {
				result = vi.inflate(R.layout.listview_obd_settings_detail, null);
				
			} else if (type == 3) {
				result = vi.inflate(R.layout.listview_obd_settings_toggle, null);
				
			} else if (type == 4) {
				result = vi.inflate(R.layout.listview_obd_settings_edit, null);
			}
			
			return result;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The shared field is overwritten on each call, so it is valid only for the row being
			// built.
			thisCell = this.getItem(position);
			final View return_view = getInflaterView(convertView, thisCell.get_type());
			TextView title = null, subTitle = null;
			ToggleButton toggle = null;
			
			if (thisCell.get_type() == 2) {
				title = (TextView) return_view.findViewById(R.id.menu_title);
				title.setText(thisCell.get_cell_title());
				
				subTitle = (TextView) return_view.findViewById(R.id.menu_subtitle);
				subTitle.setText(thisCell.get_cell_subtitle());
				
			} else if (thisCell.get_type() == 3) {
				title = (TextView) return_view.findViewById(R.id.menu_title);
				title.setText(thisCell.get_cell_title());
				
				toggle = (ToggleButton) return_view.findViewById(R.id.menu_toggle);
				// With a single menu entry it is selected and checked without user action.
				if(obd_list.length == 1) {
					g_obd_selected = 0;
					toggle.setChecked(true);
				}
				
				// Offset by one for the header cell; rows are inflated unchecked, so only the
				// selected row is checked here.
				if (position == g_obd_selected+1) {
					toggle.setChecked(true);
				}
				
				// The tag carries the list position to the listener. The listener is attached
				// after setChecked, so the checks above do not trigger it.
				toggle.setTag(position);
				toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					// Any change, checking or unchecking, selects this row; notifyDataSetChanged
					// redraws every row, so the toggles act as a single choice.
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            int select_position = (Integer) buttonView.getTag();
			            g_obd_selected = select_position-1;
			            notifyDataSetChanged();
					}
				});
				
			} else if (thisCell.get_type() == 4) {
				// Points the shared field at this row's EditText, the field the next button reads
				// from.
				listview_edit = (EditText) return_view.findViewById(R.id.menu_title);
				
				listview_edit.setHint(getString(R.string.obd_engine_edit));
			}

			return return_view;
		}
	}
	
}
