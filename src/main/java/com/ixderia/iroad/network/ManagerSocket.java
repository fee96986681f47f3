/*
 * Runs a binary request and response protocol over the SocketClient connection to log in to a
 * device, read and write its settings, upload firmware, list and play back recordings and query
 * OBD data. Each connect method opens the link and runs a login step: read a sync packet, send a
 * response code that picks the service, send credentials, then read a status packet. A transfer
 * step then reads length-prefixed key=value text and sends the length back as an acknowledgement.
 * Parsed results go into the DataManager singleton and the info objects passed in. The other bb_
 * and OBD_ methods each issue one request on the open link. The inner playback thread fills a
 * shared frame queue, steered by volatile flags that UI-facing setters raise.
 */
package com.ixderia.iroad.network;

import android.os.SystemClock;

import com.ixderia.iroad.ArrayAdapters;
import com.ixderia.iroad.DataManager;
import com.ixderia.iroad.DataManagerStructure;
import com.ixderia.iroad.Globals;
import com.ixderia.iroad.LOGS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

/**
 * Builds on SocketClient for connection, recvBinary, sendBinary, recvText, splitKey, inputStream
 * and outputStream. One instance holds one link, so every method and the playback thread read and
 * write the same stream. Only sendPingCommand takes a lock.
 */
public class ManagerSocket extends SocketClient implements Protocol, Globals {

    private final String CLASS_NAME = "ManagerSocket.class";
    private final int FRAME_BLOCK = 30;

    /**
     * Holds the address and credentials for connection, plus the NspcObj whose flags (run flag,
     * selected channel, channel flags) are shared with the playback thread.
     */
    private Protocol.DVRPC dvrPC;
    /**
     * The singleton is captured once. Parsed settings, version, rear camera, frame rate, queue
     * levels and OBD results are read from or written to it.
     */
    private DataManager dataManager = DataManager.getInstance();
    /**
     * Created lazily by playback_start and set back to null by playback_stop, so each start after
     * a stop gets a fresh Thread object.
     */
    private PlayBackStreamThread pbthread;

    /**
     * Reuses the caller's DVRPC as is. Its parameters must already be filled in before connection
     * is called.
     */
    public ManagerSocket(Protocol.DVRPC dvrPC){

        this.dvrPC = dvrPC;

    }

    boolean isthreadrunning;

    /**
     * Builds a new DVRPC from the four strings. The port is stored as text and converted, if at
     * all, by the connection code.
     */
    public ManagerSocket(String ip, String port, String id, String passwd){

        this.dvrPC = new Protocol.DVRPC();

        dvrPC.getParam().setIpaddr(ip);
        dvrPC.getParam().setPort(port);
        dvrPC.getParam().setUserid(id);
        dvrPC.getParam().setPasswd(passwd);
    }

    /**
     * Shared receive buffer for the login steps, which read a SYNCPK into it and then parse it.
     * transferupdate, getsetup, transferpass, transferlist and transfer replace it with a 4-byte
     * array that stays in place for later calls.
     */
    private byte[] recvData = new byte[8012];

    /**
     * The recording chosen by bb_SetRecSelect. bb_SelectRecList sends bbfid and bbeid, and
     * bb_GetRecMaxCh reports bbmaxch.
     */
    private int bbfid;
    private int bbeid;
    private int bbmaxch;

    /**
     * Set to 1 by playback_start. Only set_is_playback changes it back.
     */
    private int is_playback = 0;
    /**
     * Seek request. set_frame_index raises it, and so does the playback thread after a failed
     * 4-byte read. The thread clears it when it sends the seek. While it is set, incoming frames
     * are dropped instead of queued.
     */
    private volatile boolean changeDateTime = false;
    /**
     * When set together with a seek, the thread uses play mode 4 and then waits for the end of the
     * recording (wait_recv_end 3).
     */
    private boolean backup;
    private int changeTime; // seek position in percent of the total frames
    /**
     * When true at the next seek, the thread does not seek. It pauses, waits for the stream's end
     * marker and then reselects the recording from bbfid and bbeid.
     */
    private boolean file_change;

    /**
     * mtotal_frame is the frame count returned by bb_SelectRecList. mframe_index is the number
     * that came with the most recent frame, or the end position after an end marker.
     */
    private int mtotal_frame;
    private int mframe_index;
    /**
     * Recording entries in device order. bb_GetFirstRecList rebuilds the list and
     * bb_GetNextRecList appends to it. The bb_GetRec accessors index it directly.
     */
    ArrayList<BBRecList> arbrl = new ArrayList<BBRecList>();

    /**
     * Appended as the last field of every record list and select query. If setGetListEvent was
     * never called, string concatenation appends the text "null".
     */
    private String normal_event;
    /**
     * Stops the thread from reading the stream while it sleeps in 100 ms steps. It clears itself
     * once the frame queue holds more entries than stop_queuesize.
     */
    volatile boolean pause_thread;
    /**
     * Read at the top of each loop pass. When set, the thread clears the shared run flag, and the
     * loop then ends.
     */
    volatile boolean stop_thread;
    /**
     * Set by the thread when a backup play (mode 4) reaches its end marker. setAviDialog clears
     * it.
     */
    private boolean avi_dialog_popup;
    /**
     * Lets another thread ask for the frame queue to be emptied. The playback thread clears the
     * queue at the start of its next pass.
     */
    private boolean queue_reset;
    private boolean saveStop;
    /**
     * Queue size recorded when the thread pauses itself. Reading resumes only after the queue
     * grows past this size.
     */
    private int stop_queuesize;

    /**
     * Progress counters for transferupdate. send_byte grows by 1024 per chunk, and total_byte is
     * the file length.
     */
    private int send_byte;
    private int total_byte;
    private boolean RecStart = false;

    public void setAviDialog() {
        avi_dialog_popup = false;
    }

    public boolean getAviDialog() {
        return avi_dialog_popup;
    }

    /**
     * Same effect as set_playstop(true). The thread stops reading until the queue grows past
     * stop_queuesize.
     */
    public void saveFinish() {
        pause_thread = true;
    }

    public void clearLiveQueue() {
        queue_reset = true;
    }

    public void setFileChange(boolean file_change){
        this.file_change = file_change;
    }

    public int get_is_playback() {
        return is_playback;
    }

    public void set_is_playback(int playback) {
        is_playback = playback;
    }

    public boolean get_changetime() {
        return changeDateTime;
    }

    /**
     * true pauses the stream reading loop and false lets it continue. The thread itself also sets
     * and clears this flag.
     */
    public void set_playstop(boolean playstop) {
        pause_thread = playstop;
    }

    public boolean get_playstop() {
        return pause_thread;
    }

    /**
     * Playback command for the thread. 0 asks to pause, 1 to resume, 3 to seek to the current
     * frame and resume. The thread resets each of these to 2 (idle) once handled, and uses 4
     * internally.
     */
    volatile int user_pause;

    public void set_playpause(int playpause) {
        user_pause = playpause;
    }

    /**
     * The text given here is sent as the last field of the list and select queries.
     */
    public void setGetListEvent(String event) {
        normal_event = event;
    }

    public void setRecStart(boolean start) {
        RecStart = start;
    }

    public boolean getRecStart() {
        return RecStart;
    }

    /**
     * Upload progress in percent, computed as send_byte divided by one hundredth of total_byte in
     * integer arithmetic. For example, 51200 sent of 204800 gives 51200 / 2048 = 25. It is 0
     * before the first chunk.
     */
    public int getSendByte() {
        if (total_byte == 0 || send_byte == 0)
            return 0;
        return (send_byte / (total_byte / 100));
    }

    /**
     * Connects, logs in and reads the device description into bblist. Returns 0 when the NspcObj
     * is marked logged in. Failures: -1 (connection), -2 (status read failed), -30, -50, -80
     * (device status), -4 (other login error), -5 (transfer), -6 (no input stream).
     */
    public int connect(ArrayAdapters.BBListInfo bblist) {
        int passValue;
        if(connection(dvrPC, CONNECTION_MANAGER_SOCKET) < 0) {
            LOGS.e(CLASS_NAME, "connect return -1");
            return -1;
        }
        if(inputStream != null) {

            // login's -3 becomes -2, while -30 is returned as is. -50 leads to one retry through
            // connectpassEx, and any other failure gives -4 or -80.
            int loginValue = login(bblist.ver);
            if(loginValue < 0) {
                LOGS.e(CLASS_NAME, "connect return -4 (loginValue : " + Integer.toString(loginValue) + ")");

                if (loginValue == -3)
                    return -2;
                if (loginValue == -30)
                    return -30;
                if (loginValue == -50) {
                    // reset the login count and log in again
                    disconnection();
                    // connectpassEx opens its own connection, so the current link is closed before
                    // it and its link is closed after it. A failure there ends the attempt with
                    // -50.
                    int val = connectpassEx();
                    disconnection();
                    if (val < 0)
                        return -50;

                    // Second connection and login after the retry. The same code mapping applies,
                    // and -50 or -80 from this login is now final.
                    if(connection(dvrPC, CONNECTION_MANAGER_SOCKET) < 0) {
                        LOGS.e(CLASS_NAME, "connect return -1");
                        return -1;
                    }
                    if (inputStream == null)
                        return -6;

                    loginValue = login(bblist.ver);
                    if (loginValue < 0) {
                        if (loginValue == -3)
                            return -2;
                        if (loginValue == -30)
                            return -30;
                        if (loginValue == -50)
                            return -50;
                        if (loginValue == -80)
                            return -80;
                        return -4;
                    }
                } else {
                    if (loginValue == -80) {
                        return -80;
                    }
                    return -4;
                }
            }
            // Reads the device's key=value description and acknowledges it. Only after this
            // succeeds is the logged-in status set.
            passValue = transfer(bblist);
            if(passValue < 0) {
                LOGS.e(CLASS_NAME, "connect return -5 (transferValue : " + Integer.toString(passValue) + ")");
                return -5;
            }
            // Marks the shared status as logged in. Other code can test this through NspcObj.
            dvrPC.getNspcObj().setStat(DVRPC_STAT_LOGINED);
        } else
            return -6;
        return 0;
    }

    /**
     * Resets the progress counter, then connects, logs in with the update code and uploads the
     * firmware file. Returns 0 on success, -30 for a refusal reported by the device, -5 for any
     * other transfer failure, -4 for a login failure, and -2 when there is no input stream.
     */
    public int connectupdate(BBUPDATE bbupdate, ArrayAdapters.BBListInfo bblist) {

        int passValue;
        send_byte = 0;
        if(connection(dvrPC, CONNECTION_MANAGER_SOCKET) < 0) {
            LOGS.e(CLASS_NAME, "connect return -1");
            return -1;
        }
        if(inputStream != null) {

            int loginValue = loginupdate(bblist);
            if(loginValue < 0) {
                LOGS.e(CLASS_NAME, "connect return -4 (loginValue : " + Integer.toString(loginValue) + ")");
                return -4;
            } passValue = transferupdate(bbupdate);
            if(passValue < 0) {
                LOGS.e(CLASS_NAME, "connect return -5 (transferValue : " + Integer.toString(passValue) + ")");
                if (passValue == -30)
                    return -30;
                return -5;
            }
        } else {
            return -2;
        }
        return 0;
    }

    /**
     * Reads the device's sync packet, answers with the firmware update code without sending
     * credentials, then reads the status packet.
     */
    private int loginupdate(ArrayAdapters.BBListInfo bblist) {

        int recvValue;
        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -1 (" + Integer.toString(recvValue) + ")");
            return -1;
        }
        if (sendResponseCode(DVRP_BB_FW_UPDATE) < 0) {
            LOGS.e(CLASS_NAME, "login return -1");
            return -2;
        }

        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        SYNCPK sync = new SYNCPK(recvData);

        // The status param is checked before the read result. -30, -50 and -80 are returned first,
        // and -3 applies only when none of them matched and the read failed.
        if (sync.getParam() == -30) {
            return -30;
        }else if (sync.getParam() == -50) {
            return -50;
        }else if (sync.getParam() == -80) {
            return -80;
        }

        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -3");
            return -3;
        }
        return 0;
    }

    /**
     * Upload sequence: send a text header, read a 4-byte status, send the file length and the file
     * in 1024-byte chunks, then read back the device's byte count. Next it sends the companion
     * .txt file with a length prefix and reads back that count. It ends with OK, or with FAIL when
     * a count does not match. Each step has its own negative return code.
     */
    private int transferupdate(BBUPDATE bbupdate) {

        int recvValue, sendLen;
        int total_len;
        int res;
        int val;
        int sendRes;

        recvData = new byte[4];
        // Three lines of key=value text, separated by newlines, naming the version, file name and
        // model.
        String update_str = "version=" + bbupdate.getVersion() + "\nfilename=" + bbupdate.getFilename() +
                "\nmodel=" + bbupdate.getModel();

        sendString(update_str);
        recvValue = recvBinary(recvData, 4, true);
        if (recvValue < 0)
            return -1;

        // A negative reply stops the upload. -10, -20 and -30 are all returned as -30, so
        // connectupdate can report a refusal; any other negative value gives -2.
        val = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
        if (val < 0) {
            if (val == -10 || val == -20 || val == -30)
                return -30;
            return -2;
        }

        File file = null;
        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + APP_GET_ABSOLUTE_PATH + bbupdate.getFilename());
        file = new File(APP_GET_ABSOLUTE_PATH + bbupdate.getFilename());

        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -3;
        }

        // total_len counts down the bytes still to send. sendLen keeps the full size to compare
        // with the count the device returns. The file length is cast to int.
        total_len = sendLen = (int) file.length();
        total_byte = sendLen;
        // 4-byte little-endian length before the data, the same framing as sendString uses for
        // text.
        sendRes = sendBinary(ByteUtil.int2byte(sendLen, ByteUtil.LITTLE_ENDIAN));
        if (sendRes < 0) {
            LOGS.e(CLASS_NAME, "transfer return -2");
            return -4;
        }
        byte[] sendbuf = new byte[1024];

        // Sends whole 1024-byte chunks. For a 2500-byte file, two chunks go here and the remaining
        // 452 bytes go after the loop. For a 2048-byte file, total_len reaches 0 inside the loop,
        // and the rest of the loop body finishes the whole transfer and returns.
        while(total_len - 1024 >= 0) {
            total_len -= 1024;

            try {
                fileInputStream.read(sendbuf, 0, 1024);

                sendRes = sendBinary(sendbuf);
                if (sendRes < 0) {
                    return -5;
                }
                send_byte += 1024;
                // Bytes remain, so the next chunk follows. Only a file whose length is an exact
                // multiple of 1024 falls through to the verification below.
                if (total_len != 0)
                    continue;

                fileInputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
                return -7;
            }

            // The device replies with the number of bytes it received. A mismatch with sendLen is
            // answered with FAIL and returns -11, or -10 if sending FAIL also fails.
            recvValue = recvBinary(recvData, 4, true);
            if (recvValue < 0) {
                return -8;
            }
            val = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
            if (val < 0)
                return -9;
            if (sendLen != val) {
                res = sendResponseCode(DVRP_BB_FAIL);
                if (res < 0)
                    return -10;
                return -11;
            }

            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + APP_GET_ABSOLUTE_PATH + bbupdate.getFilename() + ".txt");
            File filemd5 = null;
            // The companion file has the firmware file name plus ".txt". Its whole content is read
            // into one buffer and sent after a 4-byte length.
            filemd5 = new File(APP_GET_ABSOLUTE_PATH + bbupdate.getFilename() + ".txt");


            FileInputStream fileInputStreammd5 = null;

            try {
                fileInputStreammd5 = new FileInputStream(filemd5);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return -12;
            } int md5sendLen = (int) filemd5.length();
            byte[] sendbufmd5 = new byte[md5sendLen];

            try {
                fileInputStreammd5.read(sendbufmd5);
            } catch (IOException e) {
                e.printStackTrace();
                return -13;
            }

            sendRes = sendBinary(ByteUtil.int2byte(md5sendLen, ByteUtil.LITTLE_ENDIAN));
            if (sendRes < 0) {
                LOGS.e(CLASS_NAME, "transfer return -2");
                return -14;
            }
            sendRes =sendBinary(sendbufmd5);
            if (sendRes < 0) {
                LOGS.e(CLASS_NAME, "transfer return -2");
                return -15;
            } try {
                fileInputStreammd5.close();
            } catch (IOException e) {
                e.printStackTrace();
                return -16;
            }

            recvValue = recvBinary(recvData, 4, true);
            if (recvValue < 0) {
                return -17;
            }
            val = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
            if (val < 0)

                return -18;
            // The device echoes the length of the companion data. Only a matching count earns the
            // final OK.
            if (md5sendLen != val) {
                res = sendResponseCode(DVRP_BB_FAIL);
                if (res < 0)
                    return -19;
                return -20;
            }
            res = sendResponseCode(DVRP_BB_OK);
            if (res < 0)
                return -21;
            return 0;
        }
        // Tail shorter than 1024 bytes. For a 2500-byte file total_len is 452 here, and a 0-byte
        // file sends an empty buffer.
        byte[] sendbuf2 = new byte[total_len];

        try {
            fileInputStream.read(sendbuf2, 0, total_len);

            sendRes = sendBinary(sendbuf2);
            if (sendRes < 0) {
                return -6;
            }

            // Set to the full length, not increased by the tail size, so getSendByte reports 100
            // once the last piece is sent.
            send_byte = sendLen;

            fileInputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            return -7;
        }

        // Same verification as inside the loop, used whenever the file length is not a multiple of
        // 1024.
        recvValue = recvBinary(recvData, 4, true);
        if (recvValue < 0) {
            return -8;
        }
        val = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
        if (val < 0)
            return -9;
        if (sendLen != val) {
            res = sendResponseCode(DVRP_BB_FAIL);
            if (res < 0)
                return -10;
            return -11;
        }

        LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + APP_GET_ABSOLUTE_PATH + bbupdate.getFilename() + ".txt");
        File filemd5 = null;
        filemd5 = new File(APP_GET_ABSOLUTE_PATH + bbupdate.getFilename() + ".txt");

        FileInputStream fileInputStreammd5 = null;

        try {
            fileInputStreammd5 = new FileInputStream(filemd5);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -12;
        } int md5sendLen = (int) filemd5.length();
        byte[] sendbufmd5 = new byte[md5sendLen];

        try {
            fileInputStreammd5.read(sendbufmd5);
        } catch (IOException e) {
            e.printStackTrace();
            return -13;
        }

        sendRes = sendBinary(ByteUtil.int2byte(md5sendLen, ByteUtil.LITTLE_ENDIAN));
        if (sendRes < 0) {
            LOGS.e(CLASS_NAME, "transfer return -2");
            return -14;
        }
        sendRes =sendBinary(sendbufmd5);
        if (sendRes < 0) {
            LOGS.e(CLASS_NAME, "transfer return -2");
            return -15;
        } try {
            fileInputStreammd5.close();
        } catch (IOException e) {
            e.printStackTrace();
            return -16;
        }

        recvValue = recvBinary(recvData, 4, true);
        if (recvValue < 0) {
            return -17;
        }
        val = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
        if (val < 0)

            return -18;
        if (md5sendLen != val) {
            res = sendResponseCode(DVRP_BB_FAIL);
            if (res < 0)
                return -19;
            return -20;
        }
        res = sendResponseCode(DVRP_BB_OK);
        if (res < 0)
            return -21;


        return 0;
    }

    public String make_update_version(String version) {

        int major = 0, minor = 0, patch = 0, ext = 0;
        int index = 0;
        int des = 0;

        if (version != null && version.length() > 0) {

            des = version.indexOf('.');
            major = Integer.parseInt(version.substring(index, des));

            index = ++des;
            des = version.indexOf('.', index);
            minor = Integer.parseInt(version.substring(index, des));

            index = ++des;
            des = version.indexOf('.', index);
            patch = Integer.parseInt(version.substring(index, des));

            index = ++des;
            ext = Integer.parseInt(version.substring(index));
        }

        String ver = "";
        if (major > 9) {
            ver = major + ".";
        } else {
            ver = "0" + major + ".";
        }
        if (minor > 9) {
            ver = ver + minor + ".";
        } else {
            ver = ver + "0" + minor + ".";
        }
        if (patch > 9) {
            ver = ver + patch + ".";
        } else {
            ver = ver + "0" + patch + ".";
        }
        if (ext > 9) {
            ver = ver + ext;
        } else {
            ver = ver + "0" + ext;
        }

        return ver;

    }

    /**
     * Logs in with the list credentials, then closes the link and runs connectpassEx on a new one.
     * Returns its result (0, -1, -3, -4 or -6). Login status -30, -70 and -80 map to 1, 2 and 3,
     * another login failure gives -4, and no input stream gives -2.
     */
    public int connect_register(BBSEARCHLIST bsl) {

        int passValue;
        if(connection(dvrPC, CONNECTION_MANAGER_SOCKET) < 0) {
            LOGS.e(CLASS_NAME, "connect return -1");
            return -1;
        }
        if(inputStream != null) {

            int loginValue = loginlist();
            if(loginValue < 0) {
                LOGS.e(CLASS_NAME, "connect return -4 (loginValue : " + Integer.toString(loginValue) + ")");
                if (loginValue == -30)
                    return 1;
                if (loginValue == -70)
                    return 2;
                if (loginValue == -80) {
                    return 3;
                }
                return -4;
            }

            disconnection();
            passValue = connectpassEx();
            disconnection();

        } else
            return -2;

        return passValue;
    }
    /**
     * Logs in with the list credentials and reads the device description into bsl, closing the
     * link on every path after the connection opens. Returns 1 when the device reports
     * accept_client=1, and also when login returns -30. -70 and -80 give 2 and 3.
     */
    public int connectlist(BBSEARCHLIST bsl) {

        int passValue;
        if(connection(dvrPC, CONNECTION_MANAGER_SOCKET) < 0) {
            LOGS.e(CLASS_NAME, "connect return -1");
            return -1;
        }
        if(inputStream != null) {

            int loginValue = loginlist();
            if(loginValue < 0) {
                disconnection();
                LOGS.e(CLASS_NAME, "connect return -4 (loginValue : " + Integer.toString(loginValue) + ")");
                if (loginValue == -30)
                    return 1;
                if (loginValue == -70)
                    return 2;
                if (loginValue == -80) {
                    return 3;
                }
                return -4;
            }
            // The link is closed right after the transfer, so the return code checks below no
            // longer need it.
            passValue = transferlist(bsl);
            disconnection();
            if (passValue == 1)
                return 1;
            if(passValue < 0) {
                LOGS.e(CLASS_NAME, "connect return -5 (transferValue : " + Integer.toString(passValue) + ")");
                return -5;
            }

        } else{
            disconnection();
            return -2;
        }
        disconnection();
        return 0;
    }

    /**
     * Logs in with the setup code and reads the current settings into DataManager. Returns 0 on
     * success, -30, -50 or -80 for device status, -4 for other login errors, -5 for a parse or
     * acknowledge failure, and -6 without an input stream.
     */
    public int connectsetup(ArrayAdapters.BBListInfo bblist) {

        int passValue;

        if(connection(dvrPC, CONNECTION_MANAGER_SOCKET) < 0) {
            LOGS.e(CLASS_NAME, "connect return -1");
            return -1;
        }
        if(inputStream != null) {

            int loginValue = loginsetup(bblist.bbPassword, bblist.ver);
            if(loginValue < 0) {
                LOGS.e(CLASS_NAME, "connect return -4 (loginValue : " + Integer.toString(loginValue) + ")");
                if (loginValue == -30)
                    return -30;
                if (loginValue == -50)
                    return -50;
                if (loginValue == -80) {
                    return -80;
                }
                return -4;
            }
            passValue = getsetup(bblist);
            if(passValue < 0) {
                LOGS.e(CLASS_NAME, "connect return -5 (passValue : " + Integer.toString(passValue) + ")");
                return -5;
            }

        } else
            return -6;

        return 0;
    }

    /**
     * compVersion is also true when ver equals 1.2.0. From that version on, SETUP_EX is sent with
     * fixed credentials. Older devices get SETUP with the fixed id and the stored password from
     * bblist.
     */
    private int loginsetup(String pass, VERSION_INFO ver) {

        int recvValue;
        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -1 (" + Integer.toString(recvValue) + ")");
            return -1;
        }

        VERSION_INFO buttonadd_ver = new VERSION_INFO(1, 2, 0, 0);

        if(compVersion(ver, buttonadd_ver)){
            if (sendResponseCode(DVRP_BB_SETUP_EX) < 0) {
                LOGS.e(CLASS_NAME, "login return -1");
                return -2;
            }
            sendString("adim");
            sendString("000000");

        }else {
            if (sendResponseCode(DVRP_BB_SETUP) < 0) {
                LOGS.e(CLASS_NAME, "login return -1");
                return -2;
            }
            String id = "admin";
            String passwd = pass;

            sendString(id);
            sendString(passwd);
        }


        // As in login, the status param is checked before the read result.
        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        SYNCPK sync = new SYNCPK(recvData);

        if (sync.getParam() == -30) {
            return -30;
        }else if (sync.getParam() == -50) {
            return -50;
        }else if (sync.getParam() == -80) {
            return -80;
        }

        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -3");
            return -3;
        }

        return 0;
    }

    /**
     * Reads a length and that much key=value text, fills a new BBSETUP and stores it in
     * DataManager, then sends the length back as an acknowledgement. Returns -1 on a failed read
     * or empty text, -3 on a length of 0 or less, and -2 if the acknowledgement fails.
     */
    private int getsetup(ArrayAdapters.BBListInfo bblist) {

        BBSETUP bsetup = new BBSETUP();
        boolean use_event_buzzer = false;

        recvData = new byte[4];
        int rear_camera = 0;

        if (recvBinary(recvData, 4, true) < 0){
            LOGS.e(CLASS_NAME, "transfer return -1");
            return -1;
        }
        int len	 = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
        int index	 = 0;
        if (len <= 0)
            return -3;

        str = recvText(len);

        if (str != null && str.length() > 0) {

            // Called once before any key is read, so the videomode entries below go into a freshly
            // initialised setup.
            bsetup.init_resolutionframe();

            // Each line is tested against every key name rather than an else-if chain. A line that
            // matches no name is ignored, and a number key with non-numeric text makes parseInt
            // throw out of the method.
            while (!(str == null) && !(str.length() <= 0) && !(splitKey() < 0)) {
                if (key.equalsIgnoreCase("ch0_resolution")){
                    bsetup.set_resolution(0, Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("ch1_resolution")){
                    bsetup.set_resolution(1, Integer.parseInt(cont));
                }
                if(key.equalsIgnoreCase("ch0_normal_frame")){
                    bsetup.set_normal_frame(0, Integer.parseInt(cont));
                }
                if(key.equalsIgnoreCase("ch1_normal_frame")){
                    bsetup.set_normal_frame(1, Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("ch0_event_frame")){
                    bsetup.set_event_frame(0, Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("ch1_event_frame")){
                    bsetup.set_event_frame(1, Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("ch0_adjust_brightness")){
                    bsetup.set_brightness(0, Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("ch1_adjust_brightness")){
                    bsetup.set_brightness(1, Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("audio_input")){
                    bsetup.set_audio_input(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("recycle")){
                    bsetup.set_recycle(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("use_event_buzzer")){
                    // Remembers that the device sent the buzzer key. Without it, the buzzer is set
                    // to -1 after the loop.
                    use_event_buzzer = true;
                    bsetup.set_buzzer(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("gmt")){
                    bsetup.set_gmt(Integer.parseInt(cont));
                }
                // "summertime_idx" is matched here and again further down. Both setters receive
                // the same value, and setsetup sends back the one the time-zone list edits.
                if (key.equalsIgnoreCase("gmt_new")){
                    bsetup.set_gmtNew(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("summertime_idx")){
                    bsetup.set_gmtSummertimeIDX(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("auto_reboot")){
                    bsetup.set_auto_reboot(cont);
                }
                if (key.equalsIgnoreCase("speaker")){
                    bsetup.set_speaker(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("event_filter_emergency")){
                    bsetup.set_eventfilter_emergency(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("event_filter_impact")){
                    bsetup.set_eventfilter_impact(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("event_filter_parking")){
                    bsetup.set_eventfilter_parking(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("event_filter_motion")){
                    bsetup.set_eventfilter_motion(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("post_alarm")) {
                    bsetup.set_post_alarm(Integer.parseInt(cont));
                }
                // The device's scale is mirrored: 0 and 2 swap places, and 1 or any other value
                // stays as is. A device value of 0 is stored as 2. setsetup applies the same swap
                // before sending.
                if (key.equalsIgnoreCase("parking_sensitivity")){
                    int temp = Integer.parseInt(cont);
                    if (temp == 0) temp = 2;
                    else if (temp == 2) temp = 0;
                    bsetup.set_parking_sensitivity(temp);
                }
                if (key.equalsIgnoreCase("gsensor_sensitivity")){
                    int temp = Integer.parseInt(cont);
                    if (temp == 0) temp = 2;
                    else if (temp == 2) temp = 0;
                    bsetup.set_gsensor_sensitivity(temp);
                }
                if (key.equalsIgnoreCase("event_capacity")){
                    bsetup.set_event_capacity(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("car_info")) {
                    bsetup.set_car_info(cont);
                }
                if (key.equalsIgnoreCase("driver_info")) {
                    bsetup.set_driver_info(cont);
                }
                if (key.equalsIgnoreCase("serial_info")) {
                    bsetup.set_serial_info(cont);
                }
                if (key.equalsIgnoreCase("user_time_set")) {
                    bsetup.set_user_time_set(cont);
                }
                if (key.equalsIgnoreCase("sleep_voltage")) {
                    bsetup.set_sleep_voltage(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("wakeup_voltage")) {
                    bsetup.set_wakeup_voltage(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("use_lbp")) {
                    bsetup.set_use_lbp(Integer.parseInt(cont));
                }
                // A channel count of 2 becomes 1 (rear camera present). A count of 1 and any other
                // value become 0.
                if (key.equalsIgnoreCase("max_ch")) {
                    rear_camera = Integer.parseInt(cont);
                    if (rear_camera == 1 || rear_camera == 2) {
                        rear_camera -= 1;
                    }else
                        rear_camera = 0;
                }
                // The reported version goes both to the list entry and to DataManager, where
                // compVersion checks read it later.
                if (key.equalsIgnoreCase("ver")) {
                    bblist.setVersion(cont);
                    dataManager.setVersion(cont);
                }
                if (key.equalsIgnoreCase("use_summertime")) {
                    bsetup.set_use_summertime(Integer.parseInt(cont));
                }
                // Only the presence of the key matters, not its value.
                if (key.equalsIgnoreCase("fwprefix")) {
                    bsetup.setIsFwprefix(true);
                }
                if (key.equalsIgnoreCase("use_adas")) {
                    bsetup.setUse_adas(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("use_adas_ldws")) {
                    bsetup.setUse_adas_ldws(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("use_adas_fvsa")) {
                    bsetup.setUse_adas_fvsa(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("use_adas_cw")) {
                    bsetup.setUse_adas_cw(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("adas_ldw_sense")) {
                    bsetup.setAdas_ldw_sense(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("adas_fcw_sense")) {
                    bsetup.setAdas_fcw_sense(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("adas_ldSpeed")) {
                    bsetup.setAdas_ldSpeed(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("use_mile")){
                    bsetup.setUse_mile(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("use_nightvision")){
                    bsetup.setUse_nightvision(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("use_mirror")){
                    bsetup.setUse_mirror(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("volume")){
                    bsetup.set_volume(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("voice_guidance")){
                    bsetup.set_voice_guidance(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("security_led")){
                    bsetup.set_security_led(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("high_temperature_shutdown")){
                    bsetup.set_high_temperature_shutdown(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("auto_off")){
                    bsetup.set_auto_off(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("summertime_idx")){
                    bsetup.set_summertime_idx(Integer.parseInt(cont));
                }
                // videomode: "front[,rear]", each camera "res@frame[:res@frame[:res@frame]]"
                if(key.equalsIgnoreCase("videomode")) {
                    String temp = cont;
                    String resolutionframe;
                    String resolution;
                    String frame;
                    // With a comma, the text before it is the front camera and the text after it
                    // is the rear camera. For "a@1:b@2,c@3", channel 0 receives (a,1) then (b,2),
                    // and channel 1 receives (c,3). Up to three ':'-separated entries per camera
                    // are passed on in order, and text after a third ':' is ignored. An entry
                    // without '@' makes substring throw.
                    index = temp.indexOf(',');
                    if (index >= 0) {
                        String front_cam = temp.substring(0, index);
                        String rear_cam = temp.substring(index + 1, temp.length());
                        index = front_cam.indexOf(':');
                        if (index >= 0) {
                            resolutionframe = front_cam.substring(0, index);
                            front_cam = front_cam.substring(index + 1, front_cam.length());
                            index = resolutionframe.indexOf('@');
                            resolution = resolutionframe.substring(0, index);
                            frame = resolutionframe.substring(index + 1, resolutionframe.length());
                            bsetup.set_resolutionframe(0, resolution, frame);
                            index = front_cam.indexOf(':');
                            if (index >= 0) {
                                resolutionframe = front_cam.substring(0, index);
                                front_cam = front_cam.substring(index + 1, front_cam.length());
                                index = resolutionframe.indexOf('@');
                                resolution = resolutionframe.substring(0, index);
                                frame = resolutionframe.substring(index + 1, resolutionframe.length());
                                bsetup.set_resolutionframe(0, resolution, frame);
                                index = front_cam.indexOf(':');
                                if (index >= 0) {
                                    resolutionframe = front_cam.substring(0, index);
                                    index = resolutionframe.indexOf('@');
                                    resolution = resolutionframe.substring(0, index);
                                    frame = resolutionframe.substring(index + 1, resolutionframe.length());
                                    bsetup.set_resolutionframe(0, resolution, frame);
                                } else {
                                    index = front_cam.indexOf('@');
                                    resolution = front_cam.substring(0, index);
                                    frame = front_cam.substring(index + 1, front_cam.length());
                                    bsetup.set_resolutionframe(0, resolution, frame);
                                }
                            } else {
                                index = front_cam.indexOf('@');
                                resolution = front_cam.substring(0, index);
                                frame = front_cam.substring(index + 1, front_cam.length());
                                bsetup.set_resolutionframe(0, resolution, frame);
                            }
                        } else {
                            index = front_cam.indexOf('@');
                            resolution = front_cam.substring(0, index);
                            frame = front_cam.substring(index + 1, front_cam.length());
                            bsetup.set_resolutionframe(0, resolution, frame);
                        }
                        index = rear_cam.indexOf(':');
                        if (index >= 0) {
                            resolutionframe = rear_cam.substring(0, index);
                            rear_cam = rear_cam.substring(index + 1, rear_cam.length());
                            index = resolutionframe.indexOf('@');
                            resolution = resolutionframe.substring(0, index);
                            frame = resolutionframe.substring(index + 1, resolutionframe.length());
                            bsetup.set_resolutionframe(1, resolution, frame);
                            index = rear_cam.indexOf(':');
                            if (index >= 0) {
                                resolutionframe = rear_cam.substring(0, index);
                                rear_cam = rear_cam.substring(index + 1, rear_cam.length());
                                index = resolutionframe.indexOf('@');
                                resolution = resolutionframe.substring(0, index);
                                frame = resolutionframe.substring(index + 1, resolutionframe.length());
                                bsetup.set_resolutionframe(1, resolution, frame);
                                index = rear_cam.indexOf(':');
                                if (index >= 0) {
                                    resolutionframe = rear_cam.substring(0, index);
                                    index = resolutionframe.indexOf('@');
                                    resolution = resolutionframe.substring(0, index);
                                    frame = resolutionframe.substring(index + 1, resolutionframe.length());
                                    bsetup.set_resolutionframe(1, resolution, frame);
                                } else {
                                    index = rear_cam.indexOf('@');
                                    resolution = rear_cam.substring(0, index);
                                    frame = rear_cam.substring(index + 1, rear_cam.length());
                                    bsetup.set_resolutionframe(1, resolution, frame);
                                }
                            } else {
                                index = rear_cam.indexOf('@');
                                resolution = rear_cam.substring(0, index);
                                frame = rear_cam.substring(index + 1, rear_cam.length());
                                bsetup.set_resolutionframe(1, resolution, frame);
                            }
                        } else {
                            index = rear_cam.indexOf('@');
                            resolution = rear_cam.substring(0, index);
                            frame = rear_cam.substring(index + 1, rear_cam.length());
                            bsetup.set_resolutionframe(1, resolution, frame);
                        }
                    } else {
                        // Without a comma, all entries belong to channel 0, parsed the same way as
                        // the front camera above.
                        index = temp.indexOf(':');
                        if (index >= 0) {
                            resolutionframe = temp.substring(0, index);
                            temp = temp.substring(index + 1, temp.length());
                            index = resolutionframe.indexOf('@');
                            resolution = resolutionframe.substring(0, index);
                            frame = resolutionframe.substring(index + 1, resolutionframe.length());
                            bsetup.set_resolutionframe(0, resolution, frame);
                            index = temp.indexOf(':');
                            if (index >= 0) {
                                resolutionframe = temp.substring(0, index);
                                temp = temp.substring(index + 1, temp.length());
                                index = resolutionframe.indexOf('@');
                                resolution = resolutionframe.substring(0, index);
                                frame = resolutionframe.substring(index + 1, resolutionframe.length());
                                bsetup.set_resolutionframe(0, resolution, frame);
                                index = temp.indexOf(':');
                                if (index >= 0) {
                                    resolutionframe = temp.substring(0, index);
                                    index = resolutionframe.indexOf('@');
                                    resolution = resolutionframe.substring(0, index);
                                    frame = resolutionframe.substring(index + 1, resolutionframe.length());
                                    bsetup.set_resolutionframe(0, resolution, frame);
                                } else {
                                    index = temp.indexOf('@');
                                    resolution = temp.substring(0, index);
                                    frame = temp.substring(index + 1, temp.length());
                                    bsetup.set_resolutionframe(0, resolution, frame);
                                }
                            } else {
                                index = temp.indexOf('@');
                                resolution = temp.substring(0, index);
                                frame = temp.substring(index + 1, temp.length());
                                bsetup.set_resolutionframe(0, resolution, frame);
                            }
                        } else {
                            index = temp.indexOf('@');
                            resolution = temp.substring(0, index);
                            frame = temp.substring(index + 1, temp.length());
                            bsetup.set_resolutionframe(0, resolution, frame);
                        }
                    }
                }

            }
            // -1 marks a device that did not report the buzzer. setsetup then leaves the buzzer
            // key out.
            if (!use_event_buzzer)
                bsetup.set_buzzer(-1);

        }else {
            return -1;
        }

        // Reached only when the text was non-empty. rear_camera stays 0 if no max_ch key arrived.
        dataManager.set_rear_camera(rear_camera);

        dataManager.setBBSetup(bsetup);
        // The received length is sent back as the acknowledgement, the same handshake used by
        // transfer, transferlist and transferpass.
        if (sendBinary(ByteUtil.int2byte(len, ByteUtil.LITTLE_ENDIAN)) < 0) {
            LOGS.e(CLASS_NAME, "transfer return -2");
            return -2;
        }
        return 0;
    }

    /**
     * Sends the whole setting set as newline-separated key=value text through a SET_CONFIG request
     * on a logged-in link. Returns -1 if the request fails or the device answers negatively, -3 if
     * the reply cannot be read, -4 if the final OK cannot be sent, and 0 otherwise.
     */
    public int setsetup(BBSETUP bsetup, int max_ch) {

        int recvValue;
        // Reverses the swap from getsetup, so a stored 2 goes back to the device as 0 and 1 is
        // unchanged.
        int parking_sensitivity = bsetup.get_parking_sensitivity();
        if (parking_sensitivity == 0)
            parking_sensitivity = 2;
        else if (parking_sensitivity == 2)
            parking_sensitivity = 0;

        int gsensor_sensitivity = bsetup.get_gsensor_sensitivity();
        if (gsensor_sensitivity == 0)
            gsensor_sensitivity = 2;
        else if (gsensor_sensitivity == 2)
            gsensor_sensitivity = 0;


        String sendbuf;

        // A single-channel device gets only the ch0 keys. Any other max_ch value sends ch0 and ch1
        // for resolution, frames and brightness.
        if (max_ch == 1) {

            sendbuf =
                    "ch0_resolution=" + bsetup.get_resolution(0) +
                    "\nch0_normal_frame=" + bsetup.get_normal_frame(0) +
                    "\nch0_event_frame=" + bsetup.get_event_frame(0) +
                    "\nch0_adjust_brightness=" + bsetup.get_brightness(0) +
                    "\naudio_input=" + bsetup.get_audio_input() +
                    "\nrecycle=" + bsetup.get_recycle() +
                    "\ngmt_new=" + bsetup.get_gmtNew() +
                    "\nsummertime_idx=" + bsetup.get_gmtSummertimeIDX() +
                    "\ngmt=" + bsetup.get_gmt() +
                    "\nauto_reboot=" + bsetup.get_auto_reboot() +
                    "\nspeaker=" + bsetup.get_speaker() +
                    "\nevent_filter_emergency=" + bsetup.get_eventfilter_emergency() +
                    "\nevent_filter_impact=" + bsetup.get_eventfilter_impact() +
                    "\nevent_filter_parking=" + bsetup.get_eventfilter_parking() +
                    "\nevent_filter_motion=" + bsetup.get_eventfilter_motion() +
                    "\npost_alarm=" + bsetup.get_post_alarm() +
                    "\nparking_sensitivity=" + parking_sensitivity +
                    "\ngsensor_sensitivity=" + gsensor_sensitivity +
                    "\nevent_capacity=" + bsetup.get_event_capacity() +
                    "\ncar_info=" + bsetup.get_car_info() +
                    "\ndriver_info=" + bsetup.get_driver_info() +
                    "\nserial_info=" + bsetup.get_serial_info() +
                    "\nuser_time_set=" + bsetup.get_user_time_set() +
                    "\nuse_summertime=" + bsetup.get_use_summertime() +
                    "\nsleep_voltage=" + bsetup.get_sleep_voltage() +
                    "\nwakeup_voltage=" + bsetup.get_wakeup_voltage() +
                    "\nuse_lbp=" + bsetup.get_use_lbp() +
                    "\nuse_adas=" + bsetup.getUse_adas() +
                    "\nuse_adas_ldws=" + bsetup.getUse_adas_ldws() +
                    "\nuse_adas_fvsa=" + bsetup.getUse_adas_fvsa() +
                    "\nuse_adas_cw=" + bsetup.getUse_adas_cw() +
                    "\nadas_ldw_sense=" + bsetup.getAdas_ldw_sense() +
                    "\nadas_fcw_sense=" + bsetup.getAdas_fcw_sense() +
                    "\nadas_ldSpeed=" + bsetup.getAdas_ldSpeed() +
                    "\nuse_mile=" + bsetup.getUse_mile() +
                    "\nuse_nightvision=" + bsetup.getUse_nightvision() +
                    "\nuse_mirror=" + bsetup.getUse_mirror() +
                    "\nvolume=" + bsetup.get_volume() +
                    "\nvoice_guidance=" + bsetup.get_voice_guidance() +
                    "\nsecurity_led=" + bsetup.get_security_led() +
                    "\nhigh_temperature_shutdown=" + bsetup.get_high_temperature_shutdown() +
                    "\nauto_off=" + bsetup.get_auto_off();

            // the buzzer key is only sent when the device reported it
            if (bsetup.get_buzzer() >= 0)
                sendbuf += "\nuse_event_buzzer=" + bsetup.get_buzzer();

        } else {

            sendbuf =
                        "ch0_resolution=" + bsetup.get_resolution(0) +
                        "\nch1_resolution=" + bsetup.get_resolution(1) +
                        "\nch0_normal_frame=" + bsetup.get_normal_frame(0) +
                        "\nch1_normal_frame=" + bsetup.get_normal_frame(1) +
                        "\nch0_event_frame=" + bsetup.get_event_frame(0) +
                        "\nch1_event_frame=" + bsetup.get_event_frame(1) +
                        "\nch0_adjust_brightness=" + bsetup.get_brightness(0) +
                        "\nch1_adjust_brightness=" + bsetup.get_brightness(1) +
                        "\naudio_input=" + bsetup.get_audio_input() +
                        "\nrecycle=" + bsetup.get_recycle() +
                        "\ngmt_new=" + bsetup.get_gmtNew() +
                        "\nsummertime_idx=" + bsetup.get_gmtSummertimeIDX() +
                        "\ngmt=" + bsetup.get_gmt() +
                        "\nauto_reboot=" + bsetup.get_auto_reboot() +
                        "\nspeaker=" + bsetup.get_speaker() +
                        "\nevent_filter_emergency=" + bsetup.get_eventfilter_emergency() +
                        "\nevent_filter_impact=" + bsetup.get_eventfilter_impact() +
                        "\nevent_filter_parking=" + bsetup.get_eventfilter_parking() +
                        "\nevent_filter_motion=" + bsetup.get_eventfilter_motion() +
                        "\npost_alarm=" + bsetup.get_post_alarm() +
                        "\nparking_sensitivity=" + parking_sensitivity +
                        "\ngsensor_sensitivity=" + gsensor_sensitivity +
                        "\nevent_capacity=" + bsetup.get_event_capacity() +
                        "\ncar_info=" + bsetup.get_car_info() +
                        "\ndriver_info=" + bsetup.get_driver_info() +
                        "\nserial_info=" + bsetup.get_serial_info() +
                        "\nuser_time_set=" + bsetup.get_user_time_set() +
                        "\nuse_summertime=" + bsetup.get_use_summertime() +
                        "\nsleep_voltage=" + bsetup.get_sleep_voltage() +
                        "\nwakeup_voltage=" + bsetup.get_wakeup_voltage() +
                        "\nuse_lbp=" + bsetup.get_use_lbp() +
                        "\nuse_adas=" + bsetup.getUse_adas() +
                        "\nuse_adas_ldws=" + bsetup.getUse_adas_ldws() +
                        "\nuse_adas_fvsa=" + bsetup.getUse_adas_fvsa() +
                        "\nuse_adas_cw=" + bsetup.getUse_adas_cw() +
                        "\nadas_ldw_sense=" + bsetup.getAdas_ldw_sense() +
                        "\nadas_fcw_sense=" + bsetup.getAdas_fcw_sense() +
                        "\nadas_ldSpeed=" + bsetup.getAdas_ldSpeed() +
                        "\nuse_mile=" + bsetup.getUse_mile() +
                        "\nuse_nightvision=" + bsetup.getUse_nightvision() +
                        "\nuse_mirror=" + bsetup.getUse_mirror() +
                        "\nvolume=" + bsetup.get_volume() +
                        "\nvoice_guidance=" + bsetup.get_voice_guidance() +
                        "\nsecurity_led=" + bsetup.get_security_led() +
                        "\nhigh_temperature_shutdown=" + bsetup.get_high_temperature_shutdown() +
                        "\nauto_off=" + bsetup.get_auto_off();

            // the buzzer key is only sent when the device reported it
            if (bsetup.get_buzzer() >= 0)
                sendbuf += "\nuse_event_buzzer=" + bsetup.get_buzzer();

        }

        // sendRequest returns the device's param, so a negative answer is treated the same as a
        // send or read failure.
        if(sendRequest(DVRP_BB_SET_CONFIG, 0) < 0)
            return -1;
        sendString(sendbuf);

        byte[] buf = new byte[4];
        recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -3;

        // The reply value is read but then overwritten. Only a failed read changes the result.
        int res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);

        res = sendResponseCode(DVRP_BB_OK);
        if (res < 0)
            return -4;

        return 0;
    }

    /**
     * Logs in with the connection check code only, to test whether the device accepts a session.
     * Returns 0, -30, -50 or -80 for device status, -4 for other login errors, -1 when there is no
     * connection, and -6 when there is no input stream.
     */
    public int connectcheck(ArrayAdapters.BBListInfo bblist) {

        if(connection(dvrPC, CONNECTION_MANAGER_SOCKET) < 0) {
            LOGS.e(CLASS_NAME, "connect return -1");
            return -1;
        }
        if(inputStream != null) {

            int loginValue = logincheck(bblist.bbPassword, bblist.ver);
            if(loginValue < 0) {
                LOGS.e(CLASS_NAME, "connect return -4 (loginValue : " + Integer.toString(loginValue) + ")");
                if (loginValue == -30)
                    return -30;
                if (loginValue == -50)
                    return -50;
                if (loginValue == -80)
                    return -80;
                return -4;
            }

        } else
            return -6;

        return 0;
    }

    /**
     * Same packet order as loginupdate, with CONNECT_CHECK as the service code and no credentials.
     */
    private int logincheck(String pass, VERSION_INFO ver) {

        int recvValue;
        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -1 (" + Integer.toString(recvValue) + ")");
            return -1;
        }
        if (sendResponseCode(DVRP_BB_CONNECT_CHECK) < 0) {
            LOGS.e(CLASS_NAME, "login return -1");
            return -2;
        }

        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        SYNCPK sync = new SYNCPK(recvData);

        if (sync.getParam() == -30) {
            return -30;
        }else if (sync.getParam() == -50) {
            return -50;
        }else if (sync.getParam() == -80) {
            return -80;
        }

        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -3");
            return -3;
        }

        return 0;
    }

    /**
     * Logs in with the register code and then sends the new password. loginpass's -3 (status read
     * failed) is passed through, while other login failures give -4 and a failed change gives -5.
     */
    public int connectpass(int old_pass_change, String old_pass, String new_pass) {

        int passValue;
        if(connection(dvrPC, CONNECTION_MANAGER_SOCKET) < 0) {
            LOGS.e(CLASS_NAME, "connect return -1");
            return -1;
        }
        if(inputStream != null) {

            int loginValue = loginpass(old_pass_change, old_pass);
            if(loginValue < 0) {
                if (loginValue == -3) {
                    return -3;
                }
                LOGS.e(CLASS_NAME, "connect return -4 (loginValue : " + Integer.toString(loginValue) + ")");
                return -4;
            } passValue = changepass(new_pass);
            if(passValue < 0) {
                LOGS.e(CLASS_NAME, "connect return -5 (passValue : " + Integer.toString(passValue) + ")");
                return -5;
            }

        } else
            return -6;

        return 0;
    }

    /**
     * Sends a CHANGE_PASSWD request, then the given text, then reads a 4-byte reply whose value is
     * not checked. transfer reuses this exchange to send the phone's clock text.
     */
    private int changepass(String new_pass) {

        int recvValue;
        int res = sendRequest(DVRP_BB_CHANGE_PASSWD, 0);

        if(res < 0)
            return -1;
        sendString(new_pass);
        recvValue = recvBinary(recvData, 4, true);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -3");
            return -3;
        }
        return 0;

    }

    /**
     * When old_pass_change is 0, a built-in default password is sent. Otherwise old_pass is sent.
     * Only a failed read of the status packet is treated as an error; its param is not inspected.
     */
    private int loginpass(int old_pass_change, String old_pass) {

        int recvValue;
        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -1 (" + Integer.toString(recvValue) + ")");
            return -1;
        }
        if (sendResponseCode(DVRP_BB_REGISTER) < 0) {
            LOGS.e(CLASS_NAME, "login return -1");
            return -2;
        }
        String id = "admin";
        String passwd;
        if (old_pass_change == 0){
            passwd = "1619";
        }else
            passwd = old_pass;

        sendString(id);
        sendString(passwd);

        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -3");
            return -3;
        }
        return 0;
    }

    /**
     * Reads a length and key=value text, stores the rear camera flag from maxch, and sends the
     * length back. Returns -1 when the read fails or the text is empty, and -2 when the
     * acknowledgement fails.
     */
    private int transferpass() {

        recvData = new byte[4];
        int rear_camera = 0;

        if (recvBinary(recvData, 4, true) < 0) {
            LOGS.e(CLASS_NAME, "transfer return -1");
            return -1;
        }
        int len	 = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);


        str = recvText(len);

        if (str != null && str.length() > 0) {


            while(true) {
                if(str == null || str.length() <= 0)
                    break;

                if(splitKey() < 0)
                    break;

                if (key.equalsIgnoreCase("maxch")) {
                    rear_camera = Integer.parseInt(cont);
                    if (rear_camera == 1 || rear_camera == 2) {
                        rear_camera -= 1;
                    }else
                        rear_camera = 0;
                }
            }



        }else {
            return -1;
        }

        dataManager.set_rear_camera(rear_camera);

        if (sendBinary(ByteUtil.int2byte(len, ByteUtil.LITTLE_ENDIAN)) < 0) {
            LOGS.e(CLASS_NAME, "transfer return -2");
            return -2;
        }

        return 0;
    }

    /**
     * Connects and logs in with the extended register code. The link is left open, so the callers
     * (connect, connect_register) close it afterwards.
     */
    public int connectpassEx() {

        if(connection(dvrPC, CONNECTION_MANAGER_SOCKET) < 0) {
            LOGS.e(CLASS_NAME, "connect return -1");
            return -1;
        }
        if(inputStream != null) {

            int loginValue = loginpassEx();
            if(loginValue < 0) {
                if (loginValue == -3) {
                    return -3;
                }
                LOGS.e(CLASS_NAME, "connect return -4 (loginValue : " + Integer.toString(loginValue) + ")");
                return -4;
            }

        } else
            return -6;

        return 0;
    }

    /**
     * Sends fixed credentials under REGISTER_EX, then waits for the status packet through
     * recvBinaryEx rather than recvBinary. Only a failed read counts as an error.
     */
    private int loginpassEx() {

        int recvValue;
        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -1 (" + Integer.toString(recvValue) + ")");
            return -1;
        }
        if (sendResponseCode(DVRP_BB_REGISTER_EX) < 0) {
            LOGS.e(CLASS_NAME, "login return -1");
            return -2;
        }
        String id = "admin";
        String passwd = "000000";

        sendString(id);
        sendString(passwd);

        recvValue = recvBinaryEx(recvData, SYNCPK.getSize(), 20);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -3");
            return -3;
        }

        return 0;
    }

    /**
     * Sends LOGIN with the fixed list credentials. Unlike login, a failed status read gives -3
     * before the param is checked for -30, -70 or -80.
     */
    private int loginlist() {

        int recvValue;
        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -1 (" + Integer.toString(recvValue) + ")");
            return -1;
        }
        if (sendResponseCode(DVRP_BB_LOGIN) < 0) {
            LOGS.e(CLASS_NAME, "login return -1");
            return -2;
        }
        String id = "TibetList";
        String passwd = "000000";

        sendString(id);
        sendString(passwd);
        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -3");
            return -3;
        }

        SYNCPK sync = new SYNCPK(recvData);

        if (sync.getParam() == -30) {
            return -30;
        }else if (sync.getParam() == -70) {
            return -70;
        }else if (sync.getParam() == -80) {
            return -80;
        }

        return 0;
    }
    /**
     * Reads the device description into bsl, then sends back the length and, for version 1.0.3 and
     * later, a 4-byte frame rate. Next it reads a picture length and that many bytes, which are
     * discarded, and echoes the picture length. Returns 1 when accept_client is 1 and 0 otherwise.
     */
    private int transferlist(BBSEARCHLIST bsl) {

        int multi_accept = 0;
        boolean recv_frame = false;
        recvData = new byte[4];
        int rear_camera = 0;
        int frame = 0;

        if(recvBinary(recvData, 4, true) < 0){
            LOGS.e(CLASS_NAME, "transfer return -1");
            return -1;
        }

        // Default used when no ver key arrives. It is at 1.0.3, so such a device is still sent the
        // frame rate.
        String ver = "1.0.3.0";

        int len	 = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);

        str = recvText(len);

        if(str != null && str.length() > 0) {

            // Capability values are reset first because the loop below only sets them when a key
            // is present.
            bsl.setSupportEventService(false);
            bsl.setSupport_adas(false);
            bsl.setSupport_obd(-1);
            bsl.setLanguage(-1);

            LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + str);
            // Blank lines are collapsed so that an empty line does not end the key loop early.
            str = str.replaceAll("\n\n", "\n");
            while(true) {
                if(str == null || str.length() <= 0)
                    break;

                if(splitKey() < 0)
                    break;

                LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + key);
                if (key.equalsIgnoreCase("model")) {
                    bsl.setModel(cont);
                }

                if (key.equalsIgnoreCase("ver")) {
                    ver = cont;
                }

                if (key.equalsIgnoreCase("maxch")) {
                    rear_camera = Integer.parseInt(cont);
                    if (rear_camera == 1 || rear_camera == 2) {
                        rear_camera -= 1;
                    }else
                        rear_camera = 0;
                }

                if (key.equalsIgnoreCase("changepwd")) {
                    bsl.setChangepwd(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("accept_client")) {
                    multi_accept = Integer.parseInt(cont);
                }
                if (key.equalsIgnoreCase("fwprefix")) {
                    bsl.setFWPreFix(cont);
                }
                if (key.equalsIgnoreCase("support_event_service")) {
                    bsl.setSupportEventService(true);
                }
                if (key.equalsIgnoreCase("language")) {
                    bsl.setLanguage(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("support_adas")) {
                    bsl.setSupport_adas(true);
                }
                if (key.equalsIgnoreCase("support_obd")) {
                    bsl.setSupport_obd(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("support_nightvision")) {
                    bsl.setSupport_nightvision(true);
                }

                if (ver != null && ver.length() > 0) {

                    int major = 0, minor = 0, patch = 0, ext = 0;
                    int index = 0;
                    int des = 0;

                    des = ver.indexOf('.');
                    major = Integer.parseInt(ver.substring(index, des));

                    index = ++des;
                    des = ver.indexOf('.', index);
                    minor = Integer.parseInt(ver.substring(index, des));

                    index = ++des;
                    des = ver.indexOf('.', index);
                    patch = Integer.parseInt(ver.substring(index, des));

                    index = ++des;
                    ext = Integer.parseInt(ver.substring(index));

                    bsl.setVer(major, minor, patch, ext);

                    // devices from 1.0.3 on expect the frame rate
                    if (major > 1) {
                        recv_frame = true;
                    }else if (major == 1 && minor > 0) {
                        recv_frame = true;
                    }else if (major == 1 && minor == 0 && patch > 3) {
                        recv_frame = true;
                    }else if (major == 1 && minor == 0 && patch == 3) {
                        recv_frame = true;
                    }else
                        recv_frame = false;

                }
            }
        }else {
            return -1;
        }

        // Stored before the handshake continues, so it is saved even if a later send fails.
        dataManager.set_rear_camera(rear_camera);

        if(sendBinary(ByteUtil.int2byte(len, ByteUtil.LITTLE_ENDIAN)) < 0){
            LOGS.e(CLASS_NAME, "transfer return -2");
            return -2;
        }
        // The stored rate packs the front value in the hundreds and the rear value in the last two
        // digits. With a rear camera, front is capped at 25 and rear at 20, so 3030 becomes 2520
        // and 1510 is unchanged.
        if(recv_frame){
            frame = dataManager.get_frame_rate();
            if (rear_camera == 1) {
                int frontc = frame / 100;
                int rearc = frame % 100;

                if (frontc > 25)
                    frontc = 25;

                if (rearc > 20)
                    rearc = 20;

                frame = frontc * 100 + rearc;
            }
            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] frame : " + frame);
            if(sendBinary(ByteUtil.int2byte(frame, ByteUtil.LITTLE_ENDIAN)) < 0){
                LOGS.e(CLASS_NAME, "transfer return -2");
                return -2;
            }
        }

        if(recvBinary(recvData, 4, true) < 0){
            LOGS.e(CLASS_NAME, "transfer return -1");
            return -3;
        }

        // length of the picture that follows
        len	 = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
        // Read in 1024-byte pieces. A negative length or a failed read returns -4.
        byte[] picBytes = recvBlock(len);

        if(picBytes == null)
            return -4;

        if(sendBinary(ByteUtil.int2byte(len, ByteUtil.LITTLE_ENDIAN)) < 0){
            LOGS.e(CLASS_NAME, "transfer return -2");
            return -5;
        }

        // accept_client=1 is reported as 1 after the full handshake, so connectlist can tell it
        // apart from a plain success.
        if (multi_accept == 1)
            return 1;

        return 0;
    }

    /**
     * Sends LOGIN_EX with fixed credentials. As in loginsetup, status param -30, -50 and -80 win
     * over a failed read, which gives -3.
     */
    private int login(VERSION_INFO ver) {

        int recvValue;
        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -1 (" + Integer.toString(recvValue) + ")");
            return -1;
        }

        if (sendResponseCode(DVRP_BB_LOGIN_EX) < 0) {
            LOGS.e(CLASS_NAME, "login return -1");
            return -2;
        }

        String id = "admin";
        String passwd = "000000";

        sendString(id);
        sendString(passwd);

        recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
        SYNCPK sync = new SYNCPK(recvData);

        if (sync.getParam() == -30) {
            return -30;
        }else if (sync.getParam() == -50) {
            return -50;
        }else if (sync.getParam() == -80) {
            return -80;
        }

        if (recvValue < 0) {
            LOGS.e(CLASS_NAME, "login return -3");
            return -3;
        }
        return 0;
    }

    /**
     * Opens a connection and asks for event notification without reading a greeting first. It then
     * reads a SYNCPK and answers with its function code. Next it reads a count, then a length and
     * that many bytes, and returns them as a string decoded with the platform default charset. It
     * returns null on any failed step or when the count is below 1.
     */
    public String EVENT_NOTIFY() {

        if(connection(dvrPC, CONNECTION_MANAGER_SOCKET) < 0) {
            LOGS.e(CLASS_NAME, "connect return -1");
            return null;
        }
        if(inputStream != null) {

            if (sendResponseCode(DVRP_BB_EVENT_NOTIFY) < 0) {
                LOGS.e(CLASS_NAME, "login return -1");
                return null;
            }

            int recvValue = recvBinary(recvData, SYNCPK.getSize(), true);
            if (recvValue < 0)
                return null;

            byte[] buf = new byte[4];
            SYNCPK syncMsg = new SYNCPK(recvData);

            int res = sendResponseCode(syncMsg.getFunc());
            if(res < 0) {
                LOGS.e(CLASS_NAME, "transfer return -1");
                return null;
            }

            res = recvBinary(buf, 4, true);
            res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
            // The count is taken from buf even if that read failed, so a failed read can only be
            // noticed through the value left in buf.
            if (res < 1)
                return null;

            res = recvBinary(buf, 4, true);
            if(res < 0) {
                LOGS.e(CLASS_NAME, "transfer return -1");
                return null;
            }

            int len	 = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
            byte[] buf1 = recvBlock(len);
            if (buf1 == null) {
                LOGS.e(CLASS_NAME, "transfer return -1");
                return null;
            }

            String full = new String(ByteUtil.divideByteArray(buf1, 0, len));
            LOGS.i(CLASS_NAME, full);

            return full;

        } else {
            LOGS.e(CLASS_NAME, "INPUTSTREAM NULL");
            return null;
        }
    }



    public boolean compVersion(VERSION_INFO newver, VERSION_INFO oldver) {
        if(newver.getMajor() > oldver.getMajor()){
            return true;
        }else if(newver.getMajor() == oldver.getMajor() &&
                newver.getMinor() > oldver.getMinor()){
            return true;
        }else if(newver.getMajor() == oldver.getMajor() &&
                newver.getMinor() == oldver.getMinor() &&
                newver.getPatch() > oldver.getPatch()){
            return true;
        }else if(newver.getMajor() == oldver.getMajor() &&
                newver.getMinor() == oldver.getMinor() &&
                newver.getPatch() == oldver.getPatch()){
            return true;
        }
        return false;
    }

    public DVRPC getDvrPC(){
        return dvrPC;
    }

    /**
     * Reads the device description into bblist and DataManager and acknowledges it with the
     * length. It then sends a frame rate to devices at 1.0.3 or later, and the phone clock to
     * devices that report fwprefix. Returns 0, -1 for a failed read or empty text, and -2 for a
     * failed send.
     */
    private int transfer(ArrayAdapters.BBListInfo bblist) {

        boolean prefix = false;
        recvData = new byte[4];

        if(recvBinary(recvData, 4, true) < 0){
            LOGS.e(CLASS_NAME, "transfer return -1");
            return -1;
        }
        int len	 = ByteUtil.byte2int(recvData, ByteUtil.LITTLE_ENDIAN);
        int index	 = 0;

        str = recvText(len);

        String ver = "0.0.0.0";
        String fwprefix = null;
        // Defaults to 1 (rear camera present), unlike transferlist's 0. A device that sends no
        // maxch key therefore gets the two-channel frame clamp.
        int rear_camera = 1;
        int frame = 0;
        int event_folder = 0;
        boolean supportNotifyService = false;
        boolean support_adas = false;
        int support_obd = -1;
        // -1 marks that the device sent no language key.
        bblist.setLanguage(-1);

        if(str != null && str.length() > 0) {
            str = str.replaceAll("\n\n", "\n");

            LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + str);
            while(true) {
                if(str == null || str.length() <= 0 )
                    break;

                if(splitKey() < 0)
                    break;

                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + key);

                if (key.equalsIgnoreCase("ver")) {
                    ver = cont;
                }

                if (key.equalsIgnoreCase("maxch")) {
                    rear_camera = Integer.parseInt(cont);
                    if (rear_camera == 1 || rear_camera == 2) {
                        rear_camera -= 1;
                    }else
                        rear_camera = 0;
                }
                if (key.equalsIgnoreCase("event_folder")) {
                    event_folder = Integer.parseInt(cont);
                    if (event_folder != 0)
                        event_folder = 1;
                }
                if (key.equalsIgnoreCase("fwprefix")) {
                    fwprefix = cont;
                    prefix = true;
                }
                if (key.equalsIgnoreCase("support_event_service")) {
                    supportNotifyService = true;
                }
                if (key.equalsIgnoreCase("support_adas")) {
                    support_adas = true;
                }
                if (key.equalsIgnoreCase("support_obd")) {
                    support_obd = Integer.parseInt(cont);
                }
                if (key.equalsIgnoreCase("language")) {
                    bblist.setLanguage(Integer.parseInt(cont));
                }
                if (key.equalsIgnoreCase("support_nightvision")) {
                    bblist.setSupport_nightvision(true);
                }
                // Expects "x,y". Text without a comma skips this line, and any non-numeric part
                // makes parseInt throw.
                if (key.equalsIgnoreCase("adas_linepos")) {
                    index = cont.indexOf(',');
                    // continue only skips the remaining key checks for this line. The loop carries
                    // on with the next line.
                    if (index < 0)
                        continue;

                    String tmp1 = cont.substring(0, index);
                    String tmp2 = cont.substring(index + 1, cont.length());

                    int[] adas_line = new int[]{Integer.parseInt(tmp1), Integer.parseInt(tmp2)};
                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + adas_line[0] + "/" + adas_line[1]);
                    bblist.setAdas_linepos(adas_line);
                }

                if (key.equalsIgnoreCase("videomode")) {
                    // The resolution is taken from the start of the value up to one character
                    // before the first '@'. A value without '@' makes substring throw.
                    index = cont.indexOf("@");
                    String tmp1 = cont.substring(0, index - 1);
                    LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] resolution" + Integer.parseInt(tmp1));
                    bblist.setResolution(Integer.parseInt(tmp1));
                }
                if (key.equalsIgnoreCase("support_h265")) {
                    bblist.setSupport_h265(true);
                }
            }
            // The collected values are stored only after the loop, so only the last line of each
            // repeated key takes effect.
            dataManager.setEventFolder(event_folder);
            bblist.setFWPreFix(fwprefix);
            bblist.setVersion(ver);
            dataManager.setVersion(ver);
            bblist.setSupportNotifyService(supportNotifyService);
            bblist.setSupport_adas(support_adas);
            bblist.setSupport_obd(support_obd);

            // Must run after setVersion above, because DataManager.compVersion checks the version
            // just stored.
            boolean recv_frame = dataManager.compVersion(1,0,3);

            if(sendBinary(ByteUtil.int2byte(len, ByteUtil.LITTLE_ENDIAN)) < 0){
                LOGS.e(CLASS_NAME, "transfer return -2");
                return -2;
            }

            // Same packing and caps as in transferlist: front at most 25 and rear at most 20 when
            // rear_camera is 1.
            if (recv_frame) {
                frame = dataManager.get_frame_rate();
                if (rear_camera == 1) {
                    int frontc = frame / 100;
                    int rearc = frame % 100;

                    if (frontc > 25)
                        frontc = 25;

                    if (rearc > 20)
                        rearc = 20;

                    frame = frontc * 100 + rearc;
                }
                LOGS.w(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] frame : " + frame);
                int res = sendBinary(ByteUtil.int2byte(frame, ByteUtil.LITTLE_ENDIAN));
                if (res < 0) {
                    LOGS.e(CLASS_NAME, "transfer return -2");
                    return -2;
                }
            }
            // devices reporting a firmware prefix get the phone's time
            if (prefix) {
                // Sent through changepass as "systemtime=yyyy-MM-dd HH:mm:ss", in the phone's
                // default time zone and locale. A failure there does not change the return value.
                long now = System.currentTimeMillis();
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strNow = "systemtime=" + sdfNow.format(new Date(now));
                changepass(strNow);
            }

            dataManager.set_rear_camera(rear_camera);

            return 0;

        }
        return -1;
    }

    /**
     * The lock only serialises concurrent pings. Other methods on this link do not take it, and
     * the playback thread calls this during its pauses. Sends a PING request and an empty string,
     * then reads one ack byte.
     */
    public int sendPingCommand() {

        synchronized(this) {

            if(dvrPC == null) {
                LOGS.e(CLASS_NAME, "sendPingCommand return -1");
                return -1;
            }

            if(sendRequest(DVRP_PING, 0) < 0) {
                LOGS.e(CLASS_NAME, "sendPingCommand return -2");
                return -2;
            }

            // An empty string is sent as just a 4-byte length of 0.
            sendString("");

            if(recvAck() < 0 ) {
                LOGS.e(CLASS_NAME, "sendPingCommand return -3");
                return -3;
            }

        }
        return 0;

    }

    /**
     * Sends a SYNCPK with the given type and code, then reads the device's SYNCPK and returns its
     * param. -1 and -2 mean send and read failure, but a device param of -1 or -2 looks the same
     * to callers.
     */
    private int sendRequest(int type, int code) {

        SYNCPK pk = new SYNCPK(type, code);
        // This local buffer hides the shared recvData field, so requests do not disturb it.
        byte[] recvData = new byte[SYNCPK.getSize()];

        if(sendBinary(pk.getByte()) < 0)
            return -1;
        if(recvBinary(recvData, SYNCPK.getSize(), true) < 0)
            return -2;

        SYNCPK newpk = new SYNCPK(recvData);
        return newpk.getParam();
    }

    /**
     * Sends the packet without waiting for a reply. Returns 1 when the send succeeds and -1 when
     * it fails.
     */
    private int sendRequestNoResponse(int type, int code) {

        SYNCPK pk = new SYNCPK(type, code);

        if(sendBinary(pk.getByte()) < 0)
            return -1;

        return 1;
    }

    private int recvAck() {
        byte[] buf = new byte[1];

        if(recvBinary(buf, 1, true) < 0) {
            LOGS.e(CLASS_NAME, "recvAck return -1");
            return -1;
        } else
            return 0;
    }

    // receives len bytes piece by piece, null on a negative length or a failed read
    private byte[] recvBlock(int len) {
        if (len < 0)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int remaining = len;
        // A length of 2500 is read as 1024, 1024 and 452 bytes. A length of 0 returns an empty
        // array without reading.
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (recvBinary(chunk, n, true) < 0)
                return null;
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Writes a 4-byte little-endian byte count and then the text encoded with the platform default
     * charset. An exception is printed and not passed on, so callers cannot tell whether the write
     * worked.
     */
    public void sendString(String string) {

        try
        {
            outputStream.write(ByteUtil.int2byte(string.getBytes().length, ByteUtil.LITTLE_ENDIAN) );
            outputStream.write(string.getBytes());
            outputStream.flush();

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Wraps the code in a response-type SYNCPK. This is used both to pick a service after the
     * greeting and to answer with OK or FAIL.
     */
    public int sendResponseCode(int code) {

        SYNCPK pk = new SYNCPK(PKTYPE_RESPONSE, code);

        int sendSize = sendBinary(pk.getByte());

        if(sendSize < 0) {
            LOGS.e(CLASS_NAME, "sendResponseCode return -1");
            return -1;
        }else
            return 0;
    }

    /**
     * Unlike sendResponseCode, the OK code is used as the packet type, with 0 as the code.
     */
    public int sendOKCode() {

        SYNCPK pk = new SYNCPK(DVRP_BB_OK, 0);

        int sendSize = sendBinary(pk.getByte());

        if(sendSize < 0) {
            LOGS.e(CLASS_NAME, "sendResponseCode return -1");
            return -1;
        }else
            return 0;
    }

    /**
     * Waits at most 100 polls of 30 ms, about 3 s, for the thread to end, also when run() has not
     * begun yet. The reference is dropped even if the loop is still running.
     */
    public int playback_stop() {

        if (pbthread != null) {

            int timeout = 100;
            pbthread.threadStop();
            while (timeout-- > 0 && pbthread.isAlive()) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            pbthread = null;
        }
        return 0;
    }

    /**
     * Marks playback as active and starts the stream thread. The Thread object is kept until
     * playback_stop, so a second start without a stop in between would call start() on the same
     * thread, which Java does not allow.
     */
    public int playback_start() {

        is_playback = 1;
        if (pbthread == null)
            pbthread = new PlayBackStreamThread(dvrPC);

        pbthread.threadStart();
        return 0;
    }

    /**
     * Reports the shared run flag, which threadStart sets and the loop clears on stop, rather than
     * whether the Thread is alive.
     */
    public boolean isStarted() {
        if (pbthread == null)
            return false;

        return pbthread.isThreadStarted();
    }

    /**
     * Both values go to the shared NspcObj. The playback thread reads the channel flags again for
     * each play command it sends.
     */
    public int changeChannel(int ch) {
        dvrPC.getNspcObj().setResetVideoChannelSel(true);
        dvrPC.getNspcObj().setSelectedChId(ch);
        return 0;
    }

    public int changeChannelFlags(int flags) {
        dvrPC.getNspcObj().setResetVideoChannelSel(true);
        dvrPC.getNspcObj().setVideoChFlags(flags);
        return 0;
    }

    /**
     * Rebuilds arbrl from the start of the device's recording list. Returns the entry count, or
     * the device's value unchanged when it is 0 or less. Negative codes mean a failed request
     * (-9), failed reads (-10, -11, -13, -14) or an entry length other than 46 or 49 (-12).
     */
    public int bb_GetFirstRecList() {

        arbrl.clear();

        if(sendRequest(DVRP_BB_GET_REC_LIST, 0) < 0)
            return -9;

        // A start cursor of -1,-1 is used instead of a recording position, followed by the fixed
        // fields and the event text.
        String sendData = "-1,-1,R,100,";
        sendData += normal_event;
        sendString(sendData);

        byte[] buf = new byte[4];
        int recvValue = 0;

        recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -10;

        int res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);

        // A count of 0 or a negative device code returns right away and leaves the list empty.
        if(res <= 0)
            return res;

        int len = 0;
        for(int i = 0 ; i < res ; i++){

            recvValue = recvBinary(buf, 4, true);
            if (recvValue < 0)
                return -11;

            // 46 bytes per entry, 49 with the channel count
            len = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);

            if (len != 46 && len != 49)
                return -12;

            if (len == 46) {
                // Fixed-width text: fid at 0 (8 characters), eid at 9 (8), event at 18 (4), year
                // at 23 (4), then month, day, hour, minute and second at 28, 31, 34, 37 and 40 (2
                // each), with one separator character between fields. A field that is not a
                // decimal number makes Integer.valueOf throw.
                byte[] buf1 = new byte[47];
                recvValue = recvBinary(buf1, 46, true);
                if (recvValue < 0)
                    return -13;

                int fid = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 0, 8)));
                int eid = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 9, 8)));
                int eventid = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 18, 4)));
                int year = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 23, 4)));
                int month = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 28, 2)));
                int day = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 31, 2)));
                int hour = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 34, 2)));
                int minute = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 37, 2)));
                int sec = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 40, 2)));

                BBRecList bbrl = new BBRecList(fid, eid, eventid, year, month, day, hour, minute, sec);

                arbrl.add(bbrl);
            } else {

                byte[] buf1 = new byte[50];
                recvValue = recvBinary(buf1, 49, true);
                if (recvValue < 0)
                    return -14;

                int fid = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 0, 8)));
                int eid = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 9, 8)));
                int eventid = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 18, 4)));

                int year = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 23, 4)));
                int month = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 28, 2)));
                int day = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 31, 2)));
                int hour = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 34, 2)));
                int minute = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 37, 2)));
                int sec = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 40, 2)));
                // Only in the 49-byte form: two more characters at offset 47 carry the channel
                // count.
                int maxch = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 47, 2)));

                BBRecList bbrl = new BBRecList(fid, eid, eventid, year, month, day, hour, minute, sec, maxch);
                arbrl.add(bbrl);
            }

        }

        return res;
    }

    // the first entry returned repeats the last one already in the list and is skipped
    public int bb_GetNextRecList() {

        // arbrl must hold at least one entry, since its last fid and eid form the query cursor. An
        // empty list makes get(-1) throw before anything is sent.
        if(sendRequest(DVRP_BB_GET_REC_LIST, 0) < 0)
            return -9;

        int res = arbrl.size();
        BBRecList lastbrl = arbrl.get(res-1);
        int fid = lastbrl.getFid();
        int eid = lastbrl.getEid();
        // Resumes after the last entry held, with 101 in place of the first query's 100 in the
        // same field position.
        String sendData = fid + "," + eid + ",R,101,";
        sendData += normal_event;
        sendString(sendData);

        byte[] buf = new byte[4];
        int recvValue = 0;

        recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -10;

        res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
        if(res <= 0)
            return res;

        int len = 0;
        for(int i = 0 ; i < res ; i++){

            recvValue = recvBinary(buf, 4, true);
            if (recvValue < 0)
                return -11;
            len = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);

            if (len != 46 && len != 49)
                return -12;

            if (len == 46) {
                byte[] buf1 = new byte[47];
                recvValue = recvBinary(buf1, 46, true);
                if (recvValue < 0)
                    return -13;

                int fid_t = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 0, 8)));
                int eid_t = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 9, 8)));
                int eventid = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 18, 4)));
                int year = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 23, 4)));
                int month = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 28, 2)));
                int day = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 31, 2)));
                int hour = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 34, 2)));
                int minute = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 37, 2)));
                int sec = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 40, 2)));

                // Entry 0 is parsed to keep the stream in step but not added.
                if (i != 0) {
                    BBRecList bbrl = new BBRecList(fid_t, eid_t, eventid, year, month, day, hour, minute, sec);
                    arbrl.add(bbrl);
                }
            } else {

                byte[] buf1 = new byte[50];
                recvValue = recvBinary(buf1, 49, true);
                if (recvValue < 0)
                    return -14;

                int fid_t = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 0, 8)));
                int eid_t = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 9, 8)));
                int eventid = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 18, 4)));

                int year = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 23, 4)));
                int month = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 28, 2)));
                int day = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 31, 2)));
                int hour = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 34, 2)));
                int minute = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 37, 2)));
                int sec = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 40, 2)));
                int maxch = Integer.valueOf(new String(ByteUtil.divideByteArray(buf1, 47, 2)));

                if (i != 0) {
                    BBRecList bbrl = new BBRecList(fid_t, eid_t, eventid, year, month, day, hour, minute, sec, maxch);
                    arbrl.add(bbrl);
                }
            }

        }
        if (res == 0)
            return res;

        // The count minus the skipped entry. A device count of 11 appends 10 entries and returns
        // 10.
        return res-1;
    }

    /**
     * These accessors read arbrl by position. An index outside the list throws
     * IndexOutOfBoundsException.
     */
    public String bb_GetRecData(int idx) {
        return arbrl.get(idx).getData();
    }

    public String bb_GetAviFileName(int idx) {
        return arbrl.get(idx).getAviFileName();
    }

    public int bb_GetRecEventId(int idx) {
        return arbrl.get(idx).getEvent();
    }
    public int bb_GetRecfid(int idx) {
        return arbrl.get(idx).getFid();
    }

    public int bb_GetReceid(int idx) {
        return arbrl.get(idx).getEid();
    }

    public int bb_GetRecmaxch(int idx) {
        return arbrl.get(idx).getMaxch();
    }

    /**
     * This overload assumes a single channel. The playback thread's bb_SelectRecList sends only
     * fid and eid.
     */
    public void bb_SetRecSelect(int fid, int eid) {
        bbfid = fid;
        bbeid = eid;
        bbmaxch = 1;
    }

    public void bb_SetRecSelect(int fid, int eid, int maxch) {
        bbfid = fid;
        bbeid = eid;
        bbmaxch = maxch;
    }

    public int bb_GetRecMaxCh() {
        return bbmaxch;
    }

    public int get_test() {
        return getInputstreamDataSize();
    }

    /**
     * Opens the recording chosen by bb_SetRecSelect. The device's reply is returned as is; the
     * playback thread treats a value above 0 as the total frame count.
     */
    public int bb_SelectRecList() {

        if(sendRequest(DVRP_BB_SELECT_REC, 0) < 0)
            return -10;

        String sendData = "" + bbfid + "," + bbeid + ",";
        sendData += normal_event;
        sendString(sendData);

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -11;

        int res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
        return res;
    }

    // mode 1: seek and play, 2: pause, 3: play, 4: seek and play to the end
    public int bb_SelectRecPlay(int mode, int frame, int ch, boolean no_recv) {

        // Up to five attempts to send the PLAY_REC header. After each failed attempt a 4-byte -1
        // is sent. If all five fail, the command text is still sent.
        int i = 5;
        while (i-- > 0) {
            if (sendRequestNoResponse(DVRP_BB_PLAY_REC, 0) < 0) {
                sendBinary(ByteUtil.int2byte(-1, ByteUtil.LITTLE_ENDIAN));
                continue;
            }
            break;
        }

        String sendData;


        // Mode 1 with frame 120 and ch 3 sends "GOTO 120\nPLAY 1\nCH 3". ch carries the channel
        // flags when called from the playback thread.
        if (mode == 1) {
            sendData =  "GOTO " + frame + "\nPLAY 1\nCH " + ch;
        }else if (mode == 2) {
            sendData = "PLAY 0\nCH " + ch;
        }else if (mode == 3) {
            sendData = "PLAY 1\nCH " + ch;
        }else if (mode == 4) {
            sendData =  "GOTO " + frame + "\nPLAY 2\nCH " + ch;
        }
        else
            return -11;

        sendString(sendData);

        // The playback thread passes true, because its loop's own 4-byte read consumes what
        // follows. Callers that pass false get the device's 4-byte reply, or -12 if it cannot be
        // read.
        if (no_recv)
            return 1;

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -12;

        int res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
        return res;
    }

    /**
     * Requests the configuration block, reads and discards its bytes, and returns its length.
     * Returns -10 if the request fails and -12 or -13 if the reads fail.
     */
    public int bb_GetConfig() {

        if(sendRequest(DVRP_BB_GET_CONFIG, 0) < 0)
            return -10;

        String sendData = "ConfigData";
        sendString(sendData);

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);

        if (recvValue < 0)
            return -12;
        int res = 0;

        res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);

        buf = recvBlock(res);
        if (buf == null)
            return -13;

        return res;
    }

    /**
     * true sends "rec_stop" and false sends "rec_start". The playback thread sends true when it
     * starts and false when it ends. The reply is read and ignored, and failures return silently.
     */
    public void bb_SetStatus(boolean status) {
        if(sendRequest(DVRP_BB_PLAYBACK_STATUS, 0) < 0)
            return;

        String sendData;
        if (status)
            sendData = "rec_stop";
        else
            sendData = "rec_start";

        sendString(sendData);

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return;

    }

    /**
     * Same exchange and text as bb_SetStatus, under the REC request.
     */
    public void bb_SetRec(boolean rec) {
        if(sendRequest(DVRP_BB_REC, 0) < 0)
            return;

        String sendData;
        if (rec)
            sendData = "rec_stop";
        else
            sendData = "rec_start";

        sendString(sendData);

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return;

    }

    /**
     * Mode 1 sends "GOTO frame" and mode 2 sends "RESUME frame". Any other mode returns -11 after
     * the request has already been sent.
     */
    public int bb_SetConfig(int mode, int frame) {

        if(sendRequest(DVRP_BB_SET_CONFIG, 0) < 0)
            return -10;

        String sendData;


        if (mode == 1) {
            sendData =  "GOTO " + frame;
        }else if (mode == 2) {
            sendData =  "RESUME " + frame;
        }else
            return -11;

        sendString(sendData);

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -12;

        int res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
        return res;
    }

    public int get_frame_index() {
        return mframe_index;
    }
    public int get_total_frame() {
        return mtotal_frame;
    }

    public void reset_total_frame() {
        mtotal_frame = 0;
    }

    public void reset_frame_index() {
        mframe_index = 0;
    }

    /**
     * Queues a seek for the playback thread. time is a percentage of mtotal_frame. With backup
     * set, the thread plays from there to the end and then raises the AVI dialog flag.
     */
    public void set_frame_index(int time, boolean backup) {
        changeDateTime = true;
        changeTime = time;
        this.backup = backup;
    }

    /**
     * Returns the device's 4-byte answer, -1 for a failed or refused request, and -2 for a failed
     * read.
     */
    public int OBD_get_reset_count() {

        if(sendRequest(DVRP_OBD_RESET_COUNT, 0) < 0)
            return -1;

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -2;

        int res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
        return res;
    }

    /**
     * Requests menu list number list and splits the reply into items stored in DataManager at
     * positions 0, 1, 2 and so on, followed by the item count. Returns 0, or -1 for an empty reply
     * or a "FAIL" reply to a list below 9.
     */
    public int OBD_get_setting_menu_list(int list, String param) {

        if(sendRequest(DVRP_OBD_GET_SETTING_MENU, list) < 0)
            return -1;

        sendString(param);

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -2;

        int res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
        byte[] recv_byte = recvBlock(res);
        if (recv_byte == null)
            return -2;

        // Decoded with the platform default charset from exactly res bytes.
        str = new String(ByteUtil.divideByteArray(recv_byte, 0, res));

        if(str != null && str.length() > 0) {

            if (list < 9 && str.equalsIgnoreCase("FAIL")) {
                return -1;
            }

            int k = 0;
            while(true) {
                if(str == null || str.length() <= 0)

                    break;

                // For list 9, a remaining text of exactly "SUCCESS" or "FAIL" is stored as the
                // last item and ends the split.
                if (list == 9) {

                    if (str.equalsIgnoreCase("SUCCESS") || str.equalsIgnoreCase("FAIL")) {

                        dataManager.set_obd_menu(list, k++, str);
                        break;
                    }

                }

                if(custom_splitKey() < 0)
                    break;

                dataManager.set_obd_menu(list, k++, key);
            }
            // k counts the stored items, including a final SUCCESS or FAIL for list 9.
            dataManager.set_obd_menu_count(list, k);
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Sends param under GET_VALUE and stores any non-empty reply text in DataManager. Returns 0,
     * -1 for a refused request or an empty reply, and -2 for a failed read.
     */
    public int OBD_get_value(String param) {

        if(sendRequest(DVRP_OBD_GET_VALUE, 0) < 0)
            return -1;

        sendString(param);

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -2;

        int res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
        byte[] recv_byte = recvBlock(res);
        if (recv_byte == null)
            return -2;

        str = new String(ByteUtil.divideByteArray(recv_byte, 0, res));


        if(str != null && str.length() > 0) {
            dataManager.set_obd_info(str);
            return 0;
        }
        else
            return -1;
    }

    /**
     * Like OBD_get_value, but a "FAIL" reply in any letter case also returns -1 and is not stored.
     */
    public int OBD_get_statistics(String param) {

        if(sendRequest(DVRP_OBD_GET_STATISTICS, 0) < 0)
            return -1;

        sendString(param);

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -2;

        int res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
        byte[] recv_byte = recvBlock(res);
        if (recv_byte == null)
            return -2;

        str = new String(ByteUtil.divideByteArray(recv_byte, 0, res));


        if (str != null && str.length() > 0 && !(str.equalsIgnoreCase("FAIL"))) {
            dataManager.set_obd_statistics(str);
            return 0;
        } else
            return -1;
    }

    /**
     * Same exchange as OBD_get_statistics under GET_ETC. Any non-empty reply other than "FAIL" is
     * stored as diagnosis data.
     */
    public int OBD_get_etc(String param) {

        if(sendRequest(DVRP_OBD_GET_ETC, 0) < 0)
            return -1;

        sendString(param);

        byte[] buf = new byte[4];
        int recvValue = recvBinary(buf, 4, true);
        if (recvValue < 0)
            return -2;

        int res = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
        byte[] recv_byte = recvBlock(res);
        if (recv_byte == null)
            return -2;

        str = new String(ByteUtil.divideByteArray(recv_byte, 0, res));


        if (str != null && str.length() > 0 && !(str.equalsIgnoreCase("FAIL"))) {
            dataManager.set_obd_diagnosis(str);
            return 0;
        } else
            return -1;
    }

    /**
     * Reads playback frames from the shared link into the DataManager queue. It sends pause, play
     * and seek commands in reaction to the outer class's flags, and keeps the queue between the
     * low and high levels from DataManager.
     */
    public class PlayBackStreamThread extends Thread{

        private Protocol.DVRPC dvrPC;
        /**
         * The channel state array taken from dvrPC when the thread is built.
         */
        Protocol.CH_STAT[] chStats;
        int videoChFlag = 0;

        long chFlag;
        long chErr = 0;
        boolean firstStream = true;
        String errCode;
        boolean next_i_frame;
        // 0: none, 1: waiting after a file change, 2: paused by the user, 3: playing a backup to the end
        int wait_recv_end;
        int error = 0;
        boolean noVideoChannel = false;
        boolean waitRecv = false;

        /**
         * Keeps its own reference to the DVRPC it was started with. chStats is read from it once,
         * here.
         */
        public PlayBackStreamThread(Protocol.DVRPC dvrPC) {
            this.dvrPC = dvrPC;
            chStats = dvrPC.getCh_stat();
        }

        /**
         * The run flag is set and the stop request cleared before start(), so the loop condition
         * already holds at its first check, and a stop that comes before run() begins is kept.
         */
        public void threadStart(){
            stop_thread = false;
            dvrPC.getNspcObj().setRunPbStream(true);
            dvrPC.getNspcObj().setResetVideoChannelSel(true);
            this.start();
        }

        /**
         * The run flag lives in the shared NspcObj, so it remains readable after the thread ends.
         */
        public boolean isThreadStarted(){
            return dvrPC.getNspcObj().isRunPbStream();
        }

        /**
         * Only raises the flag. The loop notices it at the start of its next pass, after any
         * blocking read in progress finishes.
         */
        public void threadStop() {

            stop_thread = true;
        }

        int channelCheckNumber = -1;

        public int getChannelCheckNumber() {
            return channelCheckNumber;
        }

        public void setChannelCheckNumber(int channelCheckNumber) {
            this.channelCheckNumber = channelCheckNumber;
        }

        /**
         * Milliseconds since boot, including deep sleep, from SystemClock.elapsedRealtime.
         */
        public long get_tick_count() {

            return SystemClock.elapsedRealtime();
        }

        /**
         * Both queues come from the DataManager singleton and are shared with the renderer. Only
         * AllencodeDataInfos receives frames here; encodeDataInfos is only cleared on a seek.
         */
        private Queue<DataManagerStructure.EncodeDataInfo> encodeDataInfos = DataManager.getInstance().getEncodeData();
        private BlockingQueue<DataManagerStructure.EncodeDataAllInfo> AllencodeDataInfos = DataManager.getInstance().getAllEncodeData();
        int skip = 0;

        /**
         * Setup order: clear the queue and the flags, send rec_stop, select the recording and
         * start play mode 3 on channel flag 1. Each loop pass first handles requests and waits,
         * then reads a 4-byte frame number or a negative end code, then a frame header and its
         * payload. After the loop it sends rec_start and drains leftover input.
         */
        @Override
        public void run(){

            // Stays true while run() executes. playback_stop waits for the thread itself to end.
            isthreadrunning = true;
            // Cleared at start so frames from an earlier session are not rendered.
            AllencodeDataInfos.clear();
            mframe_index = 0;

            next_i_frame = false;
            changeDateTime = false;
            pause_thread = false;
            videoChFlag 	= dvrPC.getNspcObj().getVideoChFlags();
            int before_ch = 1;

            file_change = false;
            user_pause = 2;
            boolean frame_ctl = false;
            // 0: none, 1: paused because the queue is full, 2: waiting for the queue to drain
            int auto_pause = 0;

            backup = false;
            wait_recv_end = 0;
            int recv_value = 0;

            bb_SetStatus(true);

            queue_reset = false;
            saveStop = false;
            stop_queuesize = 0;

            // Thresholds for flow control. Above high_level the device is paused, and below
            // low_level it is resumed.
            int high_level = dataManager.get_queue_highlevel();
            int low_level = dataManager.get_queue_lowlevel();

            int res = bb_SelectRecList();

            if(res > 0) {

                mtotal_frame = res;
                // The play command's reply is not read here; the loop below takes the next 4-byte
                // value.
                bb_SelectRecPlay(3, 30, 1, true);

            } int ping_cnt = 0;
            // Ends when the shared run flag is cleared, either on stop_thread here or from outside
            // through NspcObj.
            while (dvrPC.getNspcObj().isRunPbStream()) {

                if (queue_reset) {
                    queue_reset = false;
                    AllencodeDataInfos.clear();
                }


                // continue goes back to the while condition, which now fails, so the loop ends
                // without another read.
                if (stop_thread) {
                    dvrPC.getNspcObj().setRunPbStream(false);
                    continue;
                }


                // wait_recv_end 0 means normal streaming. The pause, flow control and seek
                // handling below only run in this state.
                if (wait_recv_end == 0) {
                    if (pause_thread) {
                        if (AllencodeDataInfos.size() > stop_queuesize) {
                            pause_thread = false;
                        }
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // ping_cnt grows once per 100 ms sleep. A ping goes out when it passes
                        // 300, about every 30 s of waiting, which keeps the link alive. It is
                        // reset to 0 whenever the loop reaches the stream read.
                        if (ping_cnt > 300) {
                            ping_cnt = 0;
                            sendPingCommand();
                        } else {
                            ping_cnt++;
                        }

                        continue;
                    }
                    // The device confirmed an automatic pause. Reading waits until the renderer
                    // has used enough of the queue to drop below low_level.
                    if (auto_pause == 2) {
                        if (AllencodeDataInfos.size() < low_level) {
                            auto_pause = 0;
                            continue;
                        }
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (ping_cnt > 300) {
                            ping_cnt = 0;
                            sendPingCommand();
                        } else {
                            ping_cnt++;
                        }

                        continue;
                    }
                    // A user pause is sent at most once (frame_ctl), and the thread then waits in
                    // state 2 for the device's end code.
                    if (user_pause == 0) {

                        // A -20 still stored from the last read becomes -30, so the state 2 wait
                        // is handled without a new read.
                        if (recv_value == -20) {
                            recv_value = -30;
                        }
                        user_pause = 2;

                        if (!frame_ctl) {
                            frame_ctl = true;
                            bb_SelectRecPlay(2, 30, dvrPC.getNspcObj().getVideoChFlags(), true);
                        }
                        wait_recv_end = 2;

                        continue;
                    }
                    if (user_pause == 1) {
                        user_pause = 2;
                        frame_ctl = false;
                        bb_SelectRecPlay(3, 30, dvrPC.getNspcObj().getVideoChFlags(), true);
                    } else if (user_pause == 3) {
                        user_pause = 2;
                        bb_SelectRecPlay(1, mframe_index, dvrPC.getNspcObj().getVideoChFlags(), true);
                        frame_ctl = false;

                        bb_SelectRecPlay(3, 30, dvrPC.getNspcObj().getVideoChFlags(), true);
                    } else if (user_pause == 4) {
                        user_pause = 2;
                    } else if (AllencodeDataInfos.size() > high_level) {
                        if (!frame_ctl) {
                            frame_ctl = true;
                            auto_pause = 1;

                            bb_SelectRecPlay(2, 30, dvrPC.getNspcObj().getVideoChFlags(), true);
                        }
                    } else if (AllencodeDataInfos.size() < low_level && frame_ctl) {
                        frame_ctl = false;
                        bb_SelectRecPlay(3, 30, dvrPC.getNspcObj().getVideoChFlags(), true);
                    }

                    if (changeDateTime) {

                        // A seek across files is not sent at once. The device is paused, and state
                        // 1 later reselects the recording once the end code arrives.
                        if (file_change) {
                            file_change = false;
                            changeDateTime = false;
                            wait_recv_end = 1;
                            ping_cnt = 0;
                            if (!frame_ctl) {
                                frame_ctl = true;
                                auto_pause = 1;
                                bb_SelectRecPlay(2, 30, dvrPC.getNspcObj().getVideoChFlags(), true);
                            }

                            continue;
                        }
                        changeDateTime = false;
                        // Frames queued for the old position are discarded. The full queue is
                        // cleared only when the channel flags changed since the last seek.
                        encodeDataInfos.clear();

                        if (before_ch != dvrPC.getNspcObj().getVideoChFlags()) {
                            AllencodeDataInfos.clear();
                            before_ch = dvrPC.getNspcObj().getVideoChFlags();
                        }

                        // For example, changeTime 40 and mtotal_frame 9000 give frame 3600. Values
                        // above 100 percent are capped at the last frame count.
                        int time = changeTime * mtotal_frame / 100;
                        if (time > mtotal_frame)
                            time = mtotal_frame;

                        if (backup) {
                            backup = false;
                            bb_SelectRecPlay(4, time, dvrPC.getNspcObj().getVideoChFlags(), true);
                            wait_recv_end = 3;
                        } else {
                            bb_SelectRecPlay(1, time, dvrPC.getNspcObj().getVideoChFlags(), true);
                        }
                    }
                } else if (recv_value == -30) {
                    // State 1 (file change): reselect the recording and restart at frame 0. If the
                    // select does not return a positive count, only the state is cleared.
                    if (wait_recv_end == 1) {
                        wait_recv_end = 0;
                        res = bb_SelectRecList();
                        if(res > 0) {

                            mtotal_frame = res;
                            mframe_index = 0;
                            frame_ctl = false;
                            bb_SelectRecPlay(3, 30, dvrPC.getNspcObj().getVideoChFlags(), true);
                        }
                    } else if (wait_recv_end == 2) {
                        // A seek during a user pause ends the pause. user_pause 4 makes the next
                        // normal pass skip flow control, and that pass then sends the seek.
                        if (changeDateTime) {

                            wait_recv_end = 0;
                            user_pause = 4;
                            dataManager.set_playback_play(true);

                            continue;
                        }
                        // Still paused by the user: sleep and keep pinging until set_playpause(1)
                        // arrives.
                        if (user_pause != 1) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (ping_cnt > 300) {
                                ping_cnt = 0;
                                sendPingCommand();
                            } else {
                                ping_cnt++;
                            }

                            continue;
                        }
                        wait_recv_end = 0;
                        user_pause = 2;
                        frame_ctl = false;
                        bb_SelectRecPlay(3, 30, dvrPC.getNspcObj().getVideoChFlags(), true);
                    } else if (wait_recv_end == 3) {
                        wait_recv_end = 0;

                        stop_queuesize = AllencodeDataInfos.size();

                        pause_thread = true;
                        continue;
                    }
                } else if (wait_recv_end == 3 && AllencodeDataInfos.size() > high_level) {

                    // During backup play with a full queue, the thread sleeps until the renderer
                    // brings the queue down to low_level. stop_thread is not checked while it
                    // waits.
                    while (AllencodeDataInfos.size() > low_level) {

                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }

                ping_cnt = 0;
                if (!dvrPC.getNspcObj().isRunPbStream()) {
                    break;
                }
                byte[] buf = new byte[4];

                // Each unit starts with a 4-byte little-endian value. 0 or more is a frame number,
                // and a negative value is an end or status code.
                int retvalue = recvBinary(buf, 4, true);
                if (retvalue < 0) {
                    // After a failed read, 12 more bytes are read and discarded, and a seek is
                    // requested to resynchronise the stream.
                    buf = new byte[12];
                    recvBinary(buf, 12, true);
                    changeDateTime = true;
                    continue;
                }

                recv_value = ByteUtil.byte2int(buf, ByteUtil.LITTLE_ENDIAN);
                if (recv_value < 0) {

                    // A code other than -20 means the recording ended. Reading pauses at the
                    // current queue size unless the user is mid-command. The frame index moves to
                    // the end, or to the last frame with the AVI dialog flag for a backup play.
                    if (recv_value != -20) {
                        if (user_pause == 2) {
                            stop_queuesize = AllencodeDataInfos.size();
                            pause_thread = true;
                        }

                        dataManager.set_playback_play(false);
                        if (wait_recv_end == 3) {
                            mframe_index = mtotal_frame - 1;
                            avi_dialog_popup = true;
                        } else
                            mframe_index = mtotal_frame;
                    }

                    // In any wait state the code becomes -30, which the next pass handles through
                    // the wait_recv_end branches.
                    if (wait_recv_end != 0) {
                        recv_value = -30;
                    }

                    // The device's negative reply after an automatic pause starts the drain wait
                    // (auto_pause 2).
                    if (auto_pause == 1)
                        auto_pause = 2;
                    continue;
                }


                mframe_index = recv_value;

                // A fixed-size header of CFS_FRAME_SIZE bytes follows each frame number and gives
                // the payload length.
                byte[] frameBuf = new byte[CFS_FRAME_SIZE];
                retvalue = recvBinary(frameBuf, CFS_FRAME_SIZE, true);
                if (retvalue < 0) {
                    continue;
                }

                FrameHeader.CFS_FRAME fh = new FrameHeader.CFS_FRAME(frameBuf);

                int data_size = fh.getframelength();
                // Payloads of 1 to 1,000,000 bytes are read. Outside that range no payload is
                // read, and the next pass reads the next 4-byte value.
                if (data_size > 0 && data_size <= 1000000) {
                    byte[] buf2 = new byte[data_size];
                    retvalue = recvBinary(buf2, data_size, true);

                    if (retvalue < 0) {
                        continue;
                    }

                    // Only frame ids up to 2 are queued, and none while a seek is pending. The
                    // renderer is woken only when the queue goes from empty to one entry.
                    if (fh.getframeframeid() <= 2 && !changeDateTime) {
                        AllencodeDataInfos.offer(new DataManagerStructure.EncodeDataAllInfo(fh, buf2));
                        if (AllencodeDataInfos.size() == 1)
                            dataManager.callRender();
                    }
                }

            }

            // Sends rec_start on the shared link before the drain, mirroring the rec_stop sent at
            // start.
            bb_SetStatus(false);

            // Leftover stream bytes are drained before run() ends. This way playback_stop also
            // waits for the drain, and the next command does not read stale frame data.
            clearInputStream();
            isthreadrunning = false;
        }

        // skips pending input until nothing has arrived for five checks in a row
        private int clearInputStream() {
            try {
                int count = 0;
                int size;
                do {
                    size = inputStream.available();
                    // Each empty check waits 100 ms, so about 0.5 s of silence ends the drain. Any
                    // data that arrives resets the count.
                    if (size == 0) {
                        count++;
                        Thread.sleep(100);
                    } else {
                        inputStream.skip(size);
                        count = 0;
                    }
                } while (size != 0 || count < 5);
                return 0;

            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Reads up to 512 bytes of key=value text and returns the last errcode value found.
         * Returns 0 if no errcode line is present and -1 for empty text.
         */
        private int recvErrcode() {

            int errcode = 0;
            int cnt = 0;

            str = recvText(512);

            if(str != null && str.length() > 0) {
                while(true) {
                    if(str == null || str.length() <= 0)
                        break;

                    if(splitKey() < 0)
                        break;

                    if (key.equalsIgnoreCase("errcode")) {
                        errcode = Integer.parseInt(cont);
                        cnt++;
                    }
                }
            } else {
                return -1;
            }

            return errcode;
        }

        /**
         * The command text ends with a NUL character that is sent as part of it.
         */
        private int cprocSubsessionTeardown()
        {
            return sendText("subsession_teardown\0");
        }

        /**
         * Same NUL-terminated text command. Any negative result from sendText becomes -1.
         */
        private int cprocStreamingStop()
        {
            if (sendText("streaming_stop\0") < 0)
            {
                return -1;
            }

            return 0;
        }
    }

}
