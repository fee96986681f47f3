/*
 * Stand-in for the dashcam (a device that cannot be had here): one connection on the manager port,
 * answering ManagerSocket as the client code is written (line numbers: ManagerSocket.java = MS).
 *
 * Opening: the device sends a SYNCPK greeting at once; the client answers SYNCPK(2, mode), then for
 * modes 307/308/309/313/314/315 an id and a password string; the device answers SYNCPK(2, result)
 * and runs the mode's exchange. After that the connection takes commands SYNCPK(cmd, arg): the
 * device answers SYNCPK(2, 0) at once (except 305, which gets none), then reads the command's
 * string (except 400) and sends the payload. SYNCPK(2, code) from the client (310/311) is a
 * response code and gets no answer.
 */
package dashcam;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ManagerSession implements Dashcam.Session {
    /** Negative status that ends a clip (any negative except -20 does, MS:3115-3129). */
    static final int END_OF_CLIP = -1;
    /** Status that acknowledges PLAY 0 (MS:3115, 3132). */
    static final int PAUSED = -20;

    private final Dashcam cam;
    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    private final Object writeLock = new Object();

    // playback state of this connection
    private Recording selected;
    private volatile int position;
    private int chFlags = 1;
    private Streamer streamer;

    ManagerSession(Dashcam cam, Socket socket) {
        this.cam = cam;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            // Greeting: the client reads 8 bytes and ignores them (except mode 321, which echoes func).
            send(Wire.syncpk(1, 0));
            int[] pk = Wire.readSyncpk(in);
            int mode = pk[1];
            if (!opening(mode)) return;
            commandLoop();
        } catch (IOException e) {
            // connection closed
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        stopStreamer();
        Dashcam.closeQuietly(socket);
    }

    // ------------------------------------------------------------------ opening

    /** Runs the login mode; false when the connection is to be dropped. */
    private boolean opening(int mode) throws IOException {
        String id = "", pw = null;
        boolean credentials = mode == 307 || mode == 308 || mode == 309 || mode == 313 || mode == 314 || mode == 315;
        if (credentials) {
            id = Wire.readString(in);
            pw = Wire.readString(in);
        }
        cam.log(mode + " " + id);

        // The logins that carry the user's password. The client maps no result param to "password
        // failure": its code 117 comes only from a failed read of this result (login -3 -> connect
        // -2, MS:1743-1746, WifiApManager 781). So a wrong password gets no result: the connection
        // is closed, and the client gives up after its 60-s read timeout (SC:124-131).
        boolean checksPassword = mode == 315 || mode == 314 || mode == 313 || mode == 309;
        if (checksPassword && !cam.password.equals(pw)) {
            cam.log(mode + " wrong password");
            return false;
        }

        int err = cam.loginError;
        switch (mode) {
            case 314: // reset the login count (MS:1449-1497); the client only waits for the answer
                if (err == -50) cam.loginError = 0;
                result(0);
                return true;
            case 308: // change-password login (no caller); 300 follows
                result(0);
                return true;
            case 321:
                eventNotify();
                return true;
            case 307:
                if (err == -30 || err == -70 || err == -80) {
                    result(err);
                    return true;
                }
                result(0);
                listInfo();
                return true;
            default:
                break;
        }
        if (err != 0 && err != -70) {
            result(err);
            return true; // the client gives up; keep reading until it closes
        }
        switch (mode) {
            case 315:
                result(0);
                loginInfo();
                return true;
            case 309:
            case 313:
                result(0);
                sendSettings();
                return true;
            case 317:
                result(0);
                return true;
            case 306:
                result(0);
                firmwareUpload();
                return true;
            default:
                cam.log(mode + " unknown mode");
                result(-1);
                return true;
        }
    }

    private void result(int code) throws IOException {
        send(Wire.syncpk(2, code));
    }

    /** 315: info text; the client echoes its length and, for ver >= 1.0.3, sends its frame rate (MS:1835-1995). */
    private void loginInfo() throws IOException {
        String ver = cam.firmwareVersion;
        send(Wire.lenNulText(cam.loginInfoText(ver)));
        Wire.readIntLE(in); // length echo
        if (Dashcam.sendsFrameRate(ver)) cam.lastFrameRate = Wire.readIntLE(in);
        // With fwprefix the client now sends 300 "systemtime=…", handled by the command loop.
    }

    /** 307: info text, echo, frame rate (ver >= 1.0.3), picture, echo (MS:1538-1711). */
    private void listInfo() throws IOException {
        String ver = cam.firmwareVersion;
        send(Wire.lenNulText(cam.listInfoText(ver)));
        Wire.readIntLE(in);
        if (Dashcam.sendsFrameRate(ver)) cam.lastFrameRate = Wire.readIntLE(in);
        byte[] pic = cam.picture == null ? new byte[0] : cam.picture;
        send(Wire.lenBlock(pic));
        Wire.readIntLE(in);
    }

    /** 309/313: settings text, the client echoes its length (MS:754-1106). */
    private void sendSettings() throws IOException {
        send(Wire.lenNulText(cam.settingsText(cam.firmwareVersion)));
        Wire.readIntLE(in);
    }

    /** 306: request text, verdict, file, count, companion text, count, then 310 (MS:289-535). */
    private void firmwareUpload() throws IOException {
        String request = Wire.readString(in);
        cam.log("306 " + request);
        Map<String, String> kv = parseLines(request);
        String version = kv.get("version"), fileName = kv.get("filename"), forModel = kv.get("model");
        int verdict = cam.firmwareVerdict(version, forModel);
        send(Wire.le(verdict));
        if (verdict < 0) return;
        byte[] file = Wire.readBlock(in);
        if (cam.breakUpload) { // echoes a short count: the client answers 311 and gives up
            send(Wire.le(file.length - 1));
            return;
        }
        send(Wire.le(file.length));
        byte[] companion = Wire.readBlock(in);
        send(Wire.le(companion.length));
        int[] pk = Wire.readSyncpk(in);
        cam.log(pk[0] + " " + pk[1]);
        if (pk[0] == 2 && pk[1] == 310) {
            cam.firmware = file;
            cam.firmwareFileName = fileName;
            cam.firmwareModel = forModel;
            cam.firmwareUploadVersion = version;
            cam.firmwareChecksum = new String(companion, java.nio.charset.StandardCharsets.UTF_8);
            cam.firmwareVersion = version.trim();
        }
    }

    /** 321 (no caller): the client echoes the greeting's func, then reads a count and one text. */
    private void eventNotify() throws IOException {
        Wire.readSyncpk(in);
        List<String> notices = cam.eventNotices;
        if (notices.isEmpty()) {
            send(Wire.le(0));
            return;
        }
        String text = notices.remove(0);
        byte[] t = Wire.utf8(text);
        byte[] count = Wire.le(notices.size() + 1);
        byte[] msg = Wire.lenBlock(t);
        byte[] all = new byte[count.length + msg.length];
        System.arraycopy(count, 0, all, 0, 4);
        System.arraycopy(msg, 0, all, 4, msg.length);
        send(all);
    }

    // ------------------------------------------------------------------ commands

    private void commandLoop() throws IOException {
        while (true) {
            int[] pk = Wire.readSyncpk(in);
            int cmd = pk[0], arg = pk[1];
            if (cmd == 2) { // a response code from the client (310 OK / 311 fail)
                cam.log("2 " + arg);
                continue;
            }
            if (cmd == 305) { // playback control: no SYNCPK answer (MS:2048-2057, 2435-2480)
                String text = Wire.readString(in);
                cam.log("305 " + text);
                play(text);
                continue;
            }
            // Any other command ends a running stream first (the client leaves playback without PLAY 0, MS:2889).
            stopStreamer();
            result(0);
            if (cmd == 400) { // OBD reset count: no string (MS:2601-2613)
                cam.log("400 ");
                send(Wire.le(cam.obdResetCount));
                continue;
            }
            String text = Wire.readString(in);
            cam.log((arg == 0 ? cmd + " " : cmd + "/" + arg + " ") + text);
            command(cmd, arg, text);
        }
    }

    private void command(int cmd, int arg, String text) throws IOException {
        switch (cmd) {
            case 269: // ping: one ack byte (MS:2001-2025)
                send(new byte[] {1});
                break;
            case 300: // change password, or "systemtime=…" after a 315 login with fwprefix
                if (text.startsWith("systemtime=")) cam.systemTime = text.substring("systemtime=".length());
                else cam.password = text;
                send(Wire.le(0));
                break;
            case 301: // get config (no caller): the settings text as a block
                send(Wire.lenBlock(Wire.utf8(cam.settingsText(cam.firmwareVersion))));
                break;
            case 302: // settings (setsetup, MS:1111-1255), or GOTO/RESUME (bb_SetConfig, no caller)
                cam.settingsRequests.incrementAndGet();
                if (text.indexOf('=') >= 0) {
                    Map<String, String> kv = parseLines(text);
                    cam.lastSettings = Collections.unmodifiableMap(kv);
                    synchronized (cam.settings) {
                        for (Map.Entry<String, String> e : kv.entrySet()) {
                            String k = e.getKey();
                            if (k.equals("ver") || k.equals("max_ch") || k.equals("fwprefix") || k.equals("videomode")) continue;
                            cam.settings.put(k, e.getValue());
                        }
                    }
                }
                send(Wire.le(0));
                break;
            case 303:
                recordList(text);
                break;
            case 304:
                selectRecording(text);
                break;
            case 312: // "rec_stop"/"rec_start" around playback
            case 318: // the same from the list screen
                if (text.trim().equalsIgnoreCase("rec_stop")) cam.recordingActive = false;
                else if (text.trim().equalsIgnoreCase("rec_start")) cam.recordingActive = true;
                send(Wire.le(0));
                break;
            case 401:
                try {
                    while (cam.obdMenusHeld) Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                send(Wire.lenBlock(Wire.utf8(cam.obdMenuText(arg, text))));
                break;
            case 403:
                send(Wire.lenBlock(Wire.utf8(cam.obdValueText(text))));
                break;
            case 404:
                send(Wire.lenBlock(Wire.utf8(cam.obdStatisticsText(text))));
                break;
            case 405:
                send(Wire.lenBlock(Wire.utf8(cam.obdEtcText(text))));
                break;
            default:
                cam.log(cmd + " unknown command");
                send(Wire.le(-1));
                break;
        }
    }

    /**
     * 303: "-1,-1,R,<n>,<filter>" for the first page, "<fid>,<eid>,R,<n>,<filter>" for the next
     * (the first entry repeats the anchor, MS:2276-2364). Answer: LE count, then per entry LE 49 and
     * the 49-byte entry. Newest first. The filter ("null" as the client sends it) is not applied.
     */
    private void recordList(String text) throws IOException {
        String[] p = text.split(",");
        int fid = -1, eid = -1, count = 100;
        try {
            fid = Integer.parseInt(p[0].trim());
            eid = Integer.parseInt(p[1].trim());
            count = Integer.parseInt(p[3].trim());
        } catch (RuntimeException e) {
            // keep defaults
        }
        List<Recording> all = cam.listOrder();
        int from = 0;
        if (!(fid == -1 && eid == -1)) {
            from = -1;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).fid == fid && all.get(i).eid == eid) from = i;
            }
        }
        if (from < 0) {
            send(Wire.le(0));
            return;
        }
        List<Recording> page = all.subList(from, Math.min(all.size(), from + Math.max(0, count)));
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.write(Wire.le(page.size()));
        for (Recording r : page) {
            byte[] e = Wire.utf8(r.listEntry());
            b.write(Wire.le(e.length));
            b.write(e);
        }
        send(b.toByteArray());
    }

    /** 304: "<fid>,<eid>,<filter>" -> LE total frames (-1 if there is no such recording). */
    private void selectRecording(String text) throws IOException {
        String[] p = text.split(",");
        Recording r = null;
        try {
            r = cam.findRecording(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
        } catch (RuntimeException e) {
            // no such recording
        }
        selected = r;
        position = 0;
        send(Wire.le(r == null ? -1 : r.totalFrames()));
    }

    // ------------------------------------------------------------------ playback (305)

    /**
     * "GOTO f", "PLAY 0|1|2", "CH flags" lines (MS:2435-2480). PLAY 0 stops and answers -20; PLAY
     * 1/2 stream from the position (after a GOTO) on the channels of the CH flags (1 << channel)
     * until the end of the clip, which is answered with END_OF_CLIP.
     */
    private void play(String text) throws IOException {
        Integer go = null, play = null, ch = null;
        for (String line : text.split("\n")) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 2) continue;
            try {
                int v = Integer.parseInt(w[1]);
                if (w[0].equalsIgnoreCase("GOTO")) go = v;
                else if (w[0].equalsIgnoreCase("PLAY")) play = v;
                else if (w[0].equalsIgnoreCase("CH")) ch = v;
            } catch (NumberFormatException ignored) {
                // not a number
            }
        }
        stopStreamer();
        if (ch != null) chFlags = ch;
        if (go != null && selected != null) position = Math.max(0, Math.min(go, selected.totalFrames()));
        if (play == null) return;
        if (play == 0) {
            send(Wire.le(PAUSED));
            return;
        }
        if (selected == null) {
            send(Wire.le(END_OF_CLIP));
            return;
        }
        streamer = new Streamer(selected, position, chFlags);
        streamer.start();
    }

    private void stopStreamer() {
        Streamer s = streamer;
        streamer = null;
        if (s == null) return;
        s.stopped = true;
        try {
            s.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends frames [LE index][44-byte CFS_FRAME][body], paced by their msec stamps. */
    private final class Streamer extends Thread {
        private final Recording rec;
        private final int start;
        private final int flags;
        volatile boolean stopped;

        Streamer(Recording rec, int start, int flags) {
            super("dashcam-playback");
            setDaemon(true);
            this.rec = rec;
            this.start = start;
            this.flags = flags;
        }

        @Override
        public void run() {
            long t0 = System.nanoTime();
            int m0 = rec.msecOf(start);
            try {
                for (int i = start; !stopped; i++) {
                    boolean any = false;
                    for (int c = 0; c < rec.channels(); c++) {
                        if ((flags & (1 << c)) != 0 && i < rec.framesOf(c)) any = true;
                    }
                    if (!any) {
                        synchronized (writeLock) {
                            if (!stopped) {
                                position = i;
                                out.write(Wire.le(END_OF_CLIP));
                                out.flush();
                            }
                        }
                        return;
                    }
                    double speed = cam.playbackSpeed > 0 ? cam.playbackSpeed : 1.0;
                    long dueNanos = t0 + (long) ((rec.msecOf(i) - m0) * 1_000_000L / speed);
                    while (!stopped) {
                        long wait = dueNanos - System.nanoTime();
                        if (wait <= 0) break;
                        Thread.sleep(Math.min(10, Math.max(1, wait / 1_000_000L)));
                    }
                    synchronized (writeLock) {
                        if (stopped) return;
                        for (int c = 0; c < rec.channels(); c++) {
                            if ((flags & (1 << c)) != 0 && i < rec.framesOf(c)) out.write(frame(rec, c, i));
                        }
                        out.flush();
                        position = i + 1;
                    }
                }
            } catch (IOException | InterruptedException e) {
                // connection gone
            }
        }
    }

    /** One playback frame: LE index, CFS_FRAME (44 bytes LE: 0 reserved, 4 channel, 8 frame id, 12 width, 16 height, 20 msec, 24 length), body. */
    static byte[] frame(Recording rec, int channel, int i) {
        byte[] body = Dashcam.frameBody(rec.index, channel, i);
        byte[] f = new byte[4 + 44 + body.length];
        Wire.putLE(f, 0, i);
        Wire.putLE(f, 4, 0);
        Wire.putLE(f, 8, channel);
        Wire.putLE(f, 12, rec.frameIdOf(i));
        Wire.putLE(f, 16, rec.width);
        Wire.putLE(f, 20, rec.height);
        Wire.putLE(f, 24, rec.msecOf(i));
        Wire.putLE(f, 28, body.length);
        System.arraycopy(body, 0, f, 48, body.length);
        return f;
    }

    // ------------------------------------------------------------------ helpers

    private void send(byte[] b) throws IOException {
        synchronized (writeLock) {
            out.write(b);
            out.flush();
        }
    }

    /** key=value lines (split at the first '='; later duplicates win; lines without '=' skipped). */
    static Map<String, String> parseLines(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            int p = line.indexOf('=');
            if (p <= 0) continue;
            m.put(line.substring(0, p), line.substring(p + 1));
        }
        return m;
    }
}
