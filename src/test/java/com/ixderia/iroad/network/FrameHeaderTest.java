/*
 * Checks the two frame header parsers against hand-built byte buffers. The recorded-frame header
 * is read little-endian from fixed offsets. The live-frame header is read big-endian, with its
 * common part giving type, channel, payload length and timestamp before the video fields.
 */
package com.ixderia.iroad.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameHeaderTest {

    @Test
    public void recordedFrameHeaderReadsItsLittleEndianFields() {
        // 44 bytes, with int fields at offsets 4 through 24; bytes 0-3 and 28-43 stay zero.
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(4, 1).putInt(8, 2).putInt(12, 1920).putInt(16, 1080).putInt(20, 70000).putInt(24, 300000);

        FrameHeader.CFS_FRAME h = new FrameHeader.CFS_FRAME(b.array());

        assertEquals(1, h.getframechannel());
        assertEquals(2, h.getframeframeid());
        assertEquals(1920, h.getframewidth());
        assertEquals(1080, h.getframeheight());
        assertEquals(70000, h.getmsec());
        assertEquals(300000, h.getframelength());
    }

    @Test
    public void liveFrameHeaderReadsItsBigEndianFieldsBeforeThePayload() {
        // Three spare bytes follow the header, matching the length of 3 written at offset 4.
        ByteBuffer b = ByteBuffer.allocate(FrameHeader.VIDEO_FRAME_HDR.getSize() + 3).order(ByteOrder.BIG_ENDIAN);
        // Layout: type byte at 0, channel at 1, vop at 2, int length at 4, long timestamp at 8,
        // short width and height at 16 and 18, then int codec, id and ref id at 20, 24 and 28.
        b.put(0, (byte) 0x90).put(1, (byte) 1).put(2, (byte) 0).putInt(4, 3).putLong(8, 86_399_000L)
                .putShort(16, (short) 1920).putShort(18, (short) 1080).putInt(20, 6).putInt(24, 41).putInt(28, 40);

        FrameHeader.VIDEO_FRAME_HDR h = new FrameHeader.VIDEO_FRAME_HDR(b.array());

        // 0x90 is -112 as a signed byte; the cast makes the check hold whether or not the getter
        // widens the byte as signed.
        assertEquals(-112, (byte) new FrameHeader.COMMON_FRAME_HDR(b.array()).getMembers().getFrameType());
        assertEquals(1, h.getMembers().getChid());
        assertEquals(0, h.getMembers().getVop());
        assertEquals(3, h.getMembers().getLength());
        assertEquals(86_399_000L, h.getMembers().getTimeStamp());
        assertEquals(1920, h.getWidth());
        assertEquals(1080, h.getHeight());
        assertEquals(6, h.getCodecId());
        assertEquals(41, h.getId());
        assertEquals(40, h.getRefId());
    }
}
