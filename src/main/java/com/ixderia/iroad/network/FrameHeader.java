package com.ixderia.iroad.network;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Frame headers as they come from the dashcam: CFS_FRAME heads each recorded frame on the manager
 * socket (44 bytes, little-endian like the ints around it); VIDEO_FRAME_HDR, whose first 16 bytes are
 * COMMON_FRAME_HDR, heads each live frame on the stream socket (32 bytes, big-endian like its
 * length prefix).
 */
public interface FrameHeader {

    final class CFS_FRAME {
        private final ByteBuffer b;

        // 0 reserved, 4 channel, 8 frame id, 12 width, 16 height, 20 msec, 24 length, 28..43 reserved
        public CFS_FRAME(byte[] header) {
            b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        }

        public int getframechannel() { return b.getInt(4); }
        public int getframeframeid() { return b.getInt(8); }
        public int getframewidth() { return b.getInt(12); }
        public int getframeheight() { return b.getInt(16); }
        public int getmsec() { return b.getInt(20); }
        public int getframelength() { return b.getInt(24); }
    }

    /** The fields that every live frame starts with. */
    final class FRAME_MEMBERS {
        private final ByteBuffer b;

        FRAME_MEMBERS(byte[] frame) {
            b = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);
        }

        // 0 frame type (0x90 key frame, 0x10 other), 1 channel, 2 vop (0 = key frame), 4 length, 8 time stamp
        public int getFrameType() { return b.get(0) & 0xff; }
        public int getChid() { return b.get(1) & 0xff; }
        public int getVop() { return b.get(2) & 0xff; }
        public int getLength() { return b.getInt(4); }
        public long getTimeStamp() { return b.getLong(8); }
    }

    class COMMON_FRAME_HDR {
        protected final FRAME_MEMBERS members;

        public COMMON_FRAME_HDR(byte[] frame) {
            members = new FRAME_MEMBERS(frame);
        }

        public FRAME_MEMBERS getMembers() { return members; }
    }

    final class VIDEO_FRAME_HDR extends COMMON_FRAME_HDR {
        private final ByteBuffer b;

        // after the common 16 bytes: 16 width, 18 height, 20 codec id, 24 id, 28 id of the reference frame
        public VIDEO_FRAME_HDR(byte[] frame) {
            super(frame);
            b = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);
        }

        public static int getSize() { return 32; }
        public int getWidth() { return b.getShort(16) & 0xffff; }
        public int getHeight() { return b.getShort(18) & 0xffff; }
        public int getCodecId() { return b.getInt(20); }
        public int getId() { return b.getInt(24); }
        public int getRefId() { return b.getInt(28); }
    }

    final class FRAME_INFO_2 {
    }
}
