/*
 * Declares Java entry points for native routines in the hmnet library, loaded by the static
 * initializer. The calls fall into groups: ini and model loading, engine creation, grammar word
 * editing, start and end point queries, and batch or stream recognition. All state lives on the
 * native side, since this class has no fields.
 */
package com.solrevia.android.voicerec;

import android.util.Log;

public class HMNetJNILib {
	

    static{
    	// If the library cannot be loaded, the error is only logged, and later native calls throw
    	// UnsatisfiedLinkError.
    	try{
        	Log.i("JNI", "Tryint to load hmnet.so");
        	System.loadLibrary("hmnet");
        }catch(UnsatisfiedLinkError ule){
        	Log.e("JNI", "WARNING: Cound not load hmnet.so");
        }
    }
    
    // iniLoad
    public native int SRLoadIni();
    
    // hmm
    public native int SRLoadHmm( String trainDir );
    public native int SRUnLoadHmm();
     
    // engine  
    public native boolean SRCreateEngine( );
    public native void SRDestroyEngine( );
   
    // grammar
    public native short SRLoadGrammar( );
    public native void SRAddWord(byte[] wSrc);
    public native void SRDelWord(byte[] wSrc);
    public native void SRDelWordAll( );
    public native void SRAttachWord( );

    public native void SRSetGKind(int gkind);
    
    //start and end
    public native int GetStartPoint( );
    public native int GetEndPoint( );
    
    // recognition
    public native int SRRecognition(byte[] waveform,int string_length, byte[] result, byte[] hmmlabel, boolean readover, int target_sr);
    public native int SRRecognitionStream(byte[] waveform,int string_length, byte[] result, byte[] hmmlabel, boolean readover, int target_sr, int nEndCount, int dDurTime );
    public native void SRRecognitionStop();
    
    public native void toPhonemeSeq(byte [] result, byte [] phoneme);
}
