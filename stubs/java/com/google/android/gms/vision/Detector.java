/*
 * Stand-in for Google Play services vision's Detector: detect() finds items in a frame, and
 * receiveFrame() hands what it found to the processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public boolean setFocus(int id) {
        return false;
    }

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    /** Frees what the detector holds; its processor gets no more detections. */
    public void release() {
        mProcessor = null;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (mProcessor != null) {
            mProcessor.receiveDetections(new Detections<T>(items));
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> mItems;

        public Detections(SparseArray<T> items) {
            mItems = items;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }
}
