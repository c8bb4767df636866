package kr.co.cymera.ai.fe.math;

/**
 * Mel-frequency cepstral coefficients. FaceRecognitionActivity keeps a field of this type for the
 * voice stage beside FFT and Window, and calls nothing on it yet.
 */
public class MFCC {
}
