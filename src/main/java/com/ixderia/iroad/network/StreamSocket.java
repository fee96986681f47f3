/*
 * Streams live video from a DVR. connect() reads an "NSP 1.0" greeting, logs in, and sets up a
 * subsession with the returned session key. start() then runs a VideoStreamThread that requests
 * real-time video and reads length-prefixed frames into a bounded queue held by the DataManager
 * singleton. The NSPC object on dvrPC holds the run flag, the reset-request flag and the channel
 * flags shared by both threads, and changeChannelFlags, select_channel and stop steer the loop
 * only by setting them. connect() must precede start().
 */
package com.ixderia.iroad.network;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.ixderia.iroad.DataManager;
import com.ixderia.iroad.DataManagerStructure;
import com.ixderia.iroad.Globals;
import com.ixderia.iroad.LOGS;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;

public class StreamSocket extends SocketClient implements FrameHeader, Globals {

	private final String CLASS_NAME = "StreamSocket.class";

	private Protocol.DVRPC dvrPC;
	private VideoStreamThread thread;
	private DataManager dataManager = DataManager.getInstance();

	private byte recvData[] = new byte[8012];

	public StreamSocket(Protocol.DVRPC dvrPC) {
		super();
		this.dvrPC = dvrPC;
	}

	public StreamSocket(String ip, String port, String userid, String passwd) {
		super();
		dvrPC = new Protocol.DVRPC();
		dvrPC.getParam().setIpaddr(ip);
		dvrPC.getParam().setPort(port);
		dvrPC.getParam().setUserid(userid);
		dvrPC.getParam().setPasswd(passwd);
	}

	public int connect() {
		// 소켓 연결 시도
		connection(dvrPC, CONNECTION_STREAM_SOCKET);

		// 로그인
		if (login() < 0) {
			return -1;
		}

		// 서브 세션 설정
		if (subsessionSetup() < 0) {
			return -2;
		}

		dvrPC.getNspcObj().setStat(DVRPC_STAT_NSPC_CONNECTED);

		return 0;
	}

	public int start() {
		// A thread that has ended after stop() cannot run again, so it is replaced.
		if (thread == null || thread.getState() == Thread.State.TERMINATED)
			thread = new VideoStreamThread(dvrPC);

		if (thread.getState() == Thread.State.NEW) {
			thread.threadStart();
		}

		return 0;
	}

	/**
	 * Returns -1 if streaming_stop cannot be sent and -2 if draining throws; start() must already
	 * have created the thread.
	 */
	public int stop_realtimevideo() {

		if (thread.cprocStreamingStop() < 0) {
			return -1;
		}
		try {
			thread.clearInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
		thread.drawImageInfos.clear();

		return 0;
	}

	@SuppressLint("ParserError")
	public class VideoStreamThread extends Thread {

		private Protocol.DVRPC dvrPC;
		Protocol.CH_STAT chStats[];
		long chErr = 0;
		long chFlag;
		String errCode;
		boolean rundecoderthread;
		boolean firstStream = true;

		int videoChFlag = 0;

		int error = 0;

		boolean noVideoChannel = false;

		private boolean isWait = false;

		long g_test = 0;
		long g_test1 = 0;
		int g_frame_count = 0;

		private Queue<DataManagerStructure.DrawImageInfo> drawImageInfos = DataManager
				.getInstance().getDrawImages();

		/**
		 * Holds whole received frames, header included, for a consumer elsewhere; the receive loop
		 * keeps it at six entries at most.
		 */
		private BlockingQueue<DataManagerStructure.EncodeDataAllInfo> AllencodeDataInfos = DataManager
				.getInstance().getAllEncodeData();
		int skip = 0;
		int channelCheckNumber = -1;

		public VideoStreamThread(Protocol.DVRPC dvrPC) {
			super();
			this.dvrPC = dvrPC;
			chStats = dvrPC.getCh_stat();
		}

		/**
		 * Setting the reset flag before start() makes the loop's first pass send
		 * streaming_realtime for the current channel flags.
		 */
		public void threadStart() {
			dvrPC.getNspcObj().setRunThdStream(true);
			dvrPC.getNspcObj().setResetVideoChannelSel(true);
			start();
		}

		public boolean isThreadStarted() {
			return dvrPC.getNspcObj().isRunThdStream();
		}

		public void threadStop() {
			dvrPC.getNspcObj().setRunThdStream(false);
		}

		public int getChannelCheckNumber() {
			return channelCheckNumber;
		}

		public void setChannelCheckNumber(int channelCheckNumber) {
			this.channelCheckNumber = channelCheckNumber;
		}

		@SuppressWarnings("static-access")
		@Override
		public void run() {
			boolean first_stop = true;

			g_test1 = get_tick_count();

			AllencodeDataInfos.clear();

			rundecoderthread = true;
			while (dvrPC.getNspcObj().isRunThdStream()) {

				// In playback mode live streaming is stopped once and the reset flag is set, so
				// leaving playback restarts streaming with the current flags.
				if (dataManager.getManagerSocket().get_is_playback() == 1) {
					// 재생모드일때 상황..
					if (first_stop) {
						cprocStreamingStop(); // Stop Streaming
						dvrPC.getNspcObj().setResetVideoChannelSel(true);
						first_stop = false;
					}
					try {
						Thread.currentThread().sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}

				first_stop = true;
				if (dvrPC.getNspcObj().getVideoChFlags() == 0) {
					try {
						Thread.currentThread().sleep(10);
						continue;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Order matters: stop the old stream (skipped on the first request, when nothing
				// streams yet), drain leftover bytes, empty both queues, then request the new
				// flags, so that bytes from the old stream are not read as new frames.
				if (dvrPC.getNspcObj().isResetVideoChannelSel()) {
					if (!firstStream) {
						if (cprocStreamingStop() < 0) {
							LOGS.e(CLASS_NAME, "cprocStreamStop ERROR");
							dvrPC.getNspcObj().setRunThdStream(false);
							continue;
						}
					}

					try {
						clearInputStream();
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}

					AllencodeDataInfos.clear();
					drawImageInfos.clear();

					videoChFlag = dvrPC.getNspcObj().getVideoChFlags();

					// Only negative results count as failure, since the server's errcode is passed
					// through unchanged. The reset flag is still cleared, so after the one-second
					// wait the loop goes on reading frames without a new request.
					if (cprocStreamingRealtime(videoChFlag) < 0) {
						dvrPC.getNspcObj().setResetVideoChannelSel(false);
						try {
							Thread.currentThread().sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}

					dvrPC.getNspcObj().setResetVideoChannelSel(false);
					firstStream = false;
					continue;
				}

				if (noVideoChannel) {
					continue;
				}

				// Each frame is a 4-byte big-endian length followed by that many bytes; for
				// example 00 00 10 00 means 4096 bytes.
				byte[] recvLen = new byte[4];
				if (recvBinary(recvLen, 4, true) < 0) {
					continue;
				}

				int length = Protocol.ByteUtil.byte2int(recvLen, ByteUtil.BIG_ENDIAN);
				// A length outside 1..200000000 is treated as loss of alignment; up to five
				// rounds, 100 ms apart, skip all available bytes before a new length is read.
				if (length <= 0 || length > 200000000) {
					// Invalid frame length: drain whatever is pending on the stream
					for (int i = 0; i < 5; i++) {
						try {
							int len = 0;
							while (true) {
								len = inputStream.available();
								inputStream.skip(len);
								if (len > 0)
									continue;
								else
									break;
							}
							try {
								Thread.currentThread().sleep(100);
							} catch (Exception e) {

							}
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
					continue;
				}

				byte[] frame = new byte[length];
				if (recvBinary(frame, length, true) < 0) {
					continue;
				}
				COMMON_FRAME_HDR common_frame_hdr = new COMMON_FRAME_HDR(frame);
				int type = common_frame_hdr.getMembers().getFrameType();
				// Frames of other types have already been read in full, so skipping them keeps the
				// stream aligned on the next length prefix.
				if ((byte) type != -112 && (byte) type != 16) {
					continue;
				}

				VIDEO_FRAME_HDR video_frame_hdr = new VIDEO_FRAME_HDR(frame);
				int fps;
				if (video_frame_hdr.getWidth() == 1920)  {
					fps = dataManager.get_frame_rate() / 100;
				} else {
					fps = dataManager.get_frame_rate() % 100;
				}

				// With six frames queued, new ones are dropped rather than blocking the loop;
				// render is called only when a frame lands in an empty queue, not for every frame.
				if (AllencodeDataInfos.size() < 6) {
					
					AllencodeDataInfos
							.offer(new DataManagerStructure.EncodeDataAllInfo(
									length, frame));
					if (AllencodeDataInfos.size() == 1) {
						dataManager.callRender();
					}

				}

			}

			rundecoderthread = false;

			try {
				cprocSubsessionTeardown();
				inputStream.close();
				outputStream.close();
			} catch (Exception e) {

			}

			dvrPC.setStat(DVRPC_STAT_NSPC_ON_DISCONNECT);
		}

		/**
		 * Walks the reply's key=value pairs with splitKey and returns the last errcode seen, 0 if
		 * none, or -1 if nothing arrived.
		 */
		private int recvErrcode() {

			int errcode = 0;
			int cnt = 0;

			str = recvText(512);

			if (str == null || str.length() <= 0) {
				return -1;
			}

			while (str != null && str.length() > 0) {
				if (splitKey() < 0) {
					break;
				}
				if (key.equalsIgnoreCase("errcode")) {
					errcode = Integer.parseInt(cont);
					cnt++;
				}
			}

			return errcode;
		}

		/**
		 * Returns only after five checks in a row, 100 ms apart, find no data, so it waits for at
		 * least 500 ms of silence; any data resets the count.
		 */
		private int clearInputStream() {

			int len = 0;
			int cnt = 0;
			try {
				do {
					len = inputStream.available();

					if (len == 0) {
						cnt++;
						Thread.sleep(100);
						continue;
						// If there is no data, wait..
					}
					cnt = 0;
					inputStream.skip(len);

				} while (len != 0 || cnt < 5);

				return 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		private int cprocSubsessionTeardown() {
			String sendData = "subsession_teardown" + '\0';

			return sendText(sendData);
		}

		/**
		 * Flags are sent in hexadecimal, e.g. flags 5 gives "chflags=b0x5,t0x28ffac80000ffff",
		 * since 65535 prints as "ffff".
		 */
		private int cprocStreamingRealtime(int flags) {
			String sendData = "streaming_realtime\nchflags=b0x"
					+ Integer.toHexString(flags) + ",t0x28ffac80000"
					+ Integer.toHexString(65535) + '\0';

			byte byteSendData[] = sendData.getBytes();

			if (sendBinary(byteSendData) < 0) {
				return -1;
			}

			return recvErrcode();
		}

		public void recvframereset() {
			AllencodeDataInfos.clear();
		}

		public int cprocStreamingStop() {

			String sendData = "streaming_stop" + '\0';
			if (sendText(sendData) < 0) {
				return -1;
			}

			return 0;
		}

		/**
		 * Unchanged flags return early so the stream is not restarted needlessly.
		 */
		public void select_channel(int _channel) {

			if (dvrPC.getNspcObj().getVideoChFlags() == _channel)
				return;

			dvrPC.getNspcObj().setVideoChFlags(_channel);
			dvrPC.getNspcObj().setResetVideoChannelSel(true);

		}
	}

	/**
	 * Expects a greeting like "NSP 1.0": the name is the text before the first space, the major
	 * version runs up to the first '.', and the minor version follows it. Returns -1 on send or
	 * receive failure, -3 for another protocol name and -4 for any version other than 1.0.
	 */
	private int login() {

		String recvData = "";
		int beginIndex = 0;
		int endIndex = 0;
		String protocolName;
		int protocolVerMajor = 0;
		int protocolVerMinor = 0;
		int cnt = 0;

		// 첫번째 메세지 수신
		recvData = recvText(512);
		if (recvData == null) {
			return -1;
		}

		// 받은 메세지 파싱하여 프로토콜 정보와 버전정보 저장
		endIndex = recvData.indexOf(' ');
		protocolName = recvData.substring(beginIndex, endIndex);
		beginIndex = endIndex + 1;
		endIndex = recvData.indexOf('.');
		protocolVerMajor = Integer.parseInt(recvData
				.substring(beginIndex, endIndex));
		beginIndex = endIndex + 1;
		endIndex = recvData.length();
		protocolVerMinor = Integer.parseInt(recvData.substring(beginIndex,
				endIndex));

		if (!protocolName.equalsIgnoreCase("NSP")) {
			return -3;
		}

		if (protocolVerMajor != 1 || protocolVerMinor != 0) {
			return -4;
		}

		// NSP 프로토콜 버전 1.0일 때 login 메세지 작성
		String sendData = "login\nid=" + dvrPC.getParam().getUserid() + "\npw="
				+ dvrPC.getParam().getPasswd() + '\0';

		byte byteSendData[] = sendData.getBytes();

		// login 메세지 송신
		if (sendBinary(byteSendData) < 0) {
			return -1;
		}

		// 로그인 결과 수신
		recvData = recvText(512);

		if (recvData == null) {
			return -1;
		}

		// Succeeds when at least two of errcode, key and timeout arrive, e.g. errcode plus key;
		// the errcode value is stored but not compared.
		cnt = 0;
		str = recvData;
		while (str != null && str.length() > 0) {
			if (splitKey() < 0) {
				break;
			}
			if (key.equalsIgnoreCase("errcode")) {
				errCode = Integer.parseInt(cont);
				cnt++;
			} else if (key.equalsIgnoreCase("key")) {
				dvrPC.getNspcObj().setSessKey(cont);
				cnt++;
			} else if (key.equalsIgnoreCase("timeout")) {
				dvrPC.getParam().setTimeout(Integer.parseInt(cont));
				cnt++;
			}
		}

		if (cnt < 2) {
			return -1;
		}

		return 0;
	}

	/**
	 * A session key of "0" returns -2; the reply needs at least one errcode or timeout entry, else
	 * -1.
	 */
	private int subsessionSetup() {

		// subsession_setup 메세지 작성
		if (dvrPC.getNspcObj().getSessKey().equals("0")) {
			return -2;
		}

		String sendData = "subsession_setup\nkey="
				+ dvrPC.getNspcObj().getSessKey() + '\0';

		byte[] byteSendData = sendData.getBytes();
		// subsession_setup메세지 송신
		if (sendBinary(byteSendData) < 0) {
			return -1;
		}

		// 서브세션 설정 결과 수신
		String recvData = recvText(512);

		if (recvData == null || recvData.length() <= 0) {
			return -1;
		}

		int cnt = 0;
		str = recvData;
		while (str != null && str.length() > 0) {
			if (splitKey() < 0) {
				break;
			}
			if (key.equalsIgnoreCase("errcode")) {
				errCode = Integer.parseInt(cont);
				cnt++;
			} else if (key.equalsIgnoreCase("timeout")) {
				dvrPC.getParam().setTimeout(Integer.parseInt(cont));
				cnt++;
			}
		}

		if (cnt < 1) {
			return -1;
		}

		return 0;
	}

	/**
	 * Stores the id and requests a restart; the run loop restarts with the current channel flags,
	 * not with this id.
	 */
	public int changeChannel(int id) {

		dataManager.getDrawImages().clear();
		dataManager.setChangeChannel(true);

		dvrPC.getNspcObj().setResetVideoChannelSel(true);
		dvrPC.getNspcObj().setSelectedChId(id);

		return 0;
	}

	public int changeChannelFlags(int flags) {

		dataManager.getDrawImages().clear();
		dataManager.setChangeChannel(true);

		dvrPC.getNspcObj().setResetVideoChannelSel(true);
		dvrPC.getNspcObj().setVideoChFlags(flags);

		return 0;
	}

	public Protocol.DVRPC getDVRPC() {
		return dvrPC;
	}

	/**
	 * Returns -1 when the NSPC status is set but not connected, and -2 without a thread. Clearing
	 * the run flag ends the loop only after its current pass, after which the loop tears the
	 * subsession down.
	 */
	public int stop() {

		if (dvrPC.getNspcObj() != null && dvrPC.getNspcObj().getStat() != DVRPC_STAT_NSPC_CONNECTED) {
			return -1;
		}

		if (thread == null) {
			return -2;
		}

		thread.threadStop();

		return 0;
	}

	@SuppressWarnings("static-access")
	public void clearrecvframe() {
		if (thread != null)
			thread.recvframereset();
	}

	public boolean isStarted() {
		if (thread == null)
			return false;
		return thread.isThreadStarted();
	}

	/**
	 * Milliseconds since boot, including deep sleep, unaffected by wall-clock changes.
	 */
	public long get_tick_count() {
		return SystemClock.elapsedRealtime();
	}
}
