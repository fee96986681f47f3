/*
 * Declares the JNI bridge to native code that decodes frames into Bitmaps, takes screenshots and
 * writes AVI files, and loads those native libraries on construction. Each construction also calls
 * initDecoder, so the instance's native methods are used only after the constructor returns.
 */
package com.ixderia.iroad;

import android.graphics.Bitmap;

class DecodeFrame {
    private String CLASS_NAME = "GL2JNIView";

    public native int openDecoder();
    public native int closeDecoder();

    public native int getScreenshot(Bitmap bitmap, int width, int height, int screenshot_id, int screenshot_enable);
    public native int setViewRect(int l, int t, int r, int b, int s_width, int s_height);
    public native int decodeFrame(byte[] cam1,  Bitmap bitmap1, int width, int height, int camera_num, int frame_size, int cmd, int png_quality, int img_resize);

    public native int decodeFrameEx(byte[] cam1,  Bitmap bitmap1, int width, int height, int camera_num, int frame_size, int cmd, int png_quality, int img_resize, int img_data_size, int image_flip);


    public static native int initDecoder(int os_ver);

    public native int aviOpen(String filename, int width, int height, int fps, String cam_info);
    public native int aviWriteVideo(byte[] data, int size, int movie_flag, int split);
    public native int aviWriteAudio(byte[] sound, int size, int sam_rate, int channel, int format, int movie_flag);
    public native int aviClose();

    public DecodeFrame(int os_ver, int open_mode, boolean neon){

        // neon selects the NEON build of both libraries. The pair must be loaded before
        // initDecoder, because calling a native method whose library is not loaded throws
        // UnsatisfiedLinkError.
        if(neon) {
            System.loadLibrary("ffmpeg-neon");
            System.loadLibrary("Decoder-neon");
        }
        else{
            System.loadLibrary("ffmpeg");
            System.loadLibrary("Decoder");
        }

        initDecoder(os_ver);
    }



}
