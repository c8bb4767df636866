/*
 * Wraps the native DTW library for a train-and-recognize flow over 16-bit audio held in byte
 * arrays. init() must run first, because it creates the shared static mdtw handle and loads ten
 * stored feature slots. EPD() then stores its status in the static dtwEpdResult, and train() or
 * DTWrecognition() act only when that status is 1. Train_init() and Recog_init() reset the native
 * word state for the next attempt. Alongside this, dBMeter() tracks loudness across calls in
 * static fields, and ReadFile() maps lines of a text file onto slot-indexed name arrays.
 */
package com.solrevia.android.voicerec;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class LibClass {


    public static DtwJNILib mdtw;

    /**
     * Indexed by slot number. ReadFile only fills indexes 0 to 9, so higher entries stay null.
     */
    public static String[] Dtw_commandname = new String[100];
    public static String[] Dtw_name = new String[100];
    public static String[] Dtw_appName = new String[100];
    public static int dtwEpdResult, dtwRecogResult;
    public static String mDtwString = "";
    public static int mDtwThresold = 1000;   
    public static int mDtwTrainningNum = 0;         
    
    //dtw에서 사용하는 변수들
    public static int CEP_ORDER = 20;
	public static int MAX_FRAME_SIZE = 190;
	/**
	 * An instance field, unlike the static state around it. EPD() replaces it with the array
	 * returned from native code.
	 */
	float[][] feature = new float[MAX_FRAME_SIZE][CEP_ORDER];
	/**
	 * Read once, when the class is initialized, without checking whether storage is mounted.
	 */
	public static String sd_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	// 녹음버퍼와 관련된 변수들
	public static int buf_len;
	public static short[] stmpArray = new short [24000];
	public static byte[] tmpArray = new byte [48000];
	
	// 데시벨 측정을 위한 변수들
	public static double dB_ssum;
	public static int dbNoisecnt;
	public static double dB_count;
	public static int flag_invisible;
	
	
    

	public static void init(){
		
		mdtw = new DtwJNILib();

        mdtw.InitForNewWord(0);
        mdtw.DTWTrainInit(mDtwThresold); // 최초 초기화.
        
        // 읽기 
        for( int i = 0; i < 10; i++)
        	mdtw.ReadFeature(i);
	}
	
	
	
	public static void rejectSetting(int thresoldRejectLevel){
		// Clamps the level into 0 to 15 before passing it on. For example, 20 becomes 15 and -3
		// becomes 0.
		if( thresoldRejectLevel > 15 )  mdtw.SetAcceptanceLevel(15);    
		else if( thresoldRejectLevel < 0 )  mdtw.SetAcceptanceLevel(0);
		else mdtw.SetAcceptanceLevel(thresoldRejectLevel);  
	}
	
	
	// 데시벨 측정
	public int dBMeter(byte[] buffer, float markedDB){
		// Sums and counts live in static fields, so a one-second window can span several calls.
		// The buffer length is expected to be even, because each step reads a pair of bytes.
		double dB = 0;
		
		for(int i = 0; i < buffer.length; i+=2)
		{
			// Little-endian signed sample: the high byte keeps its sign and the low byte is
			// masked. For example, bytes 0x34 and 0x12 give 4660, and 0xFE and 0xFF give -2.
			int sample = (buffer[i+1]<<8) | (buffer[i] & 0xff);
			dB_ssum += Math.pow(sample, 2);
			dB_count++;
			
			if(dB_count == 16000){
				// Computes RMS in decibels over 16000 samples. An all-zero window yields negative
				// infinity, which counts as below any markedDB.
				dB = Math.log10(Math.sqrt(dB_ssum/16000)) * 20;
				Log.w("Recognition", "dB = " + dB);
				
				// In mode 0 the counter tracks consecutive loud windows, and in mode 1 it tracks
				// consecutive quiet windows. A window on the other side of markedDB resets the
				// counter.
				if(flag_invisible == 0)
				{
					
					if(dB >= markedDB){
						dbNoisecnt++;
						Log.d("dbCount", "Count = " + dbNoisecnt);
					}
					
					else if (dB < markedDB){
						dbNoisecnt = 0;
						Log.d("dbCount", "Count zero 1");
					
					}
						
				}
				
				else if(flag_invisible == 1)
				{
					if(dB < markedDB){
					
						dbNoisecnt++;
						Log.d("dbCount", "Count = " + dbNoisecnt);
					
					}
					else if (dB >= markedDB){
						dbNoisecnt = 0;
						Log.d("dbCount", "Count zero 2");
					}
				}
				
				
				dB_ssum = 0;
				dB_count = 0;

			}
		}		
		
		if(flag_invisible == 0)
		{
			
			// Fires on the fifth consecutive qualifying window and resets the counter. It returns
			// 1 in mode 0 and 0 in mode 1; 2 means no decision yet.
			if(dbNoisecnt == 5)
			{
				dbNoisecnt = 0;
				return 1;
			}

			else return 2;
		}
		else if(flag_invisible == 1)
		{

			if(dbNoisecnt == 5)
			{
				dbNoisecnt = 0;
				return 0;
			}
			else return 2;
			
		
		}
		
	return 2;
	}
	 
	
	// 녹음된 버퍼. 
	public byte[] getBuffer(){
		// Replaces both shared static arrays with the native buffer, so earlier callers of this
		// method share the old arrays, not the new one.
		stmpArray = mdtw.GetBuffer();
		tmpArray = shortArray2byteArray(stmpArray);
		return tmpArray;
	}
	public byte[] shortArray2byteArray(short[] shortBuffer){

		int shortBufLen = shortBuffer.length;
		byte[] byteBuffer = new byte[shortBufLen*2];
		for(int i=0; i<shortBufLen; i++){
			// Writes each short low byte first, for example -2 becomes 0xFE, 0xFF, matching how
			// dBMeter reads samples.
			byteBuffer[i*2] = (byte)( (shortBuffer[i]) &  (0xff));
			byteBuffer[i*2 + 1] = (byte)(shortBuffer[i]>> 8);
		}
		return byteBuffer;
	}
	public int getBufferSize() {
		buf_len = mdtw.GetSize();
		// Doubles the native count, giving a byte size that matches getBuffer's two bytes per
		// short.
		return buf_len * 2;
	}
	
	
	
	// 판별.
	public static int DB_Check() {
		int reject;
		reject = mdtw.ReadFeature(0);
		return reject;
		
	}
	
	
	public static void ReadFile(String file) {

		String path;
		// When storage is not mounted, the literal "unmounted" becomes a relative path, and the
		// isFile check below then normally returns early.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}else
			path = "unmounted";
		
		File listFile = new File(path + "/VoiceRecognition/" + file);
		FileInputStream fis;

		if (!listFile.isFile())
			return;

		try {
			fis = new FileInputStream(listFile);
			byte[] data = null;
			if ( fis != null ) {
				// Sizes the array from available() and reads it with a single read call.
				data = new byte[fis.available()];
				fis.read(data);
				fis.close();
			}

			// Spaces become underscores so that only other whitespace, such as newlines, separates
			// entries. For example, "Call Mom/Mom" stays one token.
			String str = new String(data).replace(" ", "_");
			StringTokenizer tokens = new StringTokenizer(str);
			int num = 0;
			while(tokens.hasMoreElements()) {
				String subStr = tokens.nextToken();
				String[] fields = subStr.split("/");

				// Entries with fewer than two slash-separated fields are skipped. The rest go to
				// the next slot, counting up from num, whose i.txt file exists.
				if (fields.length > 1) {
					int i = num;
					boolean next = false;
					// i and num advance together. If 0.txt is missing and 1.txt exists, the first
					// entry lands at slot 1 and num becomes 2. If no slot up to 9 exists, both
					// reach 10, and every later entry is skipped.
					for (; num < 10; ++num) {
						String slotFileName = i + ".txt";
						File slotFile = new File(path + "/VoiceRecognition/" + slotFileName);
						if (slotFile.isFile()) {
							next = true;
							break;
						}
						i++;
					}

					if(next) {
						Dtw_commandname[i] = fields[0];
						Dtw_name[i] = fields[1];
						if(fields.length < 3){
							Dtw_appName[i] = "";
						}else{
							Dtw_appName[i] = fields[2];  
						}
						num = i+1;
					} else {
						num = i;
					}
				}
			}
		} catch(FileNotFoundException e) {
			// Creates an empty file under the same name.
			File newFile = new File(path + "/VoiceRecognition/" + file);
			try {
				FileOutputStream fos = new FileOutputStream(newFile);
				fos.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}

	}
	
	
	// EPDProc 녹음 
	public void EPD(byte[] buffer){
			dtwEpdResult = mdtw.EPDProc(buffer);
			// A result of -1 returns before the feature copy, so feature keeps its previous
			// contents.
			if( dtwEpdResult == -1 ){
				Log.d("!!LOCKED!!", "Expiration of the license usage");
				return;
			}
			feature = mdtw.Get2DimArr(190);

}
	
	
	// EPD 파라미터 조정
	public void EPD_ThresoldChange(int TresReject){
		mdtw.DTWThresoldChange(TresReject); // 레벨 입력	
        
        // Runs once, reloading only slot 0 after the threshold change.
        for( int i = 0; i < 1; i++)
        	mdtw.ReadFeature(i);
	}
	
  
	
	// 학습 상태 초기화
	public void Train_init(){
		
		// Maps the last training result to the native reset. Results 1, 2 and 3 keep the first
		// take with argument 1; 0 and 4 use argument 0. Any other value changes nothing.
		if( dtwEpdResult == 1 ){
			if( dtwRecogResult == 0 ) mdtw.InitForNewWord(0); // 최초 입력 실패  
			if( dtwRecogResult == 1 ) mdtw.InitForNewWord(1); // 첫번째 입력 성공  
			if( dtwRecogResult == 3 ) mdtw.InitForNewWord(1); // 두번째 입력 실패 
			if( dtwRecogResult == 4 || dtwRecogResult == 2 ) { // 틀리거나 등록완료
				if( dtwRecogResult == 2 )mdtw.InitForNewWord(1);
				else mdtw.InitForNewWord(0);
			}
		}
	}
	
	
	// 초기화
	public void Recog_init(){ 
		// Resets dtwEpdResult, so train and DTWrecognition do nothing until EPD reports 1 again.
		mdtw.InitForNewWord(1);  
    	mdtw.InitForNewWord(0);
    	dtwEpdResult = 0;
	}
	 
	
	// 학습
	public int train(byte[] buffer){
		
		int train = 0;
		
		if( dtwEpdResult == 1 ){
			// The return codes tell callers what happened. 3 means repeat the take, 2 means first
			// take accepted, 1 means registration finished and saved, and 0 means failed or not
			// run.
			dtwRecogResult = mdtw.DTWTrain(mDtwTrainningNum);
			
			if( dtwRecogResult == 0 ){
				mdtw.InitForNewWord(0);// 최초 입력 실패  //최초 실패
				Log.d("Learning_1st", "소리가작어요. 다시말씀해주세요");
				train = 3;
			} 
			else if( dtwRecogResult == 1 ){ //최초 성공
				mdtw.InitForNewWord(1);// 첫번째 입력 성공 
				Log.d("Learning_1st", "첫번째 등록완료. 한번더 말씀해 주세요");
				train = 2;
			}
			else if( dtwRecogResult == 3 ){// 2nd 실패

				mdtw.InitForNewWord(1);// 첫번째 입력 성공 
				Log.d("Learning_2nd", "소리가작어요. 다시말씀해주세요");
				train = 3;
			}
			else if( dtwRecogResult == 4 || dtwRecogResult ==  2 ){ // 2nd 틀리거나 등록완료 
				
				// Both the completed and the failed second take restart training with the current
				// threshold before the branches split.
				mdtw.DTWTrainInit(mDtwThresold); // 최초 초기화.
				
				if( dtwRecogResult == 2 ){
					mdtw.WriteFeature(mDtwTrainningNum); // 파일 저장
					mdtw.InitForNewWord(1);  
					
					// Rebuilds the name arrays so the slot just written shows up.
					ReadFile(Common.FILENAME_GRAM);

					Log.d("Learning_2nd", "등록완료"); 
					train = 1;
				}
				else {
					mdtw.InitForNewWord(0);
					if( dtwRecogResult == 4  ) {
						Log.d("Learning_2nd", "등록실패. 처음부터 다시 등록합니다");
						train = 0;
					}
				}
			} 	
		}
		return train;
	}

	
	// DTW rocognition
	public int DTWrecognition(byte[] buffer){
		
		int recognitionResult = 0;
		
		if( dtwEpdResult == 1 ){  
			// Any non-negative native result counts as a match. The word state is reset with
			// InitForNewWord(1) then InitForNewWord(0) either way.
			recognitionResult = mdtw.DTWRecog(10);  
			mdtw.InitForNewWord(1);  
	    	mdtw.InitForNewWord(0);

	    	// dtw 판별.
	    	if(recognitionResult > -1){
	    		Log.d("DTW Recognition", "DTW recognition SUCCESS");
	    		return 1;
	    	}
	    	else{
	    		dtwRecogResult = 0;
	    	}
		}
		
		return 0;
	}
	
	
	public float[][] getFeature(){  
		// Returns the shared array itself, not a copy.
		return feature;
	}
	
}
