/*
 * Stand-in for the dashcam (a device that cannot be had here): one recording on its memory card.
 * No video is stored: the frames are computed from the recording index, the channel and the frame
 * number (see Dashcam.frameBody / Dashcam.frameColor).
 */
package dashcam;

import java.time.LocalDateTime;
import java.util.Arrays;

public final class Recording {
    /** Position in Dashcam.recordings (the order of adding); it decides the frame colour. */
    public final int index;
    /** File id and event-file id, as the record list carries them (8 digits each, MS:2228-2267). */
    public final int fid;
    public final int eid;
    /** Event id, -1..12 (PlayBackListActivity 977-1019: 0 normal, 1 emergency, 2 impact, ...). */
    public final int eventId;
    public final LocalDateTime time;
    /** Frame count per channel (length 1 or 2). */
    public final int[] frames;
    /** Frames per second; the CFS_FRAME msec stamps are frame * 1000 / fps. */
    public volatile int fps = 30;
    public volatile int width = 1280;
    public volatile int height = 720;

    public Recording(int index, int fid, int eid, int eventId, LocalDateTime time, int[] frames) {
        if (frames == null || frames.length < 1 || frames.length > 2)
            throw new IllegalArgumentException("one or two channels");
        if (fid < 0 || eid < 0 || fid > 99999999 || eid > 99999999)
            throw new IllegalArgumentException("fid/eid must be 0..99999999");
        this.index = index;
        this.fid = fid;
        this.eid = eid;
        this.eventId = eventId;
        this.time = time;
        this.frames = frames.clone();
    }

    /** Channels in the recording (the maxch field of its record entry). */
    public int channels() {
        return frames.length;
    }

    /** Frame count that 304 reports: the longest channel. */
    public int totalFrames() {
        int m = 0;
        for (int f : frames) m = Math.max(m, f);
        return m;
    }

    /** Frames of one channel (0 for a channel the recording does not have). */
    public int framesOf(int channel) {
        return channel >= 0 && channel < frames.length ? frames[channel] : 0;
    }

    /** ms since the clip start of a frame. */
    public int msecOf(int frame) {
        return (int) ((long) frame * 1000L / Math.max(1, fps));
    }

    /** 0 = key frame (one a second), 1 = other video frame (CFS_FRAME frame id, MS:3167). */
    public int frameIdOf(int frame) {
        return frame % Math.max(1, fps) == 0 ? 0 : 1;
    }

    /**
     * The 49-byte record-list entry (MS:2228-2267): "ffffffff,eeeeeeee,EEEE,yyyy/MM/dd HH:mm:ss,000,cc".
     */
    public String listEntry() {
        return String.format(java.util.Locale.ROOT, "%08d,%08d,%04d,%04d/%02d/%02d %02d:%02d:%02d,000,%02d",
                fid, eid, eventId, time.getYear(), time.getMonthValue(), time.getDayOfMonth(),
                time.getHour(), time.getMinute(), time.getSecond(), channels());
    }

    @Override
    public String toString() {
        return "Recording#" + index + "(" + fid + "," + eid + " ev " + eventId + " " + time + " " + Arrays.toString(frames) + ")";
    }
}
