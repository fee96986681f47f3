/*
 * Runs a full-screen player for recorded clips that a device streams over the manager socket.
 * Video is drawn into a GL2JNIView, with a SurfaceView placed above it for H.265 devices, and a
 * control layout is laid over both. onCreate starts socket playback, a one-second tick on
 * mTimerHandler and a background reachability thread. The tick keeps the seek bar in step with the
 * socket's frame counters, moves to the next list entry when a clip ends, and closes the screen
 * when the device stops answering or nothing resets the idle count for long enough. Selection,
 * play state and recording mode are shared with other screens through the DataManager singleton.
 * finish() decides from move_page whether to tear down the connection.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixderia.iroad.network.Protocol;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Holds one playback session. Most state sits in fields that main-thread handler callbacks read
 * and write; ping_state and run_checkpingthread are also touched by the ping thread.
 */
public class PlayBackActivity extends Activity implements Globals, Protocol{
    /**
     * Assigned only in onCreate, and only when the selected device supports H.265. The HEVC and
     * H264 cases of the update handler move it by changing its top margin.
     */
    SurfaceView surface_view;

    private final String CLASS_NAME = "PlayBackActivity.Class";

    /**
     * Registered with DataManager in onCreate so that code outside this activity can reach the
     * same view.
     */
    private GL2JNIView mView;
    /**
     * The single dialog slot. Each dialog method except SaveLoadingDialog dismisses whatever is
     * here before storing a new one, and LOADING_END dismisses whatever is current.
     */
    private Dialog custom_Dialog;

    /**
     * Idle counter. Each tick adds one, touches and control actions set it back to 0, and a value
     * above 300 ends the screen.
     */
    private int disconnect_count;
    private RelativeLayout btn_view;
    private RelativeLayout bg_view;
    private RelativeLayout playback_view_save;
    private TextView playback_title;
    private TextView save_title;
    private Context context;
    /**
     * Whether the control bar is meant to be shown. cancel_visible can still keep it hidden.
     */
    private boolean toggle_ui;
    private boolean cancel_visible;
    /**
     * Volatile because the ping thread reads it in its loop condition. Clearing it ends that loop
     * after the current check and sleep.
     */
    private volatile boolean run_checkpingthread;

    private Button btn_save;
    private Button btn_change_channel;
    private Button btn_smallview;
    private Button btn_prev;
    private Button btn_play;
    private Button btn_next;
    private Button btn_save_photo;
    private Button btn_save_video;
    private Button btn_save_cancel;
    private SeekBar seekbar;
    /**
     * Seek bar position as a percent from 0 to 100, derived from the frame index and frame total.
     */
    private int TimeBar_time;
    private Window window;
    /**
     * Set together with TimeBar_move when the user seeks. It tells the tick to wait until the
     * socket stops reporting a time change before it moves the bar again.
     */
    private boolean TimeBar_change;
    private boolean TimeBar_move;
    /**
     * Set while a loading dialog is waiting to be closed by the tick. When the tick next reads the
     * frame counters it posts LOADING_END once and clears this flag.
     */
    private boolean initMsg;
    /**
     * Written by the ping thread and read by the tick. false makes the next tick disconnect and
     * finish.
     */
    private volatile boolean ping_state;
    /**
     * b_save_mode is true while the save sheet is up. b_save_video marks the second step, where
     * the photo and video buttons turn into a no/yes question about audio.
     */
    private boolean b_save_mode;
    private boolean b_save_video;
    /**
     * Set by LoadEndDialog so that the end-of-list dialog opens once even though the tick keeps
     * seeing the clip at its end.
     */
    private boolean loadingEndPopup;
    /**
     * Set after a video save completes. The next play press then reloads a list entry instead of
     * only resuming.
     */
    private boolean save2play;
    private DataManager dataManager =
            DataManager.getInstance();
    /**
     * The tick reschedules itself only while this is true. onStop clears it, which stops the timer
     * chain.
     */
    private boolean mAlive;
    private int wait_count;
    /**
     * Debounce for seeking. The first user change sets it, later changes are ignored, and each
     * tick clears it, so a drag sends at most one seek per tick.
     */
    private boolean bpush;

    /**
     * true when leaving for another page of the app. finish() then keeps the connection and
     * returns result 6 instead of 5.
     */
    private boolean move_page;

    /**
     * Set by the save button, ending as DCIM_IROAD when directory setup succeeds. Screenshot and
     * AVI file names are built from it as a prefix.
     */
    private String savePath;

    /**
     * Toggles between 0 and 1. Channel 1 saves get a "_rear" suffix.
     */
    private int playChannelFlag = 0;

    /**
     * Device entry picked by DataManager.getSelectBB(). Its H.265 flag decides whether the
     * SurfaceView is wired up.
     */
    ArrayAdapters.BBListInfo bblist = null;

    /**
     * arg1 value that tells loadingHandler to close the loading dialog and restore the control
     * bar.
     */
    private final int LOADING_END = 50;
    /**
     * Created in initLoading. onCreate queues the first tick before calling initLoading, but the
     * tick only runs after onCreate returns, so this handler exists by then.
     */
    private Handler loadingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Keeps the screen on during playback and requests full screen. The status bar is then
        // colored from resources on API 21 and later, where setStatusBarColor exists.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window =getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if(android.os.Build.VERSION.SDK_INT >= 21)
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_grad_top));

        // Puts the stored before-draw entry back on the draw list before the view is built, when
        // one exists.
        if (dataManager.getBeforeDrawInfo() != null)
            dataManager.getDrawImages().add(dataManager.getBeforeDrawInfo());

        int index = dataManager.getSelectBB();
        bblist = dataManager.getBbLists().get(index);

        Display devDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        devDisplay.getMetrics(metrics);
        // Stores the display size in DataManager. setViewRect and the H264 margin below read it
        // back from there.
        dataManager.setDeviceHeight(metrics.heightPixels);
        dataManager.setDeviceWidth(metrics.widthPixels);

        // Turns off any recording mode left from an earlier session before drawing starts.
        dataManager.setRecordingMode(false, null, false); // 비디오 저장 모드 해제
        // The GL view is created, registered and initialised before it becomes the content view.
        // The inflated control layout is added over it later with addContentView, so the controls
        // draw above the video.
        mView = new GL2JNIView(this);
        dataManager.setGL2JNIView(mView);
        mView.init_view();
        setContentView(mView);
        mView.setPlayMode(false);

        // Passes height and then width, with the soft navigation bar size from
        // getSoftButtonsBarHeight added to the width.
        mView.setViewRect(0, 0, dataManager.getDeviceHeight(), dataManager.getDeviceWidth() + getSoftButtonsBarHeight());
        mView.set_small_view(false);
        // Resets every per-session flag. wait_count starts at 20 here and is set to 0 when a video
        // save begins.
        disconnect_count = 0;
        playChannelFlag = 0;
        TimeBar_time = 0;
        wait_count = 20;
        toggle_ui = false;
        cancel_visible = true;
        run_checkpingthread = true;
        mAlive = true;
        bpush = false;
        TimeBar_change = false;
        TimeBar_move = false;
        initMsg = false;
        ping_state = true;
        b_save_mode = false;
        b_save_video = false;
        loadingEndPopup = false;
        save2play = false;
        savePath = null;
        move_page = false;

        // Starts playback on the manager socket only if it is not already running.
        if (!dataManager.getManagerSocket().isStarted())
            dataManager.getManagerSocket().playback_start();

        View v = getLayoutInflater().inflate(R.layout.activity_playback, null);
        addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadResources();
        setListener();
        // Controls start hidden and appear on a touch or when loading ends.
        display_button(false);

        // Recordings with one channel leave nothing to switch to, so the channel button is
        // disabled and dimmed. The same check is repeated wherever playback resumes.
        if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
            btn_change_channel.setEnabled(false);
            btn_change_channel.setAlpha(0.5f);
        }
        else {
            btn_change_channel.setEnabled(true);
            btn_change_channel.setAlpha(1.0f);
        }

        // Starts the one-second tick right away. Each run posts the next one itself.
        mTimerHandler.sendEmptyMessage(0);

        // DataManager delivers player events here, dispatched on arg1. A touch toggles the
        // controls and resets the idle count. HEVC moves the surface to the top, closes loading
        // and switches the GL view to HEVC display. H264 pushes the surface down by the device
        // height and closes loading.
        dataManager.setUpdatePlayBackHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.arg1){
                    case PLAYER_UI_TOUCH: // UI 업데이트
                        disconnect_count = 0;
                        display_button_toggle();
                        break;

                    case PLAYER_UI_UPDATE_HEVC: // HEVC
                        Log.v("lee", "playbackactivity PLAYER_UI_UPDATE_HEVC");
                        RelativeLayout.LayoutParams linearParams1 =
                                (RelativeLayout.LayoutParams) surface_view.getLayoutParams();
                        linearParams1.topMargin = 0;
                        surface_view.setLayoutParams(linearParams1);
                        Message loadingMsg = loadingHandler.obtainMessage();
                        loadingMsg.arg1 = LOADING_END;
                        loadingHandler.sendMessage(loadingMsg);
                        mView.useDisplayHEVC();
                        break;
                    case PLAYER_UI_UPDATE_H264: // H264
                        Log.v("lee", "playbackactivity PLAYER_UI_UPDATE_H264");
                        RelativeLayout.LayoutParams linearParams =
                                (RelativeLayout.LayoutParams) surface_view.getLayoutParams();
                        linearParams.topMargin = dataManager.getDeviceHeight();
                        surface_view.setLayoutParams(linearParams);
                        Message loadingMsg2 = loadingHandler.obtainMessage();
                        loadingMsg2.arg1 = LOADING_END;
                        loadingHandler.sendMessage(loadingMsg2);
                        break;
                }
                return false;
            }
        }));

        // Marks the session as playing and sends play and not-stopped to the socket, starting on
        // channel 0.
        dataManager.set_playback_play(true);
        dataManager.getManagerSocket().set_playpause(1);
        dataManager.getManagerSocket().set_playstop(false);

        mView.setChannel(playChannelFlag);
        dataManager.setPlayChannel(playChannelFlag);

        // initLoading shows the loading dialog and creates loadingHandler. checkpingthread then
        // starts the reachability loop.
        initLoading();
        checkpingthread();

        // Only H.265 devices get the SurfaceView lookup. Without it, surface_view stays null.
        if (bblist.isSupport_h265()){
            surface_view = (SurfaceView)findViewById(R.id.playback_surface_view);
            mView.set_surfaceview(surface_view);
            mView.setFullMode();
        }
    }


    /**
     * Starts a background loop that resolves the device address from settings on every round and
     * probes it with isReachable and a 3000 ms timeout, then sleeps 5000 ms. A round therefore
     * takes about 5 to 8 seconds. An unknown host or I/O error counts as unreachable, and an
     * interrupt is only logged, so the loop goes on. It always returns false.
     */
    private boolean checkpingthread(){
        Thread t1 = new Thread(){
            public void run(){
                while(run_checkpingthread) {
                    try {
                        InetAddress ip = InetAddress.getByName(settingRead.deviceAddress(PlayBackActivity.this));
                        if (ip.isReachable(3000)) ping_state = true;
                        else ping_state = false;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        ping_state = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        ping_state = false;
                    }

                    try{ sleep(5000);} catch (InterruptedException e1){e1.printStackTrace();}
                }
            }
        };
        t1.start();
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on every focus gain, so the system bars hide again after a dialog or a system
            // overlay has taken focus.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the previous activity in DataManager and resets the play mode,
        // the controls and the idle count.
        dataManager.set_BeforeActivity(1);
        mView.setUIUpdate();
        mView.setPlayMode(false);
        toggle_ui = false;
        disconnect_count = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ping loop, pauses the GL view, detaches it and finishes. This screen does not
        // survive going to the background.
        run_checkpingthread = false;

        mView.onPause();
        removeView(mView);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        run_checkpingthread = false;
        // Clearing mAlive makes the tick stop rescheduling itself.
        mAlive = false;
        dataManager.setRecordingMode(false, null, false); // 비디오 저장 모드 해제
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mView.setPlayMode(false);
        mAlive = true;
        disconnect_count = 0;
        // A restarted instance is also closed at once.
        finish();
    }

    @Override
    protected void onDestroy() {
        run_checkpingthread = false;
        dataManager.setRecordingMode(false, null, false); // 비디오 저장 모드 해제
        if (custom_Dialog != null)
            custom_Dialog.dismiss();
        // Drops the queued tick and save poll so they cannot run against a destroyed activity.
        if (mTimerHandler != null)
            mTimerHandler.removeMessages(0);
        // The save poller is dropped as well, so no pending progress update runs after
        // destruction. The before image and the draw list are cleared next.
        mSaveTimerHandler.removeMessages(0);
        dataManager.setBeforeImage(null);
        dataManager.getDrawImages().clear();

        super.onDestroy();
    }

    @Override
    public void finish() {
        run_checkpingthread = false;
        dataManager.setRecordingMode(false, null, false); // 비디오 저장 모드 해제
        dataManager.set_playback_play(false);
        dataManager.getManagerSocket().playback_stop();

        if (custom_Dialog != null)
            custom_Dialog.dismiss();

        // move_page is false on an idle timeout, on lost ping and in onPause. Both sockets are
        // then disconnected, the Wi-Fi AP thread is stopped and the process network binding is
        // cleared before result 5 is returned.
        if (move_page == false) {
            dataManager.setConnected(false);
            if (dataManager.getManagerSocket() != null)
                dataManager.getManagerSocket().disconnection();
            if (dataManager.getStreamSocket() != null)
                dataManager.getStreamSocket().disconnection();

            if (dataManager.getWifiApManager() != null) {
                dataManager.getWifiApManager().stop_Thread();
            }
            // setProcessDefaultNetwork exists from API 21. Passing null removes any network the
            // process was bound to.
            if(android.os.Build.VERSION.SDK_INT >= 21)
                ConnectivityManager.setProcessDefaultNetwork(null);
            setResult(5);
        }
        else
            setResult(6);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the save sheet if it is showing. Otherwise it sets move_page, then
        // leaves save mode if it is active or else finishes. move_page stays true after leaving
        // save mode only, so a later finish still keeps the connection.
        if (playback_view_save.getVisibility() == View.VISIBLE) {
            b_save_mode = false;
            b_save_video = false;
            enable_btn(b_save_mode);
            bg_view.setVisibility(View.GONE);
            playback_view_save.setVisibility(View.GONE);
        }
        else {
            move_page = true;

            if (b_save_mode) {
                b_save_mode = false;
                enable_btn(b_save_mode);
            } else
                finish();
        }
    }

    private void loadResources(){
        btn_view = (RelativeLayout)findViewById(R.id.btn_view);
        bg_view = (RelativeLayout)findViewById(R.id.bg_view);
        playback_view_save = (RelativeLayout)findViewById(R.id.playback_view_save);
        playback_title = (TextView)findViewById(R.id.playback_title);
        // The first title comes from the recording date and event text of the current list entry.
        // After a clip change, moveVideoList uses getFileName instead.
        playback_title.setText(makeTitle());
        save_title = (TextView)findViewById(R.id.save_title);
        btn_save = (Button)findViewById(R.id.btn_save);
        btn_change_channel = (Button)findViewById(R.id.btn_change_channel);
        btn_smallview = (Button)findViewById(R.id.btn_smallview);
        btn_prev = (Button)findViewById(R.id.btn_prev);
        btn_play = (Button)findViewById(R.id.btn_play);
        btn_next = (Button)findViewById(R.id.btn_next);
        btn_save_photo = (Button)findViewById(R.id.btn_save_photo);
        btn_save_video = (Button)findViewById(R.id.btn_save_video);
        btn_save_cancel = (Button)findViewById(R.id.btn_save_cancel);
        seekbar = (SeekBar)findViewById(R.id.seekbar);
        // A range of 0 to 100 matches the percent that the tick computes and the seek listener
        // sends.
        seekbar.setMax(100);
        seekbar.setProgress(0);

        btn_opacity(dataManager.getSelectList());
    }

    private void setListener(){
        // Opens the save sheet and pauses playback. It then creates DCIM and the DCIM_IROAD folder
        // in that order, because mkdir makes one level only. If DCIM cannot be made, it returns
        // with savePath left at DCIM.
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the unmounted state blocks saving. Any other storage state continues.
                if(Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState())) {
                    NoSDDialog();
                    return;
                }

                b_save_mode = true;
                b_save_video = false;
                enable_btn(b_save_mode);
                save_title.setText(R.string.playback_save_title);

                btn_save_photo.setText(R.string.playback_save_photo);
                btn_save_video.setText(R.string.playback_save_video);
                dataManager.getManagerSocket().set_playpause(0);
                dataManager.set_playback_play(false);

                savePath = DCIM;
                btn_play.setBackgroundResource(R.mipmap.btn_player_play_3x);

                File file = new File(savePath);
                if ( !file.exists() )
                    if ( !file.mkdir() ) {
                        LOGS.e(CLASS_NAME, "Can't make dir" + savePath);
                        return;
                    }

                savePath = DCIM_IROAD;
                file = new File(savePath);
                if ( !file.exists() )
                    if ( !file.mkdir() )
                        LOGS.e(CLASS_NAME, "Can't make dir" + savePath);
            }
        });

        // Switches between channel 0 and 1. It does nothing on a single-channel recording or when
        // fewer than 75 frames remain: with total 900 and index 850, 50 is below 75 and the press
        // is ignored. Otherwise it clears the draw list, updates the view, DataManager and the
        // socket, and re-initialises the view.
        btn_change_channel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1)
                    return;

                int total = dataManager.getManagerSocket().get_total_frame();
                int index = dataManager.getManagerSocket().get_frame_index();

                if (total - index < 75)
                    return;

                // Opens a new loading dialog only when none is currently showing.
                if(custom_Dialog == null || custom_Dialog.isShowing() == false)
                    LoadingDialog();
                disconnect_count = 0;
                if(playChannelFlag == 0){
                    playChannelFlag = 1;
                }else{
                    playChannelFlag = 0;
                }
                // 비디오 리스트 클리어 및 전환중 비트맵 이미지 교체
                dataManager.getDrawImages().clear();

                mView.setChannel(playChannelFlag);
                dataManager.setPlayChannel(playChannelFlag);

                if (dataManager.getManagerSocket().changeChannel(playChannelFlag) < 0)
                    LOGS.e(CLASS_NAME, "Manager Socket ERROR");

                dataManager.getManagerSocket().set_playpause(3);
                mView.init_view();
                mView.setUIUpdate();
            }
        });

        // Leaves with move_page set, so finish() keeps the connection and returns result 6.
        btn_smallview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                move_page = true;
                finish();
            }
        });

        // Moves to selectList + 1, the opposite direction from btn_next. Index 0 is the end that
        // next moves toward. The pause icon and play flag are set before moveVideoList, which
        // returns -1 past the end of the list.
        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnect_count = 0;
                int selectList = dataManager.getSelectList();
                selectList++;
                btn_play.setBackgroundResource(R.mipmap.btn_player_pause_3x);
                dataManager.set_playback_play(true);
                if (moveVideoList(selectList) < 0){
                    return;
                }
            }
        });

        // Toggles play and pause on the socket. Pausing always dims the channel button, and
        // resuming restores it by channel count. When a video save has just completed (save2play),
        // resuming also steps the selection down by one and loads that entry.
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataManager.setRecordingMode(false, null, false); // 비디오 저장 모드 해제
                disconnect_count = 0;
                if (dataManager.is_playback_play()){
                    btn_change_channel.setEnabled(false);
                    btn_change_channel.setAlpha(0.5f);
                    btn_play.setBackgroundResource(R.mipmap.btn_player_play_3x);
                    dataManager.set_playback_play(false);
                    dataManager.getManagerSocket().set_playpause(0);
                }
                else{
                    if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
                        btn_change_channel.setEnabled(false);
                        btn_change_channel.setAlpha(0.5f);
                    }
                    else {
                        btn_change_channel.setEnabled(true);
                        btn_change_channel.setAlpha(1.0f);
                    }
                    btn_play.setBackgroundResource(R.mipmap.btn_player_pause_3x);
                    dataManager.set_playback_play(true);
                    dataManager.getManagerSocket().set_playpause(1);
                    dataManager.getManagerSocket().set_playstop(false);
                    if (save2play){
                        int position = dataManager.getSelectList();
                        position--;
                        dataManager.setSelectList(position);
                        btn_opacity(dataManager.getSelectList());
                        moveVideoList(dataManager.getSelectList());
                    }
                }
            }
        });

        // Moves to selectList - 1, toward index 0.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnect_count = 0;
                int selectList = dataManager.getSelectList();
                selectList--;
                btn_play.setBackgroundResource(R.mipmap.btn_player_pause_3x);
                dataManager.set_playback_play(true);
                if (moveVideoList(selectList) < 0){
                    return;
                }
            }
        });

        // Only user changes seek. The first one sets bpush, TimeBar_change and TimeBar_move, shows
        // loading and sends the percent to the socket. Further changes are ignored until the next
        // tick clears bpush.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    if (bpush)
                        return;

                    bpush = true;
                    TimeBar_change = true;
                    TimeBar_move = true;
                    dataManager.setRecordingMode(false, null, false); // 비디오 저장 모드 해제

                    if(custom_Dialog == null || custom_Dialog.isShowing() == false)
                        LoadingDialog();

                    if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1) {
                        btn_change_channel.setEnabled(false);
                        btn_change_channel.setAlpha(0.5f);
                    }
                    else {
                        btn_change_channel.setEnabled(true);
                        btn_change_channel.setAlpha(1.0f);
                    }
                    btn_play.setBackgroundResource(R.mipmap.btn_player_pause_3x);
                    dataManager.getManagerSocket().set_playpause(1);
                    dataManager.getManagerSocket().set_playstop(false);

                    // The seek bar percent (0–100) is passed to the socket as a percent of the clip.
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

        // Two roles. When the audio question is up (b_save_video), this is the "no" answer and
        // saves video without audio. Otherwise it saves a screenshot named from savePath plus the
        // device nickname, or the device name when the nickname is empty, plus "_". It then
        // resumes playback and reports completion.
        btn_save_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (b_save_video){
                    b_save_video = false;
                    b_save_mode = false;
                    save_video(false);
                }
                else{
                    int index = dataManager.getSelectBB();
                    ArrayAdapters.BBListInfo bblist = dataManager.getBbLists().get(index);

                    if (bblist.bbNickname.length() == 0)
                        mView.screenshot(savePath + bblist.bbName + "_");
                    else
                        mView.screenshot(savePath + bblist.bbNickname + "_");

                    b_save_mode = false;
                    b_save_video = false;
                    enable_btn(b_save_mode);
                    dataManager.getManagerSocket().set_playpause(1);
                    dataManager.set_playback_play(true);
                    btn_play.setBackgroundResource(R.mipmap.btn_player_pause_3x);
                    SaveCompleteDialog_img();
                }
            }
        });
        // The first tap turns the sheet into the audio question with no/yes labels. The second
        // tap, the "yes", saves video with audio.
        btn_save_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (b_save_video){
                    b_save_video = false;
                    b_save_mode = false;
                    save_video(true);
                }
                else {
                    b_save_video = true;
                    save_title.setText(R.string.playback_save_video_audio);
                    btn_save_photo.setText(R.string.popup_btn_no);
                    btn_save_video.setText(R.string.popup_btn_yes);
                }
            }
        });
        // Leaves save mode. Playback that the save button paused stays paused.
        btn_save_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b_save_video = false;
                b_save_mode = false;
                enable_btn(b_save_mode);
            }
        });
    }

    /**
     * Index 0 is the end "next" moves toward, so next is disabled there; the last index disables
     * prev; a single entry disables both.
     */
    private void btn_opacity(int select_index){
        // With 5 entries: index 0 dims next, index 4 dims prev, and index 2 enables both. With 1
        // entry the first two branches fail on size > 1 and both are dimmed. With 0 entries and
        // index 0 no dimming branch matches, so the else enables both.
        if (select_index == 0 && dataManager.getarbbList().size() > 1){
            btn_next.setAlpha(0.5f);
            btn_next.setClickable(false);
            btn_prev.setAlpha(1.0f);
            btn_prev.setClickable(true);
        }
        else if (select_index >= dataManager.getarbbList().size() - 1 && dataManager.getarbbList().size() > 1){
            btn_next.setAlpha(1.0f);
            btn_next.setClickable(true);
            btn_prev.setAlpha(0.5f);
            btn_prev.setClickable(false);
        }
        else if (dataManager.getarbbList().size() == 1){
            btn_next.setAlpha(0.5f);
            btn_next.setClickable(false);
            btn_prev.setAlpha(0.5f);
            btn_prev.setClickable(false);
        }
        else {
            btn_next.setAlpha(1.0f);
            btn_next.setClickable(true);
            btn_prev.setAlpha(1.0f);
            btn_prev.setClickable(true);
        }
    }

    /**
     * Rewinds the socket to frame 0 with the second argument true and starts playing, then turns
     * on recording mode with the target path and the audio flag. The file is savePath, the
     * playback title and ".avi", or "_rear.avi" on channel 1.
     */
    private void save_video(boolean b_include_audio){
        dataManager.getManagerSocket().set_playstop(false);
        dataManager.getManagerSocket().set_frame_index(0, true);
        dataManager.set_playback_play(true);

        File file;
        if(playChannelFlag == 0){
            file = new File(savePath + dataManager.getPlayBackTitle() + ".avi" );
        }else {
            file = new File(savePath + dataManager.getPlayBackTitle() + "_rear.avi" );
        }
        // An existing file with the same name is deleted so the recording starts from an empty
        // file.
        if (file.isFile())
            file.delete();
        if(playChannelFlag == 0){
            dataManager.setRecordingMode(true, savePath + dataManager.getPlayBackTitle() + ".avi", b_include_audio); // 비디오 저장 모드 실행
        }else {
            dataManager.setRecordingMode(true, savePath + dataManager.getPlayBackTitle() + "_rear.avi", b_include_audio); // 비디오 저장 모드 실행
        }

        SaveLoadingDialog();
        // The progress poller in mSaveTimerHandler then runs every 100 ms until the socket reports
        // the AVI as done.
        wait_count = 0;

        dataManager.getManagerSocket().setAviDialog();
        mSaveTimerHandler.sendEmptyMessage(0);
    }

    /**
     * true shows the dim background and slides the save sheet up from the bottom of the screen
     * over 800 ms. It resets the sheet to its first question and makes every control button
     * unclickable. false hides both views and makes the buttons clickable again.
     */
    private void enable_btn(boolean save){
        if (save){
            bg_view.setVisibility(View.VISIBLE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            final Animation ani_up = new TranslateAnimation(0, 0, displayMetrics.heightPixels, 0);
            ani_up.setDuration(800);
            playback_view_save.setVisibility(View.VISIBLE);
            playback_view_save.setAnimation(ani_up);
            b_save_video = false;
            save_title.setText(R.string.playback_save_title);
            btn_save_photo.setText(R.string.playback_save_photo);
            btn_save_video.setText(R.string.playback_save_video);

            btn_save.setClickable(false);
            btn_change_channel.setClickable(false);
            btn_smallview.setClickable(false);
            btn_prev.setClickable(false);
            btn_play.setClickable(false);
            btn_next.setClickable(false);
        }
        else {
            bg_view.setVisibility(View.GONE);
            playback_view_save.setVisibility(View.GONE);

            btn_save.setClickable(true);
            btn_change_channel.setClickable(true);
            btn_smallview.setClickable(true);
            btn_prev.setClickable(true);
            btn_play.setClickable(true);
            btn_next.setClickable(true);
        }
    }

    /**
     * Sets the bar and toggle_ui directly, without looking at cancel_visible.
     */
    private void display_button(boolean visible){
        if (visible){
            toggle_ui = true;
            btn_view.setVisibility(View.VISIBLE);
        }
        else{
            toggle_ui = false;
            btn_view.setVisibility(View.GONE);
        }
    }

    /**
     * Flips toggle_ui. When turning on, the bar becomes visible only if cancel_visible is true.
     */
    private void display_button_toggle(){
        if (toggle_ui){
            toggle_ui = false;
            btn_view.setVisibility(View.GONE);
        }
        else{
            toggle_ui = true;

            if (cancel_visible)
                btn_view.setVisibility(View.VISIBLE);
            else
                btn_view.setVisibility(View.GONE);
        }
    }

    /**
     * Reapplies the current toggle_ui without flipping it. The loading-end path uses it so the bar
     * returns to the state it had before loading.
     */
    private void display_button_nontoggle(){
        if (toggle_ui){
            if (cancel_visible)
                btn_view.setVisibility(View.VISIBLE);
            else
                btn_view.setVisibility(View.GONE);
        }
        else{
            btn_view.setVisibility(View.GONE);
        }
    }

    /**
     * The loading dialog is shown before the handler exists. LOADING_END dismisses whatever dialog
     * custom_Dialog holds at that moment.
     */
    private void initLoading() {

        LoadingDialog();

        loadingHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.arg1){
                    case LOADING_END:
                        cancel_visible = true;
                        display_button_nontoggle();
                        custom_Dialog.dismiss();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * One-second tick. While a seek is pending (TimeBar_change) it waits for the socket to stop
     * reporting a time change. Otherwise it updates the bar from the frame counters and moves on
     * at clip end. Each tick also checks ping and idle state and then reschedules itself.
     */
    Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Clearing the debounce here lets the seek listener accept one new change per tick.
            bpush = false;
            if (TimeBar_change){
                if (!dataManager.getManagerSocket().get_changetime()){
                    // The first tick after a seek only marks that the loading dialog must close.
                    // The next tick on which get_changetime is false updates the bar and closes it.
                    if (TimeBar_move) {
                        TimeBar_move = false;
                        initMsg = true;
                    }
                    else {
                        TimeBar_change = false;
                        int total = dataManager.getManagerSocket().get_total_frame();
                        int index = dataManager.getManagerSocket().get_frame_index();

                        if ( initMsg == true ) {
                            initMsg = false;
                            Message loadingMsg = loadingHandler.obtainMessage();
                            loadingMsg.arg1 = LOADING_END;
                            loadingHandler.sendMessage(loadingMsg);
                        }
                        if ( total > 0 && index > 0) {
                            // Percent of the clip played. With more than 100 frames, total/100 is
                            // at least 1: total 1000, index 250 gives 250 / 10 = 25. With 100
                            // frames or fewer, total 60, index 60 gives 100 * 60 / 60 = 100.
                            if (total > 100)
                                TimeBar_time = index / ( total / 100 );
                            else
                                TimeBar_time = 100 * index / total;
                        }
                        else
                            TimeBar_time = 0;

                        if ( TimeBar_time > 100)
                            TimeBar_time = 100;
                        seekbar.setProgress(TimeBar_time);
                    }
                }
                else {
                    // While the socket still reports a time change, the close of the loading
                    // dialog stays armed.
                    initMsg = true;
                }

            }
            else{
                // The first normal tick after a seek only arms the loading close. Counters are
                // read from the following tick on.
                if (TimeBar_move) {
                    TimeBar_move = false;
                    initMsg = true;
                }
                else {
                    int total = dataManager.getManagerSocket().get_total_frame();
                    int index = dataManager.getManagerSocket().get_frame_index();
                    LOGS.v("test" , "TimeBar Change = false  total = " + total + "  index = " + index);

                    if ( initMsg == true ) {
                        initMsg = false;
                        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + "TimerHandle");
                        Message loadingMsg = loadingHandler.obtainMessage();
                        loadingMsg.arg1 = LOADING_END;
                        loadingHandler.sendMessage(loadingMsg);
                    }

                    if ( total > 0 && index > 0) {
                        if (total > 100)
                            TimeBar_time = index / ( total / 100 );
                        else
                            TimeBar_time = 100 * index / total;
                    }
                    else
                        TimeBar_time = 0;

                    if ( TimeBar_time > 100)
                        TimeBar_time = 100;
                    seekbar.setProgress(TimeBar_time);

                    // A clip has ended when the frame index reaches a nonzero total, for example
                    // total 900 and index 900. The next entry is selectList - 1. From entry 0 that
                    // is -1, so moveVideoList fails and the end-of-list state and dialog appear.
                    if (total != 0 && total == index){
                        int selectList = dataManager.getSelectList();
                        selectList--;
                        // Button dimming is updated for the new index before the load, even when
                        // that index is -1.
                        btn_opacity(selectList);

                        // loadingEndPopup keeps the end dialog from opening again on every later
                        // tick while the last clip sits at its end.
                        if (!loadingEndPopup) {
                            if (moveVideoList(selectList) < 0) { // 마지막 영상이 끝나면 재생 정지 및 버튼 표시
                                display_button(true);
                                btn_change_channel.setEnabled(false);
                                btn_change_channel.setAlpha(0.5f);
                                btn_save.setEnabled(false);
                                btn_save.setAlpha(0.5f);
                                btn_next.setEnabled(false);
                                btn_next.setAlpha(0.5f);

                                btn_play.setBackgroundResource(R.mipmap.btn_player_play_3x);
                                dataManager.set_playback_play(false);
                                seekbar.setProgress(100);

                                LoadEndDialog();
                            }
                        }
                    }
                }
            }

            // Counts ticks since the last reset. Touches, control buttons, seeks through
            // moveVideoList, channel changes and a completed save reset it.
            disconnect_count++;

            // Lost reachability flags the initialize-activity state, disconnects both sockets,
            // clears the process network binding and leaves a message on HomeActivity before
            // finishing.
            if (!ping_state){
                run_checkpingthread = false;
                disconnect_count = 0;
                dataManager.set_InitializeActivity(true);

                if (dataManager.getManagerSocket() != null)
                    dataManager.getManagerSocket().disconnection();
                if (dataManager.getStreamSocket() != null)
                    dataManager.getStreamSocket().disconnection();

                if(android.os.Build.VERSION.SDK_INT >= 21)
                    ConnectivityManager.setProcessDefaultNetwork(null);
                HomeActivity.popup_msg = getString(R.string.playback_connection_detail_changed);
                finish();
            }

            // While not playing, the play icon is shown and the control bar is allowed to appear.
            if (!dataManager.is_playback_play()) {
                cancel_visible = true;
                btn_play.setBackgroundResource(R.mipmap.btn_player_play_3x);
            }

            // After the idle limit it sets the auto-disconnect flag, leaves a message on
            // HomeActivity, tells the view thread to stop pausing when it exists, and finishes
            // without rescheduling.
            if (mAlive == true) {
                if (disconnect_count > 300) { // 300초 = 5분
                    dataManager.set_auto_disconnect(true);
                    HomeActivity.popup_msg = getString(R.string.msg_auto_disconnect);
                    if (dataManager.getViewThread() != null)
                        dataManager.getViewThread().setPauseThread(false);

                    finish();
                }
                else
                    mTimerHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * Save progress poller, every 100 ms while the AVI is being written. It stops on its own once
     * the socket reports the AVI as finished, and then shows the completion dialog, or when the
     * screen is destroyed.
     */
    Handler mSaveTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Below 100 frames the frame index itself is used as the percent, capped at 100: total
            // 80, index 40 shows 40. From 100 frames up it is index / (total / 100): total 500,
            // index 250 gives 250 / 5 = 50. Progress is set only while getRecordingFile() is
            // false.
            int total = dataManager.getManagerSocket().get_total_frame();
            int index = dataManager.getManagerSocket().get_frame_index();

            if (!dataManager.getManagerSocket().getAviDialog()) {
                if ( total < 100 ) {
                    if( index > 100) {
                        if (!dataManager.getRecordingFile())
                            custom_Dialog.setProgressBar(100);
                    }
                    else {
                        if (!dataManager.getRecordingFile()) {
                            custom_Dialog.setProgressBar(index);
                            wait_count++;
                        }
                    }
                }
                else {
                    if( index / ( total / 100 ) > 100) {
                        if (!dataManager.getRecordingFile())
                            custom_Dialog.setProgressBar(100);
                    }
                    else {
                        if (!dataManager.getRecordingFile()) {
                            custom_Dialog.setProgressBar(index / ( total / 100 ));
                            wait_count++;
                        }
                    }
                }
                // Polls again after 100 ms until getAviDialog() turns true. Then it dismisses the
                // saving dialog and shows the completion dialog.
                mSaveTimerHandler.sendEmptyMessageDelayed(0, 100);
            }
            else {
                if (custom_Dialog.isShowing())
                    custom_Dialog.dismiss();
                SaveCompleteDialog();
            }
        }
    };

    /**
     * Detaches the given view from its parent ViewGroup. onPause uses it to take the GL view out
     * of the window before finishing.
     */
    private void removeView(View view) {

        // Remove the parent first
        ViewGroup parentViewGroup = (ViewGroup) view.getParent();
        parentViewGroup.removeView(view);
    }

    /**
     * Loads list entry selectList and restarts playback from frame 0 on the current channel.
     * Returns -1 without loading when the index is outside the list or both fid and eid are -1,
     * and 0 otherwise. It also resets the seek, idle, ping and end-of-list state for the new clip.
     */
    private int moveVideoList(int selectList){
        save2play = false;
        if (selectList < 0)
            return -1;
        ArrayList<PlayBackListActivity.BbItem> arbbList = dataManager.getarbbList();
        if (selectList >= arbbList.size())
            return -1;
        PlayBackListActivity.BbItem bbItem = arbbList.get(selectList);
        // The entry is marked selected before the fid/eid check, so an entry whose ids are both -1
        // is still marked when the method returns -1.
        arbbList.get(selectList).select = true;
        if (  bbItem.fid == -1 && bbItem.eid == -1 )
            return -1;

        // Playback is paused before the socket is pointed at the new recording's ids and channel
        // count.
        dataManager.set_playback_play(false);
        dataManager.getManagerSocket().set_playpause(0);
        dataManager.getManagerSocket().bb_SetRecSelect(bbItem.fid, bbItem.eid, bbItem.maxch);

        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + dataManager.getManagerSocket().get_total_frame() + " / " + dataManager.getManagerSocket().get_frame_index());
        // 디스플레이 타이틀 바꾸기
        String dataText = getFileName(selectList);
        playback_title.setText(dataText);
        dataManager.setPlayBackTitle(dataText);
        dataManager.setSelectList(selectList);
        // A clip that loads ends the end-of-list state: it advances at its end again, and save and
        // next work again.
        loadingEndPopup = false;
        btn_save.setEnabled(true);
        btn_save.setAlpha(1.0f);
        btn_next.setEnabled(true);
        btn_opacity(selectList);
        mAlive = true;
        cancel_visible = true;
        disconnect_count = 0;
        TimeBar_time = 0;
        initMsg = false;
        display_button(true);
        // Tells the socket that a new file is loaded, and clears the seek state so the tick reads
        // the new clip's counters directly.
        dataManager.getManagerSocket().setFileChange(true);
        TimeBar_change = false;
        TimeBar_move = false;

        dataManager.set_playback_play(true);
        // Starts the new clip from frame 0 on the current channel. The channel is sent again so
        // the new recording plays on the same side as before.
        dataManager.getManagerSocket().set_frame_index(0, false);
        dataManager.getManagerSocket().set_playstop(false);
        if (dataManager.getManagerSocket().bb_GetRecMaxCh() == 1){
            btn_change_channel.setEnabled(false);
            btn_change_channel.setAlpha(0.5f);
        }
        else{
            btn_change_channel.setEnabled(true);
            btn_change_channel.setAlpha(1.0f);
        }

        mView.setChannel(playChannelFlag);
        dataManager.setPlayChannel(playChannelFlag);

        if (dataManager.getManagerSocket().changeChannel(playChannelFlag) < 0)
            LOGS.e(CLASS_NAME, "Manager Socket ERROR");

        // A loading dialog opens only when a dialog object already exists and is not showing. With
        // no dialog yet, none is opened here.
        if(custom_Dialog != null && custom_Dialog.isShowing() == false)
            LoadingDialog();

        // Turns the ping flag back on and assumes the device is reachable for the new clip.
        run_checkpingthread = true;
        ping_state = true;
        mView.setUIUpdate();

        return 0;
    }

    private String getFileName(int index){
        // The recording's AVI file name followed by its event label.
        String result = dataManager.getManagerSocket().bb_GetAviFileName(index) + " " + getEventText(index);
        return result;
    }

    private String makeTitle(){
        // The recording date followed by the event label for the current selection.
        String date = dataManager.getManagerSocket().bb_GetRecData(dataManager.getSelectList());
        String event = getEventText(dataManager.getSelectList());
        String result = date + " " + event;
        return result;
    }

    private String getEventText(int index){
        // Maps event ids -1 to 12 to their labels. Any other id leaves event null, which string
        // concatenation turns into "null" in the titles.
        int eid = dataManager.getManagerSocket().bb_GetRecEventId(index);

        String event = null;
        switch (eid){
            case -1: event = (String) getText(R.string.Event_Unknown); break;
            case 0: event = (String) getText(R.string.Event_Normal); break;
            case 1: event = (String) getText(R.string.Event_Emergency); break;
            case 2: event = (String) getText(R.string.Event_Impact); break;
            case 3: event = (String) getText(R.string.Event_OverSpeed); break;
            case 4: event = (String) getText(R.string.Event_SuddenStop); break;
            case 5: event = (String) getText(R.string.Event_AccelateFast); break;
            case 6: event = (String) getText(R.string.Event_ParkingModeEnter); break;
            case 7: event = (String) getText(R.string.Event_ParkingModeLeave); break;
            case 8: event = (String) getText(R.string.Event_Motion); break;
            case 9: event = (String) getText(R.string.Event_Parking); break;
            case 10: event = (String) getText(R.string.Event_WifiStart); break;
            case 11: event = (String) getText(R.string.Event_WifiConnection); break;
            case 12: event = (String) getText(R.string.Event_WifiEnd); break;
        }

        return event;
    }

    /**
     * Cancelable dialog of type 4 with its progress reset to 0. It replaces the current dialog.
     */
    private void LoadingDialog(){
        if(custom_Dialog != null)
            custom_Dialog.dismiss();
        custom_Dialog = new Dialog(context, 4, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int id) {}
        });
        custom_Dialog.setMsg(getString(R.string.popup_loading));
        custom_Dialog.setCancelable(true);
        custom_Dialog.setProgressBarMax();
        custom_Dialog.setProgressBar(0);
        custom_Dialog.show();
    }


    private void LoadEndDialog(){
        loadingEndPopup = true; // 파일 리스트 끝에서 이 함수가 계속 호출되므로 중복 호출 방지
        if(custom_Dialog != null)
            custom_Dialog.dismiss();
        // Button id 2 leaves the screen with move_page set. Cancelling only closes the dialog, and
        // loadingEndPopup stays true, so the tick does not reopen it.
        custom_Dialog = new Dialog(context, 0, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int id) {
                switch (id){
                    case 2: // 확인 버튼
                        move_page = true;
                        finish();
                        break;
                }
            }
        });
        custom_Dialog.setMsg(getString(R.string.playback_search_list_end));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    private void SaveCompleteDialog(){
        if(custom_Dialog != null)
            custom_Dialog.dismiss();
        // The OK button and a cancel run the same teardown: recording mode off, AVI stopped in the
        // view, idle count reset, socket told the save is finished, and the save sheet closed.
        custom_Dialog = new Dialog(context, 0, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int id) {
                switch (id){
                    case 2: // 확인 버튼
                        dataManager.setRecordingMode(false, null, false); // 비디오 저장 모드 해제
                        mView.setAviStop();
                        disconnect_count = 0;
                        dataManager.getManagerSocket().saveFinish();
                        enable_btn(false);
                        break;
                }
            }
        });

        custom_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dataManager.setRecordingMode(false, null, false); // 비디오 저장 모드 해제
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
        // Set after the dialog is shown. The next play press then reloads a list entry through
        // moveVideoList.
        save2play = true;
    }

    /**
     * Message-only dialog shown when external storage is unmounted. Its button callback does
     * nothing.
     */
    private void NoSDDialog(){
        if(custom_Dialog != null)
            custom_Dialog.dismiss();
        custom_Dialog = new Dialog(context, 0, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int id) {}
        });
        custom_Dialog.setMsg(getString(R.string.playback_save_no_sd));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }

    private void SaveLoadingDialog(){
        // Saving dialog of type 3 that cannot be cancelled. mSaveTimerHandler updates its progress
        // bar and dismisses it when the AVI is done.
        custom_Dialog = new Dialog(context, 3, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int id) {}
        });
        custom_Dialog.setMsg(getString(R.string.playback_saving_video));
        custom_Dialog.setCancelable(false);
        custom_Dialog.setProgressBarMax();
        custom_Dialog.setProgressBar(0);
        custom_Dialog.show();
    }

    /**
     * Compares the display width from getMetrics with the width from getRealMetrics, which exists
     * from API 17. Real 2220 and usable 2076 give 144. Equal widths, or older APIs, give 0.
     */
    private int getSoftButtonsBarHeight(){
        if(android.os.Build.VERSION.SDK_INT >= 17){
            //Soft Navigation 이 존재할 경우 height 값을 구할 수 있다.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.widthPixels;
            int realHeight;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            realHeight = metrics.widthPixels;
            if(realHeight > usableHeight){
                return realHeight - usableHeight;
            }
        }
        //return 값이 0 이면 Soft Navigation 이 존재하지 않는 것임.
        return 0;
    }

    /**
     * Same message as the video completion dialog but with no callbacks, because a screenshot
     * leaves no recording state to tear down.
     */
    private void SaveCompleteDialog_img(){
        if(custom_Dialog != null)
            custom_Dialog.dismiss();
        custom_Dialog = new Dialog(context, 0, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int id) {}
        });
        custom_Dialog.setMsg(savePath + " " + getText(R.string.playback_save_complete));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();
    }
}
