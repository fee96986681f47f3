/*
 * Stand-in for the phone's display under Robolectric (the app's host here): Robolectric's
 * SurfaceView holder gives no canvas, so this shadow gives one on a picture the size of the view,
 * and the view shows the last picture that the app posted, as a phone's display does (registered in
 * robolectric.properties).
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceDisplay extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private volatile Bitmap shown;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Bitmap drawing;
        private long posted;

        /** Like a phone's, waits for the display's next refresh (60 a second) before it gives the canvas. */
        @Override
        public Canvas lockCanvas() {
            if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
            long wait = posted + 16 - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (drawing == null || drawing.getWidth() != view.getWidth() || drawing.getHeight() != view.getHeight())
                drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = System.currentTimeMillis();
            shown = drawing;
            view.postInvalidate();
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The last picture that the app posted on the surface, or null. */
    public Bitmap getShown() {
        return shown;
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        if (shown != null) canvas.drawBitmap(shown, 0, 0, null);
    }
}
