/*
 * Stand-in for the native decoder libraries (ffmpeg, Decoder and their -neon builds) that
 * com.ixderia.iroad.DecodeFrame loads. They cannot be had here, so under Robolectric this shadow
 * replaces DecodeFrame's constructor and native methods (registered in robolectric.properties).
 * A "decoded" picture is the bitmap filled with the colour that the frame's first three bytes give
 * (red, green, blue), its right half with the inverse colour (so that where its parts are drawn can
 * be seen); the AVI calls write the frames they are given, one after another, into the named file.
 * Everything else answers 0.
 */
package decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(className = "com.ixderia.iroad.DecodeFrame")
public class ShadowDecodeFrame {
    private int lastColor;
    private FileOutputStream avi;

    @Implementation
    protected void __constructor__(int os_ver, int open_mode, boolean neon) {
    }

    /** The colour that the stand-in draws for a frame. */
    public static int colorOf(byte[] frame) {
        if (frame == null || frame.length < 3) return 0xff000000;
        return 0xff000000 | (frame[0] & 0xff) << 16 | (frame[1] & 0xff) << 8 | (frame[2] & 0xff);
    }

    @Implementation
    protected int decodeFrame(byte[] cam1, Bitmap bitmap1, int width, int height, int camera_num, int frame_size,
                              int cmd, int png_quality, int img_resize) {
        lastColor = colorOf(cam1);
        bitmap1.eraseColor(lastColor);
        Paint right = new Paint();
        right.setColor(lastColor ^ 0xffffff);
        new Canvas(bitmap1).drawRect(bitmap1.getWidth() / 2, 0, bitmap1.getWidth(), bitmap1.getHeight(), right);
        return 0;
    }

    @Implementation
    protected int decodeFrameEx(byte[] cam1, Bitmap bitmap1, int width, int height, int camera_num, int frame_size,
                                int cmd, int png_quality, int img_resize, int img_data_size, int image_flip) {
        return decodeFrame(cam1, bitmap1, width, height, camera_num, frame_size, cmd, png_quality, img_resize);
    }

    @Implementation
    protected int getScreenshot(Bitmap bitmap, int width, int height, int screenshot_id, int screenshot_enable) {
        bitmap.eraseColor(lastColor);
        return 0;
    }

    @Implementation
    protected int aviOpen(String filename, int width, int height, int fps, String cam_info) {
        try {
            aviClose();
            avi = new FileOutputStream(filename);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int aviWriteVideo(byte[] data, int size, int movie_flag, int split) {
        return write(data, size);
    }

    @Implementation
    protected int aviWriteAudio(byte[] sound, int size, int sam_rate, int channel, int format, int movie_flag) {
        return write(sound, size);
    }

    private int write(byte[] data, int size) {
        if (avi == null) return -1;
        try {
            avi.write(data, 0, size);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int aviClose() {
        if (avi == null) return 0;
        try {
            avi.close();
        } catch (IOException ignored) {
        }
        avi = null;
        return 0;
    }

    @Implementation
    protected int openDecoder() { return 0; }

    @Implementation
    protected int closeDecoder() { return 0; }

    @Implementation
    protected int setViewRect(int l, int t, int r, int b, int s_width, int s_height) { return 0; }

    @Implementation
    protected static int initDecoder(int os_ver) { return 0; }
}
