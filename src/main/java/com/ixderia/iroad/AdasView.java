/*
 * Draws two red 10-pixel line segments from stored endpoint arrays while enable_line is set,
 * shifting only the left segment's Y values up by the y offset.
 */
package com.ixderia.iroad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

class AdasView extends View {
    private final static String CLASS_NAME = "ADASVIEW";
    private DataManager dataManager = DataManager.getInstance();
    /**
     * Index 0 holds the left segment and index 1 the right one; onDraw reads both indexes, so each
     * array needs at least two entries.
     */
    private int[]           startX = { 0, 0 }, endX = { 0, 0 }, startY = { 0, 0 }, endY = { 0, 0 };
    private int             y = 0;
    private boolean         enable_line;

    public AdasView(Context context) {
        super(context);
    }

    /**
     * Keeps the caller's arrays rather than copies and does not call invalidate, so new positions
     * appear only on the next redraw, such as the one setEnable_line triggers.
     */
    public void setLinePos(int[] sx, int[] sy, int[] ex, int[] ey) {
    	startX = sx;
    	startY = sy;
    	endX = ex;
    	endY = ey;
    }

    public boolean getEnable_line() { return enable_line; }

    public void setEnable_line(boolean value) {
        enable_line = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(enable_line) {
            Path ptL = new Path();
            Path ptR = new Path();

            Paint pnt = new Paint();
            pnt.setStrokeWidth(10);
            pnt.setColor(0xFFFF0000);
            pnt.setStyle(Paint.Style.FILL_AND_STROKE);

            // only the left line is shifted by the custom offset
            ptL.moveTo(startX[0], startY[0] - y);
            ptL.lineTo(endX[0], endY[0] - y);
            canvas.drawPath(ptL, pnt);

            ptR.moveTo(startX[1], startY[1]);
            ptR.lineTo(endX[1], endY[1]);
            canvas.drawPath(ptR, pnt);
        }

        super.onDraw(canvas);
    }

    /**
     * Also does not redraw. With startY[0] = 500 and y = 20, the left line starts at 480.
     */
    public void customLinePos(int y) {
        this.y = y;
    }
}
