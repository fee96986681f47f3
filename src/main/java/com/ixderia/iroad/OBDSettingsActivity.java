/*
 * Shows the OBD settings screen: a header row and one row giving how many times the car setting
 * has been reset, plus a message with the total count, all read from the shared DataManager
 * singleton. Each onResume rebuilds views, listeners and list data, so counts changed by
 * OBDSettings1Activity appear when this screen comes back. Tapping a row starts that activity for
 * result with request code 0, and a result of 101 is passed on to this screen's caller before it
 * closes. A negative reset count shows a failure dialog instead of attaching the list adapter.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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

public class OBDSettingsActivity extends Activity {
	/**
	 * Shared singleton; the OBD titles and the reset and total counts pass through it rather than
	 * through intent extras.
	 */
	private DataManager dataManager = DataManager.getInstance();
	private Context context;
	
	private ListView listview_obd_settings;
	private Button btn_back;
	private TextView textview_obd_settings;
	private TextView textview_obd_settings_title;
	
	private RelativeLayout btn_view;
	
	private ArrayList<CELL_INFO> obd_settings_list;
	/**
	 * Kept so that a new failure dialog can dismiss the one left by an earlier resume before
	 * replacing it.
	 */
	private Dialog custom_Dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags and features are set before setContentView, since requestWindowFeature must
		// be called before content is added.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_settings_obd);
		
		context = this;
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume rather than once in onCreate, so the reset count and total text are
		// rebuilt after returning from OBDSettings1Activity; the listeners and adapter are simply
		// replaced.
		loadResources();
		setListener();
		make_data();
		
		// A negative reset count shows the failure dialog and skips the adapter, so the list keeps
		// whatever adapter it already had, or none on the first show.
		if(dataManager.getOBDResetCount() < 0){
			SettingFailDialog();
		} else {
			OBDSettingsAdapter obdSettingsAdapter = new OBDSettingsAdapter(
					context, R.layout.listview_obd_settings_detail,
					obd_settings_list);
			listview_obd_settings.setAdapter(obdSettingsAdapter);				
		}		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	public void onBackPressed() {
		finish();
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 0 comes from the row tap in setListener. Result 100 leaves this screen
		// open; 101 is forwarded with setResult so the caller sees it too, and then this screen
		// finishes.
		if(requestCode == 0) {
			if(resultCode == 100) {
			}else if(resultCode == 101) {
				setResult(101);
				finish();
			}
		}
	}

	private void loadResources() {		
		btn_back = (Button) findViewById(R.id.btn_back);		
		textview_obd_settings_title = (TextView) findViewById(R.id.textview_obd_settings_title);
		textview_obd_settings = (TextView) findViewById(R.id.textview_obd_settings);
		textview_obd_settings.setVisibility(View.VISIBLE);
		listview_obd_settings = (ListView) findViewById(R.id.listview_obd_settings);
	}

	private void setListener() {
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Every row, the blank header included, opens the same screen; neither position nor id is
		// passed on.
		listview_obd_settings.setOnItemClickListener(new OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, OBDSettings1Activity.class);
				startActivityForResult(intent, 0);
			}
		});
	}
	private void make_data() {
		// Writes nine labels into DataManager at indices 0 to 8 before the list is built; they
		// come only from string resources.
		dataManager.set_obd_title(0, getString(R.string.obd_car_manufacturer));
		dataManager.set_obd_title(1, getString(R.string.obd_car));
		dataManager.set_obd_title(2, getString(R.string.obd_car_model_year));
		dataManager.set_obd_title(3, getString(R.string.obd_fuel_type));
		dataManager.set_obd_title(4, getString(R.string.obd_engine));
		dataManager.set_obd_title(5, getString(R.string.obd_efficiency));
		dataManager.set_obd_title(6, getString(R.string.obd_riding));
		dataManager.set_obd_title(7, getString(R.string.obd_car_length));
		dataManager.set_obd_title(8, getString(R.string.obd_car_rating));
		
		// Built as prefix + count + suffix: a reset count of 3 gives the settings_obd_car_times
		// text, then "3", then the settings_obd_car_times_2 text.
		String str_reset = getString(R.string.settings_obd_car_times) + String.valueOf(dataManager.getOBDResetCount()) + getString(R.string.settings_obd_car_times_2);
		
		obd_settings_list = new ArrayList<CELL_INFO>();		
		// The row type picks the layout in getInflaterView: this blank header uses type 0, and the
		// reset row uses type 1 with the reset text as its subtitle.
		obd_settings_list.add(new CELL_INFO(-1, "", "", 0));
		obd_settings_list.add(new CELL_INFO(0, getString(R.string.settings_obd_car), str_reset, 1));
		
		textview_obd_settings.setText(getString(R.string.settings_obd_msg_1) + String.valueOf(dataManager.getOBDTotalCount()) + getString(R.string.settings_obd_msg_2));
	}
	
	private void SettingFailDialog(){

		if(custom_Dialog != null){
			custom_Dialog.dismiss();
		}
		
		// The button callback is empty, and the dialog is made non-cancelable, so the back key
		// does not dismiss it.
		custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton() {			
			@Override
			public void onClickButton(int btnIndex) {							
			}
		});	
		
		custom_Dialog.setTitle(getString(R.string.obd_settings));
		custom_Dialog.setMsg(getString(R.string.obd_settigs_save_fail));
		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));	
		custom_Dialog.setCancelable(false);
		custom_Dialog.show();
	}
	
	class OBDSettingsAdapter extends ArrayAdapter<CELL_INFO> {
		private ArrayList<CELL_INFO> thisArrayList;
		private Context context;
		
		public OBDSettingsAdapter(Context context,
				int textViewResourceId, ArrayList<CELL_INFO> objects) {
			super(context, textViewResourceId, objects);
			thisArrayList = objects;
			this.context = context;
		}
				
		/**
		 * Inflates a new view on every call instead of reusing the recycled one; a type outside 0
		 * to 2 returns the passed view unchanged. Type 0 misses the second check, so it keeps the
		 * header layout.
		 */
		private View getInflaterView(View view, int type){			
			View v = view;			
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(type == 0){
				v = vi.inflate(R.layout.listview_obd_header, null);				
			}			
			if(type == 1){
				v = vi.inflate(R.layout.listview_obd_settings_detail, null);
			}else if(type == 2){
				v = vi.inflate(R.layout.listview_obd_settings_toggle, null);
			}			
			return v;
		}		
					
		private CELL_INFO thisCell;
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// thisCell is an adapter field that each call overwrites, so it only holds the row
			// currently being drawn.
			thisCell = getItem(position);
			View v = getInflaterView(convertView, thisCell.get_type());			
			TextView menu_title;
			
			// Every layout used here must contain menu_title, since it is set before the type
			// check.
			menu_title = (TextView) v.findViewById(R.id.menu_title);
			menu_title.setText(thisCell.get_cell_title());	
			
			if(thisCell.get_type() == 1){
				TextView menu_subtitle;
				menu_subtitle = (TextView) v.findViewById(R.id.menu_subtitle);
				menu_subtitle.setText(thisCell.get_cell_subtitle());					
							
			}else if(thisCell.get_type() == 2){
				ToggleButton menu_toggle;
				menu_toggle = (ToggleButton) v.findViewById(R.id.menu_toggle);
				menu_toggle.setTag(position);		
				// A toggle change calls notifyDataSetChanged, which redraws all rows; the row
				// position is kept as the button's tag. No row built in make_data uses type 2.
				menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {						
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						notifyDataSetChanged();		
					}
				});	
			}						
			return v;
		}			
	}
	
	/**
	 * One list row: cell_index, title, subtitle, and the type that selects its layout (0 header, 1
	 * detail, 2 toggle).
	 */
	public final static class CELL_INFO {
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
}
