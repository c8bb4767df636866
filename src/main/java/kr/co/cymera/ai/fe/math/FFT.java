/*
 * Computes an in-place radix-2 complex FFT over separate real (x) and imaginary (y) arrays, with
 * twiddle tables built once per length in the constructor. fft first reorders both arrays by
 * bit-reversed index, then runs log2(size) butterfly stages; no scaling is applied.
 */
package kr.co.cymera.ai.fe.math;

/**
 *   @description : Fast Fourier Transform
 */

public class FFT {

	int size;
	int stages;
	double[] cosTable;
	double[] sinTable;
	
	public FFT( int size ) {
		this.size = size;

		// size 가 2 의 power 가 아니면 thorow exception
		stages = (int)(Math.log(size)/Math.log(2));
		// Rejects lengths that are not a power of two; for example, 12 gives stages 3, and 1<<3 =
		// 8 differs from 12.
		if (size != (1<<stages)) throw new RuntimeException("FFT length must be power of 2");
		
		// Create lookup table
		cosTable = new double[size/2];
		sinTable = new double[size/2];
		
		for (int i=0; i<size/2; i++) {
			// The negative angle gives forward-transform twiddles; only the first half turn is
			// stored because stages never index past size/2-1.
			cosTable[i] = Math.cos(-2 * Math.PI * i / size);
			sinTable[i] = Math.sin(-2 * Math.PI * i / size);
		}
	}
	
	public void fft(double[] x, double[] y) {
		int n = size, n2 = n/2, nu = stages;
		int  k;
		
		int j = 0;
		// Here j holds the bit-reversed value of i, so for n=8, i=1 pairs with j=4 and i=3 with
		// j=6; the i<j test swaps each pair only once.
		for (int i=1; i<n-1; i++ ) {
			k = n2;
			// bit reversal
			while ( j >= k ) {
				j = j - k;
				k = k/2;
			}
			j = j + k;
			if (i<j) {
				double temp = x[i];
				x[i] = x[j];
				x[j] = temp;
				temp = y[i];
				y[i] = y[j];
				y[j] = temp;
			}
		}
		
		// FFT loops
		int le = 1;
		for (int l=0; l<nu;  l++) {
			int le2 = le;
			le  = le+le;
			int u = 0, i;
			for (j=0; j<le2; j++) {
				double c = cosTable[u];
				double s = sinTable[u];
				// The twiddle stride halves each stage: for n=8 the indices are {0}, then {0,2},
				// then {0,1,2,3}.
				u = u + (1<<(nu-l-1));
				for(i=j; i<n; i=i+le) {
					int ie = i + le2;
					double tx = x[ie]*c - y[ie]* s;
					double ty = x[ie]*s + y[ie]* c;
					// x[ie] must be written before x[i], because both updates read the old x[i].
					x[ie] = x[i] - tx;
					y[ie] = y[i] - ty;
					x[i] = x[i] + tx;
					y[i] = y[i] + ty;
				}
			}
		}
	}
	
}
