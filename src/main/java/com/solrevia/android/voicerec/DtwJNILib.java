/*
 * Declares Java entry points for native routines in the dtw library. The static initializer loads
 * that library once, when the class is first initialized, and every other member is a native
 * method whose body lives in that library.
 */
package com.solrevia.android.voicerec;

import android.util.Log;

public class DtwJNILib {
    static{
    	// A failed load is only logged, so the class still initializes. Any later call to one of
    	// these native methods then throws UnsatisfiedLinkError.
    	try{
        	Log.i("JNI", "Tryint to load dtw.so");
        	System.loadLibrary("dtw");
        }catch(UnsatisfiedLinkError ule){
        	Log.e("JNI", "WARNING: Cound not load dtw.so");
        }
    }

    public native int EPDProc(byte[] buff);
    public native void DTWTrainInit(int init_threashold);
    public native int DTWTrain(int dtwTrainningNum);
    public native int DTWRecog(int dtwTrainningNum);
    public native void InitForNewWord(int BUFF_SIZE);
    public native float[][] Get2DimArr(int MAX_FRAME_SIZE);
   	public native int GetSize();
    public native short[] GetBuffer();
    public native int ReadFeature(int num);
    public native void SetAcceptanceLevel(int param);
    public native int WriteFeature(int num);
   	public native void TrainInit();
    public native void DTWThresoldChange(int threshold);
    
}
