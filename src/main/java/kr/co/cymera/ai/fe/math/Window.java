/*
 * Builds a Hamming window of length n once and scales a buffer by it in place.
 */
package kr.co.cymera.ai.fe.math;

/**
 *   @description : Hamming window
 */

public class Window {
	public int n;
	public double[] window;
	
	public Window(int n) {
		this.n = n;
		//Hamming Window
		window = new double[n];
		for (int i = 0; i < n; i++) {
			// With n=5 the ends get 0.08 and the middle (i=2) gets 1.0; applyWindow assumes the
			// input has at least n elements.
			window[i] = 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (n - 1));
		}
	}
	
	public void applyWindow(double[] in) {
		for(int i=0; i<n; i++) {
			in[i] *= window[i]; 
		}
	}
}
