/*
 * Shows the clip list of a connected recorder, plays the chosen clip and saves a frame or a whole
 * clip to storage. ScanThread reads the list from the manager socket one page of up to 100 entries
 * at a time and passes a rebuilt copy to the UI thread. listHandler and loadingHandler open and
 * close the loading dialogs around each fetch. A row tap, prev or next goes through moveVideoList,
 * which selects the clip on the socket and starts playback. mTimerHandler then ticks about once a
 * second to move the seek bar, advance at clip end and count idle time, while a separate thread
 * polls reachability; a failed poll or long idle tears the connection down through finish. The
 * selection index, the play flag and the list copy are shared with other code through the
 * DataManager singleton.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ixderia.iroad.Dialog.onClickCustomButton;
import com.ixderia.iroad.network.Protocol;
import com.ixderia.iroad.service.LocationChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Navigation depends on move_page. onPause finishes the screen unless it is set, and finish
 * disconnects the sockets and sets result 5 unless it is set. Buttons that leave for another
 * screen set it first and choose a result code: 2 for home or back, 3 for settings.
 */
public class PlayBackListActivity extends Activity implements Globals, Protocol {
	public static final String CLASS_NAME = "PlayBackList";
	private Context context;
	/**
	 * Singleton shared with the socket and view code. moveVideoList, btn_opacity and the prev/next
	 * handlers read the clip list from it, and the item click handler copies arbbList into it
	 * before selecting.
	 */
	private DataManager dataManager = DataManager.getInstance();

	private BbListAdapter BbAdapter;
	/**
	 * arbbList is the list object the adapter shows, and its contents are swapped only on the UI
	 * thread. tempList holds the list read back from a saved Bundle.
	 */
	ArrayList<BbItem> arbbList, tempList;
	/**
	 * moveFirstPosition is true only after recreation from a Bundle and is cleared by list_update;
	 * FirstPosition holds the first visible row saved in that Bundle.
	 */
	private boolean moveFirstPosition;
	private int FirstPosition;
	/**
	 * b_save_mode is true while the save panel is open. b_save_video marks the panel's second
	 * step, where the photo and video buttons turn into the no and yes answers to the audio
	 * question.
	 */
	private boolean b_save_mode, b_save_video;
	/**
	 * Directory that saved files go into. It is set when the save button is pressed, and file
	 * names are appended to it directly.
	 */
	private String savePath;

	private Button btn_home, btn_fullview, btn_prev, btn_play_pause, btn_next;
	private Button btn_play, btn_settings, btn_back, btn_save, btn_change_channel;
	private Button btn_save_photo, btn_save_video, btn_save_cancel;

	private TextView playback_list_title, save_title;
	private RelativeLayout bg_view, playback_list_view, size_53dp;
	private RelativeLayout playback_list_view_save, playback_play_view, playback_play_group;
	private LinearLayout bottom_view;
	private ListView playback_list;
	private SeekBar seekbar;
	private GL2JNIView mView;
	SurfaceView surface_view;

	private Window window;

	private Dialog custom_Dialog, custom_loading_Dialog;
	private Handler listHandler, loadingHandler;

	/**
	 * arg1 code sent to loadingHandler; it dismisses the loading dialog and reapplies the overlay
	 * state.
	 */
	private final int LOADING_END = 50;

	/**
	 * arg1 codes handled by listHandler: page ready, fetch started, fetch failed, and no more
	 * entries.
	 */
	private final int LIST_FINISH = 1;
	private final int LIST_START = 2;
	private final int LIST_ERROR = 3;
	private final int LIST_END = 4;

	/**
	 * madd_count is the index of the last page fetched, so entries of page n start at n*100.
	 * disconnect_count counts timer ticks since the last user action, and above 300 the screen
	 * ends. list_height and list_width are not read in this class.
	 */
	private int list_height, list_width, madd_count, disconnect_count, wait_count;
	private int TimeBar_time, play_group_margin_top, play_group_margin_bottom, size_53, size_5;

	/**
	 * bpush lets one seek bar change through per timer tick. full_mode is the landscape view
	 * inside this activity. mAlive decides whether the timer reschedules itself, and onStop clears
	 * it.
	 */
	private boolean bpush, full_mode, mAlive;
	/**
	 * toggle_ui records whether the control overlay is shown; cancel_visible decides whether
	 * showing it is allowed. is_play is set when a clip opens.
	 */
	private boolean move_page, is_play, toggle_ui, cancel_visible;
	/**
	 * Written by the ping thread and read on the UI thread, hence volatile. ping_state false makes
	 * the next timer tick disconnect, and run_checkpingthread false ends the poll loop after its
	 * current pass.
	 */
	private volatile boolean ping_state, run_checkpingthread;
	/**
	 * Seek handshake with mTimerHandler. A user seek sets TimeBar_change and TimeBar_move; the
	 * next tick turns TimeBar_move into initMsg, and a later tick clears TimeBar_change and sends
	 * LOADING_END. loadingEndPopup stops auto-advance while the end-of-list dialog is up.
	 */
	private boolean TimeBar_change, TimeBar_move, initMsg, loadingEndPopup;
	/**
	 * run_pingthread is true while a PingThread's command is in flight.
	 */
	boolean run_pingthread;
	boolean is_pblist;
	/**
	 * Set when the list changed off the UI thread or was restored; the next timer tick refreshes
	 * the adapter and clears it.
	 */
	boolean m_list_update;

	private boolean save2play; // 파일 저장 후 파일 목록에서 선택 되었을때 정지 시키기 위한 부울 변수
	/**
	 * Holds 0 or 1. It is toggled by the channel button, applied again on every clip load, and
	 * with 1 saved clips get the _rear suffix.
	 */
	private int playChannelFlag; // 카메라 변경

	PingThread pingThread;

	/**
	 * Only these two fields are preset here; the rest are set in onCreate.
	 */
	public PlayBackListActivity() {
		m_list_update = false;
		playChannelFlag = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		context = this;
		madd_count = 0;
		disconnect_count = 0;
		wait_count = 20;
		TimeBar_time = 0;
		run_pingthread = false;
		ping_state = true;
		is_pblist = true;
		run_checkpingthread = true;
		move_page = false;
		mAlive = true;
		toggle_ui = false;
		cancel_visible = true;
		bpush = false;
		TimeBar_change = false;
		TimeBar_move = false;
		initMsg = false;
		loadingEndPopup = false;
		save2play = false;
		savePath = null;

		// Frame counters start at zero, so the first ticks show an empty seek bar, and the
		// end-of-clip check (total != 0) does not fire.
		dataManager.getManagerSocket().reset_total_frame();
		dataManager.getManagerSocket().reset_frame_index();

		// Screen size in pixels is cached in DataManager. The layout sums below, full mode and the
		// screenshot bitmap all use it.
		Display devDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		devDisplay.getMetrics(metrics);
		dataManager.setDeviceHeight(metrics.heightPixels);
		dataManager.setDeviceWidth(metrics.widthPixels);

		// The GL view is the content root, and the list layout is added over it with
		// addContentView, so video draws behind the controls.
		mView = new GL2JNIView(this);
		dataManager.setGL2JNIView(mView);
		mView.init_view();
		setContentView(mView);
		mView.setPlayMode(false);
		mView.set_small_view(true);
		View v = getLayoutInflater().inflate(R.layout.activity_playbacklist, null);

		addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		arbbList = new ArrayList<BbItem>();

		// A ScanThread is created even on restore; on a fresh start it is started below to fetch
		// page 0.
		scanThread = new ScanThread();

		// loadResources must run before setListener and before the channel check, since both use
		// the views it finds.
		loadResources();
		setListener();
		display_button(true);

		// A recorder with one channel cannot switch, so the button is disabled and dimmed.
		if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
			btn_change_channel.setEnabled(false);
			btn_change_channel.setAlpha(0.5f);
		} else {
			btn_change_channel.setEnabled(true);
			btn_change_channel.setAlpha(1.0f);
		}

		BbAdapter = new BbListAdapter(this, R.layout.listview_detail, arbbList);
		playback_list.setAdapter(BbAdapter);

		// listHandler is created here, before the LIST_START message below, so the first fetch
		// gets its loading dialog.
		initList();

		if (dataManager == null) {
			dataManager = DataManager.getInstance();
		}

		// A fresh start fetches the first page. After recreation, the parcelled list, the page
		// counter and the scroll position come from the keys that onSaveInstanceState wrote, and
		// m_list_update makes the first tick refresh the adapter.
		if (savedInstanceState == null) {
			moveFirstPosition = false;
			if (listHandler != null) {
				Message msg = listHandler.obtainMessage();
				msg.arg1 = LIST_START;
				listHandler.sendMessage(msg);
			}
			scanThread.start();
		} else {
			moveFirstPosition = true;
			arbbList.clear();
			tempList = savedInstanceState.getParcelableArrayList("arbbList");
			if (tempList != null) {
				for (int i = 0; i < tempList.size(); i++) {
					BbItem bi = tempList.get(i);
					arbbList.add(bi);
				}

				madd_count = savedInstanceState.getInt("madd_count");
				FirstPosition = savedInstanceState.getInt("first");
				m_list_update = true;
			}
		}

		// Starts the reachability poll. The loop ends when run_checkpingthread is cleared, which
		// onPause, onStop, onDestroy, finish, the end dialog and a failed poll all do.
		checkpingthread();

		// First tick of the timer; each tick schedules the next while mAlive is true.
		mTimerHandler.sendEmptyMessage(0);

		// No clip is selected yet, and -1 keeps the adapter from highlighting any row.
		dataManager.setSelectList(-1);
		// The player reports stream and touch events here. Both ready cases end the loading dialog
		// through loadingHandler, so they do nothing until initLoading has created one.
		dataManager.setUpdatePlayBackHandler(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
					case PLAYER_UI_UPDATE_HEVC: // HEVC stream ready
						if (loadingHandler != null) {
							Log.v("lee", "playbacklistactivity PLAYER_UI_UPDATE_HEVC");
							// For HEVC the SurfaceView is brought into view with a zero top
							// margin.
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surface_view.getLayoutParams();
							lp.topMargin = 0;
							surface_view.setLayoutParams(lp);
							Message msg_end = loadingHandler.obtainMessage();
							msg_end.arg1 = LOADING_END;
							loadingHandler.sendMessage(msg_end);
						}
						break;
					case PLAYER_UI_UPDATE_H264: // H.264 stream ready
						if (loadingHandler != null) {
							Log.v("lee", "playbacklistactivity PLAYER_UI_UPDATE_H264");
							// For H.264 the SurfaceView is pushed a full screen height down, off
							// the screen, so the GL view underneath shows.
							RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) surface_view.getLayoutParams();
							lp1.topMargin = dataManager.getDeviceHeight();
							surface_view.setLayoutParams(lp1);
							Message msg_end = loadingHandler.obtainMessage();
							msg_end.arg1 = LOADING_END;
							loadingHandler.sendMessage(msg_end);
						}
						break;
					case PLAYER_UI_TOUCH: // toggle the control buttons
						// A touch counts as activity and restarts the idle count.
						disconnect_count = 0;
						display_button_toggle();
						break;
					case PLAYER_ZOOM: // move the view in full mode
						// The player's rect becomes margins on the play view so it pans past the
						// screen edges. For rc left -100, top -50, right width+100 and bottom
						// height+50, the margins are left 100, top 50, right 100 and bottom 50.
						if (full_mode) {
							Rect rc = (Rect) msg.obj;
							disconnect_count = 0;
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playback_play_view.getLayoutParams();
							lp.topMargin = -rc.top;
							lp.rightMargin = rc.right - dataManager.getDeviceWidth();
							lp.leftMargin = -rc.left;
							lp.bottomMargin = rc.bottom - dataManager.getDeviceHeight();
							playback_play_view.setLayoutParams(lp);
						}
						break;
					case PLAYER_SCREENSHOT_HEVC: // take a screenshot
						String file_name = (String)msg.obj;
						TakeScreenshot(file_name);
						break;
				}

				return false;
			}
		}));

		full_mode = false;

		// size_53dp is only a size source: its width and height become the seek bar margins used
		// in change_full_mode.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) size_53dp.getLayoutParams();
		size_53 = lp.width;
		size_5 = lp.height;
		// HEVC recorders render through the SurfaceView. For the others it is hidden, and only the
		// GL view draws.
		if (dataManager.getBbLists().get(dataManager.getSelectBB()).isSupport_h265()) {
			mView.set_surfaceview(surface_view);
			mView.useDisplayHEVC();
		} else {
			surface_view.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onRestart() {
		// Coming back from another screen clears move_page, so a later pause ends this screen
		// again. It also restarts the timer that stopped rescheduling when onStop cleared mAlive.
		mAlive = true;
		is_pblist = true;
		move_page = false;
		super.onRestart();

		// On API 23 and later a popup opens when LocationChecker.enableCheck returns false.
		if (Build.VERSION.SDK_INT >= 23) {
			if (!LocationChecker.enableCheck(context))
				LocationChecker.ShowPopup(context);
		}

		disconnect_count = 0;
		mTimerHandler.sendEmptyMessage(0);
		// Refreshes the rows in case ScanThread changed the list while the screen was stopped.
		list_update();
	}

	@Override
	protected void onResume() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (!LocationChecker.enableCheck(context))
				LocationChecker.ShowPopup(context);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(ContextCompat.getColor(context, R.color.color_101418));
		}

		dataManager.setRecordingStop(false);
		is_pblist = true;
		move_page = false;
		toggle_ui = false;
		super.onResume();
		// A flag raised by a forced disconnect or an auto-disconnect ends this screen as soon as
		// it returns to the front.
		if (dataManager.get_InitializeActivity() == true) {
			finish();
		} else if (dataManager.get_auto_disconnect() == true) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		run_checkpingthread = false;
		is_pblist = false;
		if (custom_Dialog != null) {
			custom_Dialog.dismiss();
		}
		// Only HEVC recorders attached the SurfaceView in onCreate, so only they release it here.
		if (dataManager.getBbLists().get(dataManager.getSelectBB()).isSupport_h265()) {
			mView.term_surfaceview();
		}
		LocationChecker.DismissPopup();
	}

	@Override
	protected void onPause() {
		is_pblist = false;
		super.onPause();
		run_checkpingthread = false;
		// Leaving without move_page set, for example going to the background, ends the screen and,
		// through finish, the connection.
		if (move_page == false) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		mAlive = false;
		is_pblist = false;
		super.onStop();
		run_checkpingthread = false;
		if (custom_Dialog != null) {
			custom_Dialog.dismiss();
		}
	}

	@Override
	public void finish() {
		run_checkpingthread = false;
		is_pblist = false;

		// Stops any clip recording and playback and clears the selection before the teardown
		// below.
		dataManager.setRecordingMode(false, null, false);
		dataManager.set_playback_play(false);
		dataManager.getManagerSocket().playback_stop();
		dataManager.getManagerSocket().set_is_playback(0);

		dataManager.setSelectList(-1);
		dataManager.setBeforeImage(null);

		// bb_SetRec(false) runs on a worker thread that is joined. It therefore completes before
		// the handlers are cleared and the activity closes, and the UI thread waits for it.
		RecStartThread recstart = new RecStartThread();
		recstart.start();
		try {
			recstart.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Removing the timer messages keeps any tick from running on a finishing screen.
		mTimerHandler.removeMessages(0, null);
		// The save poll and a delayed page fetch end with the screen.
		mSaveTimerHandler.removeMessages(0);
		mScanHandler.removeMessages(0);

		// Nulling the handlers makes later stream-ready messages and ScanThread results fail their
		// null checks and do nothing.
		if (loadingHandler != null) {
			loadingHandler.removeCallbacksAndMessages(null);
			loadingHandler = null;
		}
		if (listHandler != null) {
			listHandler.removeCallbacksAndMessages(null);
			listHandler = null;
		}

		if (custom_Dialog != null)
			custom_Dialog.dismiss();
		if (custom_loading_Dialog != null)
			custom_loading_Dialog.dismiss();

		// Only a real exit drops the connection, not a move to another screen. The sockets are
		// stopped and disconnected, the process network binding is cleared on API 21 and later,
		// the access point thread stops, and result 5 goes to the caller.
		// set_InitializeActivity(true) is the flag onResume checks.
		if (move_page == false) {
			dataManager.set_InitializeActivity(true);
			dataManager.setConnected(false);
			if (dataManager.getManagerSocket() != null) {
				dataManager.getManagerSocket().playback_stop();
			}

			dataManager.getManagerSocket().disconnection();
			if (dataManager.getStreamSocket() != null) {
				dataManager.getStreamSocket().stop();
			}
			dataManager.getStreamSocket().disconnection();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ConnectivityManager.setProcessDefaultNetwork(null);
			}

			if (dataManager.getWifiApManager() != null) {
				dataManager.getWifiApManager().stop_Thread();
			}

			setResult(5);
		}

		super.finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the three keys that onCreate reads back; the list goes through BbItem's
		// Parcelable form.
		outState.putInt("madd_count", madd_count);
		outState.putParcelableArrayList("arbbList", arbbList);
		int FirstPosition = playback_list.getFirstVisiblePosition();
		outState.putInt("first", FirstPosition);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open save panel. It leaves with result 2 only when the panel is not
		// showing.
		if (playback_list_view_save.getVisibility() == View.VISIBLE) {
			b_save_mode = false;
			b_save_video = false;
			enable_btn(b_save_mode);
			bg_view.setVisibility(View.GONE);
			playback_list_view_save.setVisibility(View.GONE);
		} else {
			move_page = true;
			setResult(2);
			finish();
		}
	}

	private void loadResources() {
		// Finds every view used elsewhere. The header and footer become list positions 0 and
		// size+1, which is why item handlers subtract one from the position.
		View header = getLayoutInflater().inflate(R.layout.listview_header, null, false);
		View footer = getLayoutInflater().inflate(R.layout.listview_footer, null, false);

		bg_view = (RelativeLayout) findViewById(R.id.bg_view);
		btn_view = (RelativeLayout) findViewById(R.id.btn_view);
		playback_list_view = (RelativeLayout) findViewById(R.id.playback_list_view);
		playback_play_view = (RelativeLayout) findViewById(R.id.playback_play_view);
		playback_list_view_save = (RelativeLayout) findViewById(R.id.playback_list_view_save);
		playback_play_group = (RelativeLayout) findViewById(R.id.playback_play_group);
		bottom_view = (LinearLayout) findViewById(R.id.bottom_view);
		playback_list = (ListView) findViewById(R.id.playback_list);

		playback_list.addHeaderView(header);
		playback_list.addFooterView(footer);

		playback_list_title = (TextView) findViewById(R.id.playback_list_title);
		save_title = (TextView) findViewById(R.id.save_title);

		btn_home = (Button) findViewById(R.id.btn_home);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_settings = (Button) findViewById(R.id.btn_settings);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_change_channel = (Button) findViewById(R.id.btn_change_channel);
		btn_fullview = (Button) findViewById(R.id.btn_fullview);
		btn_prev = (Button) findViewById(R.id.btn_prev);
		btn_play_pause = (Button) findViewById(R.id.btn_play_pause);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_save_photo = (Button) findViewById(R.id.btn_save_photo);
		btn_save_video = (Button) findViewById(R.id.btn_save_video);
		btn_save_cancel = (Button) findViewById(R.id.btn_save_cancel);

		seekbar = (SeekBar) findViewById(R.id.seekbar);

		top_view = (LinearLayout) findViewById(R.id.top_view);
		size_53dp = (RelativeLayout) findViewById(R.id.size_53dp);

		playback_title = (TextView) findViewById(R.id.playback_title);

		surface_view = (SurfaceView) findViewById(R.id.playbacklist_surface_view);
	}

	private void setListener() {
		btn_home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				move_page = true;
				setResult(2);
				finish();
			}
		});

		// The play button has no action; it is only enabled and disabled with the other controls.
		btn_play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		btn_settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				move_page = true;
				setResult(3);
				finish();
			}
		});

		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				move_page = true;
				setResult(2);
				finish();
			}
		});

		// Positions include the header, so entry i of arbbList is at position i+1.
		playback_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				disconnect_count = 0;
				save2play = false;
				// When the list size is an exact multiple of 100, the position after the last
				// entry asks for the next page. Otherwise the header and footer are ignored, and
				// sentinel rows are recognised by their fid and eid.
				if (arbbList.size() > 0 && arbbList.size() % 100 == 0) {
					if (position == 0)
						return;
					if (position == arbbList.size() + 2)
						return;

					if (position == arbbList.size() + 1) {
						if (listHandler != null) {
							Message msg = listHandler.obtainMessage();
							msg.arg1 = LIST_START;
							listHandler.sendMessage(msg);
						}

						// A playing clip is paused first, and mScanHandler fetches the next page 3
						// s later. When nothing plays, the page index moves on and the fetch
						// starts at once.
						if (dataManager.is_playback_play() == true) {
							btn_change_channel.setEnabled(false);
							btn_change_channel.setAlpha(0.5f);
							btn_play_pause.setBackgroundResource(R.mipmap.btn_player_play_3x);
							dataManager.set_playback_play(false);

							dataManager.getManagerSocket().set_playpause(0);
							mScanHandler.sendEmptyMessageDelayed(0, 3000);
						} else {
							madd_count++;
							scanThread = new ScanThread();
							scanThread.start();
						}
					} else {
						is_play = true;
						playback_play_view.setVisibility(View.VISIBLE);

						playback_list_title.setText(dataManager.getManagerSocket().bb_GetRecData(position - 1) + " "
								+ getEventText(position - 1));

						// The video rect ends at the bottom of the usable area, below the top bar
						// and the status bar, and begins one 16:9 height above it. For a width of
						// 1080, 1080/16 is 67 in integer math, so the height is 603.
						int height = dataManager.getDeviceHeight() - top_view.getHeight() - getStatusbarHeight();
						int top = height - (dataManager.getDeviceWidth() / 16 * 9);
						mView.setViewRect(0, top, height, dataManager.getDeviceWidth());

						RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) playback_play_view.getLayoutParams();
						lp1.height = (dataManager.getDeviceWidth() / 16) * 9;
						playback_play_view.setLayoutParams(lp1);
						RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) playback_list_view.getLayoutParams();
						lp2.topMargin = (dataManager.getDeviceWidth() / 16) * 9;
						playback_list_view.setLayoutParams(lp2);

						// The list is published to DataManager before the selection, because
						// btn_opacity and moveVideoList read it from there.
						dataManager.setarbbList(arbbList);
						dataManager.setSelectList(position - 1);
						btn_opacity(dataManager.getSelectList());
						moveVideoList(dataManager.getSelectList());
						loadingEndPopup = false;
					}
				}

				else {
					if (position == 0)
						return;
					if (position == arbbList.size() + 1)
						return;

					// A lone row with fid and eid -2 is the no-data placeholder from ScanThread
					// and cannot be played.
					if (arbbList.size() == 1 && arbbList.get(position - 1).fid == -2 && arbbList.get(position - 1).eid == -2) {
						return;
					}
					// fid and eid -1 mark the load-more row that ScanThread appends after a full
					// page.
					if (arbbList.get(position - 1).fid == -1 && arbbList.get(position - 1).eid == -1) {
						if (listHandler != null) {
							Message msg = listHandler.obtainMessage();
							msg.arg1 = LIST_START;
							listHandler.sendMessage(msg);
						}

						if (dataManager.is_playback_play() == true) {
							btn_change_channel.setEnabled(false);
							btn_change_channel.setAlpha(0.5f);
							btn_play_pause.setBackgroundResource(R.mipmap.btn_player_play_3x);
							dataManager.set_playback_play(false);

							dataManager.getManagerSocket().set_playpause(0);
							mScanHandler.sendEmptyMessageDelayed(0, 3000);
						} else {
							madd_count++;
							scanThread = new ScanThread();
							scanThread.start();
						}
					} else {
						is_play = true;
						playback_play_view.setVisibility(View.VISIBLE);

						playback_list_title.setText(dataManager.getManagerSocket().bb_GetRecData(position - 1) + " "
								+ getEventText(position - 1));

						int bottom = dataManager.getDeviceHeight() - top_view.getHeight() - getStatusbarHeight();
						int top = bottom - (dataManager.getDeviceWidth() / 16 * 9);
						mView.setViewRect(0, top, bottom, dataManager.getDeviceWidth());

						RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) playback_play_view.getLayoutParams();
						lp1.height = (dataManager.getDeviceWidth() / 16) * 9;
						playback_play_view.setLayoutParams(lp1);
						RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) playback_list_view.getLayoutParams();
						lp2.topMargin = (dataManager.getDeviceWidth() / 16) * 9;
						playback_list_view.setLayoutParams(lp2);

						dataManager.setarbbList(arbbList);
						dataManager.setSelectList(position - 1);
						btn_opacity(dataManager.getSelectList());
						moveVideoList(dataManager.getSelectList());
						loadingEndPopup = false;
					}
				}

				// Keeps the full-screen title in step with the newly chosen clip.
				if (full_mode) {
					playback_title.setText(makeTitle());
				}
			}
		});

		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enable_btn(true);
				// With storage unmounted, a notice dialog replaces the save flow.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
					NoSDDialog();
					return;
				}
				b_save_mode = true;
				b_save_video = false;
				enable_btn(b_save_mode);
				save_title.setText(R.string.playback_save_title);
				btn_save_photo.setText(R.string.playback_save_photo);
				btn_save_video.setText(R.string.playback_save_video);
				// Playback pauses while the panel is open; taking a photo resumes it.
				dataManager.getManagerSocket().set_playpause(0);
				dataManager.set_playback_play(false);

				btn_play_pause.setBackgroundResource(R.mipmap.btn_player_play_3x);
				seekbar.setProgress(0);

				// The two directory levels are created in turn. A failure is logged and ends the
				// handler, with savePath left at the directory that failed.
				savePath = DCIM;
				File file = new File(savePath);
				if (!file.exists())
					if (!file.mkdir()) {
						LOGS.e(CLASS_NAME, "Can't make dir" + savePath);
						return;
					}

				savePath = DCIM_IROAD;
				file = new File(savePath);
				if (!file.exists())
					if (!file.mkdir()) {
						LOGS.e(CLASS_NAME, "Can't make dir" + savePath);
						return;
					}
			}
		});

		btn_change_channel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A switch needs a second channel and at least 75 frames left in the clip. For
				// total 900 and index 850 only 50 remain, so the press is ignored.
				if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1)
					return;
				int total = dataManager.getManagerSocket().get_total_frame();
				int index = dataManager.getManagerSocket().get_frame_index();
				if ((total - index) < 75)
					return;
				disconnect_count = 0;
				// A loading dialog covers the switch until the player reports the new stream.
				if (custom_loading_Dialog == null || !custom_loading_Dialog.isShowing()) {
					initLoading();
				}
				// The flag alternates between 0 and 1 and goes to the view, DataManager and the
				// socket. Cached draw images are dropped first.
				if (playChannelFlag == 0) {
					playChannelFlag = 1;
				} else {
					playChannelFlag = 0;
				}

				dataManager.getDrawImages().clear();
				
				mView.setChannel(playChannelFlag);
				dataManager.setPlayChannel(playChannelFlag);
				if (dataManager.getManagerSocket().changeChannel(playChannelFlag) < 0) {
					LOGS.e(CLASS_NAME, "Manager Socket ERROR");
				}
				// After the channel change the socket gets play/pause code 3, and the view is
				// reset and redrawn.
				dataManager.getManagerSocket().set_playpause(3);

				mView.init_view();
				mView.setUIUpdate();
			}
		});

		btn_fullview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// move_page keeps onPause from finishing the screen while the orientation changes
				// or while the full-screen player is on top.
				move_page = true;
				// Covers three cases: leave full mode, open the separate player for HEVC
				// recorders, or switch this screen to landscape full mode.
				if (full_mode) {
					full_mode = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else if (dataManager.getBbLists().get(dataManager.getSelectBB()).isSupport_h265()) {
					// The full-screen player; it returns 6 to onActivityResult.
					startActivityForResult(new Intent(context, PlayBackActivity.class), 0);
					return;
				} else {
					full_mode = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
				change_full_mode(full_mode);
			}
		});

		btn_prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev moves to the next higher index. When that index is past the end, prev is
				// dimmed, moveVideoList returns -1 and the end-of-list dialog opens.
				int next_select_list = dataManager.getSelectList() + 1;
				if (next_select_list >= dataManager.getarbbList().size()) {
					btn_prev.setEnabled(false);
					btn_prev.setAlpha(0.5f);
				} else {
					btn_prev.setEnabled(true);
					btn_prev.setAlpha(1.0f);
				}

				dataManager.set_playback_play(true);

				btn_play_pause.setBackgroundResource(R.mipmap.btn_player_pause_3x);
				btn_save.setEnabled(true);
				btn_save.setAlpha(1.0f);

				if (moveVideoList(next_select_list) < 0) {
					LoadEndDialog();
					return;
				}
				if (full_mode) {
					playback_title.setText(makeTitle());
				}
			}
		});

		btn_play_pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any press ends a clip save in progress. Pausing dims the channel button;
				// resuming enables it only on multi-channel recorders.
				dataManager.setRecordingMode(false, null, false);
				disconnect_count = 0;
				if (dataManager.is_playback_play() == true) {
					btn_change_channel.setEnabled(false);
					btn_change_channel.setAlpha(0.5f);
					btn_play_pause.setBackgroundResource(R.mipmap.btn_player_play_3x);
					dataManager.set_playback_play(false);

					dataManager.getManagerSocket().set_playpause(0);
				} else {
					if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
						btn_change_channel.setEnabled(false);
						btn_change_channel.setAlpha(0.5f);
					} else {
						btn_change_channel.setEnabled(true);
						btn_change_channel.setAlpha(1.0f);
					}

					btn_play_pause.setBackgroundResource(R.mipmap.btn_player_pause_3x);
					dataManager.set_playback_play(true);

					dataManager.getManagerSocket().set_playpause(1);
					dataManager.getManagerSocket().set_playstop(false);
					btn_save.setEnabled(true);
					btn_save.setAlpha(1.0f);
					// After a clip save (save2play), resuming loads the entry one index lower
					// instead of continuing; moveVideoList clears save2play.
					if (save2play == true) {
						int nSelect = dataManager.getSelectList();
						dataManager.setSelectList(nSelect - 1);
						btn_opacity(dataManager.getSelectList());
						moveVideoList(dataManager.getSelectList());
					}
				}

			}
		});

		btn_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next moves to the next lower index. Index 0 or below dims the button, and -1
				// makes moveVideoList fail and open the end-of-list dialog.
				int next_select_list = dataManager.getSelectList() - 1;
				if (next_select_list <= 0) {
					btn_next.setEnabled(false);
					btn_next.setAlpha(0.5f);
				} else {
					btn_next.setEnabled(true);
					btn_next.setAlpha(1.0f);
				}
				disconnect_count = 0;
				btn_play_pause.setBackgroundResource(R.mipmap.btn_player_pause_3x);
				dataManager.set_playback_play(true);
				btn_save.setEnabled(true);
				btn_save.setAlpha(1.0f);

				if (moveVideoList(next_select_list) < 0) {
					LoadEndDialog();
					return;
				}
				if (full_mode)
					playback_title.setText(makeTitle());
			}
		});

		btn_save_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the audio question this button means no, and the clip is saved without audio.
				// Otherwise a screenshot is written with the recorder's nickname as prefix, or its
				// name when the nickname is empty, and playback resumes.
				if (b_save_video) {
					b_save_video = false;
					b_save_mode = false;
					save_video(false);
				} else {
					int select_bb = dataManager.getSelectBB();
					ArrayAdapters.BBListInfo listInfo = dataManager.getBbLists().get(select_bb);
					if (listInfo.bbNickname.length() == 0) {
						mView.screenshot(savePath + listInfo.bbName + "_");
					} else {
						mView.screenshot(savePath + listInfo.bbNickname + "_");
					}

					b_save_mode = false;
					b_save_video = false;
					enable_btn(b_save_mode);
					dataManager.getManagerSocket().set_playpause(1);

					dataManager.set_playback_play(true);
					dataManager.getManagerSocket().set_playstop(false);
					btn_play_pause.setBackgroundResource(R.mipmap.btn_player_pause_3x);

					SaveCompleteDialog_img();
				}
			}
		});

		btn_save_video.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first press turns the panel into the audio question. The second press
				// answers yes and saves the clip with audio.
				if (b_save_video) {
					b_save_video = false;
					b_save_mode = false;
					save_video(true);
				} else {
					b_save_video = true;
					save_title.setText(R.string.playback_save_video_audio);
					btn_save_photo.setText(R.string.popup_btn_no);
					btn_save_video.setText(R.string.popup_btn_yes);
				}
			}
		});

		btn_save_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				b_save_mode = false;
				b_save_video = false;
				enable_btn(b_save_mode);
			}
		});

		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek. bpush lets one change through until the next timer tick
				// clears it.
				if (fromUser) {
					if (bpush)
						return;
					bpush = true;
					TimeBar_change = true;
					TimeBar_move = true;
					// A seek ends any clip save and shows a loading dialog, and the timer later
					// sends LOADING_END for it.
					dataManager.setRecordingMode(false, null, false);

					if (custom_loading_Dialog == null || !custom_loading_Dialog.isShowing()) {
						LoadingDialog();
					}
					if(dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
						btn_change_channel.setEnabled(false);
						btn_change_channel.setAlpha(0.5f);
					}else {
						btn_change_channel.setEnabled(true);
						btn_change_channel.setAlpha(1.0f);
					}
					
					btn_play_pause.setBackgroundResource(R.mipmap.btn_player_pause_3x);
					dataManager.getManagerSocket().set_playpause(1);
					dataManager.getManagerSocket().set_playstop(false);
					// The seek bar range, 0 to 100, is passed to the socket as a percent of the clip.
					dataManager.getManagerSocket().set_frame_index(progress, false);
					display_button(false);
					dataManager.set_playback_play(true);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Builds the save name from the clip's AVI name, a dash and the localised event label. An
	 * event id outside -1 to 12 returns null; for id 2 the label is R.string.Event_Impact.
	 */
	private String getFileName(int selected) {
		int eventid = dataManager.getManagerSocket().bb_GetRecEventId(selected);
		String filename = null;
		switch (eventid) {
			case -1:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_Unknown);
				break;
			case 0:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_Normal);
				break;
			case 1:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_Emergency);
				break;
			case 2:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_Impact);
				break;
			case 3:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_OverSpeed);
				break;
			case 4:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_SuddenStop);
				break;
			case 5:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_AccelateFast);
				break;
			case 6:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_ParkingModeEnter);
				break;
			case 7:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_ParkingModeLeave);
				break;
			case 8:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_Motion);
				break;
			case 9:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_Parking);
				break;
			case 10:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_WifiStart);
				break;
			case 11:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_WifiConnection);
				break;
			case 12:
				filename = dataManager.getManagerSocket().bb_GetAviFileName(selected) + "-" + getText(R.string.Event_WifiEnd);
				break;
		}
		return filename;
	}

	/**
	 * Full mode hides the bars and the list, saves the play group's margins so they can be
	 * restored, and stretches the play view and GL rect to the whole screen. Leaving it restores
	 * those margins and the 16:9 layout above the list.
	 */
	private void change_full_mode(boolean full) {
		if (full) {
			/* Hide status bar */
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			top_view.setVisibility(View.GONE);
			playback_list_view.setVisibility(View.GONE);
			bottom_view.setVisibility(View.GONE);

			playback_title.setText(makeTitle());
			playback_title.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) playback_play_group.getLayoutParams();
			play_group_margin_top = lp1.topMargin;
			lp1.topMargin = 0;
			play_group_margin_bottom = lp1.bottomMargin;
			lp1.bottomMargin = 0;
			playback_play_group.setLayoutParams(lp1);

			RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) playback_play_view.getLayoutParams();
			lp2.height = dataManager.getDeviceHeight();
			playback_play_view.setLayoutParams(lp2);
			btn_fullview.setBackgroundResource(R.mipmap.btn_player_fullview_exit_3x);
			mView.setViewRect(0, 0, dataManager.getDeviceWidth(), dataManager.getDeviceHeight());

			// In full mode the seek bar leaves size_53 free on the right and sits size_5 from the
			// top. Back in portrait it drops to five times size_5.
			RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) seekbar.getLayoutParams();
			lp3.rightMargin = size_53;
			lp3.topMargin = size_5;
			seekbar.setLayoutParams(lp3);
		} else {
			/* Show status bar */
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			top_view.setVisibility(View.VISIBLE);
			playback_list_view.setVisibility(View.VISIBLE);
			bottom_view.setVisibility(View.VISIBLE);

			playback_title.setVisibility(View.GONE);

			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) playback_play_group.getLayoutParams();
			lp1.topMargin = play_group_margin_top;
			lp1.bottomMargin = play_group_margin_bottom;
			playback_play_group.setLayoutParams(lp1);

			RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) playback_play_view.getLayoutParams();
			lp2.height = (dataManager.getDeviceHeight() / 16) * 9;
			playback_play_view.setLayoutParams(lp2);

			int bottom = dataManager.getDeviceHeight() - top_view.getHeight() - getStatusbarHeight();
			int top = bottom - (dataManager.getDeviceWidth() / 16 * 9);
			mView.setViewRect(0, top, bottom, dataManager.getDeviceWidth());

			RelativeLayout.LayoutParams lp22 = (RelativeLayout.LayoutParams) playback_play_view.getLayoutParams();
			lp22.height = (dataManager.getDeviceWidth() / 16) * 9;
			playback_play_view.setLayoutParams(lp22);
			RelativeLayout.LayoutParams lp23 = (RelativeLayout.LayoutParams) playback_list_view.getLayoutParams();
			lp23.topMargin = (dataManager.getDeviceWidth() / 16) * 9;
			playback_list_view.setLayoutParams(lp23);

			btn_fullview.setBackgroundResource(R.mipmap.btn_player_fullview_3x);
			RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) seekbar.getLayoutParams();
			lp3.rightMargin = 0;
			lp3.topMargin = size_5 * 5;
			seekbar.setLayoutParams(lp3);
		}
	}

	/**
	 * Joins the selected clip's date text and event label with a space; the same text also heads
	 * the list while a clip plays.
	 */
	private String makeTitle() {
		String data = dataManager.getManagerSocket().bb_GetRecData(dataManager.getSelectList());
		String event = getEventText(dataManager.getSelectList());
		data = data + " " + event;
		return data;
	}

	/**
	 * The top edge of the visible frame is used as the status bar height. The title bar height is
	 * only logged.
	 */
	private int getStatusbarHeight() {
		Rect rect = new Rect();
		Window window = this.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		int StatusBarHeight = rect.top;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		int TitleBarHeight = contentViewTop - StatusBarHeight;

		LOGS.i("StatusBarTest", "StatusBar Height= " + StatusBarHeight + " TitleBar Height = " + TitleBarHeight);

		return StatusBarHeight;
	}

	private void initList() {
		// Runs on the UI thread and turns ScanThread's codes into UI steps. Finish refreshes the
		// rows and closes loading, error also opens the error dialog, end opens the end-of-list
		// dialog, and start shows a loading dialog.
		listHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
					case LIST_FINISH:
						BbAdapter.notifyDataSetChanged();
						if (custom_loading_Dialog != null) {
							// An IllegalArgumentException from dismiss is swallowed so the case
							// still completes.
							try {
								custom_loading_Dialog.dismiss();
							}catch(IllegalArgumentException e) {
								
							}
						}
						break;
					case LIST_START:
						initLoading();
						break;
					case LIST_ERROR:
						BbAdapter.notifyDataSetChanged();
						if (custom_loading_Dialog != null) {
							try {
								custom_loading_Dialog.dismiss();
							}catch(IllegalArgumentException e) {
								
							}
						}
						LoadErrorDialog();
						break;
					case LIST_END:
						if (custom_loading_Dialog != null) {
							try {
								custom_loading_Dialog.dismiss();
							}catch(IllegalArgumentException e) {
								
							}
						}
						LoadEndDialog();
						break;
				}

				return false;
			}
		});
	}

	protected void list_update() {
		BbAdapter.notifyDataSetChanged();
		if (moveFirstPosition) {
			moveFirstPosition = false;
		}
	}

	/**
	 * Maps the socket's event id for an entry to its localised label. Ids outside -1 to 12 give
	 * null, which string concatenation in the titles prints as "null".
	 */
	private String getEventText(int select) {
		int eventid = dataManager.getManagerSocket().bb_GetRecEventId(select);
		String event = null;
		switch (eventid) {
			case -1:
				event = (String) getText(R.string.Event_Unknown);
				break;
			case 0:
				event = (String) getText(R.string.Event_Normal);
				break;
			case 1:
				event = (String) getText(R.string.Event_Emergency);
				break;
			case 2:
				event = (String) getText(R.string.Event_Impact);
				break;
			case 3:
				event = (String) getText(R.string.Event_OverSpeed);
				break;
			case 4:
				event = (String) getText(R.string.Event_SuddenStop);
				break;
			case 5:
				event = (String) getText(R.string.Event_AccelateFast);
				break;
			case 6:
				event = (String) getText(R.string.Event_ParkingModeEnter);
				break;
			case 7:
				event = (String) getText(R.string.Event_ParkingModeLeave);
				break;
			case 8:
				event = (String) getText(R.string.Event_Motion);
				break;
			case 9:
				event = (String) getText(R.string.Event_Parking);
				break;
			case 10:
				event = (String) getText(R.string.Event_WifiStart);
				break;
			case 11:
				event = (String) getText(R.string.Event_WifiConnection);
				break;
			case 12:
				event = (String) getText(R.string.Event_WifiEnd);
				break;
		}
		return event;
	}

	ScanThread scanThread;

	class ScanThread extends Thread {
		@Override
		public void run() {
			// When the socket's rec-start flag is set, it is cleared and bb_SetRec(true) is sent
			// before the list is read.
			if (dataManager.getManagerSocket().getRecStart() == true) {
				dataManager.getManagerSocket().setRecStart(false);
				dataManager.getManagerSocket().bb_SetRec(true);
			}
			// The page is built on a copy; the adapter's rows change on the UI thread with its notice.
			final ArrayList<BbItem> arbbList = new ArrayList<BbItem>(PlayBackListActivity.this.arbbList);

			int res;
			// Page 0 uses bb_GetFirstRecList. Later pages wait 1 s, drop the trailing load-more
			// row and call bb_GetNextRecList. The result is the page's entry count, 0 when nothing
			// is left, or negative on failure.
			if (madd_count == 0) {
				res = dataManager.getManagerSocket().bb_GetFirstRecList();
			} else {
				int count = arbbList.size();
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				arbbList.remove(count - 1);
				res = dataManager.getManagerSocket().bb_GetNextRecList();
			}

			// On failure the list shrinks to one no-data row with fid and eid -2, which the click
			// handler ignores.
			if (res < 0) {
				arbbList.clear();

				BbItem bi = new BbItem(0, getText(R.string.playback_nodata).toString(), "", -2, -2);
				arbbList.add(bi);

				if (listHandler != null) {
					Message msg = listHandler.obtainMessage();
					msg.arg1 = LIST_ERROR;
					listHandler.sendMessage(msg);
				}
			} else if (res == 0) {
				if (listHandler != null) {
					Message msg = listHandler.obtainMessage();
					msg.arg1 = LIST_END;
					listHandler.sendMessage(msg);
				}
			} else {
				// Entries are read by absolute index, page times 100 plus offset. For example,
				// page 2 with res 37 reads entries 200 to 236.
				for (int i = madd_count * 100; i < madd_count * 100 + res; i++) {
					String date = dataManager.getManagerSocket().bb_GetRecData(i);
					String event = getEventText(i);
					BbItem bi = new BbItem(0, date, event, dataManager.getManagerSocket().bb_GetRecfid(i), dataManager.getManagerSocket().bb_GetReceid(i),
							dataManager.getManagerSocket().bb_GetRecmaxch(i));
					arbbList.add(bi);
				}

				// a full page means more entries may follow
				if (res == 100) {
					BbItem bi = new BbItem(0, getText(R.string.playback_search_list_more).toString(), "", -1, -1);
					arbbList.add(bi);
				}

				if (listHandler != null) {
					Message msg = listHandler.obtainMessage();
					msg.arg1 = LIST_FINISH;
					listHandler.sendMessage(msg);
				}
			}

			// The copy replaces the adapter's list on the UI thread, after the listHandler message
			// queued above.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PlayBackListActivity.this.arbbList.clear();
					PlayBackListActivity.this.arbbList.addAll(arbbList);
					BbAdapter.notifyDataSetChanged();
				}
			});

			// Also makes the next timer tick refresh the adapter.
			m_list_update = true;
		}
	}

	/**
	 * Starts the poll thread and returns false in every case, so the return value carries no
	 * result.
	 */
	private boolean checkpingthread() {
		Thread t = new Thread() {
			public void run() {
				while (run_checkpingthread) {
					// Ping Thread
					try {
						// The device address is polled with a 3 s reachability timeout, then a 5 s
						// sleep. A failure or exception sets ping_state to false. The loop exits
						// once run_checkpingthread is false.
						InetAddress address = InetAddress.getByName(settingRead.deviceAddress(PlayBackListActivity.this));
						boolean reachable = address.isReachable(3000);
						if (reachable) {
							ping_state = true;
						} else {
							ping_state = false;
						}

					} catch (UnknownHostException e1) {
						e1.printStackTrace();
						ping_state = false;
					} catch (IOException e1) {
						e1.printStackTrace();
						ping_state = false;
					}

					try {
						sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		t.start();
		return false;
	}

	class PingThread extends Thread {
		@Override
		public void run() {
			// run_pingthread brackets a single sendPingCommand call.
			run_pingthread = true;
			dataManager.getManagerSocket().sendPingCommand();
			run_pingthread = false;
		}
	}

	class RecStartThread extends Thread {
		@Override
		public void run() {
			// finish joins this thread, so the call completes before the screen closes.
			dataManager.getManagerSocket().bb_SetRec(false);
		}
	}

	private void btn_opacity(int select_index) {
		// Index 0 or lower disables next. The last index disables prev. A single-item list
		// disables both.
		if (select_index <= 0 && dataManager.getarbbList().size() > 1) {
			btn_next.setAlpha(0.5f);
			btn_next.setEnabled(false);
			btn_prev.setAlpha(1.0f);
			btn_prev.setEnabled(true);
		} else if (select_index >= dataManager.getarbbList().size() - 1 && dataManager.getarbbList().size() > 1) {
			btn_next.setAlpha(1.0f);
			btn_next.setEnabled(true);
			btn_prev.setAlpha(0.5f);
			btn_prev.setEnabled(false);
		} else {
			if (dataManager.getarbbList().size() == 1) {
				btn_next.setAlpha(0.5f);
				btn_next.setEnabled(false);
				btn_prev.setAlpha(0.5f);
				btn_prev.setEnabled(false);
			} else {
				btn_next.setAlpha(1.0f);
				btn_next.setEnabled(true);
				btn_prev.setAlpha(1.0f);
				btn_prev.setEnabled(true);
			}
		}
	}

	/**
	 * Save mode shows the dim background, slides the save panel up from the bottom edge over 800
	 * ms, and disables the controls and the list. Leaving it hides the panel and enables them
	 * again.
	 */
	private void enable_btn(boolean save_mode) {
		if (save_mode) {
			bg_view.setVisibility(View.VISIBLE);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			Animation translate = new TranslateAnimation(0, 0, displayMetrics.heightPixels, 0);
			translate.setDuration(800);
			playback_list_view_save.setVisibility(View.VISIBLE);
			playback_list_view_save.setAnimation(translate);
			btn_change_channel.setEnabled(false);
			btn_change_channel.setAlpha(0.5f);
			btn_save.setEnabled(false);
			btn_save.setAlpha(0.5f);
			btn_fullview.setEnabled(false);
			btn_prev.setEnabled(false);
			btn_play.setEnabled(false);
			btn_next.setEnabled(false);
			playback_list.setEnabled(false);
		} else {
			bg_view.setVisibility(View.GONE);
			playback_list_view_save.setVisibility(View.GONE);

			if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
				btn_change_channel.setEnabled(false);
				btn_change_channel.setAlpha(0.5f);
			} else {
				if (dataManager.is_playback_play() == true) {
					btn_change_channel.setAlpha(1.0f);
					btn_change_channel.setEnabled(true);
				} else {
					btn_change_channel.setAlpha(0.5f);
					btn_change_channel.setEnabled(false);
				}
			}
			btn_save.setEnabled(true);
			btn_save.setAlpha(1.0f);

			btn_save.setEnabled(true);
			btn_change_channel.setEnabled(true);
			btn_fullview.setEnabled(true);
			btn_prev.setEnabled(true);
			btn_play.setEnabled(true);
			btn_next.setEnabled(true);
			playback_list.setEnabled(true);
		}
	}

	private RelativeLayout btn_view;
	private TextView playback_title;
	private LinearLayout top_view;

	private void display_button(boolean display) {
		if (display) {
			toggle_ui = true;
			btn_view.setVisibility(View.VISIBLE);
		} else {
			toggle_ui = false;
			btn_view.setVisibility(View.GONE);
		}
	}

	/**
	 * A touch flips the overlay. In full mode the title follows it and is refreshed whenever it is
	 * shown.
	 */
	private void display_button_toggle() {
		if (toggle_ui) {
			toggle_ui = false;
			btn_view.setVisibility(View.GONE);
			if (full_mode)
				playback_title.setVisibility(View.GONE);
		} else {
			toggle_ui = true;
			if (cancel_visible) {
				btn_view.setVisibility(View.VISIBLE);
			} else {
				btn_view.setVisibility(View.GONE);
			}

			if (full_mode) {
				playback_title.setVisibility(View.VISIBLE);
				playback_title.setText(makeTitle());
			}
		}
	}

	/**
	 * Reapplies the current overlay state without flipping it; LOADING_END uses this.
	 */
	private void display_button_nontoggle() {
		if (toggle_ui) {
			if (cancel_visible) {
				btn_view.setVisibility(View.VISIBLE);
			} else {
				btn_view.setVisibility(View.GONE);
			}
		} else {
			btn_view.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns -1 for an index out of range, and for the load-more row after marking it selected.
	 * Otherwise it selects the clip on the socket, resets the seek state, applies the current
	 * channel, starts playback if needed and returns 0.
	 */
	private int moveVideoList(int select) {
		save2play = false;
		if (select < 0)
			return -1;
		ArrayList<BbItem> arbbList = dataManager.getarbbList();

		if (select >= arbbList.size())
			return -1;

		BbItem item = arbbList.get(select);
		arbbList.get(select).select = true;

		if (item.fid == -1 && item.eid == -1) {
			return -1;
		}
		// Playback is paused, and the new clip is selected by its fid, eid and channel count.
		dataManager.set_playback_play(false);
		dataManager.getManagerSocket().set_playpause(0);
		dataManager.getManagerSocket().bb_SetRecSelect(item.fid, item.eid, item.maxch);
		LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + dataManager.getManagerSocket().get_total_frame() + " / "
				+ dataManager.getManagerSocket().get_frame_index());
		playback_list_title.setText(dataManager.getManagerSocket().bb_GetRecData(select) + " " + getEventText(select));

		String title = getFileName(select);
		dataManager.setPlayBackTitle(title);
		dataManager.setSelectList(select);
		// A clip that loads ends the end-of-list state: it advances at its end again, and prev and
		// next follow its place in the list.
		loadingEndPopup = false;
		btn_opacity(select);

		mAlive = true;
		cancel_visible = true;
		disconnect_count = 0;
		TimeBar_time = 0;
		TimeBar_change = false;
		display_button(true);

		// The file-change flag is raised and the frame index goes back to 0, so the timer's seek
		// bar starts empty for the new clip.
		dataManager.getManagerSocket().setFileChange(true);
		dataManager.set_playback_play(true);
		dataManager.getManagerSocket().set_frame_index(0, false);
		dataManager.getManagerSocket().set_playstop(false);
		if(dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
			btn_change_channel.setEnabled(false);
			btn_change_channel.setAlpha(0.5f);
		}else {
			btn_change_channel.setEnabled(true);
			btn_change_channel.setAlpha(1.0f);
		}
		
		mView.setChannel(playChannelFlag);
		dataManager.setPlayChannel(playChannelFlag);
		
		if (dataManager.getManagerSocket().changeChannel(playChannelFlag) < 0) {
			LOGS.e(CLASS_NAME, "Manager Socket ERROR");
		}

		// Re-arming ping_state also cancels a pending disconnect from an earlier failed poll.
		run_checkpingthread = true;
		ping_state = true;
		// The socket's playback is started only once; later clips reuse it.
		if (!dataManager.getManagerSocket().isStarted())
			dataManager.getManagerSocket().playback_start();
		btn_play_pause.setBackgroundResource(R.mipmap.btn_player_pause_3x);
		btn_save.setEnabled(true);
		btn_save.setAlpha(1.0f);

		mView.setPlayMode(false);
		mView.setUIUpdate();

		playback_list.invalidateViews();
		return 0;
	}

	/**
	 * Records the selected clip into savePath under the title that getFileName produced, adding
	 * _rear on channel 1; an older file of that name is deleted first. For title X on channel 1
	 * the file is savePath + "X_rear.avi".
	 */
	private void save_video(boolean audio) {
		dataManager.getManagerSocket().set_playstop(false);
		dataManager.getManagerSocket().set_frame_index(0, true);
		dataManager.set_playback_play(true);
		File dbFile;
		if(playChannelFlag == 0) {
			dbFile = new File(savePath + dataManager.getPlayBackTitle() + ".avi");
		}else {
			dbFile = new File(savePath + dataManager.getPlayBackTitle() + "_rear.avi");
		}
		if (dbFile.isFile()) {
			dbFile.delete();
		}
		if(playChannelFlag == 0) {
			dataManager.setRecordingMode(true, savePath + dataManager.getPlayBackTitle() + ".avi", audio);
		}else {
			dataManager.setRecordingMode(true, savePath + dataManager.getPlayBackTitle() + "_rear.avi", audio);
		}
		SaveLoadingDialog();
		// wait_count restarts at 0 and is increased on each progress poll in mSaveTimerHandler.
		wait_count = 0;
		dataManager.getManagerSocket().setAviDialog();
		mSaveTimerHandler.sendEmptyMessage(0);

	}

	/**
	 * Shows a loading dialog and installs a fresh loadingHandler. Its LOADING_END case reapplies
	 * the overlay and dismisses the dialog.
	 */
	private void initLoading() {
		LoadingDialog();
		loadingHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
					case LOADING_END:
						cancel_visible = true;
						display_button_nontoggle();
						LOGS.v("loading_Dialog", "dismiss");
						custom_loading_Dialog.dismiss();
						break;
				}

				return false;
			}
		});
	}

	private void LoadingDialog() {
		// An earlier loading dialog is dismissed before the new one replaces it, so only one stays
		// referenced.
		if (custom_loading_Dialog != null)
			custom_loading_Dialog.dismiss();
		custom_loading_Dialog = new Dialog(context, 4, new onClickCustomButton() {
			@Override
			public void onClickButton(int selection) {
				switch (selection) {
				}
			}
		});
		LOGS.v("loading_Dialog", "show");
		custom_loading_Dialog.setMsg(getString(R.string.popup_loading));
		custom_loading_Dialog.setCancelable(true);
		custom_loading_Dialog.setProgressBarMax();
		custom_loading_Dialog.setProgressBar(0);
		custom_loading_Dialog.show();
	}

	private void LoadEndDialog() {
		// Sets loadingEndPopup so the timer stops auto-advancing. OK (selection 2) closes the
		// player, shows the whole list, stops playback and the ping loop, clears the selection and
		// refreshes the rows.
		loadingEndPopup = true;
		if (custom_Dialog != null)
			custom_Dialog.dismiss();
		custom_Dialog = new Dialog(context, 0, new onClickCustomButton() {
			@Override
			public void onClickButton(int selection) {
				switch (selection) {
					case 2:
						b_save_mode = false;
						b_save_video = false;
						enable_btn(b_save_mode);
						bg_view.setVisibility(View.GONE);
						playback_list_view_save.setVisibility(View.GONE);
						playback_play_view.setVisibility(View.GONE);
						playback_list_title.setText(R.string.playback_filelist);

						RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) playback_list_view.getLayoutParams();
						lp2.topMargin = 0;
						playback_list_view.setLayoutParams(lp2);

						run_checkpingthread = false;
						disconnect_count = 0;
						seekbar.setProgress(0);
						dataManager.set_playback_play(false);
						dataManager.setSelectList(-1);

						dataManager.getManagerSocket().playback_stop();
						dataManager.getManagerSocket().set_is_playback(0);

						dataManager.setBeforeDrawInfo(null);

						mTimerHandler.sendEmptyMessage(0);
						BbAdapter.notifyDataSetChanged();
						break;
				}
			}
		});
		custom_Dialog.setMsg(getString(R.string.playback_search_list_end));
		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
		custom_Dialog.setCancelable(true);
		custom_Dialog.show();
	}

	private void LoadErrorDialog() {
		if (custom_Dialog != null)
			custom_Dialog.dismiss();
		// A notice with only an OK button; no action is attached.
		custom_Dialog = new Dialog(context, 0, new onClickCustomButton() {
			@Override
			public void onClickButton(int selection) {
			}
		});
		custom_Dialog.setMsg(getString(R.string.playback_search_list_error));
		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
		custom_Dialog.setCancelable(true);
		custom_Dialog.show();
	}

	private void SaveLoadingDialog() {
		if (custom_Dialog != null)
			custom_Dialog.dismiss();
		// Not cancelable. mSaveTimerHandler updates its bar and replaces it with the completion
		// dialog when the save ends.
		custom_Dialog = new Dialog(context, 3, new onClickCustomButton() {
			@Override
			public void onClickButton(int selection) {
			}
		});
		custom_Dialog.setMsg(getString(R.string.playback_saving_video));
		custom_Dialog.setCancelable(false);
		custom_Dialog.setProgressBarMax();
		custom_Dialog.setProgressBar(0);
		custom_Dialog.show();
	}

	private void SaveCompleteDialog() {
		if (custom_Dialog != null)
			custom_Dialog.dismiss();
		// OK (selection 2) and cancel both end recording, stop the view's AVI writer, tell the
		// socket the save finished and enable the controls. OK also pauses playback on the socket.
		custom_Dialog = new Dialog(context, 0, new onClickCustomButton() {
			@Override
			public void onClickButton(int selection) {
				switch (selection) {
					case 2:
						dataManager.setRecordingMode(false, null, false);

						dataManager.set_playback_play(false);
						dataManager.getManagerSocket().set_playpause(0);
						dataManager.getManagerSocket().set_playstop(false);
						btn_play_pause.setBackgroundResource(R.mipmap.btn_player_pause_3x);

						mView.setAviStop();
						disconnect_count = 0;
						dataManager.getManagerSocket().saveFinish();
						enable_btn(false);
						break;
				}
			}
		});
		custom_Dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dataManager.setRecordingMode(false, null, false);
				mView.setAviStop();
				disconnect_count = 0;
				dataManager.getManagerSocket().saveFinish();
				enable_btn(false);
			}
		});
		custom_Dialog.setMsg(savePath + " " + getText(R.string.playback_save_complete));
		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
		custom_Dialog.setCancelable(true);
		custom_Dialog.show();
		// The save button stays disabled and save2play stays set until another clip loads or play
		// is pressed.
		galleryAddPic(savePath);
		btn_save.setEnabled(false);
		btn_save.setAlpha(0.5f);
		save2play = true;
	}

	/**
	 * Broadcasts a media scan request for the given path, here savePath, so gallery apps can list
	 * the saved files.
	 */
	private void galleryAddPic(String currentPhotoPath) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(currentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	private void SaveCompleteDialog_img() {
		if (custom_Dialog != null)
			custom_Dialog.dismiss();
		custom_Dialog = new Dialog(context, 0, new onClickCustomButton() {
			@Override
			public void onClickButton(int selection) {
			}
		});
		custom_Dialog.setMsg(savePath + " " + getText(R.string.playback_save_complete));
		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
		custom_Dialog.setCancelable(true);
		custom_Dialog.show();
		galleryAddPic(savePath);
	}

	private void NoSDDialog() {
		if (custom_Dialog != null)
			custom_Dialog.dismiss();
		custom_Dialog = new Dialog(context, 0, new onClickCustomButton() {
			@Override
			public void onClickButton(int selection) {
			}
		});
		custom_Dialog.setMsg(getString(R.string.playback_save_no_sd));

		custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
		custom_Dialog.setCancelable(true);
		custom_Dialog.show();
	}

	/**
	 * Request 0 is the full-screen player. Result 6 brings this list back: the view and screen
	 * size are restored, the HEVC surface is reattached and the current clip reloads. A new update
	 * handler without the zoom and screenshot cases replaces the old one. Any other result ends
	 * this screen with result 5.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == 6) {
				mView.setFullMode();

				Display devDisplay = getWindowManager().getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				devDisplay.getMetrics(metrics);
				dataManager.setDeviceHeight(metrics.heightPixels);
				dataManager.setDeviceWidth(metrics.widthPixels);

				dataManager.setGL2JNIView(mView);

				int bottom = dataManager.getDeviceHeight() - top_view.getHeight() - getStatusbarHeight();
				int top = bottom - (dataManager.getDeviceWidth() / 16 * 9);
				mView.setViewRect(0, top, bottom, dataManager.getDeviceWidth());

				if (dataManager.getBbLists().get(dataManager.getSelectBB()).isSupport_h265()) {
					surface_view = (SurfaceView) findViewById(R.id.playbacklist_surface_view);
					mView.set_surfaceview(surface_view);
					mView.useDisplayHEVC();
				}

				moveVideoList(dataManager.getSelectList());
				dataManager.setUpdatePlayBackHandler(new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.arg1) {
							case PLAYER_UI_UPDATE_HEVC: // HEVC stream ready
								if (loadingHandler != null) {
									Log.v("lee", "playbacklistactivity 1 PLAYER_UI_UPDATE_HEVC");
									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surface_view.getLayoutParams();
									lp.topMargin = 0;
									surface_view.setLayoutParams(lp);
									Message msg_end = loadingHandler.obtainMessage();
									msg_end.arg1 = LOADING_END;
									loadingHandler.sendMessage(msg_end);
								}else {
									Log.v("lee", "playbacklistactivity 2 PLAYER_UI_UPDATE_HEVC");
								}
								break;
							case PLAYER_UI_UPDATE_H264: // H.264 stream ready
								if (loadingHandler != null) {
									Log.v("lee", "playbacklistactivity 1 PLAYER_UI_UPDATE_H264");
									RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surface_view.getLayoutParams();
									lp.topMargin = dataManager.getDeviceHeight();
									surface_view.setLayoutParams(lp);
									Message msg_end = loadingHandler.obtainMessage();
									msg_end.arg1 = LOADING_END;
									loadingHandler.sendMessage(msg_end);
								}else {
									Log.v("lee", "playbacklistactivity 2 PLAYER_UI_UPDATE_H264");
								}
								break;
							case PLAYER_UI_TOUCH: // toggle the control buttons
								disconnect_count = 0;
								display_button_toggle();
								break;
						}
						return false;
					}
				}));
			} else {
				setResult(5);
				finish();
			}
		}
	}
	
	/**
	 * Draws surface_view into an RGB_565 bitmap the size of the screen and writes it as a JPEG at
	 * quality 100. An existing file is left untouched, and the finally block recycles the bitmap
	 * on every path.
	 */
	public void TakeScreenshot(String file_name) {
        // create bitmap screen capture
        Bitmap bitmap = Bitmap.createBitmap(dataManager.getDeviceWidth(), dataManager.getDeviceHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        surface_view.draw(canvas);

        File imageData = new File(file_name);
        FileOutputStream fos = null;
        try {
            if (!imageData.createNewFile()) {
                return;
            }
            // save the screen to the FileOutputStream
            fos = new FileOutputStream(imageData);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
            }
        }
    }

	/**
	 * One list row. fid and eid identify the recording on the socket; both -1 mark the load-more
	 * row and both -2 the no-data row. It is Parcelable so the list survives recreation.
	 */
	public static class BbItem implements Parcelable {
		int Pic;
		String Info_datetime;
		String Info_eventname;
		int fid;
		int eid;
		int maxch;
		boolean select;
		int eventID;

		public BbItem() {
		}

		/**
		 * maxch defaults to 1; ScanThread uses this form for its sentinel rows.
		 */
		public BbItem(int aPic, String aInfo_datetime, String aInfo_eventname, int afid, int aeid) {
			Pic = aPic;
			Info_datetime = aInfo_datetime;
			Info_eventname = aInfo_eventname;
			fid = afid;
			eid = aeid;
			maxch = 1;
			select = false;
		}

		public BbItem(int aPic, String aInfo_datetime, String aInfo_eventname, int afid, int aeid, int amaxch) {
			Pic = aPic;
			Info_datetime = aInfo_datetime;
			Info_eventname = aInfo_eventname;
			fid = afid;
			eid = aeid;
			maxch = amaxch;
			select = false;
		}

		public BbItem(int aPic, String aInfo_datetime, String aInfo_eventname, int afid, int aeid, int amaxch, boolean aselect) {
			Pic = aPic;
			Info_datetime = aInfo_datetime;
			Info_eventname = aInfo_eventname;
			fid = afid;
			eid = aeid;
			maxch = amaxch;
			select = aselect;
		}

		public BbItem(int aPic, String aInfo_datetime, String aInfo_eventname, int afid, int aeid, int amaxch, boolean aselect, int aeventID) {
			Pic = aPic;
			Info_datetime = aInfo_datetime;
			Info_eventname = aInfo_eventname;
			fid = afid;
			eid = aeid;
			maxch = amaxch;
			select = aselect;
			eventID = aeventID;
		}

		/**
		 * Fields are read in exactly the order writeToParcel writes them, and select travels as a
		 * one-element boolean array.
		 */
		public BbItem(Parcel src) {
			Pic = src.readInt();
			Info_datetime = src.readString();
			Info_eventname = src.readString();
			fid = src.readInt();
			eid = src.readInt();
			maxch = src.readInt();
			boolean[] _select = new boolean[1];
			src.readBooleanArray(_select);
			select = _select[0];
			eventID = src.readInt();

		}

		@Override
		public int describeContents() {
			return 0;
		}

		public void setEventId(int eventId) {
			eventID = eventId;

		}

		public int getEventId() {
			return eventID;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(Pic);
			dest.writeString(Info_datetime);
			dest.writeString(Info_eventname);
			dest.writeInt(fid);
			dest.writeInt(eid);
			dest.writeInt(maxch);
			dest.writeBooleanArray(new boolean[] { select });
			dest.writeInt(eventID);

		}

		/**
		 * Raw Creator used when the Bundle list is read back; each call is logged.
		 */
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			@Override
			public BbItem createFromParcel(Parcel source) {
				LOGS.i(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				return new BbItem(source);
			}

			@Override
			public BbItem[] newArray(int size) {
				LOGS.i(CLASS_NAME, new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				return new BbItem[size];
			}
		};
	}

	/**
	 * arSrc is the same object as arbbList, so swapping its contents and calling
	 * notifyDataSetChanged refreshes the rows.
	 */
	class BbListAdapter extends BaseAdapter {
		Context adaptercontext;
		LayoutInflater Inflater;
		ArrayList<BbItem> arSrc;
		int layout;
		int select_item;

		public BbListAdapter(Context context, int alayout, ArrayList<BbItem> aarSrc) {
			adaptercontext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
			select_item = 0;
		}

		public int getCount() {
			return arSrc.size();
		}

		public String getItem(int position) {
			return arSrc.get(position).Info_datetime + arSrc.get(position).Info_eventname;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated on every call. Load-more rows use their own layout, and the entry
		 * at DataManager's selected index gets the selector background.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (arSrc.get(position).fid == -1 && arSrc.get(position).eid == -1) {
				view = Inflater.inflate(R.layout.listview_more, parent, false);
			} else {
				view = Inflater.inflate(layout, parent, false);

				RelativeLayout list_layout = (RelativeLayout) view.findViewById(R.id.menu_group);
				if (dataManager.getSelectList() == position) {
					list_layout.setBackgroundResource(R.drawable.listview_selector);
				}

				TextView time = (TextView) view.findViewById(R.id.menu_title);
				TextView event = (TextView) view.findViewById(R.id.menu_subtitle);
				time.setText(arSrc.get(position).Info_datetime);
				event.setText(arSrc.get(position).Info_eventname);
			}

			return view;
		}
	}

	/**
	 * Delayed page fetch used after pausing a playing clip: it moves to the next page index and
	 * starts a new ScanThread.
	 */
	Handler mScanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			madd_count++;
			scanThread = new ScanThread();
			scanThread.start();
		}
	};

	Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Refreshes the rows when a scan or a restore asked for it.
			if (m_list_update == true) {
				m_list_update = false;
				list_update();
			}
			bpush = false;

			// During a seek, the tick waits while the socket reports a time change and spends one
			// tick turning TimeBar_move into initMsg. It then ends the seek, dismisses the loading
			// dialog and shows the new position.
			if (TimeBar_change == true) {
				if (dataManager.getManagerSocket().get_changetime() == true) {
					initMsg = true;
				} else {
					if (TimeBar_move == true) {
						TimeBar_move = false;
						initMsg = true;
					} else {
						TimeBar_change = false;

						int total = dataManager.getManagerSocket().get_total_frame();
						int index = dataManager.getManagerSocket().get_frame_index();

						if (initMsg == true) {
							initMsg = false;
							Message msg_end = loadingHandler.obtainMessage();
							msg_end.arg1 = LOADING_END;
							loadingHandler.sendMessage(msg_end);
						}

						// Progress is in percent. Above 100 frames the index is divided by one
						// percent of total, so total 1800 and index 900 give 900/18 = 50.
						if (total > 0 && index > 0) {
							if (total > 100) {
								TimeBar_time = index / (total / 100);
							} else {
								// When total <= 100, the index is scaled before the division. For
								// example, total=40 and index=10 gives 1000/40 = 25. The result is
								// clamped to 100 below.
								TimeBar_time = 100 * index / total;
							}
						} else
							TimeBar_time = 0;

						if (TimeBar_time > 100)
							TimeBar_time = 100;
						seekbar.setProgress(TimeBar_time);
					}
				}
			} else {
				if (TimeBar_move == true) {
					TimeBar_move = false;
					initMsg = true;
				} else {
					int total = dataManager.getManagerSocket().get_total_frame();
					int index = dataManager.getManagerSocket().get_frame_index();
					LOGS.v("test","TimeBar Change = false  total = " + total + "  index = " + index);
					if (initMsg == true) {
						initMsg = false;
						LOGS.d(CLASS_NAME,"[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "TimerHandle");
						Message msg_end = loadingHandler.obtainMessage();
						msg_end.arg1 = LOADING_END;
						loadingHandler.sendMessage(msg_end);
					}

					if (total > 0 && index > 0) {
						if (total > 100) {
							TimeBar_time = index / (total / 100);
						} else {
							TimeBar_time = 100 * index / total;
						}
					} else
						TimeBar_time = 0;

					if (TimeBar_time > 100)
						TimeBar_time = 100;
					seekbar.setProgress(TimeBar_time);

					// At the last frame the clip advances to the next lower index. When none is
					// left, the controls go to their end state and the end-of-list dialog opens.
					if (total != 0 && total == index) {
						int next_select_list = dataManager.getSelectList() - 1;
						btn_opacity(next_select_list);
						// loadingEndPopup blocks a repeat advance while the end dialog is up. It
						// is cleared again when another clip loads.
						if (loadingEndPopup == false) {
							if (moveVideoList(next_select_list) < 0) {
								disconnect_count = 0;
								display_button(true);
								btn_change_channel.setEnabled(false);
								btn_change_channel.setAlpha(0.5f);
								btn_save.setEnabled(false);
								btn_save.setAlpha(0.5f);
								btn_next.setEnabled(false);
								btn_next.setAlpha(0.5f);
								btn_play_pause.setBackgroundResource(R.mipmap.btn_player_play_3x);
								seekbar.setProgress(100);

								Message msg_end = loadingHandler.obtainMessage();
								msg_end.arg1 = LOADING_END;
								loadingHandler.sendMessage(msg_end);

								LoadEndDialog();
							}
						}
					}
				}
			}

			// Every tick counts as idle until a touch or an action resets the count.
			disconnect_count++;
			// auto disconnection
			if (ping_state == false) {
				run_checkpingthread = false;
				disconnect_count = 0;

				dataManager.set_InitializeActivity(true);

				if (dataManager.getManagerSocket() != null) {
					dataManager.getManagerSocket().disconnection();
				}
				if (dataManager.getStreamSocket() != null) {
					dataManager.getStreamSocket().disconnection();
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					ConnectivityManager.setProcessDefaultNetwork(null);
				}
				HomeActivity.popup_msg = getString(R.string.playback_connection_detail_changed);
				finish();
			}

			// While playback is stopped, the play icon is shown and the overlay may be shown
			// again.
			if (dataManager.is_playback_play() == false) {
				cancel_visible = true;
				btn_play_pause.setBackgroundResource(R.mipmap.btn_player_play_3x);
			}

			// With mAlive false after onStop, the tick is not rescheduled. After 300 idle ticks,
			// about five minutes, the screen ends with the auto-disconnect notice.
			if (mAlive) {
				if (disconnect_count > 300) {
					dataManager.set_auto_disconnect(true);
					HomeActivity.popup_msg = getString(R.string.msg_auto_disconnect);
					if (dataManager.getViewThread() != null)
						dataManager.getViewThread().setPauseThread(false);

					finish();
				} else {
					mTimerHandler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		}
	};

	Handler mSaveTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int total = dataManager.getManagerSocket().get_total_frame();
			int index = dataManager.getManagerSocket().get_frame_index();

			// Below 100 total frames the raw index is shown, capped at 100. Otherwise the bar
			// shows index over one percent of total, so total 3000 and index 1500 give 50. The bar
			// and wait_count move only while getRecordingFile() is false.
			if (dataManager.getManagerSocket().getAviDialog() == false) {
				if (total < 100) {
					if (index > 100) {
						if (dataManager.getRecordingFile() == false)
							custom_Dialog.setProgressBar(100);
					} else {
						if (dataManager.getRecordingFile() == false) {
							custom_Dialog.setProgressBar(index);
							wait_count++;
						}
					}
				} else {
					if (index / (total / 100) > 100) {
						if (dataManager.getRecordingFile() == false)
							custom_Dialog.setProgressBar(100);
					} else {
						if (dataManager.getRecordingFile() == false) {
							custom_Dialog.setProgressBar(index / (total / 100));
							wait_count++;
						}
					}
				}
                // The save progress dialog is polled every 100 ms until getAviDialog() turns true
                // (then it is replaced by the completion dialog) or the screen finishes.
                mSaveTimerHandler.sendEmptyMessageDelayed(0, 100);
			} else {
				if (custom_Dialog.isShowing()) {
					custom_Dialog.dismiss();
				}
				SaveCompleteDialog();
			}
		}
	};

}
