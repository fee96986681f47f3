/*
 * Holds the value types and byte helpers used to exchange data with a camera device and to drive
 * its settings screens. ByteUtil turns ints and longs into byte arrays and back, in big- or
 * little-endian order, and SYNCPK uses it to pack and unpack an 8-byte func/param packet in
 * big-endian order. BBSEARCHLIST describes one camera found by a search, and DVRPC gathers one
 * connection's state: its DVRPC_PARAM settings, VERSION_INFO parts, CH_STAT slots and the NSPC_OBJ
 * streaming state. BBSETUP holds the device settings, can copy and compare them field by field,
 * and maps per-channel frame rates to Android R.array resources. BBUPDATE and BBRecList are small
 * records for an update entry and a recorded clip.
 */
package com.ixderia.iroad.network;

import com.ixderia.iroad.LOGS;
import com.ixderia.iroad.R;

import java.io.Serializable;

/**
 * Extends ProtocolDefine, from which constants such as MAX_CHANNEL (used to size DVRPC's channel
 * array) are inherited. Classes nested in an interface are implicitly static, so each one here can
 * be created without any Protocol instance.
 */
public interface Protocol extends ProtocolDefine {
	/**
	 * Four-part version number. It is Serializable with a fixed serialVersionUID, so Java object
	 * serialization of it doesn't depend on the UID the compiler would otherwise compute.
	 */
	public final static class VERSION_INFO implements Serializable {
		private static final long serialVersionUID = -4389497886981573459L;

		private int major;
		private int minor;
		private int patch;
		private int ext;

		public VERSION_INFO() {
		}

		public VERSION_INFO(int major, int minor, int patch, int ext) {
			this.major = major;
			this.minor = minor;
			this.patch = patch;
			this.ext = ext;
		}

		public int getMajor() {
			return major;
		}

		public void setMajor(int major) {
			this.major = major;
		}

		public int getMinor() {
			return minor;
		}
		public void setMinor(int minor) {
			this.minor = minor;
		}
		public int getPatch() {
			return patch;
		}
		public void setPatch(int patch) {
			this.patch = patch;
		}
		public int getExt() {
			return ext;
		}
		public void setExt(int ext) {
			this.ext = ext;
		}

		public String getVersion() {
			String _version = "";

			_version += major + ".";
			_version += minor + ".";
			_version += patch + ".";
			_version += ext;

			return _version;
		}
	}

	/**
	 * Describes one camera returned by a search: model, version, a password-change value, a
	 * firmware file prefix and feature-support values. The VERSION_INFO in ver is created once and
	 * changed in place by setData and setVer; it is never replaced.
	 */
	public final static class BBSEARCHLIST{
		private VERSION_INFO ver = new VERSION_INFO();
		private String model = "";
		private int changepwd = 0;
		private String fwprefix;
		private boolean support_eventService;
		private boolean support_adas;
		private int support_obd;

		/**
		 * Writes VERSION_INFO's private fields directly, which Java allows because both classes
		 * are nested in the same top-level type. support_obd and language start at -1, unlike the
		 * 0 defaults of changepwd and of the version parts, so an unset value reads as -1.
		 */
		public BBSEARCHLIST(){
			this.ver.major = 0;
			this.ver.minor = 0;
			this.ver.patch = 0;
			this.ver.ext = 0;

			this.fwprefix = "";
			this.support_eventService = false;
			this.support_adas = false;
			this.support_obd = -1;
			this.language = -1;
			this.support_nightvision = false;
		}

		/**
		 * Has no initializer of its own; its starting -1 comes from the constructor above.
		 */
		private int language;

		/**
		 * Same effect as calling setModel and then setVer. It writes into the existing ver object,
		 * so a VERSION_INFO obtained earlier from getVersion sees the new numbers.
		 */
		public void setData(String model, int major, int minor, int patch, int ext){
			this.model = model;
			this.ver.major = major;
			this.ver.minor = minor;
			this.ver.patch = patch;
			this.ver.ext = ext;
		}

		public void setModel(String model){
			this.model = model;
		}

		/**
		 * Updates the shared ver object in place rather than creating a new one.
		 */
		public void setVer(int major, int minor, int patch, int ext){
			this.ver.major = major;
			this.ver.minor = minor;
			this.ver.patch = patch;
			this.ver.ext = ext;
		}

		public String getModel(){
			return this.model;
		}

		/**
		 * Returns the live VERSION_INFO, not a copy; calling its setters changes this entry's
		 * version.
		 */
		public VERSION_INFO getVersion(){
			return this.ver;
		}

		public void setChangepwd(int val) { this.changepwd = val; }

		public int getChangepwd() { return this.changepwd; }

		/**
		 * 파일 접두사 변경을 위한 스트링 변수
		 * **/
		public void setFWPreFix(String fwprefix) { this.fwprefix = fwprefix; }

		/**
		 * 파일 접두사 변경을 위한 스트링 변수
		 * **/
		public String getFWPreFix(){ return this.fwprefix; }

		public void setSupportEventService(boolean isOn) { this.support_eventService = isOn; }
		public boolean getSupportEventService() { return this.support_eventService; }

		public boolean isSupport_adas() {
			return support_adas;
		}

		public void setSupport_adas(boolean support_adas) {
			this.support_adas = support_adas;
		}

		public void setSupport_obd(int value){
			this.support_obd = value;
		}
		
		public void setLanguage(int language){
			this.language = language;
		}
		
		public int getLanguage(){
			return this.language;
		}
		
		/**
		 * Declared after the methods but still set to false by the constructor, which matches
		 * Java's default for boolean fields.
		 */
		private boolean support_nightvision;
		
		public boolean isSupport_nightvision() {
			return support_nightvision;
		}

		public void setSupport_nightvision(boolean support_nightvision) {
			this.support_nightvision = support_nightvision;
		}
		
	}

	/**
	 * Static conversion helpers. endianType must be LITTLE_ENDIAN (0) or BIG_ENDIAN (1). Any other
	 * value skips both branches, so int2byte returns four zero bytes and the byte2 methods return
	 * 0.
	 */
	public final static class ByteUtil {
		public static final int LITTLE_ENDIAN = 0;
		public static final int BIG_ENDIAN = 1;

		/**
		 * Shifts the wanted byte down to the low 8 bits and masks it. For 0x01020304, BIG_ENDIAN
		 * gives {01,02,03,04} (most significant byte first) and LITTLE_ENDIAN gives {04,03,02,01}.
		 */
		public static byte[] int2byte(int target, int endianType) {
			byte[] returnValue = new byte[4];

			if (endianType == BIG_ENDIAN) {
				for (int i = 0; i < 4; i++) {
					returnValue[i] = (byte) ((target >> (8 * (3 - i))) & 0xff);
				}
			} else if (endianType == LITTLE_ENDIAN) {
				for (int i = 0; i < 4; i++) {
					returnValue[i] = (byte) ((target >> (8 * (i))) & 0xff);
				}
			}

			return returnValue;
		}

		/**
		 * Reads exactly the first eight bytes, so target needs at least eight or an
		 * ArrayIndexOutOfBoundsException is thrown. The & 0xff after widening stops sign
		 * extension: without it a byte 0xFF would become -1L and set every higher bit.
		 */
		public static long byte2long(byte[] target, int endianType) {
			long returnValue = 0;

			if (endianType == BIG_ENDIAN) {
				for (int i = 0; i < 8; i++) {
					returnValue |= ((((long) target[i]) & 0xff) << (8 * (7 - i)));
				}
			} else if (endianType == LITTLE_ENDIAN) {
				for (int i = 0; i < 8; i++) {
					returnValue |= ((((long) target[i]) & 0xff) << (8 * (i)));
				}
			}

			return returnValue;
		}

		/**
		 * Reads the first four bytes. For {00,00,01,00}, BIG_ENDIAN gives 256 and LITTLE_ENDIAN
		 * gives 65536. The top byte lands in the sign bit, so {FF,FF,FF,FF} gives -1.
		 */
		public static int byte2int(byte[] target, int endianType) {
			int returnValue = 0;

			if (endianType == BIG_ENDIAN) {
				for (int i = 0; i < 4; i++) {
					returnValue |= ((((int) target[i]) & 0xff) << (8 * (3 - i)));
				}
			} else if (endianType == LITTLE_ENDIAN) {
				for (int i = 0; i < 4; i++) {
					returnValue |= ((((int) target[i]) & 0xff) << (8 * (i)));
				}
			}

			return returnValue;
		}

		/**
		 * Reads two bytes into an int with no sign extension, so the result is always in 0..65535.
		 * For {FF,FF} it is 65535, not -1, and for {01,02} BIG_ENDIAN gives 258.
		 */
		public static int byte2short(byte[] target, int endianType) {
			int returnValue = 0;

			if (endianType == BIG_ENDIAN) {
				for (int i = 0; i < 2; i++) {
					returnValue |= ((((int) target[i]) & 0xff) << (8 * (1 - i)));
				}
			} else if (endianType == LITTLE_ENDIAN) {
				for (int i = 0; i < 2; i++) {
					returnValue |= ((((int) target[i]) & 0xff) << (8 * (i)));
				}
			}

			return returnValue;
		}

		/**
		 * Returns a new array holding arg0 followed by arg1; for example {1,2} and {3} give
		 * {1,2,3}. Neither input is changed, and two empty inputs give an empty array.
		 */
		public static byte[] addByteArray(byte[] arg0, byte[] arg1) {
			int firLength = arg0.length;
			int secLength = arg1.length;

			byte[] returnValue = new byte[firLength + secLength];
			for (int i = 0; i < firLength; i++)
				returnValue[i] = arg0[i];

			for (int i = 0; i < secLength; i++)
				returnValue[firLength + i] = arg1[i];

			return returnValue;
		}

		/**
		 * Copies length bytes starting at start into a new array. A length of 0 gives an empty
		 * array. If start + length runs past target, an ArrayIndexOutOfBoundsException is thrown.
		 */
		public static byte[] divideByteArray(byte[] target, int start, int length) {
			byte[] returnValue = new byte[length];

			for (int i = 0; i < length; i++)
				returnValue[i] = target[start + i];

			return returnValue;
		}

		/**
		 * Keeps only the low 8 bits of each char: 'A' (65) becomes 65, while a char above 255
		 * loses its upper bits.
		 */
		public static byte[] charArrayToByteArray(char[] target) {
			byte[] returnValue = new byte[target.length];

			for (int i = 0; i < target.length; i++)
			{
				returnValue[i] = (byte) target[i];
			}

			return returnValue;
		}

		public static char[] byteArrayToCharArray(byte[] target) {
			char[] returnValue = new char[target.length];

			for (int i = 0; i < target.length; i++)
			{
				returnValue[i] = (char) target[i];
			}

			return returnValue;
		}

		/**
		 * Copies src into the start of dsc and returns true, leaving any bytes of dsc after
		 * src.length unchanged. If src is longer, it returns false without writing anything.
		 */
		public static boolean clone(byte[] src, byte[] dsc) {
			if (src.length > dsc.length) return false;

			for (int i = 0; i < src.length; i++)
				dsc[i] = src[i];

			return true;
		}

		/**
		 * Writes append into target starting at index and returns the next free index, so calls
		 * can be chained. With target length 8 and index 4, a 4-byte append returns 8, while a
		 * 5-byte append returns -1 and writes nothing.
		 */
		public static int appendByteArray(byte[] target, int index, byte[] append) {
			if (target.length < (append.length + index)) return -1;

			for (int i = 0; i < append.length; i++)
				target[index + i] = append[i];

			return index + append.length;
		}

		/**
		 * Zeroes target in place and always returns 0, which suits an index that restarts at the
		 * front for appendByteArray.
		 */
		public static int clearByteArray(byte[] target) {
			for (int i = 0; i < target.length; i++)
				target[i] = 0;

			return 0;
		}
	}

	/**
	 * Two-int packet, func then param, always big-endian. getSize's 8 equals the length of
	 * getByte's output, four bytes per int.
	 */
	public final static class SYNCPK {
		private static final int ENDIAN_TYPE = ByteUtil.BIG_ENDIAN;

		private int func;
		private int param;

		public SYNCPK() {
			this.func = 0;
			this.param = 0;
		}

		public static int getSize() {
			return 8;
		}

		public SYNCPK(int func, int param) {
			this.func = func;
			this.param = param;
		}

		/**
		 * Needs at least eight bytes. For example {0,0,0,1, 0,0,0,2} yields func 1 and param 2,
		 * and getByte turns that back into the same bytes.
		 */
		public SYNCPK(byte[] data) {
			this.func = ByteUtil.byte2int(ByteUtil.divideByteArray(data, 0, 4), ENDIAN_TYPE);
			this.param = ByteUtil.byte2int(ByteUtil.divideByteArray(data, 4, 4), ENDIAN_TYPE);
		}

		/**
		 * Reads only func from the first four bytes, so four bytes are enough. param keeps its
		 * default 0, and the boolean argument serves only to pick this constructor.
		 */
		public SYNCPK(byte[] data, boolean param) {
			this.func = ByteUtil.byte2int(ByteUtil.divideByteArray(data, 0, 4), ENDIAN_TYPE);
		}

		public int getFunc() {
			return func;
		}

		public void setFunc(int func) {
			this.func = func;
		}

		public int getParam() {
			return param;
		}

		public void setParam(int param) {
			this.param = param;
		}

		/**
		 * Produces func's four bytes followed by param's four. For example func 1 and param 2 give
		 * {0,0,0,1, 0,0,0,2}.
		 */
		public byte[] getByte() {
			byte[] funcArray = ByteUtil.int2byte(this.func, ENDIAN_TYPE);
			byte[] paramArray = ByteUtil.int2byte(this.param, ENDIAN_TYPE);

			return ByteUtil.addByteArray(funcArray, paramArray);
		}
	}

	/**
	 * Status of one video channel: an id, flag bits and a display name. The two-argument
	 * constructor leaves chid at 0 until setChid is called.
	 */
	public final static class CH_STAT{
		private int chid;
		private int flags;
		private String name;

		public CH_STAT() {
		}

		public CH_STAT(int flags, String name) {
			this.flags = flags;
			this.name = name;
		}

		public int getChid() {
			return chid;
		}

		public void setChid(int chid) {
			this.chid = chid;
		}

		public int getFlags() {
			return flags;
		}

		public void setFlags(int flags) {
			this.flags = flags;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Connection settings for one device. The port is kept as a String, and no field is checked or
	 * converted here.
	 */
	public final static class DVRPC_PARAM {
		private int cb_data;
		private String ipaddr;
		private String port;
		private String userid;
		private String passwd;
		private int timeout;

		public DVRPC_PARAM() {
		}

		public DVRPC_PARAM(int cb_data, String ipaddr, String port,
				String userid, String passwd, int timeout) {
			this.cb_data = cb_data;
			this.ipaddr = ipaddr;
			this.port = port;
			this.userid = userid;
			this.passwd = passwd;
			this.timeout = timeout;
		}

		public int getCb_data() {
			return cb_data;
		}

		public void setCb_data(int cb_data) {
			this.cb_data = cb_data;
		}

		public String getIpaddr() {
			return ipaddr;
		}

		public void setIpaddr(String ipaddr) {
			this.ipaddr = ipaddr;
		}

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public String getUserid() {
			return userid;
		}

		public void setUserid(String userid) {
			this.userid = userid;
		}

		public String getPasswd() {
			return passwd;
		}

		public void setPasswd(String passwd) {
			this.passwd = passwd;
		}

		public int getTimeout() {
			return timeout;
		}

		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}
	}

	/**
	 * Per-connection streaming state: a session key, a timeout, two run flags, the selected
	 * channel and a bit mask of the channels to play.
	 */
	public final static class NSPC_OBJ {
		private int cb_data;
		private String sessKey;
		private int timeout;
		private boolean runThdStream;
		private boolean runPbStream;
		private int selectedChId;		//selected video channel index
		private boolean resetVideoChannelSel;
		private int videoChFlags;	// bit flags of the video channels to play
		private int stat;

		public NSPC_OBJ(){
		}

		/**
		 * runStream is stored only in runThdStream. runPbStream stays false and selectedChId stays
		 * 0, and neither is set here.
		 */
		public NSPC_OBJ(int cb_data, String sessKey, int timeout,
				boolean runStream, boolean reset_video_ch_sel, int videoChFlags, int stat) {
			this.cb_data = cb_data;
			this.sessKey = sessKey;
			this.timeout = timeout;
			this.runThdStream = runStream;

			this.resetVideoChannelSel = reset_video_ch_sel;
			this.videoChFlags = videoChFlags;
			this.stat = stat;
		}

		public int getSelectedChId() {
			return selectedChId;
		}

		/**
		 * Replaces the whole channel mask with the single bit for the chosen channel, clearing any
		 * other bits. Channel 2 gives 1 << 2 = 4. Java uses only the low five bits of an int shift
		 * count, so channel 32 gives 1.
		 */
		public void setSelectedChId(int selectedChId) {
			this.selectedChId = selectedChId;
			this.setVideoChFlags(1 << selectedChId);
		}

		public int getCb_data() {
			return cb_data;
		}

		public void setCb_data(int cb_data) {
			this.cb_data = cb_data;
		}

		public String getSessKey() {
			return sessKey;
		}

		public void setSessKey(String sessKey) {
			this.sessKey = sessKey;
		}

		public int getTimeout() {
			return timeout;
		}

		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}

		public boolean isRunThdStream() {
			return runThdStream;
		}

		public boolean isRunPbStream() {
			return runPbStream;
		}

		public void setRunThdStream(boolean runThdStream) {
			this.runThdStream = runThdStream;
		}

		public void setRunPbStream(boolean runPbStream) {
			this.runPbStream = runPbStream;
		}

		public boolean isResetVideoChannelSel() {
			return resetVideoChannelSel;
		}

		public void setResetVideoChannelSel(boolean resetVideoChannelSel) {
			this.resetVideoChannelSel = resetVideoChannelSel;
		}

		public int getVideoChFlags() {
			return videoChFlags;
		}

		/**
		 * Sets the mask without touching selectedChId, so after a direct call the two can describe
		 * different channels.
		 */
		public void setVideoChFlags(int videoChFlags) {
			this.videoChFlags = videoChFlags;
		}

		public int getStat() {
			return stat;
		}

		public void setStat(int stat) {
			this.stat = stat;
		}
	}

	/**
	 * Everything kept for one connected device: status, connection settings, kernel and driver
	 * versions, rights, enabled-channel bits, per-channel states, an oem id, the streaming
	 * protocol, the streaming state and a search-mode flag.
	 */
	public final static class DVRPC {

		private int stat;
		private DVRPC_PARAM param = new DVRPC_PARAM();

		// inner struct
		private VERSION_INFO ver_kernel = new VERSION_INFO();
		private VERSION_INFO ver_driver = new VERSION_INFO();

		private int audio_rights;
		private int video_rights;

		private int enabled_chflags;
		private int streaming_protocol;
		private int oem_id;

		/**
		 * The array is sized from the inherited MAX_CHANNEL, but its slots start null until
		 * callers fill them.
		 */
		private CH_STAT[] ch_stat = new CH_STAT[MAX_CHANNEL];
		/**
		 * Starts as an empty NSPC_OBJ, so getNspcObj returns null only after a null is set.
		 */
		private NSPC_OBJ nspcObj = new NSPC_OBJ(); // streaming object;
		private boolean search_mode;

		public DVRPC() {
		}

		/**
		 * Stores every argument by reference, so later changes through the caller's objects show
		 * up here, and a null argument makes the matching getter return null. The rights arguments
		 * come video first, then audio.
		 */
		public DVRPC(int stat, DVRPC_PARAM param, VERSION_INFO ver_kernel,
				VERSION_INFO ver_driver, int video_right, int audio_right,
				int enabled_chflags, CH_STAT[] ch_stat, int oem_id,
				int streaming_protocol, NSPC_OBJ nspcObj) {
			this.stat = stat;
			this.param = param;
			this.ver_kernel = ver_kernel;
			this.ver_driver = ver_driver;
			this.video_rights = video_right;
			this.audio_rights = audio_right;
			this.enabled_chflags = enabled_chflags;
			this.ch_stat = ch_stat;
			this.oem_id = oem_id;
			this.streaming_protocol = streaming_protocol;
			this.nspcObj = nspcObj;
		}

		/**
		 * Returns whatever sits in the slot, possibly null. An idx outside the array throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public CH_STAT getChState(int idx) {
			return ch_stat[idx];
		}

		public int getStat() {
			return stat;
		}

		public void setStat(int stat) {
			this.stat = stat;
		}

		public DVRPC_PARAM getParam() {
			return param;
		}

		public void setParam(DVRPC_PARAM param) {
			this.param = param;
		}

		public VERSION_INFO getVer_kernel() {
			return ver_kernel;
		}

		public void setVer_kernel(VERSION_INFO ver_kernel) {
			this.ver_kernel = ver_kernel;
		}

		public VERSION_INFO getVer_driver() {
			return ver_driver;
		}

		public void setVer_driver(VERSION_INFO ver_driver) {
			this.ver_driver = ver_driver;
		}

		public int getVideo_rights() {
			return video_rights;
		}

		public void setVideo_rights(int video_rights) {
			this.video_rights = video_rights;
		}

		public int getAudio_rights() {
			return audio_rights;
		}

		public void setAudio_rights(int audio_rights) {
			this.audio_rights = audio_rights;
		}

		public int getEnabled_chflags() {
			return enabled_chflags;
		}

		public void setEnabled_chflags(int enabled_chflags) {
			this.enabled_chflags = enabled_chflags;
		}

		public CH_STAT[] getCh_stat() {
			return ch_stat;
		}

		public void setCh_stat(CH_STAT[] ch_stat) {
			this.ch_stat = ch_stat;
		}

		public int getOem_id() {
			return oem_id;
		}

		public void setOem_id(int oem_id) {
			this.oem_id = oem_id;
		}

		public int getStreaming_protocol() {
			return streaming_protocol;
		}

		public void setStreaming_protocol(int streaming_protocol) {
			this.streaming_protocol = streaming_protocol;
		}

		public NSPC_OBJ getNspcObj() {
			return nspcObj;
		}

		public void setNspcObj(NSPC_OBJ nspcObj) {
			this.nspcObj = nspcObj;
		}

		public boolean get_search_mode(){ return this.search_mode; }

		public void set_search_mode(boolean mode){ this.search_mode = mode; }

	}

	/**
	 * Update entry of version, file name and model. There are no setters, so it can't change after
	 * construction.
	 */
	public final static class BBUPDATE{
		private String version;
		private String filename;
		private String model;

		public BBUPDATE(String version, String filename, String model){
			this.version  = version;
			this.filename = filename;
			this.model = model;
		}

		public String getVersion(){
			return this.version;
		}

		public String getFilename(){
			return this.filename;
		}
		
		public String getModel(){
			return this.model;
		}
	}

	/**
	 * Device settings. A setting kept as a pair (names ending 1 and 2) is reached through
	 * accessors taking a channel, where ch 0 selects the first field and any other value selects
	 * the second. Most ints start at 0, but some start at -1, -20 or 2, and the text fields start
	 * null.
	 */
	public final static class BBSETUP{
		private int resolution1 = 0;
		private int resolution2 = 0;
		private int normal_frame1 = 0;
		private int normal_frame2 = 0;
		private int event_frame1 = 0;
		private int event_frame2 = 0;
		private int brightness1 = 0;
		private int brightness2 = 0;
		private int audio_input = 0;
		private int recycle = 0 ;
		private int buzzer = -1 ;
		private int gmt = 0;
		private int gmt_new = -20;
		private int gmt_summertimeidx = -1;
		private String auto_reboot = null;
		private int speaker = 0;
		private int eventfilter_emergency = 0;
		private int eventfilter_impact = 0;
		private int eventfilter_parking = 0;
		private int eventfilter_motion = 0;
		private int post_alarm = 2;
		private int parking_sensitivity = 0;
		private int gsensor_sensitivity = 0;
		private int event_capacity = 0;
		private String car_info = null;
		private String driver_info = null;
		private String serial_info = null;
		private String user_time_set = null;
		private int use_summertime = 0;
		private int sleep_voltage = 2;
		private int wakeup_voltage = 2;
		private int use_lbp = 0;


		private int frame1_3K = 0 ;
		private int frame1_1440P = 0 ;
		private int frame1_1080P = 0 ;
		private int frame1_720P = 0 ;
		private int frame1_480P = 0 ;
		private int frame1_450P = 0 ;

		private int frame2_3K = 0 ;
		private int frame2_1440P = 0 ;
		private int frame2_1080P = 0 ;
		private int frame2_720P = 0 ;
		private int frame2_480P = 0 ;
		private int frame2_450P = 0 ;

		/**
		 * 파일명 접두사를 다르게 적용하기 위해 파일 접두사 적용 가부를 지정하는 변수
		 * **/
		private boolean isfwprefix = false;
		private int overspeed = 0;
		private int sudden_fast = 0;
		private int sudden_stop = 0;

		private int use_adas			= 0;
		private int use_adas_cw 		= 0;
		private int use_adas_fvsa		= 0;
		private int use_adas_ldws		= 0;
		private int adas_fcw_sense 		= 0;
		private int adas_ldSpeed 		= 0;
		private int adas_ldw_sense		= 0;

		private int use_mile 			= 0;
		private int use_nightvision		= 0;
		private int use_mirror			= 0;

		/**
		 * These start at -1 rather than 0. compare treats -1 as an ordinary value, so two freshly
		 * built objects still match on them.
		 */
		private int volume = -1;
		private int voice_guidance = -1;
		private int security_led = -1;
		private int high_temperature_shutdown = -1;
		private int auto_off = -1;
		private int summertime_idx = 0;

		/**
		 * Builds a multi-line debug text of every field. Each channel pair prints as "first \
		 * second", because the Java literal "\\" is a single backslash, and null strings print as
		 * "null".
		 */
		public String get_all_info(){
			String str = "resolution : " +resolution1+" \\ "+resolution2 + "\n" +
					"normal_frame "+ normal_frame1+ " \\ " + normal_frame2 + "\neventframe : " + event_frame1+ " \\ " + event_frame2
					+"\n brightness : " + brightness1 + " \\ " + brightness2 + "\n" +
					"audio "+audio_input + "\nrecycle "+recycle + "\nbuzzer "+buzzer + " gmt "+gmt
					+ "\ngmt_new " + gmt_new + " \nsummertimeIDX "+gmt_summertimeidx +
					"\nauto reboot "+auto_reboot + "\nspeaker "+speaker
					+"\nemergency "+eventfilter_emergency + "\nimpact "				+eventfilter_impact
					+"\nparking "  +eventfilter_parking + "\nmotion "				+eventfilter_motion
					+"\npost alarm "  +post_alarm				+ "\nparking sense "	+parking_sensitivity
					+"\ngsensor sense "	+gsensor_sensitivity + "\nevent capacity "	+event_capacity + "\ncar info"
					+car_info+"\ndriver info "		+driver_info + "\nserial "				+serial_info
					+"\nuser time set "  +user_time_set + "\nsummertime "			+use_summertime
					+"\nsleep volt " +		sleep_voltage
					+"\nwakeup volt "+	wakeup_voltage
					+"\nuse lbp " + use_lbp
					+"\nfhdframe "+frame1_3K + " \\ " + frame2_3K
					+"\nqhdframe "+frame1_1440P + " \\ " + frame2_1440P
					+"\nfhdframe "+frame1_1080P + " \\ " + frame2_1080P
					+"\nhdframe "+frame1_720P + " \\ " + frame2_720P
					+"\n480p "+ frame1_480P + " \\ " + frame2_480P
					+"\nsdframe "+frame1_450P + " \\ " + frame2_450P
					+"\nfwprefix "+ isfwprefix
					+"\noverspeed "+overspeed + "\nsudden_fast "+sudden_fast+ "\nsudden_stop "+sudden_stop
					+"\nUse Adas "+use_adas
					+"\nuse_adas_cw "		+use_adas_cw 		//Forward Collision Warning
					+"\nuse_adas_fvsa "	+use_adas_fvsa		//Front Vehicle Start Alarm
					+"\nuse_adas_ldws "	+use_adas_ldws
					+"\nadas_fcw_sense "	+adas_fcw_sense
					+"\nadas_ldSpeed "		+adas_ldSpeed
					+"\nadas_ldw_sense "	+adas_ldw_sense
					+"\nuse mile : "		+		this.use_mile
					+"\nuse_nightvision "	+this.use_nightvision
					+"\nuse_mirror "		+	this.use_mirror
					+"\nvolume " +volume
					+"\nvoice_guidance " + voice_guidance
					+"\nsecurity_led " +security_led
					+"\nhigh_temperature_shutdown " + high_temperature_shutdown
					+"\nauto_off " +auto_off
					+"\nsummertime_idx " +summertime_idx;
			return str;
		}

		/**
		 * Copies into item1 (the destination) from item2 (the source), not the other way round.
		 * String fields are shared by reference, which is harmless because Java Strings can't
		 * change. Neither argument may be null.
		 */
		public static void copy(BBSETUP item1, BBSETUP item2){
			item1.set_audio_input(item2.get_audio_input());
			item1.set_auto_reboot(item2.get_auto_reboot());
			item1.set_buzzer(item2.get_buzzer());
			item1.set_car_info(item2.get_car_info());
			item1.set_driver_info(item2.get_driver_info());
			item1.set_event_capacity(item2.get_event_capacity());
			item1.set_eventfilter_emergency(item2.get_eventfilter_emergency());
			item1.set_eventfilter_impact(item2.get_eventfilter_impact());
			item1.set_eventfilter_motion(item2.get_eventfilter_motion());
			item1.set_eventfilter_parking(item2.get_eventfilter_parking());
			item1.set_gmt(item2.get_gmt());
			item1.set_gmtNew(item2.get_gmtNew());
			item1.set_gmtSummertimeIDX(item2.get_gmtSummertimeIDX());
			item1.set_parking_sensitivity(item2.get_parking_sensitivity());
			item1.set_post_alarm(item2.get_post_alarm());			
			item1.set_recycle(item2.get_recycle());
			item1.set_gsensor_sensitivity(item2.get_gsensor_sensitivity());
			item1.set_serial_info(item2.get_serial_info());
			item1.set_sleep_voltage(item2.get_sleep_voltage());
			item1.set_speaker(item2.get_speaker());
			item1.set_use_lbp(item2.get_use_lbp());
			item1.set_wakeup_voltage(item2.get_wakeup_voltage());
			item1.set_use_summertime(item2.get_use_summertime());
			item1.set_user_time_set(item2.get_user_time_set());
			item1.setIsFwprefix(item2.getIsFwprefix());

			// Passing 0 and then 1 reaches both halves of each pair, since every non-zero channel
			// selects the second field.
			for(int i = 0 ; i < 2 ; i++){
				item1.set_brightness(i, item2.get_brightness(i));
				item1.set_event_frame(i, item2.get_event_frame(i));
				item1.set_normal_frame(i, item2.get_normal_frame(i));
				item1.set_3Kframe(i, item2.get_3Kframe(i));
				item1.set_1440Pframe(i, item2.get_1440Pframe(i));
				item1.set_1080Pframe(i, item2.get_1080Pframe(i));
				item1.set_720Pframe(i, item2.get_720Pframe(i));
				item1.set_480Pframe(i, item2.get_480Pframe(i));
				item1.set_450Pframe(i, item2.get_450Pframe(i));
				item1.set_resolution(i, item2.get_resolution(i));
			}
			
			item1.set_overspeed(item2.get_overspeed());
			item1.set_suddenfast(item2.get_suddenfast());
			item1.set_suddenstop(item2.get_suddenstop());
			
			item1.setUse_adas(item2.getUse_adas());
			
			item1.setUse_adas_cw(item2.getUse_adas_cw());
			item1.setAdas_fcw_sense(item2.getAdas_fcw_sense());
			item1.setAdas_ldw_sense(item2.getAdas_ldw_sense());
			item1.setUse_adas_fvsa(item2.getUse_adas_fvsa());
			item1.setUse_adas_ldws(item2.getUse_adas_ldws());
			item1.setAdas_ldSpeed(item2.getAdas_ldSpeed());
			
			item1.setUse_mile(item2.getUse_mile());
			item1.setUse_mirror(item2.getUse_mirror());
			item1.setUse_nightvision(item2.getUse_nightvision());
			
			item1.set_volume(item2.get_volume());
			item1.set_voice_guidance(item2.get_voice_guidance());
			item1.set_security_led(item2.get_security_led());
			item1.set_high_temperature_shutdown(item2.get_high_temperature_shutdown());
			item1.set_auto_off(item2.get_auto_off());
			item1.set_summertime_idx(item2.get_summertime_idx());
		}

		/**
		 * Returns false at the first differing field and true if every checked field matches.
		 * String fields are compared ignoring case. An auto-reboot, car or driver string that the
		 * dashcam did not send stays null: two nulls match, and a null against a string differs.
		 * The serial and user-time strings must be non-null in item1.
		 */
		public static boolean compare(BBSETUP item1, BBSETUP item2){
			if(item1.get_audio_input() != item2.get_audio_input()){
				// Element 0 of a fresh Throwable's stack trace is compare's own frame, so the log
				// entry records where in compare the failing check sits. The same pattern repeats
				// for every check below.
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_auto_reboot() == null ? item2.get_auto_reboot() != null : !item1.get_auto_reboot().equalsIgnoreCase(item2.get_auto_reboot())){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " +
						item1.get_auto_reboot()+"\n"+item2.get_auto_reboot());
				return false;
			}

			if(item1.get_buzzer() != item2.get_buzzer()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_car_info() == null ? item2.get_car_info() != null : !item1.get_car_info().equalsIgnoreCase(item2.get_car_info())){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " +
						item1.get_car_info()+"\n"+item2.get_car_info());
				return false;
			}

			if(item1.get_driver_info() == null ? item2.get_driver_info() != null : !item1.get_driver_info().equalsIgnoreCase(item2.get_driver_info())){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_event_capacity() != item2.get_event_capacity()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_eventfilter_emergency() != item2.get_eventfilter_emergency()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_eventfilter_impact() != item2.get_eventfilter_impact()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_eventfilter_motion() != item2.get_eventfilter_motion()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_eventfilter_parking() != item2.get_eventfilter_parking()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_gmt() != item2.get_gmt()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_gmtNew() != item2.get_gmtNew()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_gmtSummertimeIDX() != item2.get_gmtSummertimeIDX()) {
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_parking_sensitivity() != item2.get_parking_sensitivity()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_post_alarm() != item2.get_post_alarm()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_recycle() != item2.get_recycle()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_gsensor_sensitivity() != item2.get_gsensor_sensitivity()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(!item1.get_serial_info().equalsIgnoreCase(item2.get_serial_info())){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_sleep_voltage() != item2.get_sleep_voltage()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_speaker() != item2.get_speaker()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_use_lbp() != item2.get_use_lbp()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_wakeup_voltage() != item2.get_wakeup_voltage()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.get_use_summertime() != item2.get_use_summertime()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(!item1.get_user_time_set().equalsIgnoreCase(item2.get_user_time_set())){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			if(item1.getIsFwprefix() != item2.getIsFwprefix()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}

			// Checks both channels in turn, channel 0 first, and returns at the first mismatch in
			// either.
			for(int i = 0 ; i < 2 ;  i++){
				if(item1.get_brightness(i) != item2.get_brightness(i)){
					LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " +
					item1.get_brightness(i)+item2.get_brightness(i));
					return false;
				}
				if(item1.get_event_frame(i) != item2.get_event_frame(i)){
					LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
					return false;
				}
				if(item1.get_normal_frame(i) != item2.get_normal_frame(i)){
					LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
					return false;
				}
				if(item1.get_3Kframe(i) != item2.get_3Kframe(i)){
					LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
					return false;
				}
				if(item1.get_1440Pframe(i) != item2.get_1440Pframe(i)){
					LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
					return false;
				}
				if(item1.get_1080Pframe(i) != item2.get_1080Pframe(i)){
					LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
					return false;
				}
				if(item1.get_720Pframe(i) != item2.get_720Pframe(i)){
					LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
					return false;
				}
				if(item1.get_450Pframe(i) != item2.get_450Pframe(i)){
					LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
					return false;
				}
				if(item1.get_resolution(i) != item2.get_resolution(i)){
					LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
					return false;
				}
			}

			if(item1.get_overspeed() != item2.get_overspeed()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.get_suddenfast() != item2.get_suddenfast()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.get_suddenstop() != item2.get_suddenstop()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.getUse_adas() != item2.getUse_adas()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.getUse_adas_cw() != item2.getUse_adas_cw()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.getUse_adas_fvsa() != item2.getUse_adas_fvsa()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.getUse_adas_ldws() != item2.getUse_adas_ldws()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.getAdas_fcw_sense() != item2.getAdas_fcw_sense()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.getAdas_ldSpeed() != item2.getAdas_ldSpeed()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.getAdas_ldw_sense() != item2.getAdas_ldw_sense()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.getUse_mile() != item2.getUse_mile()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			if(item1.getUse_mirror() != item2.getUse_mirror()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}	
			if(item1.getUse_nightvision() != item2.getUse_nightvision()){
				LOGS.d("COMPARE", "["+new Throwable().getStackTrace()[0].getLineNumber()+"] " );
				return false;
			}
			
			if(item1.get_volume() != item2.get_volume()){
				LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				return false;
			}
			if(item1.get_voice_guidance() != item2.get_voice_guidance()){
				LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				return false;
			}
			if(item1.get_security_led() != item2.get_security_led()){
				LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				return false;
			}
			if(item1.get_high_temperature_shutdown() != item2.get_high_temperature_shutdown()){
				LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				return false;
			}
			if(item1.get_auto_off() != item2.get_auto_off()){
				LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				return false;
			}
			if(item1.get_summertime_idx() != item2.get_summertime_idx()){
				LOGS.d("COMPARE", "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] ");
				return false;
			}
			
			// Reached only when none of the checks above found a difference.
			return true;
		}

		public BBSETUP(){
		}

		/**
		 * Channel accessors in this class all follow this rule: 0 means the first field, and
		 * anything else, negative numbers included, means the second.
		 */
		public int get_resolution(int ch){
			if(ch == 0){
				return resolution1;
			}else{
				return resolution2;
			}
		}



		public void set_resolution(int ch, int resolution){
			if(ch == 0){
				resolution1 = resolution;
			}else{
				resolution2 = resolution;
			}
		}

		public int get_normal_frame(int ch){
			if(ch == 0){
				return this.normal_frame1;
			}else{
				return this.normal_frame2;
			}
		}

		public void set_normal_frame(int ch, int normal_frame){
			if(ch == 0){
				this.normal_frame1 = normal_frame;
			}else{
				this.normal_frame2 = normal_frame;
			}
		}

		public int get_event_frame(int ch){
			if(ch == 0){
				return this.event_frame1;
			}else{
				return this.event_frame2;
			}
		}

		public void set_event_frame(int ch, int event_frame){
			if(ch == 0){
				this.event_frame1 = event_frame;
			}else{
				this.event_frame2 = event_frame;
			}
		}

		public int get_brightness(int ch){
			if(ch == 0){
				return this.brightness1;
			}else{
				return this.brightness2;
			}
		}

		public void set_brightness(int ch, int brightness){
			if(ch == 0){
				this.brightness1 = brightness;
			}else{
				this.brightness2 = brightness;
			}

		}

		public int get_audio_input(){
			return this.audio_input;
		}

		public void set_audio_input(int audio_input){
			this.audio_input = audio_input;
		}

		public int get_recycle(){
			return this.recycle;
		}
		public void set_recycle(int recycle){
			this.recycle = recycle;
		}

		public int get_buzzer(){
			return this.buzzer;
		}
		
		public void set_buzzer(int buzzer){
			this.buzzer = buzzer;
		}

		public int get_gmt(){
			return this.gmt;
		}

		public void set_gmt(int gmt){
			this.gmt  = gmt;
		}

		public int get_gmtNew() {
			return this.gmt_new;
		}

		public void set_gmtNew(int gmt_new) {
			this.gmt_new = gmt_new;
		}

		public int get_gmtSummertimeIDX(){
			return this.gmt_summertimeidx;
		}

		public void set_gmtSummertimeIDX(int summertimeIDX){
			this.gmt_summertimeidx = summertimeIDX;
		}

		public String get_auto_reboot(){
			return this.auto_reboot;
		}

		public void set_auto_reboot(String auto_reboot){
			this.auto_reboot  = auto_reboot;
		}

		public int get_speaker(){
			return this.speaker;
		}

		public void set_speaker(int speaker){
			this.speaker = speaker;
		}

		public int get_eventfilter_emergency(){
			return this.eventfilter_emergency;
		}

		public void set_eventfilter_emergency(int eventfilter_emergency){
			this.eventfilter_emergency = eventfilter_emergency;
		}

		public int get_eventfilter_impact(){
			return this.eventfilter_impact;
		}

		public void set_eventfilter_impact(int eventfilter_impact){
			this.eventfilter_impact = eventfilter_impact;
		}

		public int get_eventfilter_parking(){
			return this.eventfilter_parking;
		}

		public void set_eventfilter_parking(int eventfilter_parking){
			this.eventfilter_parking = eventfilter_parking;
		}

		public int get_eventfilter_motion(){
			return this.eventfilter_motion;
		}

		public void set_eventfilter_motion(int eventfilter_motion){
			this.eventfilter_motion = eventfilter_motion;
		}

		public int get_post_alarm(){
			return this.post_alarm;
		}

		public void set_post_alarm(int post_alarm){
			this.post_alarm = post_alarm;
		}

		public int get_parking_sensitivity(){
			return this.parking_sensitivity;
		}

		public void set_parking_sensitivity(int parking_sensitivity){
			this.parking_sensitivity = parking_sensitivity;
		}

		public int get_gsensor_sensitivity(){
			return this.gsensor_sensitivity;
		}

		public void set_gsensor_sensitivity(int gsensor_sensitivity){
			this.gsensor_sensitivity = gsensor_sensitivity;
		}

		public int get_event_capacity(){
			return this.event_capacity;
		}

		public void set_event_capacity(int event_capacity){
			this.event_capacity = event_capacity;
		}

		public String get_car_info(){
			return this.car_info;
		}

		public void set_car_info(String car_info){
			this.car_info = car_info;
		}

		public String get_driver_info(){
			return this.driver_info;
		}

		public void set_driver_info(String driver_info){
			this.driver_info = driver_info;
		}

		public String get_serial_info(){
			return this.serial_info;
		}

		public void set_serial_info(String serial_info){
			this.serial_info = serial_info;
		}

		public String get_user_time_set(){
			return this.user_time_set;
		}

		public void set_user_time_set(String user_time_set){
			this.user_time_set = user_time_set;
		}

		public int get_use_summertime(){
			return this.use_summertime;
		}

		public void set_use_summertime(int use_summertime){
			this.use_summertime = use_summertime;
		}

		public int get_sleep_voltage(){
			return this.sleep_voltage;
		}

		public void set_sleep_voltage(int sleep_voltage){
			this.sleep_voltage = sleep_voltage;
		}

		public int get_wakeup_voltage(){
			return this.wakeup_voltage;
		}

		public void set_wakeup_voltage(int wakeup_voltage){
			this.wakeup_voltage = wakeup_voltage;
		}

		public int get_use_lbp(){
			return this.use_lbp;
		}

		public void set_use_lbp(int use_lbp){
			this.use_lbp = use_lbp;
		}

		public int get_3Kframe(int ch){
			if(ch == 0) return this.frame1_3K;
			else return this.frame2_3K;
		}

		public int get_1440Pframe(int ch){
			if(ch == 0) return this.frame1_1440P;
			else return this.frame2_1440P;
		}

		public int get_1080Pframe(int ch){
			if(ch == 0) return this.frame1_1080P;
			else return this.frame2_1080P;
		}

		public int get_720Pframe(int ch){
			if(ch == 0) return this.frame1_720P;
			else return this.frame2_720P;
		}

		public int get_480Pframe(int ch){
			if(ch == 0) return this.frame1_480P;
			else return this.frame2_480P;
		}

		public int get_450Pframe(int ch){
			if(ch == 0) return this.frame1_450P;
			else return this.frame2_450P;
		}

		public void set_3Kframe(int ch, int frame){
			if(ch == 0) this.frame1_3K = frame;
			else this.frame2_3K = frame;
		}
		public void set_1440Pframe(int ch, int frame){
			if(ch == 0) this.frame1_1440P = frame;
			else this.frame2_1440P = frame;
		}
		public void set_1080Pframe(int ch, int frame){
			if(ch == 0) this.frame1_1080P = frame;
			else this.frame2_1080P = frame;
		}

		public void set_720Pframe(int ch, int frame){
			if(ch == 0) this.frame1_720P = frame;
			else this.frame2_720P = frame;
		}

		public void set_480Pframe(int ch, int frame){
			if(ch == 0) this.frame1_480P = frame;
			else this.frame2_480P = frame;
		}

		public void set_450Pframe(int ch, int frame){
			if(ch == 0) this.frame1_450P = frame;
			else this.frame2_450P = frame;
		}

		/**
		 * Zeroes the 3K, 1440P, 1080P, 720P and 450P frame fields for both channels, so a new
		 * series of set_resolutionframe calls starts from no supported resolutions.
		 */
		public void init_resolutionframe(){
			this.frame1_3K = 0 ;
			this.frame2_3K = 0 ;
			this.frame1_1440P = 0 ;
			this.frame2_1440P = 0 ;
			this.frame1_1080P = 0 ;
			this.frame2_1080P = 0 ;
			this.frame1_720P = 0 ;
			this.frame2_720P = 0 ;
			this.frame1_450P = 0 ;
			this.frame2_450P = 0 ;
		}
		/**
		 * Matches the resolution name ignoring case; "D1" writes the 480P fields and "450p" writes
		 * the 450P fields. An unknown or null name is ignored, because equalsIgnoreCase(null)
		 * returns false. frame must be a decimal integer, or Integer.parseInt throws
		 * NumberFormatException. For example (1, "1080P", "30") sets frame2_1080P to 30.
		 */
		public void set_resolutionframe(int ch, String resolution, String frame){
			if("3k".equalsIgnoreCase(resolution)) {
				if (ch == 0) frame1_3K = Integer.parseInt(frame);
				else frame2_3K = Integer.parseInt(frame);
			}else if("1440p".equalsIgnoreCase(resolution)) {
				if (ch == 0) frame1_1440P = Integer.parseInt(frame);
				else frame2_1440P = Integer.parseInt(frame);
			}else if("1080p".equalsIgnoreCase(resolution)) {
				if (ch == 0) frame1_1080P = Integer.parseInt(frame);
				else frame2_1080P = Integer.parseInt(frame);
			}else if("720p".equalsIgnoreCase(resolution)){
				if(ch == 0) frame1_720P = Integer.parseInt(frame);
				else frame2_720P = Integer.parseInt(frame);
			}else if("450p".equalsIgnoreCase(resolution)){
				if(ch == 0) frame1_450P = Integer.parseInt(frame);
				else frame2_450P = Integer.parseInt(frame);
			}else if("D1".equalsIgnoreCase(resolution)){
				if(ch == 0) frame1_480P = Integer.parseInt(frame);
				else frame2_480P = Integer.parseInt(frame);
			}
		}

		public int get_overspeed(){
			return this.overspeed;
		}
		public void set_overspeed(int overspeed){
			this.overspeed = overspeed;
		}
		public int get_suddenfast() {return this.sudden_fast;}
		public void set_suddenfast(int sudden_fast) {this.sudden_fast = sudden_fast;}

		public int get_suddenstop() {return this.sudden_stop;}
		public void set_suddenstop(int sudden_stop) {this.sudden_stop = sudden_stop;}

		/**
		 * True when any of the twelve per-resolution frame fields, in either channel, is above 0,
		 * and false when all are 0 or negative.
		 */
		public boolean check_resolutionframe(){
			boolean status = true;
			if(this.frame1_3K > 0 || this.frame2_3K > 0 ||
			   this.frame1_1440P > 0 || this.frame2_1440P > 0 ||
			   this.frame1_1080P > 0 || this.frame2_1080P > 0 ||
			   this.frame1_720P > 0 || this.frame2_720P > 0 ||
			   this.frame1_480P > 0 || this.frame2_480P > 0 ||
			   this.frame1_450P > 0 || this.frame2_450P > 0){
				status = true;
			}else{
				status = false;
			}
			return status;
		}

		/**
		 * Returns the first positive frame rate, checking 3K, then 1440P, then 1080P, then 720P.
		 * If none is positive it returns the 450P value as it is, which may be 0. With 1080P at 30
		 * and 720P at 15, it returns 30.
		 */
		public int get_support_frame(int ch){
			int res = 0;

			res = get_3Kframe(ch);
			if(res > 0) return res;

			res = get_1440Pframe(ch);
			if(res > 0) return res;

			res = get_1080Pframe(ch);
			if(res > 0) return res;

			res = get_720Pframe(ch);
			if(res > 0) return res;

			return get_450Pframe(ch);
		}

		/**
		 * Picks the resolution-list resource from which of 1080P, 720P and 450P have a positive
		 * rate; 3K and 1440P are not consulted. All three give arResolution3, 1080P and 720P give
		 * arResolution, 1080P and 450P give arResolution6, and 1080P alone gives arResolution7.
		 * 720P and 450P give arResolution4, 720P alone gives arResolution2, 450P alone gives
		 * arResolution5, and none gives 0.
		 */
		public int get_resolutionresid(int ch){
			int resid = 0;

			if(get_1080Pframe(ch) > 0){//1080p
				if(get_720Pframe(ch) > 0){ //1080p 720p
					if(get_450Pframe(ch) > 0){	//1080p,720p,D1
						resid = R.array.arResolution3;
					}else{	//1080p,720p
						resid = R.array.arResolution;
					}
				}else{	//1080p only
					if(get_450Pframe(ch) > 0){ //1080p D1
						resid = R.array.arResolution6;
					}else{	//1080p
						resid = R.array.arResolution7;
					}
				}
			}else{//720p
				if(get_720Pframe(ch) > 0){	//720p
					if(get_450Pframe(ch) > 0){	//720p,D1
						resid = R.array.arResolution4;
					}else{	//720p
						resid = R.array.arResolution2;
					}
				}else{	//D1 only
					if(get_450Pframe(ch) > 0){	//D1
						resid = R.array.arResolution5;
					}else{	//?
						resid = 0;
					}
				}
			}
			return resid;
		}

		/**
		 * Counts how many of the six resolutions have a positive rate in this channel and returns
		 * true only for two or more. With only 1080P set, the count is 1 and the result is false.
		 */
		public boolean get_resolutionresenable(int ch){
			int cnt = 0;
			boolean enable = false;
			if(get_3Kframe(ch) > 0){
				cnt++;
			}
			if(get_1440Pframe(ch) > 0){
				cnt++;
			}
			if(get_1080Pframe(ch) > 0){
				cnt++;
			}
			if(get_720Pframe(ch) > 0){
				cnt++;
			}
			if(get_480Pframe(ch) > 0){
				cnt++;
			}
			if(get_450Pframe(ch) > 0){
				cnt++;
			}
			if(cnt > 1){
				enable = true;
			}else{
				enable = false;
			}
			return enable;
		}

		/**
		 * First picks a frame rate by code, where 0 is 720P, 1 is 1080P and 2 is 450P. Rates of
		 * 30, 25, 20, 15, 10 and 5 map to arRecord through arRecord6. Any other rate gives 0,
		 * including the 0 left when the code is outside 0 to 2. For example code 1 with 1080P at
		 * 25 gives arRecord2.
		 */
		public int get_frameresid(int ch, int resolution_selection){
			int resid = 0;
			int frame = 0;

			switch(resolution_selection){
				case 0: //720p;
					frame = get_720Pframe(ch); break;
				case 1: //1080p
					frame = get_1080Pframe(ch); break;
				case 2: //D1
					frame = get_450Pframe(ch); break;
			}

			switch(frame){
				case 30: resid = R.array.arRecord; break;
				case 25: resid = R.array.arRecord2; break;
				case 20: resid = R.array.arRecord3; break;
				case 15: resid = R.array.arRecord4; break;
				case 10: resid = R.array.arRecord5; break;
				case 5: resid = R.array.arRecord6; break;
			}
			return resid;
		}


		/**
		 * Turns the camera's position into the code used by get_frameresid (0 = 720p, 1 = 1080p, 2
		 * = D1), based on which resolutions the channel has. With all three set, 0 gives 2, 1 gives
		 * 0 and 2 gives 1. Any position not listed gives 0.
		 */
		public int get_resolutionposition(int ch, int realposition){
			int position = 0;
			/*
			 * realpoisition is the position from camserver
			 * consider to avoid from crash,
			 */
			if(get_1080Pframe(ch) > 0){//1080p
				if(get_720Pframe(ch) > 0){ //1080p 720p
					if(get_450Pframe(ch) > 0){	//1080p,720p,D1

						switch(realposition){
							case 0: position = 2; break; //D1
							case 1: position = 0; break; //720p
							case 2: position = 1; break; //1080p
						}
					}else{	//1080p,720p
						switch(realposition){
							case 0: position = 0; break; //720p
							case 1: position = 1; break; //1080p
						}
					}
				}else{	//1080p only
					if(get_450Pframe(ch) > 0){ //1080p D1
						switch(realposition){
							case 0: position = 2; break; //D1
							case 1: position = 1; break; //1080
						}
					}else{	//1080p
						// With 1080P as the only resolution, position 0 gives code 1; any other
						// position keeps the default 0.
						if(realposition == 0){
							position = 1;
						}
					}
				}
			}else{//720p
				if(get_720Pframe(ch) > 0){	//720p
					if(get_450Pframe(ch) > 0){	//720p,D1
						switch(realposition){
							case 0: position = 2; break; //D1
							case 1: position = 0; break; //720p
						}
					}else{	//720p
						// With 720P as the only resolution, every position gives 0.
						position = 0;
					}
				}else{	//D1 only
					if(get_450Pframe(ch) > 0){	//D1
						if(realposition == 0){
							position = 2;
						}
					}else{	//?
						position = 0;
					}
				}
			}
			return position;
		}

		/**
		 * Every branch uses the same case-by-case mapping as get_resolutionposition, so the two
		 * methods return the same result for the same channel and position.
		 */
		public int get_selection2resolution(int ch, int position){
			int real_position = 0;
			/*
			 * realpoisition is the position from camserver
			 * consider to avoid from crash,
			 */
			if(get_1080Pframe(ch) > 0){//1080p
				if(get_720Pframe(ch) > 0){ //1080p 720p
					if(get_450Pframe(ch) > 0){	//1080p,720p,D1

						switch(position){
							case 0: real_position = 2; break; //D1
							case 1: real_position = 0; break; //720p
							case 2: real_position = 1; break; //1080p
						}
					}else{	//1080p,720p
						switch(position){
							case 0: real_position = 0; break; //720p
							case 1: real_position = 1; break; //1080p
						}
					}
				}else{	//1080p only
					if(get_450Pframe(ch) > 0){ //1080p D1
						switch(position){
							case 0: real_position = 2; break; //D1
							case 1: real_position = 1; break; //1080
						}
					}else{	//1080p
						if(position == 0){
							real_position = 1;
						}
					}
				}
			}else{//720p
				if(get_720Pframe(ch) > 0){	//720p
					if(get_450Pframe(ch) > 0){	//720p,D1
						switch(position){
							case 0: real_position = 2; break; //D1
							case 1: real_position = 0; break; //720p
						}
					}else{	//720p
						real_position = 0;
					}
				}else{	//D1 only
					if(get_450Pframe(ch) > 0){	//D1
						if(position == 0){
							real_position = 2;
						}
					}else{	//?
						real_position = 0;
					}
				}
			}
			return real_position;
		}


		/**
		 * Undoes get_resolutionposition. With all three resolutions set, codes 2, 0 and 1 map back
		 * to 0, 1 and 2. For each position that get_resolutionposition lists, in every branch,
		 * feeding its result in here returns the starting position; for example 1 gives code 0,
		 * which gives 1.
		 */
		public int get_resolution2selection(int ch, int position){
			int selection = 0;
			/*
			 * realpoisition is the position from camserver
			 * consider to avoid from crash,
			 */
			if(get_1080Pframe(ch) > 0){//1080p
				if(get_720Pframe(ch) > 0){ //1080p 720p
					if(get_450Pframe(ch) > 0){	//1080p,720p,D1

						switch(position){
							case 2: selection = 0; break; //D1
							case 0: selection = 1; break; //720p
							case 1: selection = 2; break; //1080p
						}
					}else{	//1080p,720p
						switch(position){
							case 0: selection = 0; break; //720p
							case 1: selection = 1; break; //1080
						}
					}
				}else{	//1080p only
					if(get_450Pframe(ch) > 0){ //1080p D1
						switch(position){
							case 2: selection = 0; break; //D1
							case 1: selection = 1; break; //1080p
						}
					}else{	//1080p
						if(position == 0){ //1080p
							selection = 0;
						}
					}
				}
			}else{//720p
				if(get_720Pframe(ch) > 0){	//720p
					if(get_450Pframe(ch) > 0){	//720p,D1
						switch(position){
							case 2: selection = 0; break; //D1
							case 0: selection = 1; break; //720p
						}
					}else{	//720p
						if(position == 0){
							selection = 0;
						}
					}
				}else{	//D1 only
					if(get_450Pframe(ch) > 0){	//D1
						if(position == 0){
							selection = 0;
						}
					}else{	//?
						selection = 0;
					}
				}
			}
			return selection;
		}

		/**
		 * Only stored, copied by copy and checked by compare; nothing else in this class reads it.
		 */
		public void setIsFwprefix(boolean isfwprefix){ this.isfwprefix = isfwprefix; }

		public boolean getIsFwprefix(){ return this.isfwprefix; }

		public int getUse_adas() {
			return use_adas;
		}

		public void setUse_adas(int use_adas) {
			this.use_adas = use_adas;
		}

		public int getUse_adas_ldws() {
			return use_adas_ldws;
		}

		public void setUse_adas_ldws(int use_adas_ldws) {
			this.use_adas_ldws = use_adas_ldws;
		}

		public int getUse_adas_fvsa() {
			return use_adas_fvsa;
		}

		public void setUse_adas_fvsa(int use_adas_fvsa) {
			this.use_adas_fvsa = use_adas_fvsa;
		}

		public int getUse_adas_cw() {
			return use_adas_cw;
		}

		public void setUse_adas_cw(int use_adas_cw) {
			this.use_adas_cw = use_adas_cw;
		}

		public int getAdas_ldw_sense() {
			return adas_ldw_sense;
		}

		public void setAdas_ldw_sense(int adas_ldw_sense) {
			this.adas_ldw_sense = adas_ldw_sense;
		}

		public int getAdas_fcw_sense() {
			return adas_fcw_sense;
		}

		public void setAdas_fcw_sense(int adas_fcw_sense) {
			this.adas_fcw_sense = adas_fcw_sense;
		}

		public int getAdas_ldSpeed() {
			return adas_ldSpeed;
		}

		public void setAdas_ldSpeed(int adas_ldSpeed) {
			this.adas_ldSpeed = adas_ldSpeed;
		}

		public int getUse_mile() {
			return use_mile;
		}

		public void setUse_mile(int use_mile) {
			this.use_mile = use_mile;
		}

		public int getUse_nightvision() {
			return use_nightvision;
		}

		public void setUse_nightvision(int use_nightvision) {
			this.use_nightvision = use_nightvision;
		}

		public int getUse_mirror() {
			return use_mirror;
		}

		public void setUse_mirror(int use_mirror) {
			this.use_mirror = use_mirror;
		}
		
		public int get_volume() {
			return volume;
		}
		
		public void set_volume(int vol) {
			volume = vol;
		}
		
		public int get_voice_guidance() {
			return voice_guidance;
		}
		
		public void set_voice_guidance(int voice) {
			voice_guidance = voice;
		}
		
		public int get_security_led() {
			return security_led;
		}
		
		public void set_security_led(int led) {
			security_led = led;
		}
		
		public int get_high_temperature_shutdown() {
			return high_temperature_shutdown;
		}
		
		public void set_high_temperature_shutdown(int temp) {
			high_temperature_shutdown = temp;
		}
		
		public int get_auto_off() {
			return auto_off;
		}
		
		public void set_auto_off(int off) {
			auto_off = off;
		}

		public int get_summertime_idx() {
			return summertime_idx;
		}

		public void set_summertime_idx(int summertime_idx) {
			this.summertime_idx = summertime_idx;
		}
		
	}

	/**
	 * One recorded clip: file id, eid, event id, a timestamp split into fields, and a channel
	 * count that defaults to 1. The constructors have no access modifier, so only code in
	 * com.ixderia.iroad.network can create entries.
	 */
	public final static class BBRecList{
		int fid = 0;
		int eid = 0;
		int eventid = 0;
		int year = 0;
		int month =0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		int sec = 0;
		int maxch = 1;

		BBRecList(int fid, int eid, int eventid, int year, int month, int day, int hour, int minute, int sec){
			this.fid = fid;
			this.eid = eid;
			this.eventid = eventid;
			this.year = year;
			this.month  = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.sec = sec;
			this.maxch = 1; //default single ch
		}

		BBRecList(int fid, int eid, int eventid, int year, int month, int day, int hour, int minute, int sec, int maxch){
			this.fid = fid;
			this.eid = eid;
			this.eventid = eventid;
			this.year = year;
			this.month  = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.sec = sec;
			this.maxch = maxch;
		}

		/**
		 * Pads the year to four digits and the other fields to two, so month 3 prints as "03"; the
		 * date parts are separated by slashes and the time parts by colons.
		 */
		public String getData(){
			return String.format("%04d/%02d/%02d %02d:%02d:%02d", this.year, this.month, this.day, this.hour, this.minute, this.sec);
		}

		/**
		 * Same fields as getData, but uses dashes and an underscore instead of slashes, spaces and
		 * colons, so the text can serve as part of a file name.
		 */
		public String getAviFileName(){
			return String.format("%04d-%02d-%02d_%02d-%02d-%02d",this.year, this.month, this.day, this.hour, this.minute, this.sec);
		}

		public int getFid(){
			return this.fid;
		}

		public int getEid(){
			return this.eid;
		}

		public int getEvent(){ return this.eventid; }

		public int getMaxch(){ return this.maxch; }
	}

}
