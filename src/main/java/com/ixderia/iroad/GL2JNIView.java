package com.ixderia.iroad;

import android.content.Context;
import android.view.SurfaceView;

/** The video view of the playback screens. */
public class GL2JNIView extends SurfaceView {

    public GL2JNIView(Context context) {
        super(context);
    }

    public void init_view() {
    }

    public void setPlayMode(boolean live) {
    }

    public void setViewRect(int x0, int y0, int y1, int x1) {
    }

    public void set_small_view(boolean small) {
    }

    public void setChannel(int channel) {
    }

    public void setUIUpdate() {
    }

    public void useDisplayHEVC() {
    }

    public void set_surfaceview(SurfaceView surfaceView) {
    }

    public void term_surfaceview() {
    }

    public void setFullMode() {
    }

    public void screenshot(String prefix) {
    }

    public void setAviStop() {
    }

    public void onPause() {
    }

    public void callDraw() {
    }
}
