/*
 * Keeps one process-wide DataManager holding the app's shared state: sockets, handlers, view
 * threads, frame and encode queues, device lists, OBD menu tables, firmware and version data,
 * recording flags and popup settings. getInstance(Context) builds it once, first trying to read it
 * back from the private file setting.dat and otherwise constructing a new one, and the no-argument
 * getInstance hands out that same object. saveInstanceData writes the object with Java
 * serialization, so only non-transient fields persist: the two file sizes, bookmark, selected and
 * total counts, playback flag, OBD total count, notice and popup settings, and bbLists. Everything
 * else starts empty on each launch. Deserialization skips the constructor and field initializers,
 * so several getters rebuild their containers lazily.
 */
package com.ixderia.iroad;

import android.content.Context;
import android.os.Handler;

import com.ixderia.iroad.network.ManagerSocket;
import com.ixderia.iroad.network.Protocol;
import com.ixderia.iroad.network.StreamSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Serializable lets the whole instance be written to and read from setting.dat; any non-transient
 * field added here is written too, and its type must be serializable or saveInstanceData only logs
 * the failure.
 */
public class DataManager implements DataManagerStructure, Serializable {
	/**
	 * Fixed so setting.dat stays readable while the field layout stays compatible; a different
	 * value makes readObject throw InvalidClassException, loadInstanceData logs it and returns
	 * null, and a fresh instance replaces the saved settings.
	 */
	private static final long serialVersionUID = 9090342663391798948L;

	/**
	 * Log tag passed to LOGS.e when saving or loading fails.
	 */
	private static final String CLASS_NAME = "DataManager.class";
    
    /**
     * Persisted with the instance, so the last firmware size survives a restart once
     * saveInstanceData has run after setFileSize.
     */
    private long firmwareFileSize;
    
    private long md5FileSize;
    
    private transient String manual_link;
    
    /*OpenGL*/
    private transient GL2JNIView gl2jniview;

    private transient ManagerSocket managerSocket;
    private transient StreamSocket streamSocket;
    private transient Handler updatePlayerHandler;
    private transient Handler updatePlayBackHandler;
    private transient ViewThread viewThread;
    private transient ViewThread viewThread_player;
    private transient ViewThread viewThread_playback;
    private transient int playChannel;
    private transient DataManagerStructure.TimeoutTimer checkCameraTimeout_ch1;
    private transient String connectionType;

    transient ViewThread viewthread;
    
    private transient DrawImageInfo beforeDrawInfo;
    
    private transient boolean changeChannel;
    transient boolean noVideo;
    private transient DrawImageInfo beforeImage;
    private transient int beforeactivity;
    private transient String beforeTime;
    private transient int frame_rate;
    private transient int enable1080p;
    private transient boolean neon;
    private transient int os;
    private transient int high_level;
    private transient int low_level;
    
    private transient boolean connected;

    private int bookmark_index;
    private boolean use_bookmark;
    private transient boolean recording_mode;
    private transient boolean recording_audio;

    private transient int rear_camera;
    private int select_bb;
    private int total_bb;
    transient Protocol.BBSETUP bb_setup = null;

    private transient String recording_title;

	private transient boolean recording_file_create;
	private transient boolean recording_stop;
	
    private transient boolean auto_disconnect;
	
    private boolean is_playback_play;

   
    /**
     * The -1 applies only to an instance made by the constructor; a restored instance reads 0
     * here, since transient fields are not written and field initializers do not run on
     * deserialization.
     */
    private transient int obd_reset_count = -1;
    private transient String[][] obd_set_menu;
    private transient String[] obd_set_title;
    private transient String[] obd_setting_set;
    private transient int[] obd_set_menu_count;
    private transient String obd_info;
    private transient String obd_diagnosis;
    private transient String obd_statistics;
    /**
     * Non-transient, so unlike obd_reset_count it keeps its last saved value; it is -1 only when
     * the instance was newly constructed.
     */
    private int obd_total_count = -1;
    
    private boolean notice_retry;

    private boolean notice_olleh_retry;
    
    /**
     * Restored from setting.dat when one exists; the true default covers only a newly constructed
     * instance.
     */
    private boolean use_auto_popup = true;
    private Date auto_popup_date;
    
    private transient WifiApManager wifiApManager = null;
   
    /**
     * Made in the constructor and again in getDrawImages, because a restored instance has this
     * transient field null.
     */
    private transient Queue<DrawImageInfo> DrawImagesBuffer;
    /**
     * Written with the instance, so its elements must be serializable for saveInstanceData to
     * complete.
     */
    private ArrayList<ArrayAdapters.BBListInfo> bbLists;
    private transient ArrayList<ArrayAdapters.SavedImageInfo> savedImageLists;

    private transient ArrayList<ArrayAdapters.SelectImageInfo> SelectImageLists;


	private transient Queue<EncodeDataInfo> EncodeDataBuffer;
	/**
	 * LinkedBlockingQueue supports concurrent producers and consumers and is unbounded by default,
	 * so put and take can run on different threads and take blocks until data arrives; the
	 * LinkedList queues above do no such locking.
	 */
	private transient BlockingQueue<EncodeDataAllInfo> AllEncodeDataBuffer;
    private transient ArrayList<ArrayAdapters.FWUpdateListInfo> fwuli;
    private transient ArrayList<PlayBackListActivity.BbItem> arbbList;
    private transient int deviceHeight = 0;
    private transient int deviceWidth = 0;
    private transient Protocol.DVRPC dvrPC;
    /**
     * This initializer runs only on construction, so the constructor's null check for ver never
     * fires there; after a restore ver is null until setVersion or initVersion sets it, and
     * getVersionString and compVersion dereference it.
     */
    private transient Protocol.VERSION_INFO ver = new Protocol.VERSION_INFO();
    private transient int event_folder;
    private transient int devOrientation;
    private transient int selectList;
    private transient String playback_Title;
    private transient int save_network;
    private transient String save_network_ssid;
    private transient ArrayList<ArrayAdapters.DeviceListInfo> bbDeviceLists;
    
    private transient boolean initializeActivity;
    
    /**
     * volatile so a thread passing the unlocked null check in getInstance sees a fully built
     * object.
     */
    private static volatile DataManager uniqueInstance = null;
	private static final String INSTANCE_SAVE_DATA_FILENAME = "setting.dat";
	// Seven days in milliseconds
	private static final long DAY_7 = (1000 * 60 * 60 * 24 * 7);

	/**
	 * Double-checked locking: the outer check skips the lock once an instance exists, and the
	 * inner one stops a second waiting thread from loading again, so setting.dat is read at most
	 * once per process here.
	 */
	public static DataManager getInstance(Context context)
	{
		if(uniqueInstance == null)
		{
			synchronized (DataManager.class)
			{
				if(uniqueInstance == null)
				{
					uniqueInstance = loadInstanceData(context);
				}
				// Reached when setting.dat is missing, empty or unreadable, so this method never
				// returns null.
				if(uniqueInstance == null)
				{
					uniqueInstance = new DataManager();
				}
			}
		}
		return uniqueInstance;
	}

	/**
	 * Returns null until getInstance(Context) has run once in this process.
	 */
	public static DataManager getInstance()
	{
		return uniqueInstance;
	}

	/**
	 * Errors are only logged, never thrown to the caller, and a log line appears only when the
	 * exception carries a message.
	 */
	public void saveInstanceData(Context context) {
        try (FileOutputStream fos = context.openFileOutput(INSTANCE_SAVE_DATA_FILENAME, Context.MODE_PRIVATE))
        {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);

            // Closing the ObjectOutputStream flushes it and the BufferedOutputStream into fos;
            // try-with-resources closes only fos, so without this the buffered bytes would not
            // reach the file.
            out.close();
            fos.close();
        } catch(Exception e) {
            if (e.getMessage() != null) {
                LOGS.e(CLASS_NAME, e.getMessage());
            }
        }
    }

	private static DataManager loadInstanceData(Context context){
        DataManager returnData = null;
        try (FileInputStream fis = context.openFileInput(INSTANCE_SAVE_DATA_FILENAME))
        {
            BufferedInputStream bis = new BufferedInputStream(fis);

            // An empty file gives available() of 0; skipping ObjectInputStream there avoids the
            // EOFException its header read would throw, and null is returned.
            if(bis.available() > 0)
            {
                ObjectInputStream ois = new ObjectInputStream(bis);
                // Readback bypasses this class's constructor and initializers, so each transient
                // field comes back null, 0 or false.
                returnData = (DataManager)ois.readObject();

                ois.close();
                fis.close();
            } else {
                fis.close();
            }
        } catch(Exception e) {
            if (e.getMessage() != null) {
                LOGS.e(CLASS_NAME, e.getMessage());
            }
        }

        return  returnData;
    }


    /**
     * Private, so instances come only from getInstance or deserialization. On a new object every
     * check but ver's is true, so each container starts empty; ver already holds the initializer's
     * value.
     */
    private DataManager()
    {
        if(DrawImagesBuffer == null)
            DrawImagesBuffer = new LinkedList<DrawImageInfo>();
        if(bbLists == null)
            bbLists = new ArrayList<ArrayAdapters.BBListInfo>();
        if(savedImageLists == null)
            savedImageLists = new ArrayList<ArrayAdapters.SavedImageInfo>();
        if(SelectImageLists == null)
            SelectImageLists = new ArrayList<ArrayAdapters.SelectImageInfo>();
        if(EncodeDataBuffer == null)
        	EncodeDataBuffer = new LinkedList<EncodeDataInfo>();
        if(AllEncodeDataBuffer == null)
        	AllEncodeDataBuffer = new LinkedBlockingQueue<EncodeDataAllInfo>();
        if(fwuli == null)
        	fwuli = new ArrayList<ArrayAdapters.FWUpdateListInfo>();
        if(ver == null)
            ver = new Protocol.VERSION_INFO(0,0,0,0);
        if(arbbList == null)
        	arbbList = new ArrayList<PlayBackListActivity.BbItem>();
        if(bbDeviceLists == null)
        	bbDeviceLists = new ArrayList<ArrayAdapters.DeviceListInfo>();
    }

    /**
     * The stored date becomes the start of the seven-day window that auto_popup measures against.
     */
    public void close_auto_popup(Date date) 
    {
    		this.auto_popup_date = date;
    		use_auto_popup = false;
    }

    // Returns 1 if the popup should be shown, 0 otherwise.
    // A closed popup is enabled again once seven days have passed.
    public int auto_popup(Date date) 
    {
    		// With no stored close time the window starts now, so a call made with the current
    		// date returns 1 only while use_auto_popup is still true.
    		if(auto_popup_date == null)
    		{
    			long now = System.currentTimeMillis();							
    			auto_popup_date = new Date(now);
    		}
    		
    		// Example: closed at day 0, a call at day 3 is under DAY_7 and returns 0 while
    		// use_auto_popup is false; a call at day 8 takes the else branch, sets use_auto_popup
    		// back to true and returns 1, and since auto_popup_date is not moved, later calls keep
    		// returning 1 until close_auto_popup runs again.
    		if(date.getTime() - auto_popup_date.getTime() < DAY_7) 
    		{
    			if(use_auto_popup) return 1;
    		}
    		else 
    		{
    			use_auto_popup = true;
    			return 1;
    		}
    		
    		return 0;
    }
    
    public Date get_auto_popup_date() {
    		return auto_popup_date;
    }
    
    public boolean get_use_auto_popup() {
		return use_auto_popup;
    }
    
	/**
	 * Allocates a 10 by 50 table on first use; cycle must be 0 to 9 and index 0 to 49, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public void set_obd_menu(int cycle, int index, String str)
	{
		if(obd_set_menu == null)
		{
			obd_set_menu = new String[10][50];
		}    		
    	
		obd_set_menu[cycle][index] = str;
	}
	
	/**
	 * Throws NullPointerException if set_obd_menu has not run since launch, as the table is
	 * transient and starts null; unset slots return null.
	 */
	public String get_obd_menu(int cycle, int index)
	{
		return obd_set_menu[cycle][index];
	}
	
	/**
	 * Holds up to ten titles, cycle 0 to 9, allocated on first set; get_obd_title throws
	 * NullPointerException without a prior set.
	 */
	public void set_obd_title(int cycle, String title)
	{
		if(obd_set_title == null)
		{
			obd_set_title = new String[10];
		}    		
			
		obd_set_title[cycle] = title;
	}
	
	public String get_obd_title(int cycle)
	{
		return obd_set_title[cycle];
	}
	
	/**
	 * Swaps in ten empty slots only when the array already exists; a null array stays null, so
	 * get_obd_setting still needs set_obd_setting first.
	 */
	public void reset_obd_setting() {
		if(obd_setting_set != null)
		{
			obd_setting_set = new String[10];
		}
	}
	
	public void set_obd_setting(int cycle, String setting)
	{
		if(obd_setting_set == null)
		{
			obd_setting_set = new String[10];
		}  		
		
		obd_setting_set[cycle] = setting;
	}
	
	public String get_obd_setting(int cycle)
	{
		return obd_setting_set[cycle];
	}
	
	/**
	 * Once the array exists, cycles never set read as 0.
	 */
	public void set_obd_menu_count(int cycle, int max_count)
	{	
		if(obd_set_menu_count == null)
		{
			obd_set_menu_count = new int[10];
		}
    	
		obd_set_menu_count[cycle] = max_count;
	}
	
	public int get_obd_menu_count(int cycle)
	{
		return obd_set_menu_count[cycle];
	}
   
	public void set_obd_info(String info)
	{
		obd_info = info;
	}
	
	public String get_obd_info()
	{
		return obd_info;
	}
	
	
	public void set_obd_diagnosis(String diagnosis)
	{
		obd_diagnosis = diagnosis;
	}
	
	public String get_obd_diagnosis()
	{
		return obd_diagnosis;
	}
	
	public void set_obd_statistics(String statistics)
	{
		obd_statistics = statistics;
	}
	
	public String get_obd_statistics()
	{
		return obd_statistics;
	}
    
    public void setWifiApManager(WifiApManager manager)
    {
    		wifiApManager = manager;
    }
    
    public WifiApManager getWifiApManager()
    {
    		return wifiApManager;
    }
    
    public void setNoticeRetry(boolean flag) 
    {
    		notice_retry = flag;
    }
    
    public boolean getNoticeRetry() 
    {
    		return notice_retry;
    }
    
    public void setNoticeOllehRetry(boolean flag) 
    {
    		notice_olleh_retry = flag;
    }
    
    public boolean getNoticeOllehRetry() 
    {
    		return notice_olleh_retry;
    }
    
    public void setFileSize(long size) 
    {
    		firmwareFileSize = size;
    }
    
    public void setMd5FileSize(long size) 
    {
    		md5FileSize = size;
    }
    
    public long getFileSize() 
    {
    		return firmwareFileSize;
    }
    
    public long getMd5FileSize() 
    {
    		return md5FileSize;
    }
    
    public void setManualLink(String link) 
    {
    		manual_link = link;
    }
    
    public String getManualLink() 
    {
    		return manual_link;
    }
    
	public void setGL2JNIView(GL2JNIView gl2jniview)
	{
		this.gl2jniview = gl2jniview;
	}
	
	public GL2JNIView getGL2JNIView()
	{
		return gl2jniview;
	}
	
	/**
	 * Wakes the GL view when one is set; the live picture's ViewThread takes frames without it.
	 * gl2jniview is transient and null after a restore.
	 */
	public void callRender()
	{
		if(this.gl2jniview != null)
			this.gl2jniview.callDraw();
	}
	
	public void setVersion(String version)
	{
		if(ver == null)
    			ver = new Protocol.VERSION_INFO(0,0,0,0);
		
		if(version != null && version.length() > 0)
		{
			int startindex=0;
			// With fewer than three dots an indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException, and a non-numeric part throws
			// NumberFormatException; parts parsed before the failure stay in ver.
			int endindex = version.indexOf('.');
			
			ver.setMajor(Integer.parseInt(version.substring(startindex, endindex)));
			
			startindex = endindex+1;
			endindex = version.indexOf('.', startindex);
			ver.setMinor(Integer.parseInt(version.substring(startindex, endindex)));
			
			startindex = endindex+1;
			endindex = version.indexOf('.', startindex);
			ver.setPatch(Integer.parseInt(version.substring(startindex, endindex)));
			
			startindex = endindex+1;
			ver.setExt(Integer.parseInt(version.substring(startindex)));
		}
	}
	
	public Protocol.VERSION_INFO getVersion()
	{
		return ver;
	}
	
	/**
	 * Formats ver as major.minor.patch.ext; throws NullPointerException when ver is null after a
	 * restore.
	 */
	public String getVersionString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(ver.getMajor()).append(".").append(ver.getMinor()).append(".").append(ver.getPatch()).append(".").append(ver.getExt());
		return builder.toString();
	}
	
	public void initVersion()
	{
		ver = new Protocol.VERSION_INFO(0,0,0,0);
	}

	/**
	 * True when ver is at or above major.minor.patch; ext is ignored. Example with ver 2.1.0.x:
	 * (2,0,9) passes the minor test, (2,1,0) passes the equality test, while (2,1,1) and (3,0,0)
	 * return false.
	 */
	public boolean compVersion(int major, int minor, int patch)
	{
		if(ver.getMajor() > major)
			return true;
		else if(ver.getMajor() == major && ver.getMinor() > minor)
			return true;
		else if(ver.getMajor() == major && ver.getMinor() == minor && ver.getPatch() > patch)
			return true;
		else if(ver.getMajor() == major && ver.getMinor() == minor && ver.getPatch() == patch)
			return true;
		else 
			return false;
	}
	
	public void setEventFolder(int event)
	{
		this.event_folder = event;
	}
	
	public int getEventFolder()
	{
		return this.event_folder;
	}
	
	public void setPlayBackTitle(String title)
	{
		this.playback_Title = title;
	}
	
	public String getPlayBackTitle()
	{
		return this.playback_Title;
	}
	
	public void set_InitializeActivity(boolean isit)
	{
		this.initializeActivity = isit;
	}
	
	public boolean get_InitializeActivity()
	{
		return this.initializeActivity;
	}
	
	public void set_BeforeActivity(int startactivity)
	{
		this.beforeactivity = startactivity;
	}
	
	public int get_BeforeActivity()
	{
		return this.beforeactivity;
	}
	
	public void set_viewThread(ViewThread viewthread)
	{
		this.viewthread = viewthread;
	}
	
	public ViewThread get_viewThread()
	{
		return viewthread;
	}

	public void set_os_1080p(int os, int is1080p, boolean Neon)
	{
		this.os = os;
		this.enable1080p = is1080p;
		this.neon = Neon;
	}
	
	public boolean get_neon()
	{
		return this.neon;
	}
	
	public int get_os()
	{
		return this.os;
	}
	
	public int get_1080p()
	{
		return this.enable1080p;
	}
	
	public int get_frame_rate()
	{
		return this.frame_rate;
	}
	
	public void set_frame_rate(int framerate)
	{
		this.frame_rate = framerate;
	}
	
	public void set_queue_level(int high_level, int low_level)
	{
		this.high_level = high_level;
		this.low_level = low_level;
	}
	
	public int get_queue_highlevel()
	{
		return this.high_level;
	}
	
	public int get_queue_lowlevel()
	{
		return this.low_level;
	}
	
	public int get_rear_camera()
	{
		return this.rear_camera;
	}
	
	public void set_rear_camera(int camera)
	{
		this.rear_camera = camera;
	}
	
	public int get_save_network()
	{
		return this.save_network;
	}
	
	public void set_save_network(int network)
	{
		this.save_network = network;
	}
	
	public String get_save_networkSSID()
	{
		return this.save_network_ssid;
	}
	
	public void set_save_networkSSID(String ssid)
	{
		this.save_network_ssid = ssid;
	}
	
	public boolean get_auto_disconnect()
	{
		return this.auto_disconnect;
	}
	
	public void set_auto_disconnect(boolean Disconnect)
	{
		this.auto_disconnect = Disconnect;
	}
	
	public boolean is_playback_play()
	{
		return is_playback_play;
	}
	
	public void set_playback_play(boolean is_playback_play)
	{
		this.is_playback_play = is_playback_play;
	}
	
	/**
	 * Recreates the queue when null, as after a restore or setDrawImages(null), so callers always
	 * get a non-null queue.
	 */
	public Queue<DrawImageInfo> getDrawImages() {
		if (DrawImagesBuffer == null)
			DrawImagesBuffer = new LinkedList<DrawImageInfo>();
		
		return DrawImagesBuffer;
	}

	public void setDrawImages(Queue<DrawImageInfo> drawImages) {
		DrawImagesBuffer = drawImages;
	}
	
	/**
	 * Lazily recreated for the same reason as getDrawImages.
	 */
	public Queue<EncodeDataInfo> getEncodeData()
	{
		if(EncodeDataBuffer == null)
			EncodeDataBuffer = new LinkedList<EncodeDataInfo>();
		return EncodeDataBuffer;
	}
	
	public void setAllEncodeData(BlockingQueue<EncodeDataAllInfo> AllencodeData)
	{
		AllEncodeDataBuffer = AllencodeData;
	}
	
	/**
	 * setAllEncodeData may replace this queue with another one or with null; a null is turned into
	 * a new empty queue on the next call here.
	 */
	public BlockingQueue<EncodeDataAllInfo> getAllEncodeData()
	{
		if(AllEncodeDataBuffer == null)
			AllEncodeDataBuffer = new LinkedBlockingQueue<EncodeDataAllInfo>();
		return AllEncodeDataBuffer;
	}
	
	public void setEncodeData(Queue<EncodeDataInfo> encodeData)
	{
		EncodeDataBuffer = encodeData;
	}
	
	/**
	 * bbLists is persisted, so after a restore this returns the list written by the last save.
	 */
	public ArrayList<ArrayAdapters.BBListInfo> getBbLists() {
		return bbLists;
	}

	public void setBbLists(ArrayList<ArrayAdapters.BBListInfo> bbLists) {
		this.bbLists = bbLists;
	}
    
	public ArrayList<ArrayAdapters.DeviceListInfo> getBbDeviceLists() {
		return bbDeviceLists;
	}

	public void setBbDeviceLists(ArrayList<ArrayAdapters.DeviceListInfo> bbDeviceLists) {
		if(this.bbDeviceLists == null)   	
			this.bbDeviceLists = new ArrayList<ArrayAdapters.DeviceListInfo>();
		
		this.bbDeviceLists = bbDeviceLists;
	}

	/**
	 * No lazy creation here: after a restore this returns null until setFWUpdateLists runs, and
	 * getarbbList and getBbDeviceLists behave the same way.
	 */
	public ArrayList<ArrayAdapters.FWUpdateListInfo> getFWUpdateLists()
	{
		return fwuli;
	}
	
	public void setFWUpdateLists(ArrayList<ArrayAdapters.FWUpdateListInfo> fwuli)
	{
		this.fwuli = fwuli;
	}
	
	public ArrayList<PlayBackListActivity.BbItem> getarbbList()
	{
		return arbbList;
	}
	
	public void setarbbList(ArrayList<PlayBackListActivity.BbItem> arbbList)
	{
		this.arbbList = arbbList;
	}
	
	public int getSelectList()
	{
		return selectList;
	}
	
	public void setSelectList(int selectList)
	{
		this.selectList = selectList;
	}

    public ArrayList<ArrayAdapters.SavedImageInfo> getSavedImageLists() {
    	if (savedImageLists == null)
    		savedImageLists = new ArrayList<ArrayAdapters.SavedImageInfo>();
    	
        return savedImageLists;
    }

    public void setSavedImageLists(ArrayList<ArrayAdapters.SavedImageInfo> savedImageLists) {
        this.savedImageLists = savedImageLists;
    }

    public ArrayList<ArrayAdapters.SelectImageInfo> getSelectImageLists() {
    	if (SelectImageLists == null)
    		SelectImageLists = new ArrayList<ArrayAdapters.SelectImageInfo>();
        return SelectImageLists;
    }

    public void setSelectImageLists(
            ArrayList<ArrayAdapters.SelectImageInfo> SelectImageLists) {
        this.SelectImageLists = SelectImageLists;
    }

	public int getDeviceHeight() {
		return deviceHeight;
	}

	public void setDeviceHeight(int deviceHeight) {
		this.deviceHeight = deviceHeight;
	}

	public int getDeviceWidth() {
		return deviceWidth;
	}

	public void setDeviceWidth(int deviceWidth) {
		this.deviceWidth = deviceWidth;
	}
	
	public int getDevOrientation() {
		return devOrientation;
	}
	
	public void setDevOrientation(int orien) {
		devOrientation = orien;
	}
	
	public int getOBDResetCount() {
		return obd_reset_count;
	}
	
	public void setOBDResetCount(int count) {
		obd_reset_count = count;
	}
	
	public int getOBDTotalCount() {
		return obd_total_count;
	}
	
	public void setOBDTotalCount(int count) {
		obd_total_count = count;
	}
	
	public Protocol.DVRPC getDvrPC() {
		return dvrPC;
	}
	
	public void setDvrPC(Protocol.DVRPC dvrPc) {
		dvrPC = dvrPc;
	}
	
	public ManagerSocket getManagerSocket() {
		return managerSocket;
	}
	
	public void setManagerSocket(ManagerSocket socket) {
		managerSocket = socket;
	}
	
	public StreamSocket getStreamSocket() {
		return streamSocket;
	}
	
	public void setStreamSocket(StreamSocket socket) {
		streamSocket = socket;
	}
	
	public Handler getUpdatePlayerHandler() {
		return updatePlayerHandler;
	}
	
	public void setUpdatePlayerHandler(Handler handler) {
		updatePlayerHandler = handler;
	}
	
	public Handler getUpdatePlayBackHandler() {
		return updatePlayBackHandler;
	}
	
	public void setUpdatePlayBackHandler(Handler handler) {
		updatePlayBackHandler = handler;
	}
	
	public ViewThread getViewThread() {
		return viewThread;
	}
	
	public void setViewThread(ViewThread view) {
		viewThread = view;
	}
	
	public int getPlayChannel() {
		return playChannel;
	}
	
	public void setPlayChannel(int channel) {
		playChannel = channel;
	}
	
	public TimeoutTimer getCheckCameraTimeout_ch1() {
		return checkCameraTimeout_ch1;
	}
	
	public void setCheckCameraTimeout_ch1(TimeoutTimer timer) {
		checkCameraTimeout_ch1 = timer;
	}
	
	/**
	 * False at every launch because the field is transient and not restored from setting.dat.
	 */
	public boolean isConnected() {
		return connected;
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	public String getBeforeTime() {
		return beforeTime;
	}
	
	public void setBeforeTime(String time) {
		beforeTime = time;
	}
	
	public DrawImageInfo getBeforeImage() {
		return beforeImage;
	}
	
	public void setBeforeImage(DrawImageInfo info) {
		beforeImage = info;
	}
	
	public boolean isNoVideo() {
		return noVideo;
	}
	
	public void setNoVideo(boolean noVideoReceive) {
		noVideo = noVideoReceive;
	}
	
	public boolean isChangeChannel() {
		return changeChannel;
	}
	
	public void setChangeChannel(boolean change) {
		changeChannel = change;
	}
	
	public String getConnectionType() {
		return connectionType;
	}
	
	public void setConnectionType(String type) {
		connectionType = type;
	}
	
	public DrawImageInfo getBeforeDrawInfo(){
		return beforeDrawInfo;
	}
	
	public void setBeforeDrawInfo(DrawImageInfo info){
		beforeDrawInfo = info;
	}
	
	/**
	 * select_bb is persisted, while bb_setup is transient and starts null on every launch.
	 */
	public void setSelectBB(int bb) {
		select_bb = bb;
	}
	
	public int getSelectBB() {
		return select_bb;
	}
    
	public void setBBSetup(Protocol.BBSETUP setup) {
		bb_setup = setup;
	}
	
	public Protocol.BBSETUP getBBSetup() {
		return bb_setup;
	}
	
	/**
	 * Both values are non-transient, so the bookmark survives a restart once saveInstanceData runs
	 * after this call.
	 */
	public void setBookmark(boolean enabled, int index) {
		use_bookmark = enabled;
		bookmark_index = index;
	}
	
	public boolean isBookmark() {
		return use_bookmark;
	}
	
	public int getBookmark() {
		return bookmark_index;
	}
	
	public boolean isRecordingMode() {
		return recording_mode;
	}
	
	public boolean isAudio() {
		return recording_audio;
	}
	
	/**
	 * Every call, enabling or not, sets recording_file_create to true and clears recording_stop,
	 * so both flags start fresh for the given title.
	 */
	public void setRecordingMode(boolean enabled, String filename, boolean isAudio) {
		recording_mode = enabled;
		recording_title = filename;
		recording_file_create = true;
		recording_stop = false;
		recording_audio = isAudio;
	}
	
	public String getRecordingTitle() {
		return recording_title;
	}

	/**
	 * Stays true from setRecordingMode until a caller clears it with setRecordingFile(false).
	 */
	public boolean getRecordingFile() {
		return recording_file_create;
	}
	
	public void setRecordingFile(boolean enabled) {
		recording_file_create = enabled;
	}
	
	public boolean getRecordingStop() {
		return recording_stop;
	}
	
	public void setRecordingStop(boolean enabled) {
		recording_stop = enabled;
	}
}
