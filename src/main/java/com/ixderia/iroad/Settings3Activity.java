/*
 * Shows one third-level settings list, chosen by the INDEX extra, and lets the user pick a value
 * by toggling a row; the value goes into the dashcam setup object that DataManager holds. onCreate
 * reads that setup and the extras, make_data builds the row list (a header, option rows, a footer)
 * and MenuFirstAdapter draws it. Each toggle listener changes mbsetup in place and calls
 * notifyDataSetChanged, so every row redraws from the new value. The helpers row2val/val2row,
 * timezoneIndex/timezoneValue and LDSpeed translate between list positions or labels and stored
 * values. The overridden finish() stores mbsetup back into DataManager, and the static
 * SettingsActivity.isHome/isPlay flags make the screen close as soon as it resumes once either is
 * set.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixderia.iroad.network.Protocol;

import java.util.ArrayList;

/**
 * Rows are addressed by adapter position, and position 0 is always a header row. Option k of a
 * list therefore sits at position k+1, which is why getView and the listeners use position-1 when
 * comparing with stored setup values or storing them.
 */
public class Settings3Activity extends Activity {
	// main
	private Button btn_home, btn_play, btn_settings, btn_back;
	private Dialog custom_Dialog;
	
	// list
	private ListView list_view;
    /**
     * Row list built once by make_data and shared by every adapter created here. The listeners for
     * lists 18 and 29 read the tapped row's label back out of it by adapter position, so its order
     * must match what the adapter shows.
     */
    private ArrayList<CELL_INFO> third;
	
	/**
	 * The INDEX extra, or 0 when it is absent. It decides both which rows make_data builds and
	 * which setup field getView binds the toggles to.
	 */
	private int g_index;
	private Context context;
    
	/**
	 * Next cell_index given to an option row. It starts at 1, and make_data runs once per activity
	 * instance, so the first option row under the header gets 1.
	 */
	private int data_index = 1;
	private DataManager dataManager = DataManager.getInstance();
	
	/**
	 * Setup object fetched from DataManager in onCreate and again in onResume. The toggle
	 * listeners change it through its setters, and finish() hands it back with setBBSetup.
	 */
	private Protocol.BBSETUP mbsetup = null;
	
    private ArrayAdapters.BBListInfo bbListInfo = null;
    
    private TextView text_title = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.activity_settings);
		// Kept for the adapter, the layout inflater and the intent built in the item-click
		// listener.
		context = this;
		loadResources();
		setListener();
		
		// make_data reads this object (frame support per channel, mile unit), so it must be
		// fetched before make_data runs; otherwise those branches would dereference null.
		mbsetup = dataManager.getBBSetup();
        // bbListInfo stays null when DataManager holds no entries. Only the model-name row of list
        // 30 reads it, and stays without a subtitle then.
        if (dataManager.getBbLists().size() > 0)
            bbListInfo = (ArrayAdapters.BBListInfo) dataManager.getBbLists().get(dataManager.getSelectBB());
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("TITLE");
		text_title.setText(title);
		// A missing INDEX extra falls back to 0, the channel-0 brightness list.
		g_index = intent.getIntExtra("INDEX", 0);
		
		make_data(g_index);
		
		// settings_menu is looked up by the same id as list_view, so it is the same view.
		// onResume, which always follows onCreate, then replaces this adapter with a new one over
		// the same row list.
		MenuFirstAdapter settingsAdapter = new MenuFirstAdapter(context, R.layout.listview_normal, third);
		ListView settings_menu = (ListView) findViewById(R.id.settings_list);
		settings_menu.setAdapter(settingsAdapter);
		
		// In the time zone list the stored zone can be far down, so the list is scrolled toward
		// it.
		if(g_index == 11){
			// 포커스 해제
		    list_view.clearFocus();
		 
		    // run on ui thread
		    list_view.post(new Runnable() {
		        public void run() {
		        	// positon초기화
		            int gmt_new = mbsetup.get_gmtNew();
		            int gmt_summertime = mbsetup.get_gmtSummertimeIDX();
		            // Example: gmtNew 9 with summertime index 0 gives row 60, and that option sits
		            // at adapter position 61 because of the header.
		            int gmt_index = timezoneIndex(gmt_new, gmt_summertime);
		            
		            list_view.requestFocusFromTouch();
		            // Selecting position gmt_index-1 lands two positions above the stored zone's
		            // option, which is at gmt_index+1, so the list stops just before it rather
		            // than on it. For row 60 the selection is position 59.
		            list_view.setSelection(gmt_index-1);
		            list_view.requestFocus();
		        }
		    });
		}
	}	
	
	/**
	 * Runs after onCreate, and again whenever this screen comes back to the front, for example
	 * after Settings4Activity closes.
	 */
	@Override
    protected void onResume(){
		super.onResume();
		// A Home or Play tap on a screen above this one leaves its flag set, so this screen closes
		// on resume as well. Its finish() still saves mbsetup.
		if(SettingsActivity.isHome){
			finish();
		}
		
		if(SettingsActivity.isPlay){
			finish();
		}
		// Re-fetches the setup and binds a fresh adapter over the same rows, so they redraw from
		// whatever setup DataManager holds now.
		mbsetup = dataManager.getBBSetup();		
		
		MenuFirstAdapter settingsAdapter = new MenuFirstAdapter(context, R.layout.listview_normal, third);
		list_view.setAdapter(settingsAdapter);
    }				
	
	
	@Override
    public void onBackPressed(){      
        // Routed through the overridden finish() so that leaving with the back key also saves
        // mbsetup.
        finish();
    }	
	
	/**
	 * The back key, the Back, Home and Play buttons and the flag check in onResume all end here,
	 * so the setup is handed back to DataManager before the activity ends.
	 */
	@Override
	public void finish(){
		dataManager.setBBSetup(mbsetup);
		super.finish();
	}
		
	private void loadResources(){
		btn_home		= (Button) findViewById(R.id.btn_home);
		btn_play		= (Button) findViewById(R.id.btn_play);
		btn_settings	= (Button) findViewById(R.id.btn_settings);
		btn_back		= (Button) findViewById(R.id.btn_back);
		list_view		= (ListView) findViewById(R.id.settings_list);
		text_title		= (TextView) findViewById(R.id.text_title);
	}	
	
	/**
	 * Wires the navigation buttons and the row taps. Home, Play and Back each close the screen
	 * through finish(), and Home and Play first raise their shared flag.
	 */
	private void setListener(){
		btn_home.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Set before finishing so that other screens that check this flag in onResume, as this
			// class does, close in turn when they come back to the front.
			SettingsActivity.isHome = true;
			finish();
		}
		});

		btn_play.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v){
			SettingsActivity.isPlay = true;
			finish();
		}
		});

		btn_settings.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v){

		}
		});

		btn_back.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v){
			finish();
		}
		});
		
		list_view.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns the CELL_INFO at that adapter position, header and footer
				// included; only type 8 rows react to the tap.
				CELL_INFO cell = (CELL_INFO)parent.getAdapter().getItem(position);
				
				// Type 8 rows are made only for list 30 (driver name and car number). The tapped
				// row's cell_index (1 or 2) and its label become the next screen's INDEX and
				// TITLE, and onResume rebinds the list when this screen returns.
				if(cell.get_type()==8){
					Intent intent = new Intent (context, Settings4Activity.class);
					intent.putExtra("INDEX", cell.get_cell_index());
					intent.putExtra("TITLE", cell.get_name());
					startActivityForResult(intent, 0);
				}
			}
		});		
	}
	
	/**
	 * Fills third for the list index: a header row, then one row per option, then a footer. An
	 * index with no branch leaves only the header and footer. Labels come from string-array
	 * resources, so the row count is whatever those arrays hold.
	 */
	private void make_data(int index){
		third = new ArrayList<CELL_INFO>();
		
		// Only list 30 gets a titled first header. Every other list starts with an empty header,
		// so its option rows still begin at position 1.
		if(index != 30){
			third.add(new CELL_INFO(-1, "", 0, true));
		}else{
			third.add(new CELL_INFO(-1, getString(R.string.settings_system_user_info).toUpperCase(), 0, true));
		}
		
		// 화질
			
		if(index==0){
			for(int i=0; i < getResources().getStringArray(R.array.arBrightness).length; i++){
				third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arBrightness)[i], 7, true));
				data_index++;
			}			
		}else if(index==1){
			// The 60-frame labels are chosen when channel 0 reports 60. row2val and val2row make
			// the same test on the same channel, so the labels shown and the values stored come
			// from matching tables.
			if(mbsetup.get_support_frame(0) == 60){
				for(int i=0; i < getResources().getStringArray(R.array.arFPS_60).length; i++){
					third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arFPS_60)[i], 7, true));
					data_index++;
				}
			}else{
				for(int i=0; i < getResources().getStringArray(R.array.arFPS).length; i++){
					third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arFPS)[i], 7, true));
					data_index++;
				}
			}
		}else if(index==2){
			if(mbsetup.get_support_frame(0) == 60){
				for(int i=0; i < getResources().getStringArray(R.array.arFPS_60).length; i++){
					third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arFPS_60)[i], 7, true));
					data_index++;
				}
			}else{
				for(int i=0; i < getResources().getStringArray(R.array.arFPS).length; i++){
					third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arFPS)[i], 7, true));
					data_index++;
				}
			}
		}else if(index==4){
			for(int i=0; i < getResources().getStringArray(R.array.arBrightness).length; i++){
				third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arBrightness)[i], 7, true));
				data_index++;
			}			
		}else if(index==5){
			// Lists 5 and 6 test channel 1's frame support, matching the channel-1 argument
			// getView passes to row2val and val2row for these lists.
			if(mbsetup.get_support_frame(1) == 60){
				for(int i=0; i < getResources().getStringArray(R.array.arFPS_60).length; i++){
					third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arFPS_60)[i], 7, true));
					data_index++;
				}
			}else{
				for(int i=0; i < getResources().getStringArray(R.array.arFPS).length; i++){
					third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arFPS)[i], 7, true));
					data_index++;
				}
			}
		}else if(index==6){
			if(mbsetup.get_support_frame(1) == 60){
				for(int i=0; i < getResources().getStringArray(R.array.arFPS_60).length; i++){
					third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arFPS_60)[i], 7, true));
					data_index++;
				}
			}else{
				for(int i=0; i < getResources().getStringArray(R.array.arFPS).length; i++){
					third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arFPS)[i], 7, true));
					data_index++;
				}
			}
		}				

		// 기준시
		
		else if(index == 11){
			// getView and timezoneValue treat row k of this array as the zone that timezoneValue
			// writes for k.
			for(int i=0; i < getResources().getStringArray(R.array.arStandard_time_zone).length; i++){
				third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arStandard_time_zone)[i], 7, true));
				data_index++;
			}
		}
		
		// 소리
		
		else if(index == 12){//컨텐츠
			for(int i=0; i < getResources().getStringArray(R.array.arVolume).length; i++){
				third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arVolume)[i], 7, true));
				data_index++;
			}
		}else if(index == 18){//LDS
			// The loop counts arLDS entries but reads arLDS_mph when miles are in use, so the mph
			// array needs at least as many entries. Each label gets a unit suffix, " mph" or the
			// km string, and LDSpeed must produce exactly the same text for the current row to
			// show as checked.
			for(int i=0; i < getResources().getStringArray(R.array.arLDS).length; i++){				
				if(mbsetup.getUse_mile() == 1){					
					third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arLDS_mph)[i] + " mph", 7, true));					
				}else{
					third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arLDS)[i] + " " + getString(R.string.km), 7, true));					
				}
				data_index++;
			}
		}else if(index == 19){//LDW(차선 이탈 경고)
			for(int i=0; i < getResources().getStringArray(R.array.arVolume).length; i++){
				third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arVolume)[i], 7, true));
				data_index++;
			}
		}else if(index == 22){// fcws (전방 추돌 경고)
			for(int i=0; i < getResources().getStringArray(R.array.arVolume).length; i++){
				third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arVolume)[i], 7, true));
				data_index++;
			}
		}else if(index == 24){// 감지레벨
			for(int i=0; i < getResources().getStringArray(R.array.arVolume).length; i++){
				third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arVolume)[i], 7, true));
				data_index++;
			}
		}else if(index == 26){// 감지레벨
			for(int i=0; i < getResources().getStringArray(R.array.arVolume).length; i++){
				third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arVolume)[i], 7, true));
				data_index++;
			}
		}		

		// 주차 모니터링
		
		else if(index == 29){
			// Ten fixed rows, 0% to 90% in steps of 10. getView matches and stores the number
			// before the percent sign, so the row at position 4 means 30.
			for(int i=0; i < 10; i++){
				third.add(new CELL_INFO(data_index, String.valueOf(i*10) + "%", 7, true));
				data_index++;
			}
		}			

		// 시스템 
		
		else if(index == 30){
			// Fixed rows whose adapter positions getView relies on: 1 driver name, 2 car number, 3
			// a second header, 4 model name, 5 firmware version, and then the footer at 6.
			third.add(new CELL_INFO(1, getString(R.string.settings_system_driver_name), 8, true));
			third.add(new CELL_INFO(2, getString(R.string.settings_system_car_no), 8, true));
			third.add(new CELL_INFO(-1, getString(R.string.settings_system_dashcam_info).toUpperCase(), 0, true));
			third.add(new CELL_INFO(3, getString(R.string.settings_system_model_name), 2, true));
			third.add(new CELL_INFO(4, getString(R.string.settings_system_fw_ver), 2, true));
		}else if(index== 32){
			// getView treats option k as sleep-voltage value k.
			for(int i=0; i < getResources().getStringArray(R.array.arPowerOff).length; i++){
				third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arPowerOff)[i], 7, true));
			}
		}else if(index== 35){
			// getView treats option k as auto-off value k.
			for(int i=0; i < getResources().getStringArray(R.array.arAutoOff).length; i++){
				third.add(new CELL_INFO(data_index, getResources().getStringArray(R.array.arAutoOff)[i], 7, true));
			}
		}				
		
		// The footer always closes the list, with cell_index 0 and type 1.
		third.add(new CELL_INFO(0, "", 1, true));		
	}
	
	/**
	 * Converts a zero-based option row of a frame list to the frame value stored for channel ch.
	 * With 60 support, rows 0–6 give 6 down to 0 and row 7 gives 101; otherwise rows 0–5 give 5
	 * down to 0 and row 6 gives 101. Any other row yields 0. Example: row 2 gives 4 on a
	 * 60-capable channel and 3 on the other table. val2row is its inverse.
	 */
	private int row2val(int row, int ch){
		int val = 0;
		if(mbsetup.get_support_frame(ch) == 60){
			switch (row) {
				case 0:
					val = 6;
					break;
				case 1:
					val = 5;
					break;	
				case 2:
					val = 4;
					break;						
				case 3:
					val = 3;
					break;
				case 4:
					val = 2;
					break;
				case 5:
					val = 1;
					break;
				case 6:
					val = 0;
					break;
				case 7:
					val = 101;
					break;						
			}
		}else{
			switch (row) {
				case 0:
					val = 5;
					break;
				case 1:
					val = 4;
					break;	
				case 2:
					val = 3;
					break;						
				case 3:
					val = 2;
					break;
				case 4:
					val = 1;
					break;
				case 5:
					val = 0;
					break;
				case 6:
					val = 101;
					break;
			}
		}
		
		return val;
	}
	
	/**
	 * Builds the label of the row that matches the stored ldSpeed, in the same text the rows
	 * carry, so getView can find the checked row by string equality. Only 50, 60 and 70 are
	 * handled; in miles they become 31, 37 and 43 mph, which the list-18 listener maps back. Any
	 * other stored value returns an empty string, which matches no row because every label carries
	 * a unit.
	 */
	String LDSpeed(){
		String string = new String();

		if(mbsetup.getUse_mile() == 1){		    
			switch(mbsetup.getAdas_ldSpeed()) {
			case 50:
				string = "31 mph";           			
			    break;
			    
			case 60:			    
				string = "37 mph";           	
			    break;
			    
			case 70:
				string = "43 mph";     			           		
			    break;
			}
		}else{
		    switch(mbsetup.getAdas_ldSpeed()) {
			case 50:
				string = "50 " + getString(R.string.km);
			    break;
			    
			case 60:
				string = "60 " + getString(R.string.km);
			    break;
			    
			case 70:
				string = "70 " + getString(R.string.km);
			    break;
			}
		}
		
		return string;
	}
	
	/**
	 * Inverse of row2val: maps a stored frame value to its zero-based option row for channel ch,
	 * using the table chosen by that channel's frame support. A value missing from the table, such
	 * as 6 on a channel without 60 support, gives row 0. Example: 101 gives row 7 with 60 support
	 * and row 6 without.
	 */
	private int val2row(int val, int ch){
		int index_s = 0;
		
		if(mbsetup.get_support_frame(ch) == 60){
			switch (val) {
				case 0:
					index_s = 6;
					break;
	
				case 1:
					index_s = 5;
					break;
	
				case 2:
					index_s = 4;
					break;
	
				case 3:
					index_s = 3;
					break;
					
				case 4:
					index_s = 2;
					break;
	
				case 5:
					index_s = 1;
					break;	
				
				case 6:
					index_s = 0;
					break;
					
				case 101:
					index_s = 7;
					break;						
			}
		}else{
			switch (val) {
				case 0:
					index_s = 5;
					break;
	
				case 1:
					index_s = 4;
					break;
	
				case 2:
					index_s = 3;
					break;
	
				case 3:
					index_s = 2;
					break;
					
				case 4:
					index_s = 1;
					break;
	
				case 5:
					index_s = 0;
					break;	
				
				case 101:
					index_s = 6;
					break;
			}
		}			
		
		return index_s;
	}

	/**
	 * Maps a stored offset (time) and its sub-index (index) to the zero-based row of the time zone
	 * list, rows 0 to 69. Each offset owns a run of consecutive rows, and the sub-index picks a
	 * row within that run, so -3 with index 2 gives row 20. A sub-index outside an offset's run
	 * falls back to the run's first row, and an unknown offset gives row 0. timezoneValue is the
	 * inverse.
	 */
	int timezoneIndex(int time, int index){
		int timezone = 0;
		
		switch (time) {
			case -12:
				timezone = 0;
			break;

			case -11:
				timezone = 1;
			break;

			case -10:
				timezone = 2;
			break;

			case -9:
				timezone = 3;
			break;
					
			case -8:
				if(index == 2){
					timezone = 5;
				}else{
					timezone = 4;	
				}
				
			break;

			case -7:
				if(index == 1){
					timezone = 7;
				}else if(index == 2){
					timezone = 8;	
				}else{
					timezone = 6;	
				}
					
				
			break;
			
			case -6:
				if(index == 1){
					timezone = 10;
				}else if(index == 2){
					timezone = 11;	
				}else{
					timezone = 9;	
				}
				
				
			break;
			
			case -5:
				if(index == 1){
					timezone = 13;
				}else{
					timezone = 12;	
				}
				
			break;
			
			case -4:
				if(index == 1){
					timezone = 15;
				}else if(index == 2){
					timezone = 16;	
				}else if(index == 3){
					timezone = 17;	
				}else{
					timezone = 14;	
				}
				
			break;
			
			case -3:
				if(index == 1){
					timezone = 19;
				}else if(index == 2){
					timezone = 20;	
				}else if(index == 3){
					timezone = 21;	
				}else if(index == 4){
					timezone = 22;	
				}else{
					timezone = 18;	
				}
				
			break;
			
			case -2:
				timezone = 23;
			break;
			
			case -1:
				if(index == 1){
					timezone = 25;
				}else{
					timezone = 24;	
				}
				
			break;
			
			case 0:
				if(index == 1){
					timezone = 27;
				}else{
					timezone = 26;	
				}
				
			break;
			
			case 1:
				if(index == 1){
					timezone = 29;
				}else if(index == 2){
					timezone = 30;	
				}else if(index == 3){
					timezone = 31;	
				}else if(index == 4){
					timezone = 32;	
				}else{
					timezone = 28;	
				}
				
			break;
			
			case 2:
				if(index == 1){
					timezone = 34;
				}else if(index == 2){
					timezone = 35;	
				}else if(index == 3){
					timezone = 36;	
				}else if(index == 4){
					timezone = 37;	
				}else if(index == 5){
					timezone = 38;	
				}else if(index == 6){
					timezone = 39;	
				}else if(index == 7){
					timezone = 40;	
				}else if(index == 8){
					timezone = 41;	
				}else{
					timezone = 33;	
				}
				
			break;
			
			case 3:
				if(index == 1){
					timezone = 43;
				}else{
					timezone = 42;	
				}
				
			break;
			
			case 4:
				if(index == 1){
					timezone = 45;
				}else if(index == 2){
					timezone = 46;	
				}else if(index == 3){
					timezone = 47;	
				}else{
					timezone = 44;	
				}
				
			break;
			
			case 5:
				if(index == 1){
					timezone = 50;
				}else{
					timezone = 49;	
				}
				
			break;
			
			case 6:
				if(index == 1){
					timezone = 53;
				}else{
					timezone = 52;	
				}
				
			break;

			case 7:
				if(index == 1){
					timezone = 56;
				}else{
					timezone = 55;	
				}
				
			break;
			
			case 8:
				if(index == 1){
					timezone = 58;
				}else if(index == 2){
					timezone = 59;	
				}else{
					timezone = 57;	
				}
				
			break;
			
			case 9:
				if(index == 1){
					timezone = 61;
				}else{
					timezone = 60;	
				}
				
			break;
		
			case 10:
				if(index == 1){
					timezone = 63;
				}else if(index == 2){
					timezone = 64;	
				}else if(index == 3){
					timezone = 65;	
				}else{
					timezone = 62;
				}
				
			break;
			
			case 11:
				timezone = 66;
			break;
			
			case 12:
				if(index == 1){
					timezone = 68;
				}else{
					timezone = 67;	
				}
				
			break;
			
			case 13:
				timezone = 69;
			break;
			
			// These three offsets are separate stored values, each with a single row of its own
			// among the whole-number offsets, at rows 48, 51 and 54; timezoneValue writes the same
			// values back.
			case 43:
				timezone = 48;
			break;
			
			case 53:
				timezone = 51;
			break;

			case 63:
				timezone = 54;
			break;			
			
		}
		
		return timezone;
	}	
	
	
	
	/**
	 * Inverse of timezoneIndex: writes the offset and the sub-index for a zero-based row into
	 * mbsetup. Every case sets both, so no sub-index from a previous zone is left behind. Example:
	 * row 5 stores -8 with sub-index 2, and timezoneIndex(-8, 2) returns 5 again.
	 */
	void timezoneValue(int row){
		switch (row) {
			case 0:
				mbsetup.set_gmtNew(-12);
				mbsetup.set_gmtSummertimeIDX(0);	
			break;

			case 1:
				mbsetup.set_gmtNew(-11);
				mbsetup.set_gmtSummertimeIDX(0);
			break;

			case 2:
				mbsetup.set_gmtNew(-10);
				mbsetup.set_gmtSummertimeIDX(0);
			break;

			case 3:
				mbsetup.set_gmtNew(-9);	
				mbsetup.set_gmtSummertimeIDX(0);
			break;
					
			case 4:
				mbsetup.set_gmtNew(-8);
				mbsetup.set_gmtSummertimeIDX(0);	
			break;
			
			case 5:
				mbsetup.set_gmtNew(-8);
				mbsetup.set_gmtSummertimeIDX(2);	
			break;					

			case 6:
				mbsetup.set_gmtNew(-7);
				mbsetup.set_gmtSummertimeIDX(0);	
			break;
			
			case 7:
				mbsetup.set_gmtNew(-7);
				mbsetup.set_gmtSummertimeIDX(1);	
			break;
			
			case 8:
				mbsetup.set_gmtNew(-7);
				mbsetup.set_gmtSummertimeIDX(2);	
			break;

			case 9:
				mbsetup.set_gmtNew(-6);
				mbsetup.set_gmtSummertimeIDX(0);	
			break;
			
			case 10:
				mbsetup.set_gmtNew(-6);
				mbsetup.set_gmtSummertimeIDX(1);	
			break;

			case 11:
				mbsetup.set_gmtNew(-6);
				mbsetup.set_gmtSummertimeIDX(2);	
			break;

			case 12:
				mbsetup.set_gmtNew(-5);
				mbsetup.set_gmtSummertimeIDX(0);	
			break;
			
			case 13:
				mbsetup.set_gmtNew(-5);
				mbsetup.set_gmtSummertimeIDX(1);	
			break;
					
			case 14:
				mbsetup.set_gmtNew(-4);
				mbsetup.set_gmtSummertimeIDX(0);
			break;
					
			case 15:
				mbsetup.set_gmtNew(-4);
				mbsetup.set_gmtSummertimeIDX(1);	
			break;

			case 16:
				mbsetup.set_gmtNew(-4);
				mbsetup.set_gmtSummertimeIDX(2);
			break;

			case 17:
				mbsetup.set_gmtNew(-4);
				mbsetup.set_gmtSummertimeIDX(3);
			break;
					
			case 18:
				mbsetup.set_gmtNew(-3);
				mbsetup.set_gmtSummertimeIDX(0);	
			break;
					
			case 19:
				mbsetup.set_gmtNew(-3);
				mbsetup.set_gmtSummertimeIDX(1);	
			break;

			case 20:
				mbsetup.set_gmtNew(-3);
				mbsetup.set_gmtSummertimeIDX(2);
			break;
			
			case 21:
				mbsetup.set_gmtNew(-3);
				mbsetup.set_gmtSummertimeIDX(3);
			break;
			
			case 22:
				mbsetup.set_gmtNew(-3);
				mbsetup.set_gmtSummertimeIDX(4);
			break;
			
			case 23:
				mbsetup.set_gmtNew(-2);
				mbsetup.set_gmtSummertimeIDX(0);
			break;
			
			case 24:
				mbsetup.set_gmtNew(-1);
				mbsetup.set_gmtSummertimeIDX(0);
			break;
			
			case 25:
				mbsetup.set_gmtNew(-1);
				mbsetup.set_gmtSummertimeIDX(1);
			break;
			
			case 26:
				mbsetup.set_gmtNew(0);
				mbsetup.set_gmtSummertimeIDX(0);								
			break;
			
			case 27:
				mbsetup.set_gmtNew(0);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;
			
			case 28:
				mbsetup.set_gmtNew(1);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;
			
			case 29:
				mbsetup.set_gmtNew(1);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;
			
			case 30:
				mbsetup.set_gmtNew(1);
				mbsetup.set_gmtSummertimeIDX(2);									
			break;
			
			case 31:
				mbsetup.set_gmtNew(1);		
				mbsetup.set_gmtSummertimeIDX(3);							
			break;
			
			case 32:
				mbsetup.set_gmtNew(1);
				mbsetup.set_gmtSummertimeIDX(4);								
			break;
			
			case 33:
				mbsetup.set_gmtNew(2);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;
			
			case 34:
				mbsetup.set_gmtNew(2);		
				mbsetup.set_gmtSummertimeIDX(1);							
			break;

			case 35:
				mbsetup.set_gmtNew(2);		
				mbsetup.set_gmtSummertimeIDX(2);							
			break;

			case 36:
				mbsetup.set_gmtNew(2);		
				mbsetup.set_gmtSummertimeIDX(3);							
			break;
			
			case 37:
				mbsetup.set_gmtNew(2);		
				mbsetup.set_gmtSummertimeIDX(4);							
			break;

			case 38:
				mbsetup.set_gmtNew(2);		
				mbsetup.set_gmtSummertimeIDX(5);							
			break;

			case 39:
				mbsetup.set_gmtNew(2);		
				mbsetup.set_gmtSummertimeIDX(6);							
			break;
							
			case 40:
				mbsetup.set_gmtNew(2);		
				mbsetup.set_gmtSummertimeIDX(7);							
			break;

			case 41:
				mbsetup.set_gmtNew(2);		
				mbsetup.set_gmtSummertimeIDX(8);							
			break;

			case 42:
				mbsetup.set_gmtNew(3);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;

			case 43:
				mbsetup.set_gmtNew(3);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;	
			
			case 44:
				mbsetup.set_gmtNew(4);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;	

			case 45:
				mbsetup.set_gmtNew(4);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;	
			
			case 46:
				mbsetup.set_gmtNew(4);
				mbsetup.set_gmtSummertimeIDX(2);							
			break;
			
			case 47:
				mbsetup.set_gmtNew(4);
				mbsetup.set_gmtSummertimeIDX(3);							
			break;

			case 48:
				mbsetup.set_gmtNew(43);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;

			case 49:
				mbsetup.set_gmtNew(5);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;
			
			case 50:
				mbsetup.set_gmtNew(5);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;
			
			case 51:
				mbsetup.set_gmtNew(53);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;
			
			case 52:
				mbsetup.set_gmtNew(6);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;

			case 53:
				mbsetup.set_gmtNew(6);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;

			case 54:
				mbsetup.set_gmtNew(63);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;

			case 55:
				mbsetup.set_gmtNew(7);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;			

			case 56:
				mbsetup.set_gmtNew(7);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;
			
			case 57:
				mbsetup.set_gmtNew(8);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;			

			case 58:
				mbsetup.set_gmtNew(8);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;			

			case 59:
				mbsetup.set_gmtNew(8);
				mbsetup.set_gmtSummertimeIDX(2);							
			break;
			
			case 60:
				mbsetup.set_gmtNew(9);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;

			case 61:
				mbsetup.set_gmtNew(9);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;
			
			case 62:
				mbsetup.set_gmtNew(10);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;			

			case 63:
				mbsetup.set_gmtNew(10);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;

			case 64:
				mbsetup.set_gmtNew(10);
				mbsetup.set_gmtSummertimeIDX(2);							
			break;			

			case 65:
				mbsetup.set_gmtNew(10);
				mbsetup.set_gmtSummertimeIDX(3);							
			break;			

			case 66:
				mbsetup.set_gmtNew(11);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;

			case 67:
				mbsetup.set_gmtNew(12);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;			

			case 68:
				mbsetup.set_gmtNew(12);
				mbsetup.set_gmtSummertimeIDX(1);							
			break;

			case 69:
				mbsetup.set_gmtNew(13);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;
			
			// Rows outside 0–69 store offset 0 with sub-index 0, which timezoneIndex maps back to
			// row 26.
			default:
				mbsetup.set_gmtNew(0);
				mbsetup.set_gmtSummertimeIDX(0);							
			break;
		}
	}	
	
	/**
	 * Draws the rows of third. getView binds each row by its type and, for toggle rows, by
	 * g_index, reading and writing the enclosing activity's mbsetup.
	 */
	class MenuFirstAdapter extends ArrayAdapter<CELL_INFO> {

		private ArrayList<CELL_INFO> thisArrayList;
		private Context context;
		/**
		 * Row of the latest getView call, overwritten on every call. The listeners don't read it;
		 * they take the row position from the toggle's tag.
		 */
		private CELL_INFO thisCell;
		
		public MenuFirstAdapter(Context context, int textViewResourceId,
				ArrayList<CELL_INFO> objects) {
			super(context, textViewResourceId, objects);

			thisArrayList = objects;
			this.context = context;
		}

		/**
		 * Inflates a new layout for the row type: 0 header, 1 footer, 2 basic, 3 normal, 4 switch,
		 * 5 time picker, 6 plus/minus, 7 toggle, and 8 the normal layout again. A type outside 0–8
		 * returns the view passed in unchanged.
		 */
		private View getInflaterView(View view, int type){
			View v = view;
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if(type == 0)			v = vi.inflate(R.layout.listview_header, null);
			else if(type == 1)		v = vi.inflate(R.layout.listview_footer, null);
			else if(type == 2)		v = vi.inflate(R.layout.listview_basic, null);
			else if(type == 3)		v = vi.inflate(R.layout.listview_normal, null);
			else if(type == 4)		v = vi.inflate(R.layout.listview_switch, null);
			else if(type == 5)		v = vi.inflate(R.layout.listview_timepicker, null);
			else if(type == 6)		v = vi.inflate(R.layout.listview_plus_minus, null);
			else if(type == 7)		v = vi.inflate(R.layout.listview_toggle, null);
			else if(type == 8)		v = vi.inflate(R.layout.listview_normal, null);

			return v;
		}

		/**
		 * Always inflates a fresh view instead of reusing convertView, so each toggle starts
		 * unchecked and with no old listener. Each notifyDataSetChanged therefore rebuilds the
		 * visible rows from mbsetup, and only the row matching the stored value is left checked.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = null;
			thisCell = thisArrayList.get(position);

			v = getInflaterView(convertView, thisCell.get_type());
			
			TextView menu_title = (TextView)v.findViewById(R.id.menu_title);			
			
			// Types 2, 3 and 8 carry a subtitle. It is filled only for list 30, at the fixed
			// positions make_data gives those rows.
			if(thisCell.get_type() == 2 || thisCell.get_type() == 3 || thisCell.get_type() == 8){
				TextView menu_subtitle = (TextView)v.findViewById(R.id.menu_subtitle);
						
				if (g_index==30) {
					if (position==1){		
						// A null driver text shows the edit prompt instead of a value; the car
						// number below works the same way.
						if (mbsetup.get_driver_info() == null){
							menu_subtitle.setText(getString(R.string.settings_system_info_edit));
						}else{
							menu_subtitle.setText(mbsetup.get_driver_info());
						}
					}else if (position==2){		
						if (mbsetup.get_car_info() == null){
							menu_subtitle.setText(getString(R.string.settings_system_info_edit));
						}else{
							menu_subtitle.setText(mbsetup.get_car_info());
						}
					}else if(position==4){
						if (bbListInfo != null) menu_subtitle.setText("IROAD " + bbListInfo.bbName);
					}else if(position == 5){
						menu_subtitle.setText(dataManager.getVersionString());
					}
				}
				
			}else if(thisCell.get_type() == 7){		
				// Every branch below follows one pattern: check the toggle whose row matches the
				// stored value, tag it with its adapter position, and only then register the
				// listener, so the initial setChecked doesn't fire it. The listeners ignore
				// isChecked, so switching the checked row off stores the same value again and the
				// redraw checks it back.
				ToggleButton menu_toggle = (ToggleButton)v.findViewById(R.id.menu_toggle);
									
				if(g_index==0){//화면 밝기
	                // Option k is brightness level k for channel 0, so the row at position 3 is
	                // level 2.
	                if(position-1 == mbsetup.get_brightness(0)){
	                	menu_toggle.setChecked(true);
	                }
	                
	            	menu_toggle.setTag(position);			            	
	            	menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							mbsetup.set_brightness(0, select_position-1);
							notifyDataSetChanged();
						}
					});
				}else if(g_index==1){//상시 녹화 프레임 1ch
					// val2row turns the stored normal frame of channel 0 into its option row.
					int index_s = val2row(mbsetup.get_normal_frame(0), 0);
					
					if(position-1 == index_s){
	                	menu_toggle.setChecked(true);
	                }
					
	            	menu_toggle.setTag(position);

	            	menu_toggle.setAlpha(1.0f);	            	
	            	// Rows whose frame value is above the event frame are dimmed to 0.3, since the
	            	// listener refuses them; 101 rows are never dimmed, and nothing is dimmed
	            	// while the event frame is 101. Example: an event frame of 3 dims the rows
	            	// valued 4, 5 and 6.
	            	int val = row2val(position-1, 0);
	            	if(val!=101){	            	
	            		if(mbsetup.get_event_frame(0)!=101 && (mbsetup.get_event_frame(0) < val)){
	            			menu_toggle.setAlpha(0.3f);		            			
	            		}
	            	}
	            	
					menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							
							int val = row2val(select_position-1, 0);
							
							// A non-101 normal frame is refused while the event frame is 101 or
							// lower than it. The list is only redrawn, so the tapped toggle turns
							// back off. Only accepted values are stored, which keeps normal frame
							// ≤ event frame whenever neither is 101.
							if(val!=101){
								if(mbsetup.get_event_frame(0)==101){
									notifyDataSetChanged();
									return;
								}else if(mbsetup.get_event_frame(0) < val){
									notifyDataSetChanged();
									return;
								}
							}							
							
							mbsetup.set_normal_frame(0, val);
							notifyDataSetChanged();
						}
					});					
				}else if(g_index==2){//이벤트 녹화 프레임 1ch
					int index_s = val2row(mbsetup.get_event_frame(0), 0);
					
					if(position-1 == index_s){
	                	menu_toggle.setChecked(true);
	                }			            	
							            	
					menu_toggle.setTag(position);			            	
					menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							
							int val = row2val(select_position-1, 0);
							// Storing the event frame also pulls the normal frame along. Choosing
							// 101 sets the normal frame to 101 too, and a lower event value lowers
							// a higher non-101 normal frame to match. Example: setting the event
							// frame to 2 while normal is 4 leaves both at 2.
							mbsetup.set_event_frame(0, val);
							if(val==101){
								mbsetup.set_normal_frame(0, val);
							}else if(mbsetup.get_normal_frame(0)!=101 && mbsetup.get_normal_frame(0) > val){
								mbsetup.set_normal_frame(0, val);
							}  
							notifyDataSetChanged();
						}
					});
				}else if(g_index==4){//화면 밝기
	                // Channel 1 brightness, with option k being level k.
	                if(position-1 == mbsetup.get_brightness(1)){
	                	menu_toggle.setChecked(true);
	                }
	                
	            	menu_toggle.setTag(position);			            	
	            	menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							mbsetup.set_brightness(1, select_position-1);
							notifyDataSetChanged();
						}
					});
				}else if(g_index==5){//상시 녹화 프레임 2ch
					// Channel 1 version of the normal frame list, with the same dimming and
					// refusal rules checked against channel 1's event frame.
					int index_s = val2row(mbsetup.get_normal_frame(1), 1);
					
					if(position-1 == index_s){
	                	menu_toggle.setChecked(true);
	                }
					
	            	menu_toggle.setTag(position);

	            	menu_toggle.setAlpha(1.0f);	            	
	            	int val = row2val(position-1, 1);
	            	if(val!=101){	            	
	            		if(mbsetup.get_event_frame(1)!=101 && (mbsetup.get_event_frame(1) < val)){
	            			menu_toggle.setAlpha(0.3f);		            			
	            		}
	            	}
	            	
					menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							
							int val = row2val(select_position-1, 1);
							
							if(val!=101){
								if(mbsetup.get_event_frame(1)==101){
									notifyDataSetChanged();
									return;
								}else if(mbsetup.get_event_frame(1) < val){
									notifyDataSetChanged();
									return;
								}
							}
							
							mbsetup.set_normal_frame(1, val);
							notifyDataSetChanged();
						}
					});					
				}else if(g_index==6){//이벤트 녹화 프레임 2ch
					// Channel 1 version of the event frame list, which pulls channel 1's normal
					// frame along in the same way.
					int index_s = val2row(mbsetup.get_event_frame(1), 1);
					
					if(position-1 == index_s){
	                	menu_toggle.setChecked(true);
	                }			            	
							            	
					menu_toggle.setTag(position);			            	
					menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							
							int val = row2val(select_position-1, 1);
							mbsetup.set_event_frame(1, val);
							if(val==101){
								mbsetup.set_normal_frame(1, val);
							}else if(mbsetup.get_normal_frame(1)!=101 && mbsetup.get_normal_frame(1) > val){
								mbsetup.set_normal_frame(1, val);
							}  
							notifyDataSetChanged();
						}
					});
				}else if(g_index==11){//기준시
	                int gmt_new = mbsetup.get_gmtNew();
	                int gmt_summertime = mbsetup.get_gmtSummertimeIDX();
	                // The checked row comes from passing the stored offset and sub-index through
	                // timezoneIndex, so an offset missing from its table shows the first zone
	                // checked.
	                int gmt_index = timezoneIndex(gmt_new, gmt_summertime);

	                if(position-1 == gmt_index){
	                	menu_toggle.setChecked(true);
	                }
	                
	            	menu_toggle.setTag(position);			            	
					menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							// timezoneValue writes both the offset and the sub-index for the
							// chosen row.
							timezoneValue(select_position-1);
							notifyDataSetChanged();
						}
					});
				}else if(g_index==12){//컨텐츠 볼륨
	                // Option k is volume k.
	                if(position-1 == mbsetup.get_volume()){
	                	menu_toggle.setChecked(true);
	                }
	                
	            	menu_toggle.setTag(position);			            	
					menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							mbsetup.set_volume(select_position-1);
							notifyDataSetChanged();
						}
					});
				}else if(g_index==18){//차선이탈 시작 속도
					// The checked row is found by its label text, compared with LDSpeed's
					// rendering of the stored speed in the current unit.
					if(thisCell.get_name().equals(LDSpeed())){
		                menu_toggle.setChecked(true);
		            }
		        
					menu_toggle.setTag(position);
						
		        	menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		        		@Override
		        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        			int select_position = (Integer) buttonView.getTag();
		        			
		        			if(mbsetup.getUse_mile() == 1){		  
		        				// The number before the first space of the tapped label is parsed.
		        				// In miles, 31, 37 and 43 become stored speeds 50, 60 and 70, and
		        				// any other number leaves the stored speed unchanged.
		        				int selectMPHSpeed = Integer.parseInt(third.get(select_position).get_name().split(" ")[0]);
		        				
		        				switch(selectMPHSpeed){	        					
		        				case 31:
	        						mbsetup.setAdas_ldSpeed(50);
	        					    break;
	        					    
	        					case 37:
	        						mbsetup.setAdas_ldSpeed(60);
	        					    break;
	        					    
	        					case 43:
	        						mbsetup.setAdas_ldSpeed(70);
	        					    break;
		        				}
		        			}else{		 
		        				// In kilometres the label's leading number is stored as it is, so
		        				// a label starting with 60 stores 60.
		        				mbsetup.setAdas_ldSpeed(Integer.parseInt(third.get(select_position).get_name().split(" ")[0]));
		        			}
		        			
		        			notifyDataSetChanged(); 
		        		}
		            });						
				}else if(g_index==19){//이탈 경고
	                // Option k is ldw sensitivity k.
	                if(position-1 == mbsetup.getAdas_ldw_sense()){
	                	menu_toggle.setChecked(true);
	                }
	                
	            	menu_toggle.setTag(position);			            	
	    			menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							mbsetup.setAdas_ldw_sense(select_position-1);
							notifyDataSetChanged();
						}
					});
				}else if(g_index==22){//추돌 경고
					// Option k is fcw sensitivity k.
					if(position-1 == mbsetup.getAdas_fcw_sense()){
	                	menu_toggle.setChecked(true);
	                }					
		        
					menu_toggle.setTag(position);			            	
		            menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		        		@Override
		        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        			int select_position = (Integer) buttonView.getTag();
		        			mbsetup.setAdas_fcw_sense(select_position-1);
		        			
		        			notifyDataSetChanged();
		        		}
		            });
				}else if(g_index==24){//충격 감지 레벨
	                // Option k is gsensor sensitivity k.
	                if(position-1 == mbsetup.get_gsensor_sensitivity()){
	                	menu_toggle.setChecked(true);
	                }
	                
	            	menu_toggle.setTag(position);			            	
					menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							mbsetup.set_gsensor_sensitivity(select_position-1);
							notifyDataSetChanged();
						}
					});
				}else if(g_index== 26){//감지레벨
	                // Option k is parking sensitivity k.
	                if(position-1 == mbsetup.get_parking_sensitivity()){
	                	menu_toggle.setChecked(true);
	                }
	                
	            	menu_toggle.setTag(position);			            	
					menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							mbsetup.set_parking_sensitivity(select_position-1);
							notifyDataSetChanged();
						}
					});
				}else if(g_index== 29){//녹화 공간 비율
					// Matched by the text before the percent sign, so a stored capacity of 30
					// checks the "30%" row. Any value that isn't a multiple of 10 from 0 to 90
					// checks no row.
					if(thisCell.get_name().split("%")[0].equalsIgnoreCase(String.valueOf(mbsetup.get_event_capacity()))){
		                menu_toggle.setChecked(true);
		            }
		        
					menu_toggle.setTag(position);			            	
		            menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		        		@Override
		        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        			int select_position = (Integer) buttonView.getTag();
		        			// The tapped row's label is parsed back, so "70%" stores 70.
		        			mbsetup.set_event_capacity(Integer.parseInt(third.get(select_position).get_name().split("%")[0]));
		        			
		        			notifyDataSetChanged();
		        		}
		            });						
				}else if(g_index== 32){//자동꺼짐 전압
					// Option k is sleep voltage value k.
					if(position-1 == mbsetup.get_sleep_voltage()){
	                	menu_toggle.setChecked(true);
	                }
	                
	            	menu_toggle.setTag(position);			            	
					menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							mbsetup.set_sleep_voltage(select_position-1);
							notifyDataSetChanged();
						}
					});
				}else if(g_index== 35){
					// Option k is auto-off value k.
					if(position-1 == mbsetup.get_auto_off()){
	                	menu_toggle.setChecked(true);
	                }
	                
	            	menu_toggle.setTag(position);			            	
					menu_toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int select_position = (Integer) buttonView.getTag();
							mbsetup.set_auto_off(select_position-1);
							notifyDataSetChanged();
						}
					});
				}			
            }	
			
			// Rows whose layout has no menu_title view are left without a title.
			if (menu_title != null) {
				menu_title.setText(thisCell.get_name());
			}
			
			return v;
		}
	}

	/**
	 * One list row. It holds cell_index (-1 for headers, 0 for the footer, otherwise the number
	 * make_data gave the row), the label, the layout type read by getInflaterView and getView, and
	 * a visibility flag.
	 */
	public static final class CELL_INFO
	{
	    private int cell_index;
	    private String name;	
	    private int type;
	    private boolean visible;

	    CELL_INFO(int cell_index, String name, int type, boolean visible) {
	    	this.cell_index = cell_index;
	        this.name	= name;
	        this.type 	= type;
	        this.visible = visible;
	    }
        
	    public int get_cell_index(){
	        return cell_index;
	    }	    
	    
	    public String get_name(){
	        return name;
	    }
	    
	    public int get_type(){
	        return type;
	    }
	    
	    public boolean get_visible(){
	        return visible;
	    }
	}
}
