/*
 * Groups small holder classes that pair a frame header or bitmap with its data, so one object can
 * be passed between the network, decoding and drawing code. Each holder only stores the references
 * it is given and does no copying or null checks. EncodeDataAllInfo and EncodeDataInfo each carry
 * one of two header kinds and record which one is set. TimeoutTimer ties a java.util.Timer to a
 * camera channel.
 */
package com.ixderia.iroad;

import android.graphics.Bitmap;

import com.ixderia.iroad.network.FrameHeader.CFS_FRAME;
import com.ixderia.iroad.network.FrameHeader.FRAME_INFO_2;
import com.ixderia.iroad.network.FrameHeader.VIDEO_FRAME_HDR;

import java.util.Timer;

public interface DataManagerStructure {

    /**
     * Pairs a received VIDEO_FRAME_HDR with the payload bytes that belong to it; both fields are
     * mutable and may be replaced after construction.
     */
    public static final class RecvDataInfo {
        private VIDEO_FRAME_HDR header;
        private byte[] data;

        public RecvDataInfo(VIDEO_FRAME_HDR header, byte[] data) {
            this.header = header;
            this.data = data;
        }

        public VIDEO_FRAME_HDR getHeader() {
            return header;
        }

        public void setHeader(VIDEO_FRAME_HDR header) {
            this.header = header;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }

    /**
     * Links a java.util.Timer to a camera channel number so the owner can tell which channel a
     * given timer belongs to.
     */
    public static final class TimeoutTimer {
        private Timer timer;
        private int cameraChannel;

        public TimeoutTimer(Timer timer, int cameraChannel) {
            this.timer = timer;
            this.cameraChannel = cameraChannel;
        }

        public Timer getTimer() {
            return timer;
        }

        public void setTimer(Timer timer) {
            this.timer = timer;
        }

        public int getCameraChannel() {
            return cameraChannel;
        }

        public void setCameraChannel(int cameraChannel) {
            this.cameraChannel = cameraChannel;
        }
    }

    /**
     * is_live is fixed by which constructor is used: the length form marks live data and leaves fh
     * null, while the CFS_FRAME form marks stored data and leaves len at 0. Callers should test
     * get_is_live before reading get_len or get_header.
     */
    public static final class EncodeDataAllInfo {

        private int len;
        private CFS_FRAME fh;
        private byte[] data;
        private boolean is_live;

        public EncodeDataAllInfo(int len, byte[] data) {
            this.len = len;
            this.data = data;
            this.is_live = true;
        }

        public EncodeDataAllInfo(CFS_FRAME fh, byte[] data) {
            this.fh = fh;
            this.data = data;
            this.is_live = false;
        }

        public boolean get_is_live() {
            return is_live;
        }

        public int get_len() {
            return len;
        }

        public CFS_FRAME get_header() {
            return fh;
        }
        public byte[] get_data() {
            return data;
        }
    }

    public static final class EncodeDataInfo {
        // frame header information, data
        // mode: 1-> use header, 2-> use bbheader
        private FRAME_INFO_2 header;
        private CFS_FRAME bbheader;
        private byte[] data;
        /**
         * Every setter rewrites mode, so the last call decides which getters answer; the other
         * pair returns null even if its field still holds an object.
         */
        private int mode;

        public EncodeDataInfo(FRAME_INFO_2 header, byte[] data) {
            this.header = header;
            this.data = data;
            this.mode = 1;
        }

        public EncodeDataInfo(CFS_FRAME header, byte[] data) {
            this.bbheader = header;
            this.data = data;
            this.mode = 2;
        }

        public FRAME_INFO_2 getHeader() {
            if (mode == 1)
                return header;
            else
                return null;
        }

        public CFS_FRAME getBBHeader() {
            if (mode == 2)
                return bbheader;
            else
                return null;
        }

        public void setHeader(FRAME_INFO_2 header) {
            this.header = header;
            this.mode = 1;
        }

        public void setBBHeader(CFS_FRAME header) {
            this.bbheader = header;
            this.mode = 2;
        }

        public byte[] getData() {
            if (mode == 1)
                return data;
            else
                return null;
        }

        public byte[] getBBData() {
            if (mode == 2)
                return data;
            else
                return null;
        }

        /**
         * Switches to mode 1 even after setBBHeader. For example, an instance constructed with a
         * CFS_FRAME and then given setData(bytes) returns null from getBBHeader() and returns any
         * earlier FRAME_INFO_2 from getHeader(), or null if none was set.
         */
        public void setData(byte[] data) {
            this.data = data;
            this.mode = 1;
        }

        public void setBBData(byte[] data) {
            this.data = data;
            this.mode = 2;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * Carries one decoded bitmap with its timestamp, camera flag and resolution; resolution has no
     * setter, so only the constructor sets it.
     */
    public static final class DrawImageInfo {

        // variables related to draw image info
        private Bitmap image;
        private long timeStamp;
        private int cameraFlag;
        private int resolution;

        public DrawImageInfo(Bitmap image, long timeStamp, int cameraFlag, int resolution) {
            this.image = image;
            this.timeStamp = timeStamp;
            this.cameraFlag = cameraFlag;
            this.resolution = resolution;
        }

        public Bitmap getImage() {
            return image;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public int getCameraFlag() {
            return cameraFlag;
        }

        public int getResolution() {
            return resolution;
        }

        public void setCameraFlag(int cameraFlag) {
            this.cameraFlag = cameraFlag;
        }
    }
}
