/*
 * Loads one page of setting choices from a server on a background thread and shows them as a list
 * of toggle rows, one of which the user must pick before moving on. While the fetch runs, a
 * loading dialog that cannot be cancelled stays up. The thread fills obd_list and posts a code to
 * loadingHandler, which builds the list on success or shows a dialog that closes the screen on
 * failure. Toggle rows share g_obd_selected, and the next button stores the chosen entry and opens
 * the following settings screen. Result codes 100 and 101 from that screen are passed back to this
 * screen's caller.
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

public class OBDSettings7Activity extends Activity {

	/**
	 * Shared singleton that supplies the page title, the fetched menu entries and the stored
	 * settings read and written here.
	 */
	private DataManager dataManager = DataManager.getInstance();
	private Context context;

	private RelativeLayout btn_view;
	private Button btn_back;
	private Button btn_settings_prev;
	private Button btn_settings_next;
	private TextView textview_obd_settings_title;

	private ListView listview_obd_settings;
	private ArrayList<CELL_INFO> obd_settings_list;
	/**
	 * Written by the fetch thread before it posts the success message, then read on the UI thread
	 * by make_data and the adapter.
	 */
	private String[] obd_list;
	/**
	 * Index into obd_list, or -1 when nothing is chosen. List positions are one higher because of
	 * the header row, so position 3 means index 2.
	 */
	private int g_obd_selected = -1;

	// 환경설정 대기 팝업 관련
	private Dialog custom_loading_Dialog;
	/**
	 * Page slot used for the fetch, the title lookup and the stored setting.
	 */
	private final int OBD_SETTINGS_PAGE_INDEX = 6;
	/**
	 * Values carried in Message.arg1 from the fetch thread to loadingHandler.
	 */
	private final int LOADING_OBD_END = 10;
	private final int LOADING_OBD_FAIL_END = 11;
	/**
	 * Set by initLoading and cleared in onDestroy; the fetch thread treats null as "screen gone".
	 */
	private Handler loadingHandler = null;

	private Dialog custom_Dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로
		setContentView(R.layout.activity_settings_obd);
		context = this;

		// Views must be looked up before setListener attaches listeners to them.
		loadResources();

		setListener();

		// 대기 팝업 및 핸들러 초기화
		initLoading();

		// 환경설정 정보를 서버로부터 받아옴
		OBDSettingsThread obdSettingsThread = new OBDSettingsThread();
		// initLoading runs first because the thread reads loadingHandler and drops its result if
		// it is still null.
		obdSettingsThread.start();

	}

	// OBD 설정 메뉴 정보를 서버로 부터 받아오는 스레드입니다.
	class OBDSettingsThread extends Thread {
		@Override
		public void run() {
			int ret_value;
			// Blocking server call on this worker thread. A negative return means failure; the
			// setting stored at slot 5 is sent with the request.
			ret_value = dataManager.getManagerSocket().OBD_get_setting_menu_list(OBD_SETTINGS_PAGE_INDEX, dataManager.get_obd_setting(5));
			// 화면이 이미 종료되어 핸들러가 해제된 경우 결과를 전달하지 않음
			Handler handler = loadingHandler;
			if (handler == null) {
				return;
			}
			if (ret_value < 0) {
				Message message = handler.obtainMessage();
				message.arg1 = LOADING_OBD_FAIL_END;
				handler.sendMessage(message);
			} else {
				int obd_list_count = dataManager.get_obd_menu_count(OBD_SETTINGS_PAGE_INDEX);
				// With a count of zero the array is empty, and make_data then shows only the
				// header and footer rows.
				obd_list = new String[obd_list_count];

				for (int i = 0; i < obd_list_count; i++) {
					obd_list[i] = dataManager.get_obd_menu(OBD_SETTINGS_PAGE_INDEX, i);
				}

				Message message = handler.obtainMessage();
				message.arg1 = LOADING_OBD_END;
				handler.sendMessage(message);
			}
		}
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

		// Clearing the field tells a running fetch thread to drop its result instead of posting to
		// a destroyed screen. A pause keeps it, so the fetched list shows on return.
		if (loadingHandler != null) {
			// Passing null removes every queued message, so a result already posted is not handled
			// after destroy.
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

	/**
	 * 각 Activity 로 부터 넘어온 값을 받습니다.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 0 is the next settings screen. Its codes 100 and 101 are handed on to this
		// screen's caller, and this screen closes; other codes leave it open.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case 100:
				setResult(100);
				finish();
				break;

			case 101:
				setResult(101);
				finish();
				break;
			}
			break;
		}

	}

	/** 백 버튼이 눌러졌을 때를 처리합니다. */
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

		// OBD정보를 받아 설정할 수 있습니다.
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
				// The previous button only closes this screen, like the back button.
				finish();
			}
		});

		btn_settings_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a choice, the title is cut at its last "(", so "Fuel type(7)" becomes
				// "Fuel type". Status 1 keeps the screen open after OK.
				if (g_obd_selected == -1) {
					String currentString = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX);

					String title = currentString.substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX)
							.lastIndexOf("("));
					String msg = title + " " + getString(R.string.obd_retry_msg);
					FailDialog(1, title, msg);
				} else {
					// The chosen entry text is stored at this page's slot before the next screen
					// starts.
					dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);

					Intent intent = new Intent(context, OBDSettings8Activity.class);
					startActivityForResult(intent, 0);
				}
			}
		});

		listview_obd_settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}

		});
	}

	/**
	 * 환경설정 대기 팝업 및 핸들러 초기화 함수
	 */
	private void initLoading() {
		LoadingDialog();

		// OBD 설정 메뉴 정보가 얻어와졌을 때의 핸들러
		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Success builds the list before closing the loading dialog. Failure shows a
				// status-0 dialog whose OK button closes the screen.
				switch (msg.arg1) {
				case LOADING_OBD_END:
					make_data();
					custom_loading_Dialog.dismiss();
					break;

				case LOADING_OBD_FAIL_END:
					custom_loading_Dialog.dismiss();
					String currentString = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX);
					// Title만 따로 추출
					FailDialog(0, getString(R.string.obd_settings), currentString
							.substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("))
							+ getString(R.string.obd_load_fail));
					break;

				default:
					break;
				}
				// Returning false lets Handler's own handleMessage run after this callback.
				return false;
			}
		});

	}

	// OBD 항목 설정및 화면 출력
	private void make_data() {
		// Rows are a header (type 0), one toggle row (type 3) per entry carrying its index, and a
		// footer (type 1), so position equals entry index plus one.
		obd_settings_list = new ArrayList<CELL_INFO>();

		obd_settings_list.add(new CELL_INFO(-1, "", "", 0));
		for (int i = 0; i < obd_list.length; i++) {
			obd_settings_list.add(new CELL_INFO(i, obd_list[i], "", 3));
		}
		obd_settings_list.add(new CELL_INFO(-1, "", "", 1));

		// getView inflates by row type, so this layout id is not used for drawing.
		OBDSettingsAdapter obdSettingsAdapter = new OBDSettingsAdapter(context, R.layout.listview_obd_settings_toggle,
				obd_settings_list);
		listview_obd_settings.setAdapter(obdSettingsAdapter);
	}

	class OBDSettingsAdapter extends ArrayAdapter<CELL_INFO> {
		private ArrayList<CELL_INFO> thisArrayList;
		private Context context;
		/**
		 * Overwritten on every getView call; it holds only the row being drawn.
		 */
		private CELL_INFO thisCell;

		public OBDSettingsAdapter(Context context, int textViewResourceId, ArrayList<CELL_INFO> objects) {
			super(context, textViewResourceId, objects);
			thisArrayList = objects;
			this.context = context;
		}

		/**
		 * Returns a new view for types 0 to 3; for any other type the passed view comes back
		 * unchanged.
		 */
		private View getInflaterView(View v, int type) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			thisCell = getItem(position);
			// Inflating anew each time means a recycled view of a different row type is never
			// reused.
			v = getInflaterView(v, thisCell.get_type());

			// Header and footer rows also go through this, with empty titles.
			TextView menu_title = (TextView) v.findViewById(R.id.menu_title);
			menu_title.setText(thisCell.get_cell_title());

			if (thisCell.get_type() == 2) {
				TextView menu_subtitle = (TextView) v.findViewById(R.id.menu_subtitle);
				menu_subtitle.setText(thisCell.get_cell_subtitle());
			} else if (thisCell.get_type() == 3) {
				ToggleButton menu_toggle = (ToggleButton) v.findViewById(R.id.menu_toggle);
				// A single entry is selected automatically, so next works without a tap.
				if (obd_list.length == 1) {
					g_obd_selected = 0;
					menu_toggle.setChecked(true);
				}

				if (position == g_obd_selected + 1) {
					menu_toggle.setChecked(true);
				}

				// The tag holds the list position so the shared listener knows which row changed.
				menu_toggle.setTag(position);

				// The listener is attached after setChecked, so setting the initial state does not
				// trigger it. Turning a toggle off also selects its row, since isChecked is
				// ignored; notifyDataSetChanged redraws every row.
				menu_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int select_position = (Integer) buttonView.getTag();
						g_obd_selected = select_position - 1;
						notifyDataSetChanged();
					}
				});
			}
			return v;
		}
	}

	/**
	 * OBD 항목 구조체입니다.
	 */
	public static final class CELL_INFO {
		private int cell_index;
		private String cell_title;
		private String cell_subtitle;
		private int type;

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
	 * 환경설정 대기 팝업
	 */
	private void LoadingDialog() {
		// Any earlier loading dialog is closed before the field is replaced.
		if (custom_loading_Dialog != null) {
			custom_loading_Dialog.dismiss();
		}

		// The button callback is empty and the dialog cannot be cancelled, so only loadingHandler
		// closes it.
		custom_loading_Dialog = new Dialog(context, 7,
				new Dialog.onClickCustomButton() {
					/**
					 * 팝업창 버튼 이벤트 처리
					 */
					@Override
					public void onClickButton(int btnIndex) {
					}
				});

		custom_loading_Dialog.setMsg(getString(R.string.popup_loading));

		custom_loading_Dialog.setCancelable(false);

		custom_loading_Dialog.setProgressBarMax();

		custom_loading_Dialog.setProgressBar(0);

		custom_loading_Dialog.show();
	}

	/**
	 * 실패 팝업
	 */
	private void FailDialog(int status, String strTitle, String strMsg) {

		// Only one message dialog is kept, so an older one is closed first.
		if (custom_Dialog != null) {
			custom_Dialog.dismiss();
		}

		custom_Dialog = new Dialog(context, 5,
				new Dialog.onClickCustomButton() {
					/**
					 * 팝업창 버튼 이벤트 처리
					 */
					@Override
					public void onClickButton(int btnIndex) {
						// Only button 2 is handled. Status 0 (load failure) also closes the
						// screen; status 1 (no choice made) leaves it open.
						switch (btnIndex) {
						case 2:
							custom_Dialog.dismiss();
							if (status == 0) {
								finish();
							}
							break;
						}
					}
				});

		custom_Dialog.setTitle(strTitle);

		custom_Dialog.setMsg(strMsg);

		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));

		custom_Dialog.setCancelable(false);

		custom_Dialog.show();
	}
}
