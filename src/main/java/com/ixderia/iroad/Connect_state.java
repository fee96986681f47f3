package com.ixderia.iroad;

/**
 * Codes fall into ranges: 50–55 for loading and connect failures, 100–118 for connection results
 * and access-point search, 200–202 for firmware upload, and 300–301 for scan. A new code needs a
 * value that no range already uses.
 */
public interface Connect_state {
	public final static int LOADING_END				                    = 50;	// Loading 종료
    public final static int LOADING_ALL				                    = 51;	// Loading 시작

    public final static int CONNECT_FAIL			                    = 52;	// 연결 실패 (연결 실패 공통 오류)
    public final static int CONNECT_NEED_RETRY		                = 53;	// 연결 실패 (이미 소켓이 연결된 상태)
    public final static int CONNECT_MODE_CHANGE		                = 54;	// 연결 실패 (블랙박스가 녹화중, 재생중임)
    public final static int CONNECT_TIMEOVER		                    = 55;	// 접속 시간 초과

    /**
     * Values here are not in declaration order. 102 comes before 101 and 100, and 117 sits in this
     * block while 110–116 are the access-point codes below.
     */
    public final static int CONNECTION_RESULT_READY			        = 102;	// Preview image ready
    public final static int CONNECTION_RESULT_GET_CAMERA_INFO	        = 101;	// get camera version info
    public final static int CONNECTION_RESULT_CONNECTED				    = 100;	// socket connected
    public final static int CONNECTION_RESULT_DO_PLAY				    = 103;	// Start play
    public final static int CONNECTION_RESULT_LIST_CONNECTED			= 104;	// socket connected
    public final static int CONNECTION_RESULT_ANOTHER_USER            = 105;  // Another user exists
    public final static int CONNECTION_RESULT_NOT_REGISTERMODE        = 106;  // connection failure recording, in mode (connected to the preview mode)
    public final static int CONNECTION_RESULT_MULTI_ACCESS            = 107;  // Multi-user connection attempt
    public final static int CONNECTION_RESULT_UNKNOWN                 = 108;  // Unknown error
    public final static int CONNECTION_RESULT_LCD_TURNOFF             = 109;  // Lcd turnoff
    public final static int CONNECTION_RESULT_PASS_FAIL               = 117;  // Password failure

    public final static int CONNECTION_AP_SEARCHING                   = 110;
    public final static int CONNECTION_AP_FOUND                       = 111;
    public final static int CONNECTION_AP_SUCCESS                     = 112;
    public final static int CONNECTION_AP_FAILED                      = 113;
    public final static int CONNECTION_AP_CONNECTED                   = 114;
    public final static int CONNECTION_AP_NOT_FOUND                   = 115;
    public final static int CONNECTION_AP_NOT_AVAILABLE               = 116;

    /**
     * 118 follows 117 after the access-point block, so the range has no gaps from 100 to 118.
     */
    public final static int CONNECTION_RESULT_FAIL                    = 118;

    // F/W Upload
    public final static int FW_UPLOAD_SUCCESS                         = 200;
    public final static int FW_UPLOAD_VERSION_FAIL                    = 201;
    public final static int FW_UPLOAD_FAIL                            = 202;

    // Scan
    public final static int SCANRESULT_AVAILABLE                      = 300;
    public final static int SCANRESULT_EMPTY                          = 301;
}
