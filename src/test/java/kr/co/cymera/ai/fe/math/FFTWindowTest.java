/*
 * Tests the FFT on a pure cosine and against a non-power-of-two length, and tests the window's end
 * and middle weights.
 */
package kr.co.cymera.ai.fe.math;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FFTWindowTest {

    @Test
    public void cosineAtBinKPeaksAtKAndNMinusK() {
        int n = 64, k = 5;
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = Math.cos(2 * Math.PI * k * i / n);
        }
        new FFT(n).fft(x, y);
        for (int i = 0; i < n; i++) {
            double magnitude = Math.hypot(x[i], y[i]);
            // A real cosine of amplitude 1 splits into two bins, each of magnitude n/2 = 32 in
            // this unnormalised transform, and every other bin is 0.
            assertEquals("bin " + i, (i == k || i == n - k) ? n / 2.0 : 0.0, magnitude, 1e-9);
        }
    }

    @Test(expected = RuntimeException.class)
    public void lengthThatIsNoPowerOfTwoThrows() {
        new FFT(48);
    }

    @Test
    public void hammingWindowEndsAtPointZeroEight() {
        Window window = new Window(9);
        double[] in = {1, 1, 1, 1, 1, 1, 1, 1, 1};
        window.applyWindow(in);
        // Hamming weights are 0.54 − 0.46·cos(2πi/8): this gives 0.08 at both ends and 1.0 at the
        // middle, i = 4.
        assertEquals(0.08, in[0], 1e-12);
        assertEquals(0.08, in[8], 1e-12);
        assertEquals(1.0, in[4], 1e-12);
    }
}
