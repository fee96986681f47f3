/*
 * Shows the first page of the OBD settings flow: a worker thread asks the socket manager for the
 * menu list, then posts success or failure to a main-thread handler. On success the handler builds
 * a list of toggle rows; on failure it shows a popup whose OK closes the screen. The user picks
 * one entry by its toggle, and the next button stores that entry's text in the shared DataManager
 * before opening OBDSettings2Activity for a result. Result codes 100 and 101 from that screen are
 * passed back and close this one too.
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

public class OBDSettings1Activity extends Activity{

	private RelativeLayout btn_view;
    private Button btn_back;
    private Context context;
    
    private DataManager dataManager = DataManager.getInstance();
    
    private Dialog custom_Dialog;
    private Dialog custom_loading_Dialog;
    
    private Button btn_settings_prev;
    private Button btn_settings_next;
	private TextView textview_obd_settings_title;
	private ListView listview_obd_settings;
    
	private ArrayList<CELL_INFO> obd_settings_list;
	/**
	 * Index into obd_list of the chosen entry, or -1 when none is chosen; list positions are one
	 * higher because the header row sits at position 0.
	 */
	private int g_obd_selected = -1;
	private String[] obd_list;

	/**
	 * Page index this screen uses for its DataManager menu, title and setting calls.
	 */
	private final int OBD_SETTINGS_PAGE_INDEX = 0;
	/**
	 * Values carried in Message.arg1 from the load thread to loadingHandler.
	 */
	private final int LOADING_OBD_END = 10;
	private final int LOADING_OBD_FAIL_END = 11;
	
	private Handler loadingHandler = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.activity_settings_obd);
        
        context = this;
        
        loadResources();
		
		setListener();
		
		initLoading();
		
		// The load runs off the main thread while the non-cancelable loading dialog from
		// initLoading stays up until the handler gets a result.
		OBDSettingsThread thread = new OBDSettingsThread();
		thread.start();
    }

    @Override	
	protected void onResume() {
		super.onResume();
		
		// Runs on first start and on every return, including when the next page comes back without
		// passing 100 or 101, so the reset happens before the user may choose again.
		dataManager.reset_obd_setting();
	}
	
	@Override	
	protected void onDestroy() {
		super.onDestroy();
		
		if(custom_loading_Dialog != null) custom_loading_Dialog.dismiss();
		
		if(loadingHandler != null) 
    	{
			// Drops any queued load result so it cannot act on a destroyed screen. A pause keeps
			// both, so a load still running then shows its list or failure on return.
			loadingHandler.removeCallbacksAndMessages(null);
			loadingHandler = null;
    	}
	} 
	
	@Override	
	protected void onPause() {
		super.onPause();
		
		// Only the popup is dismissed here; the loading dialog stays until a result arrives or the
		// screen is destroyed.
		if(custom_Dialog != null) custom_Dialog.dismiss();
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
       
        // Request 0 is the OBDSettings2Activity launch from the next button; any other result code
        // leaves this page open for another choice.
        if(requestCode == 0)
        {
        	if(resultCode == 100)
        	{
        		setResult(100);
        		finish();
        	}
        	else if(resultCode == 101)
        	{
        		setResult(101);
        		finish();
        	}
        }
    }    
    
    
    @Override
    public void onBackPressed() {
		finish();
	}
    
    class OBDSettingsThread extends Thread
    {
    	public void run()
    	{
    		// A negative return is treated as failure; otherwise the entries are read back from
    		// DataManager for this page.
    		int ret = dataManager.getManagerSocket().OBD_get_setting_menu_list(0, "OBD_START");
			               	    		
    		// onDestroy may have released the handler meanwhile
    		Handler handler = loadingHandler;
    		if(handler == null) return;
    		
    		if(ret < 0)
    		{
    			Message loadingMsg1 = handler.obtainMessage();
	            loadingMsg1.arg1 = LOADING_OBD_FAIL_END;
	            handler.sendMessage(loadingMsg1);
    		}
    		else
    		{
    			int size = dataManager.get_obd_menu_count(OBD_SETTINGS_PAGE_INDEX);
    			// obd_list is filled on this worker thread before the message is sent, so
    			// make_data on the main thread sees the whole array when it handles
    			// LOADING_OBD_END.
    			obd_list = new String[size];
    			for(int i=0;i<size;i++)
        		{
        			obd_list[i] = dataManager.get_obd_menu(OBD_SETTINGS_PAGE_INDEX, i);
        		}
    			
    			Message loadingMsg1 = handler.obtainMessage();
	            loadingMsg1.arg1 = LOADING_OBD_END;
	            handler.sendMessage(loadingMsg1);
    		}
    		
    	}
    	
    }
    
    private void loadResources()
    {
    	btn_view = (RelativeLayout)findViewById(R.id.btn_view);
    	btn_view.setVisibility(View.VISIBLE);
    	
        btn_back = (Button)findViewById(R.id.btn_back);

        btn_settings_prev = (Button)findViewById(R.id.btn_settings_prev);
        btn_settings_next = (Button)findViewById(R.id.btn_settings_next);
        
        textview_obd_settings_title = (TextView)findViewById(R.id.textview_obd_settings_title);
        // The title is shown at once, before the menu load finishes.
        textview_obd_settings_title.setText(dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX));
        
        listview_obd_settings = (ListView)findViewById(R.id.listview_obd_settings);
        
    }
    
    private void setListener()
    {
    	btn_back.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
    	
    	 // On this first page "previous" only closes the screen, the same as back.
    	 btn_settings_prev.setOnClickListener(new View.OnClickListener() {		
 			@Override
 			public void onClick(View v) {
 				
 				finish();
 			}
 		});
     	
    	 btn_settings_next.setOnClickListener(new View.OnClickListener() {		
 			@Override
 			public void onClick(View v) {
 				
 				// With nothing chosen, the popup uses status 1, so its OK only closes it and the
 				// page stays open.
 				if(g_obd_selected == -1)
 				{
					// Only the title text ahead of its last "(" is kept for the popup.
					String title = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0,dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("));
					String msg = title + " "+getString(R.string.obd_retry_msg);
					FailDialog(1,title,msg);
 				}
 				else
 				{
 					// Stores the chosen entry's text, not its index.
 					dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);
 					Intent intent = new Intent(context, OBDSettings2Activity.class);
 					startActivityForResult(intent, 0);
 				}
 			}
 		});
    	 
    	listview_obd_settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			// Row taps do nothing; a choice is made only through the toggle in each entry row.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
    }
    
    private void initLoading()
    {
    	LoadingDialog();
    	
    	loadingHandler = new Handler(new Handler.Callback() {

        	public boolean handleMessage(Message msg) {
            	
        		int loadingMsg = msg.arg1;
        		
            	if(loadingMsg == LOADING_OBD_END)
            	{
            		// Rows are built from obd_list before the loading dialog goes away.
            		make_data();
            		
            		custom_loading_Dialog.dismiss();
            	}
            	else if(loadingMsg == LOADING_OBD_FAIL_END)
            	{
            		custom_loading_Dialog.dismiss();
            		
            		// Status 0 makes the popup's OK finish the screen, since there is nothing to
            		// choose from.
            		FailDialog(0, getString(R.string.obd_settings), 
                			dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0,dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("))+getString(R.string.obd_load_fail));
            		
            	}
            	
            	// Returning false lets the Handler's own handleMessage run as well, which does
            	// nothing here.
            	return false;
            }

        });
    }
    
    /**
     * Position p in the adapter maps to obd_list[p-1]: with three entries the header is at 0,
     * entries at 1 to 3 and the footer at 4. An empty obd_list gives only header and footer.
     */
    private void make_data()
    {
    	obd_settings_list = new ArrayList<CELL_INFO>();
    	
    	// header row, one toggle row per menu entry, footer row
    	obd_settings_list.add( new CELL_INFO(-1,"","",0));
    	
    	for(int i=0;i<obd_list.length;i++)
    	{
    		obd_settings_list.add( new CELL_INFO(i,obd_list[i],"",3));
    	}
    	
    	obd_settings_list.add( new CELL_INFO(-1,"","",1));
    	
    	// getView below inflates each row by its type, so this layout id does not decide how a row
    	// looks.
    	OBDSettingsAdapter adapterSettings = new OBDSettingsAdapter(context, R.layout.listview_obd_settings_toggle, obd_settings_list);
		listview_obd_settings.setAdapter(adapterSettings);
    }
    
    private void LoadingDialog()
    {
    	// Dismissing the old dialog first keeps only one loading dialog showing.
    	if(custom_loading_Dialog != null) custom_loading_Dialog.dismiss();
        
    	custom_loading_Dialog = new Dialog(context, 7, new Dialog.onClickCustomButton() {

			@Override
			public void onClickButton(int button) {
				
			}
			});

    	custom_loading_Dialog.setMsg(getString(R.string.popup_loading));
    	// Not cancelable, so it ends only through the handler or onDestroy.
    	custom_loading_Dialog.setCancelable(false);
    	custom_loading_Dialog.setProgressBarMax();
    	custom_loading_Dialog.setProgressBar(0);
    	custom_loading_Dialog.show();
    }
    
    
    private void FailDialog(final int status, String title, String msg)
    {
    	
    	// Dismissing the old popup first keeps only one popup showing.
    	if(custom_Dialog != null) custom_Dialog.dismiss();
        
    	custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton() {

			@Override
			public void onClickButton(int button) {
				
				// Only button code 2 is acted on; status 0 also finishes the screen, while status
				// 1 only closes the popup.
				if(button == 2)
				{
					custom_Dialog.dismiss();
					
					if(status == 0)
					{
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
    
    /**
     * cell_index is -1 for header and footer rows and the obd_list index for entry rows; type
     * picks the layout in getInflaterView: 0 header, 1 footer, 2 detail with subtitle, 3 toggle.
     */
    public static final class CELL_INFO
    {
    	private int cell_index;
    	private String cell_title;
    	private String cell_subtitle;
    	private int type;
    	CELL_INFO( int idx, String title, String subtitle, int type)
    	{
    		this.cell_index = idx;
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
    
    class OBDSettingsAdapter extends ArrayAdapter<CELL_INFO>
    {
    	private Context context;
        private ArrayList<CELL_INFO> thisArrayList;
        private CELL_INFO thisCell;
        
        
    	public OBDSettingsAdapter(Context context, int textViewResourceId, ArrayList<CELL_INFO> objects) {
			super(context, textViewResourceId, objects);
			
			thisArrayList = objects;
			this.context = context;
		}
    	
    	/**
    	 * A fresh row is inflated on each call instead of reusing convertView, so every toggle
    	 * starts unchecked and only getView's rules check it.
    	 */
    	private View getInflaterView(View v, int type) {
    		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
        	if(type == 0)
        	{
        		v = vi.inflate(R.layout.listview_obd_header, null);
        	}
        	else if(type == 1)
        	{
        		v = vi.inflate(R.layout.listview_obd_footer, null);
        	}
        	else if(type == 2)
        	{
        		v = vi.inflate(R.layout.listview_obd_settings_detail, null);
        	}
        	else if(type == 3)
        	{
        		v = vi.inflate(R.layout.listview_obd_settings_toggle, null);
        	}
        	return v;
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			thisCell = getItem(position);
			
			int type = thisCell.get_type();
			
			v = getInflaterView(convertView, type);
			
			TextView menu_title = (TextView)v.findViewById(R.id.menu_title);
			menu_title.setText(thisCell.get_cell_title());

			if(type == 2)
			{
				TextView menu_subtitle = (TextView)v.findViewById(R.id.menu_subtitle);
				menu_subtitle.setText(thisCell.get_cell_subtitle());
			}
			else if(type == 3)
			{
				ToggleButton menu_toggle = (ToggleButton)v.findViewById(R.id.menu_toggle);
				// With a single entry it is chosen automatically, so next works without a tap.
				if(obd_list.length == 1) 
				{
					g_obd_selected = 0;
					menu_toggle.setChecked(true);
				}
				// The +1 skips the header: g_obd_selected 0 checks the row at position 1.
				if(position == g_obd_selected+1) menu_toggle.setChecked(true);
				menu_toggle.setTag(position);
				// Attached after setChecked, so drawing the row does not fire it.
				menu_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						int select_position = (Integer) buttonView.getTag();
						
						
						// Either a check or an uncheck makes this row the choice; tapping the row
						// at position 3 sets g_obd_selected to 2. The redraw then rebuilds every
						// row, leaving only this one checked.
						g_obd_selected = select_position-1;
						notifyDataSetChanged();
					}
				});
			}
			
			return v;
		}
    }

	
}
