/*
 * Runs the render loop that takes encoded video frames from the DataManager's queue, decodes them
 * through DecodeFrame into half-size RGB_565 bitmaps and paints the newest one onto a
 * SurfaceHolder. Live frames (VIDEO_FRAME_HDR) and playback frames (CFS_FRAME) take separate
 * paths. Playback frames are paced by their millisecond stamps, or written to an AVI file in
 * recording mode. Each decoded bitmap becomes the DataManager's before image, which drawCanvas and
 * singleDraw read back and scale to a 16:9 area of the landscape screen. Control methods set
 * enable_decoder, isWait, isPlay and pause_thread and wake the loop with notify on this object's
 * monitor, and startThread must run first to start pings, the stream socket and the loop.
 */
package com.ixderia.iroad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;

import com.ixderia.iroad.DataManagerStructure.DrawImageInfo;
import com.ixderia.iroad.DataManagerStructure.EncodeDataAllInfo;
import com.ixderia.iroad.DataManagerStructure.TimeoutTimer;
import com.ixderia.iroad.network.FrameHeader.CFS_FRAME;
import com.ixderia.iroad.network.FrameHeader.VIDEO_FRAME_HDR;
import com.ixderia.iroad.network.Protocol;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class ViewThread extends Thread implements Globals
{
	private final String CLASS_NAME = "ViewThread.class";
	
	/**
	 * Singleton shared with the rest of the app; it holds the frame queue, the before image, the
	 * sockets and the UI handlers that this class reads and writes.
	 */
	private DataManager dataManager = DataManager.getInstance();
	
	/**
	 * Taken from the DataManager in the constructor and polled one frame per drawCanvas pass;
	 * several paths clear it to drop a backlog.
	 */
	private Queue<EncodeDataAllInfo> encodeDataQueue;
	private Queue<DrawImageInfo> drawImageQueue;
	DecodeFrame df;
	private SurfaceHolder holder;
	private Canvas surfaceCanvas;
	private Timer pingTimer;
	
	private boolean channelChanged = false;
	private boolean doThread = false;
	private boolean isWait = false;
	private boolean clear_surfaceCanvas = false;
	
	/**
	 * While true, drawCanvas only repaints the last image every 100 ms and leaves queued frames
	 * untouched.
	 */
	boolean pause_thread;
	long last_msec = 0;
	long last_tick = 0;
	long delay = 0;
	long g_test = 0;
	long g_test1 = android.os.SystemClock.elapsedRealtime();
	int g_frame_count = 0;
	/**
	 * Number of decoded playback frames still to be kept off screen; setSkipCount sets it to 30.
	 */
	int skip_count = 0;
	
	private boolean first_draw = true;
	private boolean enable_decoder = true;
	private boolean decoder_instance = false;
	private boolean isPlay = true;
	
	/**
	 * Id of the last live frame decoded; a frame with a nonzero vop is decoded only if its ref id
	 * equals this, so at -1 only a vop 0 frame can start decoding.
	 */
	int refid = -1;
	
	/**
	 * Registers with the DataManager and prepares the timer and queue, but starts neither the loop
	 * nor the network; startThread does that.
	 */
	public ViewThread(Context context, SurfaceHolder holder, boolean sw_decoder, int os_ver, int open_mode, boolean neon) 
    {
		df = new DecodeFrame(os_ver, open_mode, neon);
    	this.holder = holder; 
    	dataManager.setViewThread(this);
    	ui_update_ok = true;
    	pingTimer = new Timer();
    	encodeDataQueue = dataManager.getAllEncodeData();
	}
	
    public void setHolder(SurfaceHolder holder) 
    {
    	this.holder = holder;
    }
    
	public void run() 
	{
		doThread = true;
		while (doThread) {
			synchronized (this) {
				try {
					// The decoder is opened lazily on the first enabled pass and closed when
					// disabled, with pending frames discarded, so each pause and resume reopens
					// it.
					if(enable_decoder){
						if(!decoder_instance) {
							df.openDecoder();
							decoder_instance = true;
						}
						drawCanvas();
					}
					else{
						encodeDataQueue.clear();
						if(decoder_instance) {
							df.closeDecoder();
							decoder_instance = false;
						}
					}
				}
				catch (Exception e)
				{
					// Any exception from a pass, such as a bad header from checkFrameBounds, is
					// logged and the loop goes on with the next frame; a null message is not
					// logged.
					if (e.getMessage() != null)
						LOGS.e(CLASS_NAME, e.getMessage());
				} 
				
				// wait() releases the monitor. Only notify() under the same lock, from
				// resumeThread, startPlayBackThread or stopThread, ends it.
				if (isWait) {
					try 
					{
						wait();
					} 
					catch (Exception e) 
					{
					}
				}
			}
		}
		// Reached once doThread is false, so the decoder is also closed when the loop ends.
		if(decoder_instance) {
			df.closeDecoder();
			decoder_instance = false;
		}
	}
	
	/**
	 * Sends one ping after a 5 s delay, off the caller's thread, skipped like the timer's while
	 * not in live play (another screen then uses the manager socket).
	 */
	class PingThread extends Thread {
		
		PingThread() {
		}
		
		public void run() {
			try 
			{
				sleep(5000);
			}
			catch(InterruptedException ie) {
				ie.printStackTrace();
			}
			
			if(isPlay)
				dataManager.getManagerSocket().sendPingCommand();
		}
	}
	
	public void startThread() 
	{
		// setConnected(true) at the end makes later calls do nothing while the manager reports a
		// connection.
		if(!dataManager.isConnected())
		{
			PingThread pt = new PingThread();
			pt.start();

        	// First ping after NETWORK_PING_TIME, then one every NETWORK_PING_TIME, each skipped
        	// unless isPlay is true.
        	pingTimer.schedule(new TimerTask() {
        		@Override
        		public void run() {
        			if(isPlay)
        				dataManager.getManagerSocket().sendPingCommand();
        		}
        	}, NETWORK_PING_TIME, NETWORK_PING_TIME);
        	
        	if(!dataManager.getStreamSocket().isStarted())
        		dataManager.getStreamSocket().start();
        	
    		doThread = true;
			start();
			dataManager.setConnected(true);
		}
	}
	
	/**
	 * Switches to playback: isPlay false makes drawCanvas drop live frames and suppresses pings,
	 * and a count of 30 lets singleDraw send three UI updates, at counts 30, 20 and 10.
	 */
	public void startPlayBackThread() 
	{
		enable_decoder = true;
		pause_thread = false;

		if(!dataManager.getManagerSocket().isStarted()){
			dataManager.getManagerSocket().playback_start();
		}
			
		// Cleared before notify so the woken loop does not enter wait() again on the same pass.
		isWait = false;
		synchronized (this)
		{
			this.notify();
		}
		
		this.isPlay = false;
		ui_update_count = 30;
	}
	
	/**
	 * On the next pass the loop takes the disabled branch, clears the queue, closes the decoder
	 * and then parks in wait().
	 */
	public void pauseThread() 
	{
		enable_decoder = false;
		isWait = true;
		
		this.isPlay = false;
	}
	
	public void resumeThread()
	{
		enable_decoder = true;
		isWait = false;
		
		this.isPlay = true;
		
		synchronized (this) {
			this.notify();
		}
	}
	
	/**
	 * Same as pauseThread but leaves isPlay unchanged.
	 */
	public void pausePbThread() 
	{
		enable_decoder = false;
		isWait = true;
	}
	
	/**
	 * Stops the ping timer and the stream socket and logs the socket's stop result with this
	 * method's name and line.
	 */
	public void stopThread() 
	{
		pingTimer.cancel();
		LOGS.d(CLASS_NAME, 
			   new Throwable().getStackTrace()[0].getMethodName() + "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " +
        		   dataManager.getStreamSocket().stop());
		
		dataManager.setBeforeImage(null);
		dataManager.getDrawImages().clear();
		
		// A loop parked in wait() after a pause is woken to end, as in resumeThread.
		this.doThread = false;
		isWait = false;
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * Stops only the playback stream and drops the images; the loop keeps running.
	 */
	public void stopPlayBackThread() 
	{
		dataManager.getManagerSocket().playback_stop();
		
		dataManager.setBeforeImage(null);
		dataManager.getDrawImages().clear();
	}

	/**
	 * Draws left that may post a UI update message, one for each count divisible by 10.
	 */
	int ui_update_count = 30;
	
	public void setProgressbar() {
		ui_update_count = 30;
	}
	
    /**
     * Gates the countdown above; false after setSkipCount until a frame is again taken for
     * display.
     */
    boolean ui_update_ok;
    
	/**
	 * The next 30 decoded playback frames are decoded but not shown.
	 */
	public void setSkipCount() {
		skip_count = 30;
		ui_update_ok = false;
	}
	
	public void setPauseThread(boolean pause) {
		pause_thread = pause;
	}
	
	/**
	 * Discards queued frames and lets drawCanvas consume the queue again.
	 */
	public void setPauseThread_reset() {
		encodeDataQueue.clear();
		pause_thread = false;
	}

    public void setAviClose() {
    	dataManager.setRecordingStop(false);
    	df.aviClose();
    }
	
	/**
	 * One pass consumes at most one frame, then draws the current before image or black.
	 */
	private void drawCanvas() 
	{
		// Returns before the queue is read, so frames wait in it while paused.
		if (pause_thread) {
			singleDraw();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}

		EncodeDataAllInfo encodedata = null;
		if (!encodeDataQueue.isEmpty()) {
			encodedata = encodeDataQueue.poll();
			// Live frames polled while isPlay is false are dropped without decoding.
			if (encodedata.get_is_live()) {
				if(isPlay)
				{
					ui_update_ok = true;
					
					Bitmap decodeImage = null;
					int ret = -1;
					
					VIDEO_FRAME_HDR fh = new VIDEO_FRAME_HDR(encodedata.get_data());

					// The payload must fit in the bytes after the header, or the pass ends with an
					// exception.
					checkFrameBounds(fh.getWidth(), fh.getHeight(), fh.getMembers().getLength(),
									 (long) encodedata.get_data().length - VIDEO_FRAME_HDR.getSize());

					byte[] encImageRawData = Protocol.ByteUtil.divideByteArray(encodedata.get_data(), 
																			   VIDEO_FRAME_HDR.getSize(),
																			   fh.getMembers().getLength());

					// Half the frame size: 1920x1080 gives 960x540 and 1280x720 gives 640x360, the
					// source rectangles singleDraw uses for flags 2 and 1.
					decodeImage = Bitmap.createBitmap(fh.getWidth()/2, fh.getHeight()/2, Config.RGB_565);
					
					if(( fh.getMembers().getVop() == 0 ) || ( fh.getRefId() == refid )) {
						ret = df.decodeFrame(encImageRawData, 
				    			decodeImage,
				    			fh.getWidth(),
				    			fh.getHeight(),
				    			fh.getWidth()/2,
				    			fh.getHeight()/2,
				    			fh.getMembers().getChid()%4,
				    			fh.getCodecId(),
				    			fh.getMembers().getVop());
					
						// On failure refid keeps its old value and the new bitmap is dropped; on
						// success the previous bitmap is recycled before it is replaced.
						if( ret >= 0 ) {
							refid = fh.getId();

							if(dataManager.getBeforeImage() != null)
							{
								dataManager.getBeforeImage().getImage().recycle();
								dataManager.setBeforeImage(null);
							}
							dataManager.setBeforeTime(getTime(fh.getMembers().getTimeStamp()));
							
							// The flag picks the source rectangle in singleDraw: 2 takes 960x540,
							// 1 takes 640x360.
							if(fh.getWidth() == 1920)
							{
								dataManager.setBeforeImage(new DrawImageInfo(decodeImage, fh.getMembers().getTimeStamp(), fh.getMembers().getChid(), 2));
							}
							else
							{
								dataManager.setBeforeImage(new DrawImageInfo(decodeImage, fh.getMembers().getTimeStamp(), fh.getMembers().getChid(), 1));
							}

						}
					}
				}	
			} 
			else 
			{
				CFS_FRAME fh = encodedata.get_header();
	        	byte[] frameBytes = encodedata.get_data();
	        	int ret = -1;
	        	
	        	checkFrameBounds(fh.getframewidth(), fh.getframeheight(), fh.getframelength(), frameBytes.length);
	        	
	        	// In recording mode frames go to the AVI file instead of the screen; the file
	        	// opens once, when the recording-file flag is set, which is then cleared, and
	        	// frames with id 0 are passed 1 as their last argument.
	        	if(dataManager.isRecordingMode())
	        	{
						if(dataManager.getRecordingFile())
						{
							dataManager.setRecordingFile(false);
							df.aviOpen(dataManager.getRecordingTitle(), fh.getframewidth(), fh.getframeheight(), 0, "hevc");
						}
						
						df.aviWriteVideo(frameBytes, fh.getframelength(), fh.getmsec(), fh.getframeframeid() != 0? 0:1);
				}
	        	else
	        	{
					// Example of pacing: with stamps 1000 and 1033 and 10 ms since the last tick,
					// delay is 33 - 10 = 23 ms of sleep; a negative delay means no sleep.
					Bitmap decodeImage = Bitmap.createBitmap(fh.getframewidth()/2, fh.getframeheight()/2, Config.RGB_565);

					// calculate and sleep for buffer playing

					// fps delay
					delay = fh.getmsec() - last_msec;
					// codec delay
					delay = delay - (android.os.SystemClock.elapsedRealtime() - last_tick );  
					// ignore gaps longer than 2 seconds
					if( delay > 2000 ) delay = 0;
					// sleep 은 > 0 일 때만 하자.
					if( delay > 0 ) {
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					last_tick = android.os.SystemClock.elapsedRealtime();
					// update msec
					last_msec = fh.getmsec();

					// Playback always passes codec id 6 and the frame id in the vop position.
					ret = df.decodeFrame(frameBytes, 
							decodeImage,
							fh.getframewidth(),
							fh.getframeheight(),
							fh.getframewidth()/2,
							fh.getframeheight()/2,
							fh.getframechannel()%4,
							6,
							fh.getframeframeid());

						// Skipped frames are still decoded above, only not stored for display.
						if(skip_count <= 0) {
							ui_update_ok = true;
							if( ret >= 0 ) {
								if(dataManager.getBeforeImage() != null)
								{
									dataManager.getBeforeImage().getImage().recycle();
									dataManager.setBeforeImage(null);
								}
								if(fh.getframewidth() == 1920)
								{
									dataManager.setBeforeImage(new DrawImageInfo(decodeImage, 0, fh.getframechannel(), 2));
								}
								else
								{
									dataManager.setBeforeImage(new DrawImageInfo(decodeImage, 0, fh.getframechannel(), 1));
								} 
							}
						} else {
							skip_count--;
						}
				} // not recording mode
			}
		} // encodedatelist 
    	
    	// A null canvas, when the surface is not ready, leaves the decoded image stored for a
    	// later pass.
    	surfaceCanvas = holder.lockCanvas();
    	if( surfaceCanvas == null ) return;
    	
		surfaceCanvas.drawColor(Color.BLACK);	

		// While recording, the surface shows only black.
		if (dataManager.isRecordingMode()) {
			holder.unlockCanvasAndPost(surfaceCanvas);
			return;
		}
		
    	if( dataManager.getBeforeImage() != null 
    	 && channelChanged == false )
    	{
    		// A pending camera timeout is cancelled once an image from its channel is on hand.
    		TimeoutTimer ct = dataManager.getCheckCameraTimeout_ch1();
        	
        	if(ct != null)
    		{
				if(ct.getCameraChannel() == dataManager.getBeforeImage().getCameraFlag())
				{
					ct.getTimer().cancel();
					dataManager.setCheckCameraTimeout_ch1(null);
				}
			}
    		
    		// The first shown image clears the queue once, dropping the backlog built up before
    		// it.
    		if( first_draw ) {
    			first_draw = false;
    			encodeDataQueue.clear();
    		}
    		singleDraw();
    	}
    	else if(dataManager.getBeforeImage() == null || channelChanged == true)
    	{
    		// A channel change discards the current image, so the screen stays black until a frame
    		// arrives.
    		channelChanged = false;
    		dataManager.setBeforeImage(null);
    		dataManager.getDrawImages().clear();

    		surfaceCanvas.drawColor(Color.BLACK);	
    	}
		holder.unlockCanvasAndPost(surfaceCanvas);
	}

	private void singleDraw()
	{
		// Draws only a before image, and only when it belongs to the playing channel.
		if(dataManager.getBeforeImage() != null && dataManager.getBeforeImage().getCameraFlag() == dataManager.getPlayChannel())
		{
			Rect src;
			Rect dst; 
			
			int dWidth = dataManager.getDeviceWidth();
			int dHeight = dataManager.getDeviceHeight();

			// draw in landscape: the longer side is the width
			if(dWidth < dHeight)
			{
				dWidth = dHeight;
				dHeight = dataManager.getDeviceWidth();
			}
			
			src = new Rect();
			dst = new Rect();
			// Runs only while frames are being taken for display, so paused or skipping states do
			// not use up the count.
			if( ui_update_count > 0 && ui_update_ok ) {
				if( ( ui_update_count % 10 ) == 0 ) {
					if(isPlay) {
						Handler handler = dataManager.getUpdatePlayerHandler();
						Message msg = handler.obtainMessage();
						msg.arg1 = PLAYER_UI_UPDATE;
						handler.sendMessage(msg);
					}
					else {
						Handler handler = dataManager.getUpdatePlayBackHandler();
						Message msg = handler.obtainMessage();
						msg.arg1 = PLAYER_UI_UPDATE;
						handler.sendMessage(msg);
					}
				}
				ui_update_count--;
			}
			// Flag 0 draws the bitmap unscaled at the origin; 1 and 2 stretch the source rectangle
			// to the screen width.
			switch(dataManager.getBeforeImage().getResolution())
			{
			case 0 :
				dataManager.setBeforeDrawInfo(dataManager.getBeforeImage());
				surfaceCanvas.drawBitmap(dataManager.getBeforeImage().getImage(), 0, 0, null);
				break;
			case 1 :
				dataManager.setBeforeDrawInfo(dataManager.getBeforeImage());
				src.left = 0;
				src.top = 0;
				src.right = 640;
				src.bottom = 360;
				dst.left = 0;
				dst.top = 0;
				dst.right = dWidth;
				// Example: a 1920x1080 screen gives (1920 / 16) * 9 - 50 = 1030; a 1280x720 one
				// gives 720 - 30 = 690.
				if(dHeight >= 1080)
					dst.bottom = (dWidth / 16) * 9 - 50;
				else if(dHeight >= 720)
					dst.bottom = (dWidth / 16) * 9 - 30;
				else
					dst.bottom = (dWidth / 16) * 9 ;
				surfaceCanvas.drawBitmap(dataManager.getBeforeImage().getImage(), src, dst, null);
				break;
			case 2 :
				dataManager.setBeforeDrawInfo(dataManager.getBeforeImage());
				src.left =0;
				src.top = 0;
				src.right = 960;
				src.bottom = 540;
				dst.left = 0;
				dst.top = 0;
				dst.right = dWidth;
				
				if(dHeight >= 1080)
					dst.bottom = (dWidth / 16) * 9  - 50;
				else if(dHeight >= 720)
					dst.bottom = (dWidth / 16) * 9  - 30;
				else
					dst.bottom = (dWidth / 16) * 9;
				
				surfaceCanvas.drawBitmap(dataManager.getBeforeImage().getImage(), src, dst, null);
				break;
			}
					
		}	
	}
	
	/**
	 * Width and height of at least 2 keep the half-size bitmap at least 1x1, which
	 * Bitmap.createBitmap requires.
	 */
	private static void checkFrameBounds(long width, long height, long length, long available)
	{
		if (width < 2 || height < 2 || length < 0 || length > available)
			throw new IllegalArgumentException("invalid frame header");
	}
	
	/**
	 * Example: 3723000 divided by 1000 gives 3723, so sec 3, min 62 % 60 = 2, hour 1, giving
	 * today's date from the device clock plus "01:02:03"; a value below 10 gets a leading zero.
	 */
	private String getTime(long timeStamp)
	{
		String result = "";
		long msec = timeStamp / 1000;
		long sec = msec % 60;
		long min = (msec = msec / 60) % 60;
		long hour = ((msec / 60) % 60);
		
		result += DateFormat.format("yyyy-MM-dd ", System.currentTimeMillis()).toString();

		if(hour / 10 <= 0)
			result += "0";

		result += String.valueOf(hour);
		
		result += ":";

		if(min / 10 <= 0)
			result += "0";

		result += String.valueOf(min);
		
		result += ":";

		if(sec / 10 <= 0)
			result += "0";

		result += String.valueOf(sec);

		return result;
	}
	/*-------------------------------------------------------------------*
	 * - Channel 위젯 변경
	 *-------------------------------------------------------------------*/
	public boolean isChannelChanged() {
		return channelChanged;
	}

	/**
	 * Set true, it makes the next drawCanvas pass clear the image and draw black.
	 */
	public void setChannelChanged(boolean channelChanged) {
		this.channelChanged = channelChanged;

	}

	/*-------------------------------------------------------------------*
	 * - View 스테프 관련
	 *-------------------------------------------------------------------*/
	public DrawImageInfo getBeforeImage() {
		return dataManager.getBeforeImage();
	}

	public void setBeforeImage(DrawImageInfo beforeImage) {
		dataManager.setBeforeImage(beforeImage);
	}

	public String getBeforeTime() {
		return dataManager.getBeforeTime();
	}

	public void setBeforeTime(String beforeTime) {
		dataManager.setBeforeTime(beforeTime);
	}
	
	public boolean isDoThread() {
		return doThread;
	}

	public void setDoThread(boolean doThread) {
		this.doThread = doThread;
		
	}
	
	public void sampleDraw(Bitmap bitmap)
	{
		surfaceCanvas.drawBitmap(bitmap, 0, 0, null);
	}
	
	/**
	 * The next drawCanvas pass then paints black.
	 */
	public void clearSurfaceCanvas()
	{
		dataManager.setBeforeImage(null);
	}	
}
