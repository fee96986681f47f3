/*
 * Stand-in for the dashcam (a device that cannot be had here): one connection on the stream port
 * (manager port + 1), answering StreamSocket as the client code is written (SS = StreamSocket.java).
 *
 * All messages are NUL-terminated texts. Device: "NSP 1.0". Client: "login\nid=…\npw=…" ->
 * "errcode=0\nkey=K\ntimeout=30\n" (wrong password: "errcode=-1\n", which the client counts as one
 * key and refuses, SS:466-470). "subsession_setup\nkey=K" -> "errcode=0\ntimeout=30\n".
 * "streaming_realtime\nchflags=b0x<hex>,t0x…" -> "errcode=0\n" (ends in "\n", SS:307), then live
 * frames: BE int32 length, VIDEO_FRAME_HDR (32 bytes, big-endian), payload. "streaming_stop" stops
 * them (no answer); "subsession_teardown" ends the connection.
 */
package dashcam;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.time.LocalTime;

final class StreamSession implements Dashcam.Session {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Dashcam cam;
    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    private final Object writeLock = new Object();
    private String key;
    private boolean loggedIn, setUp;
    private LiveStreamer live;

    StreamSession(Dashcam cam, Socket socket) {
        this.cam = cam;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            send("NSP 1.0");
            while (true) {
                String msg = Wire.readNulText(in, 64 * 1024);
                if (msg == null) return;
                cam.log("nsp " + msg);
                if (!message(msg)) return;
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        stopLive();
        Dashcam.closeQuietly(socket);
    }

    /** Handles one text; false ends the connection. */
    private boolean message(String msg) throws IOException {
        String[] lines = msg.split("\n");
        String cmd = lines[0].trim();
        java.util.Map<String, String> kv = ManagerSession.parseLines(msg);
        switch (cmd) {
            case "login":
                stopLive();
                if (cam.password.equals(kv.get("pw"))) {
                    loggedIn = true;
                    setUp = false;
                    key = Integer.toHexString(RANDOM.nextInt(0x7fffffff - 1) + 1);
                    send("errcode=0\nkey=" + key + "\ntimeout=30\n");
                } else {
                    loggedIn = false;
                    send("errcode=-1\n");
                }
                return true;
            case "subsession_setup":
                if (loggedIn && key != null && key.equals(kv.get("key"))) {
                    setUp = true;
                    send("errcode=0\ntimeout=30\n");
                } else {
                    send("errcode=-1\n");
                }
                return true;
            case "streaming_realtime": {
                stopLive();
                int flags = parseFlags(kv.get("chflags"));
                int have = (1 << Math.max(1, Math.min(2, cam.cameras))) - 1;
                flags &= have;
                if (!setUp || flags == 0) {
                    send("errcode=-1\n");
                    return true;
                }
                send("errcode=0\n");
                live = new LiveStreamer(flags);
                live.start();
                return true;
            }
            case "streaming_stop":
                stopLive();
                return true;
            case "subsession_teardown":
                stopLive();
                return false;
            default:
                send("errcode=-1\n");
                return true;
        }
    }

    /** "b0x<hex>,t0x…" -> the hex flags after "b0x"; 0 when absent. */
    static int parseFlags(String chflags) {
        if (chflags == null) return 0;
        String s = chflags.trim();
        int comma = s.indexOf(',');
        if (comma >= 0) s = s.substring(0, comma);
        if (s.startsWith("b0x") || s.startsWith("B0x")) s = s.substring(3);
        else if (s.startsWith("0x")) s = s.substring(2);
        try {
            return (int) Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void stopLive() {
        LiveStreamer l = live;
        live = null;
        if (l == null) return;
        l.stopped = true;
        try {
            l.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void send(String text) throws IOException {
        synchronized (writeLock) {
            out.write(Wire.nulText(text));
            out.flush();
        }
    }

    /** Live frames on the asked channels, liveFps a second; a key frame each second. */
    private final class LiveStreamer extends Thread {
        private final int flags;
        volatile boolean stopped;

        LiveStreamer(int flags) {
            super("dashcam-live");
            setDaemon(true);
            this.flags = flags;
        }

        @Override
        public void run() {
            int[] counter = new int[2];
            int id = 0;
            long next = System.nanoTime();
            try {
                while (!stopped) {
                    int fps = Math.max(1, cam.liveFps);
                    synchronized (writeLock) {
                        if (stopped) return;
                        for (int c = 0; c < 2; c++) {
                            if ((flags & (1 << c)) == 0) continue;
                            int n = counter[c]++;
                            int refId = id;
                            id++;
                            out.write(liveFrame(c, n, n % fps == 0, id, refId, cam.liveWidth));
                        }
                        out.flush();
                    }
                    next += 1_000_000_000L / fps;
                    while (!stopped) {
                        long wait = next - System.nanoTime();
                        if (wait <= 0) break;
                        Thread.sleep(Math.min(10, Math.max(1, wait / 1_000_000L)));
                    }
                }
            } catch (IOException | InterruptedException e) {
                // connection gone
            }
        }
    }

    /**
     * BE length, then VIDEO_FRAME_HDR (0 type 0x90 key / 0x10 other, 1 channel, 2 vop (0 on key
     * frames), 3 reserved, 4 payload length, 8 int64 ms since midnight, 16 u16 width, 18 u16 height,
     * 20 codec id, 24 id, 28 refId), then the payload.
     */
    static byte[] liveFrame(int channel, int counter, boolean key, int id, int refId, int width) {
        byte[] payload = Dashcam.liveFrameBody(channel, counter);
        int total = 32 + payload.length;
        byte[] f = new byte[4 + total];
        Wire.putBE(f, 0, total);
        f[4] = (byte) (key ? 0x90 : 0x10);
        f[5] = (byte) channel;
        f[6] = (byte) (key ? 0 : 1);
        Wire.putBE(f, 8, payload.length);
        Wire.putBE64(f, 12, LocalTime.now().toNanoOfDay() / 1_000_000L);
        Wire.putBE16(f, 20, width);
        Wire.putBE16(f, 22, width * 9 / 16);
        Wire.putBE(f, 24, 6);
        Wire.putBE(f, 28, id);
        Wire.putBE(f, 32, refId);
        System.arraycopy(payload, 0, f, 36, payload.length);
        return f;
    }
}
