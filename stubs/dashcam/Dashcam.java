/*
 * Stand-in for the dashcam (a device that cannot be had here): a TCP server on 127.0.0.1 that
 * answers the app's client code (com.ixderia.iroad.network.ManagerSocket / StreamSocket) as it is
 * written. Manager port P (logins 307/308/309/313/314/315/317/306/321 and the commands on an open
 * session: ping, record list, playback, settings, OBD) and stream port P+1 (NSP text protocol with
 * live frames). Its state lives in the public fields below; tests in the same JVM set them before
 * or while it runs and read what it received afterwards. Plain Java SE, no Android classes.
 */
package dashcam;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Dashcam {

    // ---------------------------------------------------------------- device state (set by the starter)

    public volatile String model = "SIMCAM";
    /** "a.b.c.d". >= 1.0.3: the client sends its frame rate after login; >= 1.2.0: settings use mode 313, else 309. */
    public volatile String firmwareVersion = "1.3.0.0";
    /** Checked by the manager logins that carry a password (315, 314, 313, 309) and by the stream login. */
    public volatile String password = "000000";
    /** Sent as fwprefix=… when not empty (it makes the client send "systemtime=" with 300, MS:1979-1986). */
    public volatile String fwprefix = "SIMCAM";
    /** Number of cameras, 1 or 2 (maxch / max_ch). */
    public volatile int cameras = 2;
    public volatile boolean supportAdas = true;
    /** -1 not supported, 0 supported but no vehicle set up yet, 1 set up (a successful OBD save sets 1). */
    public volatile int supportObd = 1;
    /** Two ints, sent as adas_linepos=a,b; null sends nothing. */
    public volatile int[] adasLinepos = {360, 480};
    /** "front[,rear]", each "res@fps[:res@fps…]" (getsetup MS:950-1095; 315 reads the number before the first '@'). */
    public volatile String videomode = "1080p@30:720p@30,720p@30";
    /** language=n; the settings screen refuses non-Korean phones when it is 0 (SettingsActivity 452-476). */
    public volatile int language = 1;
    public volatile boolean supportEventService = false;
    public volatile boolean supportNightvision = false;
    public volatile boolean supportH265 = true;
    /** event_folder=n in the 315 text. */
    public volatile int eventFolder = 0;
    /** accept_client=n in the 307 text (1 makes connectlist return 1). */
    public volatile int acceptClient = 0;
    /**
     * A login refusal the device is in: 0 none; -30 another client is connected (app code 107);
     * -50 too many logins (52; a mode-314 login clears it, as the client's retry expects, MS:175-203);
     * -80 screen (LCD) off (109); -70 another user, list mode 307 only (105).
     */
    public volatile int loginError = 0;
    /** The device picture sent in mode 307 (discarded by the client). */
    public volatile byte[] picture = smallBitmap(0x40, 0x20, 0x00);

    /** Recordings, in the order added (their index decides the frame colour). */
    public final List<Recording> recordings = new CopyOnWriteArrayList<>();

    /**
     * Device settings (key=value) as getsetup reads them (MS:776-1095). The keys ver, max_ch,
     * fwprefix and videomode are not kept here: they are derived from the fields above.
     */
    public final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /** OBD wizard menus, pages 0..8 (401 with list = page). Items must not contain ';'. */
    public final List<List<String>> obdMenus = new CopyOnWriteArrayList<>();
    /** The 16 live values by OBD value id ("-999" = not available); 403 answers them in the asked order. */
    public final Map<Integer, String> obdValues = new ConcurrentHashMap<>();
    /** Daily statistics "yyyy-MM-dd" -> {fuel efficiency, distance}. */
    public final Map<String, double[]> obdDailyStatistics = new ConcurrentHashMap<>();
    /** Diagnosis codes; empty means "GOOD". */
    public final List<String> obdDiagnosisCodes = new CopyOnWriteArrayList<>();
    public volatile String obdModel = "SIM-OBD";
    public volatile String obdVersion = "1.0.0";
    public volatile String obdDbVersion = "2024.01";
    /** Vehicle set-ups left (400). A successful save uses one. */
    public volatile int obdResetCount = 3;
    /** Whether the next wizard save (401 list 9) succeeds. */
    public volatile boolean obdSaveSucceeds = true;
    /** While true, 401 (wizard menus and save) gets its answer only once it turns false: a dashcam slow to answer. */
    public volatile boolean obdMenusHeld;

    /** Live frames per second on the stream port. */
    public volatile int liveFps = 5;
    /** Width of the live pictures (1280 for 720p, 1920 for 1080p); their height is 9/16 of it. */
    public volatile int liveWidth = 1280;
    /** Playback pacing factor (1 = real time by the msec stamps; 4 = four times as fast). */
    public volatile double playbackSpeed = 1.0;
    /** Texts for mode 321 (event notify; no caller in the app). */
    public final List<String> eventNotices = new CopyOnWriteArrayList<>();

    // ---------------------------------------------------------------- what the device received

    /** The settings of the last 302 request, as parsed (later duplicates win); null before any. */
    public volatile Map<String, String> lastSettings;
    public final AtomicInteger settingsRequests = new AtomicInteger();
    /** The last complete firmware upload (306, committed on the client's 310). */
    public volatile byte[] firmware;
    public volatile String firmwareFileName;
    public volatile String firmwareModel;
    public volatile String firmwareUploadVersion;
    /** Contents of the companion "<file>.txt" sent after the firmware. */
    public volatile String firmwareChecksum;
    /** When set, the dashcam reports the firmware short (an upload broken off, app code 202). */
    public volatile boolean breakUpload;
    /** Last frame rate the client sent after a login (front*100+rear), -1 before any. */
    public volatile int lastFrameRate = -1;
    /** Text after "systemtime=" of the last 300 request. */
    public volatile String systemTime;
    /** false after "rec_stop" (312/318), true after "rec_start". */
    public volatile boolean recordingActive = true;
    /** The choices the OBD wizard sent, by page (401 param of page n+1 = choice on page n). */
    public final Map<Integer, String> obdChoices = new ConcurrentHashMap<>();
    /** The choices 0..8 kept by the last successful wizard save; null before any. */
    public volatile List<String> obdSavedProfile;
    /**
     * Everything received, one entry each: "<mode> <id>" for a manager login (id empty when the
     * mode sends none), "<cmd> <text>" for a command (text as sent, "" for 400; "<cmd>/<arg> <text>"
     * when the command's arg is not 0, e.g. "401/3 2019"), "2 <code>" for a
     * response code such as 310, and "nsp <text>" on the stream port.
     */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    // ---------------------------------------------------------------- server

    private ServerSocket managerServer;
    private ServerSocket streamServer;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean running;

    /** Something a connection thread runs; close() ends it. */
    interface Session extends Runnable {
        void close();
    }

    public Dashcam() {
        resetSettings();
        resetObd();
    }

    /** Starts on manager port `port` and stream port port+1; 0 picks a free pair. Returns the manager port. */
    public synchronized int start(int port) throws IOException {
        if (running) throw new IllegalStateException("already running");
        InetAddress lo = InetAddress.getLoopbackAddress();
        if (port == 0) {
            for (int tries = 0; managerServer == null; tries++) {
                ServerSocket a = bind(lo, 0);
                int p = a.getLocalPort();
                try {
                    if (p >= 65535) throw new IOException("no room for P+1");
                    streamServer = bind(lo, p + 1);
                    managerServer = a;
                } catch (IOException e) {
                    a.close();
                    if (tries > 100) throw new IOException("no free port pair", e);
                }
            }
        } else {
            managerServer = bind(lo, port);
            try {
                streamServer = bind(lo, port + 1);
            } catch (IOException e) {
                managerServer.close();
                managerServer = null;
                throw e;
            }
        }
        running = true;
        acceptLoop(managerServer, true);
        acceptLoop(streamServer, false);
        return managerServer.getLocalPort();
    }

    /** The manager port (the stream port is one more); -1 when not running. */
    public int getPort() {
        ServerSocket s = managerServer;
        return s == null ? -1 : s.getLocalPort();
    }

    /** Closes the listeners and every connection. */
    public synchronized void stop() {
        running = false;
        closeQuietly(managerServer);
        closeQuietly(streamServer);
        managerServer = null;
        streamServer = null;
        for (Session s : sessions) s.close();
        for (Socket s : sockets) closeQuietly(s);
        sessions.clear();
        sockets.clear();
    }

    private static ServerSocket bind(InetAddress lo, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        try {
            if (port != 0) s.setReuseAddress(true);
            s.bind(new InetSocketAddress(lo, port), 50);
            return s;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    private void acceptLoop(final ServerSocket server, final boolean manager) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int n = 0;
                while (running && !server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        s.setTcpNoDelay(true);
                        sockets.add(s);
                        final Session session = manager ? new ManagerSession(Dashcam.this, s) : new StreamSession(Dashcam.this, s);
                        sessions.add(session);
                        Thread c = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    session.run();
                                } finally {
                                    session.close();
                                    sessions.remove(session);
                                    sockets.remove(s);
                                }
                            }
                        }, "dashcam-" + (manager ? "manager-" : "stream-") + (++n));
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "dashcam-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    void log(String entry) {
        commands.add(entry);
    }

    // ---------------------------------------------------------------- state helpers

    /**
     * Adds a recording. dateTime "yyyy-MM-dd HH:mm:ss"; one frame count per channel (1 or 2
     * channels). fid and eid are index+1. Returns it.
     */
    public synchronized Recording addRecording(int eventId, String dateTime, int... framesPerChannel) {
        LocalDateTime t = LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        int index = recordings.size();
        Recording r = new Recording(index, index + 1, index + 1, eventId, t, framesPerChannel);
        recordings.add(r);
        return r;
    }

    /** Recordings as the record list gives them: newest first (then the later added first). */
    public List<Recording> listOrder() {
        List<Recording> l = new ArrayList<>(recordings);
        Collections.sort(l, (a, b) -> {
            int c = b.time.compareTo(a.time);
            return c != 0 ? c : Integer.compare(b.index, a.index);
        });
        return l;
    }

    public Recording findRecording(int fid, int eid) {
        for (Recording r : recordings) {
            if (r.fid == fid && r.eid == eid) return r;
        }
        return null;
    }

    /** Puts the default value of every settings key the client's getsetup reads (MS:776-1095). */
    public void resetSettings() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("ch0_resolution", "1");        // 1 = 1080p, 0 = 720p (Protocol's resolution helpers)
        m.put("ch1_resolution", "0");
        m.put("ch0_normal_frame", "5");      // frame codes 6..0 and 101, highest first (arFPS)
        m.put("ch1_normal_frame", "5");
        m.put("ch0_event_frame", "5");
        m.put("ch1_event_frame", "5");
        m.put("ch0_adjust_brightness", "2");
        m.put("ch1_adjust_brightness", "2");
        m.put("audio_input", "1");
        m.put("recycle", "1");
        m.put("use_event_buzzer", "1");
        m.put("gmt", "0");
        m.put("gmt_new", "0");
        m.put("summertime_idx", "0");
        m.put("auto_reboot", "disable");
        m.put("speaker", "1");
        m.put("event_filter_emergency", "1");
        m.put("event_filter_impact", "1");
        m.put("event_filter_parking", "1");
        m.put("event_filter_motion", "0");
        m.put("post_alarm", "10");
        m.put("parking_sensitivity", "1");
        m.put("gsensor_sensitivity", "1");
        m.put("event_capacity", "30");
        m.put("car_info", "CAR0001");
        m.put("driver_info", "DRIVER");
        m.put("serial_info", "SN00000001");
        m.put("user_time_set", "0");
        m.put("sleep_voltage", "1");
        m.put("wakeup_voltage", "1");
        m.put("use_lbp", "1");
        m.put("use_summertime", "0");
        m.put("use_adas", "1");
        m.put("use_adas_ldws", "1");
        m.put("use_adas_fvsa", "1");
        m.put("use_adas_cw", "1");
        m.put("adas_ldw_sense", "1");
        m.put("adas_fcw_sense", "1");
        m.put("adas_ldSpeed", "60");
        m.put("use_mile", "0");
        m.put("use_nightvision", "0");
        m.put("use_mirror", "0");
        m.put("volume", "2");
        m.put("voice_guidance", "1");
        m.put("security_led", "1");
        m.put("high_temperature_shutdown", "1");
        m.put("auto_off", "1");
        synchronized (settings) {
            settings.clear();
            settings.putAll(m);
        }
    }

    /** The OBD value ids the app asks for, in its order (OBDInfoActivity 370). */
    public static final int[] OBD_VALUE_IDS = {8, 10, 7, 14, 3, 9, 31, 30, 29, 26, 28, 20, 21, 22, 24, 25};

    /** Default OBD state: wizard menus, the 16 values, some statistics, no diagnosis codes. */
    public void resetObd() {
        obdMenus.clear();
        obdMenus.add(Arrays.asList("HYUNDAI", "KIA", "GM"));                  // 0 manufacturer
        obdMenus.add(Arrays.asList("KOBD", "SONATA", "AVANTE"));               // 1 car
        obdMenus.add(Arrays.asList("2018", "2019", "2020"));                   // 2 model year
        obdMenus.add(Arrays.asList("GASOLINE", "DIESEL", "LPG"));              // 3 fuel type
        obdMenus.add(Arrays.asList("1600cc", "2000cc", "2400cc"));             // 4 engine
        obdMenus.add(Arrays.asList("10.0", "12.0", "14.0"));                   // 5 efficiency
        obdMenus.add(Arrays.asList("5", "7"));                                 // 6 riding
        obdMenus.add(Arrays.asList("4500", "4800"));                           // 7 car length
        obdMenus.add(Arrays.asList("A", "B", "C"));                            // 8 rating
        String[] values = {"12.5", "35.2", "2.8", "90", "-999", "12.6", "0", "4.2", "-999",
                "-999", "0", "85", "90", "80", "1", "2"};
        obdValues.clear();
        for (int i = 0; i < OBD_VALUE_IDS.length; i++) obdValues.put(OBD_VALUE_IDS[i], values[i]);
        obdDailyStatistics.clear();
        LocalDate today = LocalDate.now();
        obdDailyStatistics.put(today.toString(), new double[] {12.5, 35.2});
        obdDailyStatistics.put(today.minusDays(1).toString(), new double[] {11.0, 20.0});
        obdDiagnosisCodes.clear();
    }

    /** The text of 403: the asked ids' values, ';'-separated, in the asked order; "FAIL" without a vehicle set up. */
    String obdValueText(String ids) {
        if (supportObd != 1) return "FAIL";
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(";")) {
            if (id.trim().isEmpty()) continue;
            String v;
            try {
                v = obdValues.get(Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                v = null;
            }
            sb.append(v == null ? "-999" : v).append(';');
        }
        return sb.toString();
    }

    /** The text of 404 for "<yyyy-MM-dd or yyyy-MM-0>;ids…": "fuel;distance;distance" for a day, "fuel;total;average" for a month. */
    String obdStatisticsText(String param) {
        if (supportObd != 1) return "AFTER SUPPROT;";
        String date = param.split(";")[0].trim();
        String[] p = date.split("-");
        if (p.length != 3) return "FAIL";
        int year, month, day;
        try {
            year = Integer.parseInt(p[0]);
            month = Integer.parseInt(p[1]);
            day = Integer.parseInt(p[2]);
        } catch (NumberFormatException e) {
            return "FAIL";
        }
        if (day != 0) {
            String key = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
            double[] s = obdDailyStatistics.get(key);
            if (s == null) return "NONE";
            return num(s[0]) + ";" + num(s[1]) + ";" + num(s[1]) + ";";
        }
        String prefix = String.format(Locale.ROOT, "%04d-%02d-", year, month);
        double fuel = 0, distance = 0;
        int days = 0;
        for (Map.Entry<String, double[]> e : obdDailyStatistics.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            fuel += e.getValue()[0];
            distance += e.getValue()[1];
            days++;
        }
        if (days == 0) return "NONE";
        return num(fuel / days) + ";" + num(distance) + ";" + num(distance / days) + ";";
    }

    /** The text of 405: "diagnosis"/"rediagnosis" -> GOOD / NONE / codes; "version" -> model;obd;db. */
    String obdEtcText(String mode) {
        String m = mode.trim();
        if (m.equalsIgnoreCase("diagnosis") || m.equalsIgnoreCase("rediagnosis")) {
            if (supportObd != 1) return "NONE";
            if (obdDiagnosisCodes.isEmpty()) return "GOOD";
            StringBuilder sb = new StringBuilder();
            for (String c : obdDiagnosisCodes) sb.append(c).append(';');
            return sb.toString();
        }
        if (m.equalsIgnoreCase("version")) return obdModel + ";" + obdVersion + ";" + obdDbVersion + ";";
        return "FAIL";
    }

    /**
     * The text of 401 for page `list`: page 0 wants "OBD_START", page n the choice made on page
     * n-1 (its part before a ';'); list 9 saves the choice of page 8 and answers SUCCESS or FAIL.
     */
    synchronized String obdMenuText(int list, String param) {
        String choice = param.split(";", 2)[0];
        if (list == 0) {
            if (!param.equals("OBD_START")) return "FAIL";
            obdChoices.clear();
        } else if (list >= 1 && list <= 9) {
            List<String> prev = list - 1 < obdMenus.size() ? obdMenus.get(list - 1) : null;
            if (prev == null || !prev.contains(choice)) return "FAIL";
            obdChoices.put(list - 1, param);
        } else {
            return "FAIL";
        }
        if (list == 9) {
            if (!obdSaveSucceeds || obdResetCount <= 0) return "FAIL";
            List<String> profile = new ArrayList<>();
            for (int i = 0; i < 9; i++) profile.add(obdChoices.get(i));
            obdSavedProfile = Collections.unmodifiableList(profile);
            obdResetCount--;
            supportObd = 1;
            return "SUCCESS";
        }
        if (list >= obdMenus.size() || obdMenus.get(list).isEmpty()) return "FAIL";
        StringBuilder sb = new StringBuilder();
        for (String item : obdMenus.get(list)) sb.append(item).append(';');
        return sb.toString();
    }

    private static String num(double d) {
        return String.format(Locale.ROOT, "%.1f", d);
    }

    /** The key=value text of the 315 login (keys transfer reads, MS:1874-1937). */
    String loginInfoText(String ver) {
        StringBuilder sb = new StringBuilder();
        sb.append("ver=").append(ver).append('\n');
        sb.append("model=").append(model).append('\n');
        sb.append("maxch=").append(cameras).append('\n');
        if (fwprefix != null && !fwprefix.isEmpty()) sb.append("fwprefix=").append(fwprefix).append('\n');
        if (supportEventService) sb.append("support_event_service=1\n");
        if (supportAdas) sb.append("support_adas=1\n");
        sb.append("support_obd=").append(supportObd).append('\n');
        sb.append("language=").append(language).append('\n');
        if (supportNightvision) sb.append("support_nightvision=1\n");
        int[] lp = adasLinepos;
        if (lp != null && lp.length == 2) sb.append("adas_linepos=").append(lp[0]).append(',').append(lp[1]).append('\n');
        if (videomode != null && videomode.contains("@")) sb.append("videomode=").append(videomode).append('\n');
        if (supportH265) sb.append("support_h265=1\n");
        sb.append("event_folder=").append(eventFolder).append('\n');
        return sb.toString();
    }

    /** The key=value text of the 307 login (keys transferlist reads, MS:1565-1640). */
    String listInfoText(String ver) {
        StringBuilder sb = new StringBuilder();
        sb.append("ver=").append(ver).append('\n');
        sb.append("model=").append(model).append('\n');
        sb.append("maxch=").append(cameras).append('\n');
        sb.append("changepwd=").append("000000".equals(password) ? 0 : 1).append('\n');
        sb.append("accept_client=").append(acceptClient).append('\n');
        if (fwprefix != null && !fwprefix.isEmpty()) sb.append("fwprefix=").append(fwprefix).append('\n');
        if (supportEventService) sb.append("support_event_service=1\n");
        sb.append("language=").append(language).append('\n');
        if (supportAdas) sb.append("support_adas=1\n");
        sb.append("support_obd=").append(supportObd).append('\n');
        if (supportNightvision) sb.append("support_nightvision=1\n");
        return sb.toString();
    }

    /** The settings text of 309/313: the map plus ver, max_ch, fwprefix and videomode from the fields. */
    String settingsText(String ver) {
        StringBuilder sb = new StringBuilder();
        synchronized (settings) {
            for (Map.Entry<String, String> e : settings.entrySet()) {
                String k = e.getKey();
                if (k.equals("ver") || k.equals("max_ch") || k.equals("fwprefix") || k.equals("videomode")) continue;
                sb.append(k).append('=').append(e.getValue()).append('\n');
            }
        }
        sb.append("max_ch=").append(cameras).append('\n');
        sb.append("ver=").append(ver).append('\n');
        if (fwprefix != null && !fwprefix.isEmpty()) sb.append("fwprefix=").append(fwprefix).append('\n');
        if (videomode != null && videomode.contains("@")) sb.append("videomode=").append(videomode).append('\n');
        return sb.toString();
    }

    /** Whether the client sends its frame rate after the login text (ver >= 1.0.3, ext ignored). */
    static boolean sendsFrameRate(String ver) {
        int[] v = Wire.version(ver);
        if (v == null) return false;
        v[3] = 0;
        return Wire.compareVersions(v, new int[] {1, 0, 3, 0}) >= 0;
    }

    /**
     * Verdict on a 306 upload request: -10 wrong model (neither fwprefix nor model), -20 older than
     * the running firmware (or no a.b.c.d version), else 0. The client maps -10/-20/-30 to "version
     * fail" (MS:316-320, app code 201).
     */
    int firmwareVerdict(String version, String forModel) {
        boolean modelOk = forModel != null && (forModel.equalsIgnoreCase(fwprefix) || forModel.equalsIgnoreCase(model));
        if (!modelOk) return -10;
        int[] nv = Wire.version(version);
        int[] cv = Wire.version(firmwareVersion);
        if (nv == null) return -20;
        if (cv != null && Wire.compareVersions(nv, cv) < 0) return -20;
        return 0;
    }

    // ---------------------------------------------------------------- frames

    /** Body length of every computed frame. */
    public static final int BODY_LENGTH = 64;

    /** Colour (0xAARRGGBB) the decoder stand-in paints for a playback frame. */
    public static int frameColor(int recordingIndex, int channel, int frame) {
        int r = (0x40 + recordingIndex * 16) & 0xff;
        int g = channel == 0 ? 0x20 : 0xC0;
        int b = frame & 0xff;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Colour (0xAARRGGBB) the decoder stand-in paints for a live frame (counter = frames sent on that channel before it). */
    public static int liveFrameColor(int channel, int counter) {
        int g = channel == 0 ? 0x20 : 0xC0;
        return 0xFF000000 | 0x10 << 16 | g << 8 | (counter & 0xff);
    }

    /** Body of a playback frame: R,G,B of frameColor, then filler computed from the same inputs. */
    public static byte[] frameBody(int recordingIndex, int channel, int frame) {
        return body(frameColor(recordingIndex, channel, frame), frame, channel);
    }

    /** Payload of a live frame (after the 32-byte VIDEO_FRAME_HDR). */
    public static byte[] liveFrameBody(int channel, int counter) {
        return body(liveFrameColor(channel, counter), counter, channel);
    }

    private static byte[] body(int argb, int n, int channel) {
        byte[] b = new byte[BODY_LENGTH];
        b[0] = (byte) (argb >> 16);
        b[1] = (byte) (argb >> 8);
        b[2] = (byte) argb;
        b[3] = (byte) (n >> 8);
        b[4] = (byte) channel;
        for (int i = 5; i < b.length; i++) b[i] = (byte) (i * 7 + n);
        return b;
    }

    /** A tiny 8x4 24-bit BMP in one colour (the 307 picture). */
    static byte[] smallBitmap(int r, int g, int b) {
        int w = 8, h = 4, row = w * 3, size = 54 + row * h;
        byte[] p = new byte[size];
        p[0] = 'B';
        p[1] = 'M';
        Wire.putLE(p, 2, size);
        Wire.putLE(p, 10, 54);
        Wire.putLE(p, 14, 40);
        Wire.putLE(p, 18, w);
        Wire.putLE(p, 22, h);
        p[26] = 1;
        p[28] = 24;
        Wire.putLE(p, 34, row * h);
        for (int i = 54; i < size; i += 3) {
            p[i] = (byte) b;
            p[i + 1] = (byte) g;
            p[i + 2] = (byte) r;
        }
        return p;
    }

    // ---------------------------------------------------------------- manual use

    /** Runs the stand-in on the given port (default 9091; stream port +1) until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9091;
        Dashcam cam = new Dashcam();
        cam.addRecording(0, "2024-01-15 10:20:30", 300, 300);
        cam.addRecording(2, "2024-01-15 10:25:00", 300, 300);
        cam.addRecording(1, "2024-01-16 08:00:00", 450, 450);
        cam.addRecording(8, "2024-01-16 21:10:05", 150);
        int p = cam.start(port);
        System.out.println("dashcam stand-in: manager 127.0.0.1:" + p + ", stream 127.0.0.1:" + (p + 1)
                + ", password " + cam.password + ", firmware " + cam.firmwareVersion);
        Thread.currentThread().join();
    }
}
