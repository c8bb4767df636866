package com.solrevia.android.voicerec;

public class Common {
	/**
	 * EPD states are compared as plain ints, so keep the three values distinct.
	 */
	public static final  int EPD_VOICE_NONE = 0;  //음성분석모드 NONE
	public static final  int EPD_VOICE_ING = 1;   //음성분석모드 ING
	public static final  int EPD_VOICE_END = 2;   //음성분석모드 END
	
	/**
	 * Has the same value as MESSAGE_WIM_DATA, so code that receives both cannot tell them apart by
	 * value alone.
	 */
	public static final  int MESSAGE_EPD_PUSHBUFFER = 0x1;   //워킹쓰레드 메세지
	public static final  int MESSAGE_WIM_DATA = 0x1;   //WIM

	public static final  String FILENAME_GRAM = "gram.txt";
	public static final  String FILENAME_INI = "sre.ini";
	
	/**
	 * CHUNK_BYTES_DOUBLE must stay exactly twice this value.
	 */
	public static final int CHUNK_BYTES = 512;
	public static final int CHUNK_BYTES_DOUBLE = 1024;
	public static final int SAMPLE_PER_SEC_8K = 8000;
	public static final int SAMPLE_PER_SEC_16K = 16000;
	public static final int SAMPLE_PER_BLOCK = 128;
	public static final int TOTAL_BUFFER_SEC = 5;
	
	//EPD
	public static final int TDALTA = 60; // 파라미터 EPD 구간 끝값 확인하는 ini 값.
	public static final double DUR_TIME_START = 0.025; // 파라미터-_EPD에서 DurTime의 값
	public static final double DUR_TIME_END = 0.4; // 파라미터-_EPD에서 DurTime의 값
	public static final double HEAD_TIME_START = 0.25; // 파라미터-_EPD에서 HeadTime의 값
	public static final double TAIL_TIME_END = 0.2; // 파라미터-_EPD에서 TailTime의 값
	
}
