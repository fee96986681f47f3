/*
 * Holds a device protocol's integer constants in one interface, so a class that implements it can
 * use the names unqualified. The constants fall into separate sets that reuse small numbers
 * independently: session kinds, packet kinds, a channel limit, live board kinds, connection
 * states, 16-bit command codes and OBD value identifiers. Within each set every value is distinct,
 * so a received code maps to at most one name in that set.
 */
package com.ixderia.iroad.network;

public interface ProtocolDefine {
	/**
	 * Session kinds 0 to 2; the same small numbers recur in the LIVEBD_* and DVRPC_STAT_* sets, so
	 * a bare int means something only together with its set.
	 */
	public final static int SS_DVRP = 0;
	public final static int SS_RTSP = 1;
	public final static int SS_NSP = 2;
	
	/**
	 * Packet kinds 0x1 to 0x4 are consecutive, while PKTYPE_NOT_USE sits apart at 0xA.
	 */
	public final static int PKTYPE_REQUEST = 0x1;		// client -> server		
	public final static int PKTYPE_RESPONSE = 0x2;		// server -> client
	public final static int PKTYPE_ARBITRARY= 0x3;		// client <-> server
	public final static int PKTYPE_STREAM = 0x4;
	public final static int PKTYPE_NOT_USE = 0xA;

	public final static int MAX_CHANNEL = 32;
	
	/**
	 * 0 (ABSENT) is also the default of an int field, so an unset field reads as absent.
	 */
	public final static int LIVEBD_ABSENT = 0;
	public final static int LIVEBD_NTSC = 1;
	public final static int LIVEBD_PAL = 2;
	public final static int LIVEBD_COMMON = 3;

	/**
	 * States 0x00 to 0x08 are each used once, but the NSPC states are declared out of numeric
	 * order, so go by value, not position.
	 */
	public final static int DVRPC_STAT_INITIAL = 0x00;
	public final static int DVRPC_STAT_ON_LOGIN = 0x01;
	public final static int DVRPC_STAT_LOGINED = 0x02;
	public final static int DVRPC_STAT_DISCONNECTED = 0x03;
	public final static int DVRPC_STAT_NSPC_CONNECTED = 0x05;
	public final static int DVRPC_STAT_NSPC_INITIAL = 0x04;
	public final static int DVRPC_STAT_NSPC_DISCONNECTED = 0x07;
	public final static int DVRPC_STAT_NSPC_ON_DISCONNECT = 0x06;
	public final static int DVRPC_STAT_LOGIN_FAILED = 0x08;
		
	/**
	 * Shares the DVRP_* number space and fills 0x0117 between DVRP_NULL and DVRP_USERPROCEX, so a
	 * new command code must avoid it too.
	 */
	public final static int BKUP_DATA_REQ = 0x0117;
    
    /**
     * Together with BKUP_DATA_REQ, codes 0x0100 to 0x011B are each used once; DAILYDATA (0x0104)
     * precedes MONTHLYDATA (0x0103) and LOGIN_RES (0x0119) precedes USERPROCEX (0x0118), so
     * listing order is not numeric order.
     */
    public final static int DVRP_LOGIN			 		= 0x0100;
    public final static int DVRP_LOGOUT			 		= 0x0101;
    public final static int DVRP_ANONYMOUS		 		= 0x0102;
    public final static int DVRP_DAILYDATA       		= 0x0104;
    public final static int DVRP_MONTHLYDATA     		= 0x0103;
    public final static int DVRP_TDF_MOVETOINDEX 		= 0x0105;
    public final static int DVRP_TDF_NEXTFRAME   		= 0x0106;
    public final static int DVRP_TDF_PREVFRAME   		= 0x0107;
    public final static int DVRP_STARTCAP        		= 0x0108;
    public final static int DVRP_CONTINUECAP     		= 0x0109;
    public final static int DVRP_STOPCAP         		= 0x010a;
    public final static int DVRP_USERPROC        		= 0x010b;
    public final static int DVRP_USERFUNC        		= 0x010c;
    public final static int DVRP_PING            		= 0x010d;
    public final static int DVRP_TDF_FINDNEXTFRAME      = 0x010e;
    public final static int DVRP_TDF_FINDPREVFRAME      = 0x010f;

    public final static int DVRP_SPEED_TEST				= 0x0110;
    public final static int DVRP_REWIND					= 0x0111;
    public final static int DVRP_IFRAME_BLOCK			= 0x0112;// I frame only mode
    public final static int DVRP_FRAME_BLOCK			= 0x0113;
    public final static int DVRP_DOWNLOAD_FILE			= 0x0114;
    public final static int DVRP_OPTION					= 0x0115;
    public final static int DVRP_NULL			 		= 0x0116;
    public final static int DVRP_LOGIN_RES		 		= 0x0119;
    
    public final static int DVRP_USERPROCEX 			= 0x0118;
    public final static int DVRP_TRANS_REQ				= 0x011A;
    public final static int DVRP_UPLOAD_FILE			= 0x011B;// upload a file
    
    
    /**
     * These continue the black box codes declared below, which start at 0x012C; together they
     * cover 0x012C to 0x0141 with no gap or repeat.
     */
    public final static int DVRP_BB_MAC						= 0x013C;// mac address    
    public final static int DVRP_BB_CONNECT_CHECK			= 0x013D;// connection check
    public final static int DVRP_BB_REC						= 0x013E;// Playback
    public final static int DVRP_BB_PLAYBACK_PASSWD_EXIST	= 0x013F;// Playback
    public final static int DVRP_BB_PLAYBACK_PASSWD			= 0x0140;// Playback
    public final static int DVRP_BB_EVENT_NOTIFY	        = 0x0141;// Event Notify
    
    
    // obd
    public final static int DVRP_OBD_RESET_COUNT			= 0x0190;    
    /**
     * OBD commands take 0x0190 to 0x0195; GET_STATISTICS (0x0194) is declared after GET_ETC
     * (0x0195).
     */
    public final static int DVRP_OBD_GET_SETTING_MENU		= 0x0191;
    public final static int DVRP_OBD_SET_SETTING			= 0x0192;
    public final static int DVRP_OBD_GET_VALUE				= 0x0193;
    public final static int DVRP_OBD_GET_ETC				= 0x0195;
    public final static int DVRP_OBD_GET_STATISTICS			= 0x0194;
    
    // for BlackBox Server
    public final static int DVRP_BB_REGISTER		    	 = 0x0134;
    /**
     * REGISTER, LOGIN and SETUP take 0x0133 to 0x0135, while their _EX forms are separate codes at
     * 0x0139 to 0x013B.
     */
    public final static int DVRP_BB_FW_UPDATE		    	 = 0x0132;
    public final static int DVRP_BB_FAIL                     = 0x0137;
    public final static int DVRP_BB_LOGIN                    = 0x0133;
    public final static int DVRP_BB_PLAY_REC         		 = 0x0131;
    public final static int DVRP_BB_CHANGE_PASSWD			 = 0x012C;
    public final static int DVRP_BB_GET_CONFIG				 = 0x012D;
    public final static int DVRP_BB_SET_CONFIG				 = 0x012E;
    public final static int DVRP_BB_GET_REC_LIST	 		 = 0x012F;
    public final static int DVRP_BB_SELECT_REC		  		 = 0x0130;
    public final static int DVRP_BB_OK		  				 = 0x0136;
    public final static int DVRP_BB_SETUP		  			 = 0x0135;
    public final static int DVRP_BB_PLAYBACK_STATUS       	 = 0x0138;

    public final static int DVRP_BB_SETUP_EX				 = 0x0139;
    public final static int DVRP_BB_REGISTER_EX				 = 0x013A;
    public final static int DVRP_BB_LOGIN_EX				 = 0x013B;
	
	/**
	 * Identifiers run 0x1 to 0x1F with no gap or repeat and 0 is not one of them, so a table
	 * indexed by identifier needs 32 slots with slot 0 unused.
	 */
	public final static int OBD_VALUE_GEAR 					= 0x1;            // 기어단수
    public final static int OBD_VALUE_BREAK					= 0x2;            // 풋브레이크 상태
    public final static int OBD_VALUE_MISSIONT				= 0x3;            // 엔진오일온도
    public final static int OBD_VALUE_BLINKL				= 0x4;            // 좌측방향지시등 상태
    public final static int OBD_VALUE_BLINKR				= 0x5;            // 우측방향지시등 상태
    public final static int OBD_VALUE_STEER					= 0x6;            // 핸들조향각도
    public final static int OBD_VALUE_FUEL_REMAIN			= 0x7;            // 연료잔량
    public final static int OBD_VALUE_FUEL_AVE				= 0x8;            // 평균연비
    public final static int OBD_VALUE_BV					= 0x9;            // 전압
    public final static int OBD_VALUE_DISTANCE				= 0xA;            // 주행거리
    public final static int OBD_VALUE_RPM					= 0xB;            // 분당RPM
    public final static int OBD_VALUE_ECT					= 0xC;            // 엔진냉각수온도
    public final static int OBD_VALUE_SPEED					= 0xD;            // 속도
    public final static int OBD_VALUE_COOLANTT				= 0xE;            // 엔진냉각수온
    public final static int OBD_VALUE_FUEL_RANK				= 0xF;            // 연비 등급
    public final static int OBD_VALUE_TIRE					= 0x10;           // 타이어 공기압
    public final static int OBD_VALUE_PDISTANCE				= 0x11;           // 부분주행거리
    public final static int OBD_VALUE_FUEL_INSTANT			= 0x12;           // 순간연비
    public final static int OBD_VALUE_AVERAGE_DISTANCE		= 0x13;           // 평균주행거리 (날짜수에 따른)
    public final static int OBD_VALUE_SAFE_SCORE			= 0x14;           // 안전주행 점수
    public final static int OBD_VALUE_ACCEL_SCORE			= 0x15;           // 가감속 점수
    public final static int OBD_VALUE_DECEL_SCORE			= 0x16;           // 감속 점수
    public final static int OBD_VALUE_FAST_SCORE			= 0x17;           // 급가속 점수
    public final static int OBD_VALUE_ACCEL_COUNT			= 0x18;           // 가속 수
    public final static int OBD_VALUE_DECEL_COUNT			= 0x19;           // 감소 수
    public final static int OBD_VALUE_DPF_T					= 0x1A;           // DPF 온도
    public final static int OBD_VALUE_DPF_P					= 0x1B;           // DPF 압력
    public final static int OBD_VALUE_DPF_DIS				= 0x1C;           // DPF 재생 거리
    public final static int OBD_VALUE_DPF_STORAGE_RATE		= 0x1D;           // DPF 포집률
    public final static int OBD_VALUE_DPF_STORAGE_SIZE		= 0x1E;           // DPF 포집량
    public final static int OBD_VALUE_DPF_STATE				= 0x1F;           // 저장레벨 5단계 표시
}
