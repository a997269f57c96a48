// Replacement for the outside fftpack class: a real forward FFT of n points, done in place by
// JTransforms.
package com.ca.uol.aig.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

public class RealDoubleFFT {
    private final DoubleFFT_1D mFFT;

    public RealDoubleFFT(int n) {
        mFFT = new DoubleFFT_1D(n);
    }

    public void ft(double[] x) {
        mFFT.realForward(x);
    }
}
