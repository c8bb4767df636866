/*
 * Declares Java entry points for native routines in the epd library. The static initializer loads
 * the library when the class is first initialized. Every other member is a native declaration with
 * no Java body. They pass raw byte buffers with offsets, sizes and sample rates, and get back ints
 * or new arrays.
 */
package com.solrevia.android.voicerec;

import android.util.Log;

public class EPDJNILib {
	

    static{
    	// Load failure is caught and logged here instead of being thrown. The class is still
    	// usable as a type, but calling any of its native methods afterwards throws
    	// UnsatisfiedLinkError.
    	try{
        	Log.i("JNI", "Tryint to load hello.so");
        	System.loadLibrary("epd");
        }catch(UnsatisfiedLinkError ule){
        	Log.e("JNI", "WARNING: Cound not load hello.so");
        }
    }

    /**
     * All eight setup values, block alignment and timing doubles included, are handed to native
     * code in one call. Nothing in this class keeps a copy of them on the Java side.
     */
    public native void Create(
    		int nSamplesPerSec, 
    		int nBlockAlign, 
    		int nTDelta, 
    		int nEndCnt, 
    		double dDurTimeS, 
    		double dDurTimeE, 
    		double dHeadTime, 
    		double dTailTime
    		);

    public native int PushBuffer(byte[] buffer ,int length);
    
    public native void SetTDelta( int nTDelta );
    
    public native void SetEndCnt( int nEndCnt );
    
    public native void SetStartCnt( int nStartCnt );
    
    public native int GetResultBuffserSize();
    
    public native int GetEpdSize();

    public native int GetResultForwardSize();

	/**
	 * GetResultBuffer is overloaded, and Java chooses the version by argument count. This one
	 * takes a single length; the other, further down, takes a block count and a read length.
	 */
	public native byte[] GetResultBuffer(int length);

	public native short[] GetResultForwardBuffer(int length);
    
    public native int GetuStart();

	public native int GetuEnd();

	public native int GetMinPower();
	
	
    public native int Result();
    
    
    // 추가 -fft
    public native int EPDFFTAnalysis(byte[] buffer, int nOffset, int nSize, int nSampleRate);
    
    // 추가 - dwt
    public native int EpdAvgValue(  byte[] buffer, int nOffset, int nSampleRate);
    public native int EpdMaxLocation( byte[] buffer,int nOffset  );
    public native int EpdMaxValue(  byte[] buffer, int nOffset   );
    public native int EpdMinValue(  byte[] buffer, int nOffset   );
    public native int VolumeNormalization(   byte[] buffer, int nTotal   );
    public native int RecogLengthValue(   byte[] buffer, int nTotal);
    public native byte[] GetResultBuffer(  int nSampleNBlock, int nPopReadLength   ); 
    
    //  추가 : 잡음제거  
    public native void InitNoiseReduction( );
    /**
     * Takes the buffer plus two int controls and hands back its output as a returned byte array,
     * so callers must use the return value.
     */
    public native byte[] NoiseReduction( byte[] byteBuffer, int nVoiceinfo,int nRemainSize );  
    public native int SNRCheck( byte[] byteBuffer, int nBufferSize );  
    public native void ClearBuffer( );
    
}
