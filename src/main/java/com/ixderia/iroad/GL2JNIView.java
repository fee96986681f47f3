/*
 * Recorded frames of the chosen channel reach this view through callDraw on the socket thread and
 * are either decoded into a half-size bitmap or appended to an AVI file, while onDraw on the UI
 * thread only reads the volatile picture. The picture is also drawn onto an external surface when
 * HEVC display is on. Pinch zoom and taps do not change drawing here; they become messages to
 * DataManager's playback handler, as do screenshot names and the one-shot progress report.
 * init_view resets the pacing and should run before each new stream, so the first frame is not
 * held back by the previous stream's stamps.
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
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixderia.iroad.DataManagerStructure.DrawImageInfo;
import com.ixderia.iroad.DataManagerStructure.EncodeDataAllInfo;
import com.ixderia.iroad.network.FrameHeader.CFS_FRAME;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The video view of the playback screens. callDraw (DataManager.callRender, on the socket thread
 * that queued the first frame) drains the frame queue on that thread: recorded frames of the chosen
 * channel are paced by their msec stamps and decoded into the picture that onDraw shows in the view
 * rect, or, in recording mode, written to the AVI file.
 */
public class GL2JNIView extends SurfaceView implements Globals {
    private final String CLASS_NAME = "GL2JNIView";

    private DataManager dataManager = DataManager.getInstance();
    private DecodeFrame df;
    private boolean decoder_open = false;

    private boolean live = false;
    private boolean small_view = false;
    private boolean hevc = false;
    private boolean ui_update = false;
    private int channel = 0;
    // (x0, y0, y1, x1) with the origin at the bottom left, as the screens pass it
    private int rect_x0, rect_y0, rect_y1, rect_x1;
    private float scale = 1.0f;

    private SurfaceView surfaceView;
    private volatile Bitmap picture;

    private long last_msec = 0;
    private long last_tick = 0;

    private ScaleGestureDetector scaleDetector;

    public GL2JNIView(Context context) {
        super(context);
        setWillNotDraw(false);
        df = new DecodeFrame(dataManager.get_os(), dataManager.get_1080p(), dataManager.get_neon());
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale is multiplied by each gesture step and clamped to 1..4, so 3.5 times a
                // factor of 1.5 gives 5.25, stored as 4.
                scale = Math.max(1.0f, Math.min(scale * detector.getScaleFactor(), 4.0f));
                // dx and dy are half the extra size, which keeps the zoom centred: a 1000-wide
                // view at scale 2 gives dx 500 and a rect from -500 to 1500, twice the view's
                // width.
                int dx = (int) (getWidth() * (scale - 1) / 2);
                int dy = (int) (getHeight() * (scale - 1) / 2);
                send(PLAYER_ZOOM, new Rect(-dx, -dy, getWidth() + dx, getHeight() + dy));
                return true;
            }
        });
    }

    /** Starts a new stream: pacing and the picture are reset; a picture left for this view is shown. */
    public void init_view() {
        last_msec = 0;
        last_tick = 0;
        // poll takes the picture out of the queue, so a second init_view shows the next queued
        // picture or none.
        DrawImageInfo info = dataManager.getDrawImages().poll();
        picture = info != null ? info.getImage() : null;
        postInvalidate();
    }

    public void setPlayMode(boolean live) {
        this.live = live;
    }

    public void setViewRect(int x0, int y0, int y1, int x1) {
        rect_x0 = x0;
        rect_y0 = y0;
        rect_y1 = y1;
        rect_x1 = x1;
        postInvalidate();
    }

    public void set_small_view(boolean small) {
        small_view = small;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    /** The next picture drawn is reported to the playback handler. */
    public void setUIUpdate() {
        ui_update = true;
    }

    public void useDisplayHEVC() {
        hevc = true;
    }

    public void set_surfaceview(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void term_surfaceview() {
        surfaceView = null;
    }

    public void setFullMode() {
        scale = 1.0f;
    }

    /** Saves the current picture as prefix + time + ".jpg". */
    public void screenshot(String prefix) {
        String file_name = prefix + DateFormat.format("yyyyMMdd_HHmmss", System.currentTimeMillis()) + ".jpg";
        Bitmap shot = picture;
        if (shot != null) {
            try (FileOutputStream fos = new FileOutputStream(file_name)) {
                shot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (IOException e) {
                LOGS.e(CLASS_NAME, e.getMessage());
            }
        }
        // The HEVC screen is given the file name even when there was no picture and nothing was
        // written.
        if (hevc)
            send(PLAYER_SCREENSHOT_HEVC, file_name);
    }

    public void setAviStop() {
        dataManager.setRecordingStop(false);
        // drawFrame opens and writes the AVI under the same lock on the socket thread, so closing
        // here cannot overlap a write.
        synchronized (df) {
            df.aviClose();
        }
    }

    public void onPause() {
        ui_update = false;
    }

    public void callDraw() {
        EncodeDataAllInfo encodedata;
        while ((encodedata = dataManager.getAllEncodeData().poll()) != null) {
            // Every queued frame is polled; only recorded frames while the view is not in live
            // mode are drawn, and the rest are dropped.
            if (!encodedata.get_is_live() && !live)
                drawFrame(encodedata.get_header(), encodedata.get_data());
        }
    }

    private void drawFrame(CFS_FRAME fh, byte[] frameBytes) {
        if (fh.getframechannel() != channel)
            return;
        // In recording mode frames are written rather than shown; the recording-file flag is
        // cleared on the first frame, so the AVI is opened once with that frame's size, and a
        // frame id of 0 is written with the flag 1.
        if (dataManager.isRecordingMode()) {
            synchronized (df) {
                if (dataManager.getRecordingFile()) {
                    dataManager.setRecordingFile(false);
                    df.aviOpen(dataManager.getRecordingTitle(), fh.getframewidth(), fh.getframeheight(), 0, "hevc");
                }
                df.aviWriteVideo(frameBytes, fh.getframelength(), fh.getmsec(), fh.getframeframeid() != 0 ? 0 : 1);
            }
            return;
        }

        // pace by the msec stamps, less the time spent since the last frame; gaps over 2 s are not waited
        long delay = fh.getmsec() - last_msec - (android.os.SystemClock.elapsedRealtime() - last_tick);
        // Example: the previous stamp was 1000, this one is 1500 and 200 ms passed since the last
        // frame, so the delay is 300; after init_view last_msec is 0, so a large stamp is over
        // 2000 and is shown at once.
        if (delay > 2000) delay = 0;
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupted wait drops the frame and leaves the pacing values unchanged.
                return;
            }
        }
        last_tick = android.os.SystemClock.elapsedRealtime();
        last_msec = fh.getmsec();

        // The decoder is opened on the first shown frame and then stays open for the life of this
        // view.
        if (!decoder_open) {
            df.openDecoder();
            decoder_open = true;
        }
        // A new half-size bitmap is made for every frame (1920x1080 gives 960x540), so the picture
        // onDraw holds is never written over while it draws.
        Bitmap decodeImage = Bitmap.createBitmap(fh.getframewidth() / 2, fh.getframeheight() / 2, Config.RGB_565);
        if (df.decodeFrame(frameBytes, decodeImage, fh.getframewidth(), fh.getframeheight(), fh.getframewidth() / 2,
                fh.getframeheight() / 2, fh.getframechannel() % 4, 6, fh.getframeframeid()) < 0)
            return;

        // The last value is 2 for 1920-wide frames and 1 for all others.
        DrawImageInfo info = new DrawImageInfo(decodeImage, 0, fh.getframechannel(), fh.getframewidth() == 1920 ? 2 : 1);
        dataManager.setBeforeImage(info);
        dataManager.setBeforeDrawInfo(info);
        picture = decodeImage;
        // With HEVC display the frame is also stretched over the whole external surface, which is
        // drawn at once rather than on the next invalidate.
        if (hevc && surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(decodeImage, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                holder.unlockCanvasAndPost(canvas);
            }
        }
        postInvalidate();

        // The flag is cleared before sending, so setUIUpdate yields one report for the next drawn
        // frame.
        if (ui_update) {
            ui_update = false;
            send(hevc ? PLAYER_UI_UPDATE_HEVC : PLAYER_UI_UPDATE_H264, null);
        }
    }

    /** The view rect in view coordinates. */
    private Rect getViewRect() {
        // The y values are flipped from a bottom-left origin: in a view 1000 high, y0 100 and y1
        // 600 give top 400 and bottom 900.
        return new Rect(rect_x0, getHeight() - rect_y1, rect_x1, getHeight() - rect_y0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Bitmap bmp = picture;
        if (bmp != null)
            canvas.drawBitmap(bmp, null, getViewRect(), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // A lifted finger counts as a tap only when no pinch is in progress.
        if (event.getAction() == MotionEvent.ACTION_UP && !scaleDetector.isInProgress())
            send(PLAYER_UI_TOUCH, null);
        return true;
    }

    private void send(int what, Object obj) {
        Handler handler = dataManager.getUpdatePlayBackHandler();
        Message msg = handler.obtainMessage();
        // The message code travels in arg1, not in what, and obj carries the rect or file name.
        msg.arg1 = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }
}
