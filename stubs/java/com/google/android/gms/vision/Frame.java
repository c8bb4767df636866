/*
 * Stand-in for Google Play services vision's Frame: an image (a bitmap, or the camera's NV21 bytes)
 * with its size and the rotation code 0..3 that turns it upright.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Frame {
    private final Metadata mMetadata = new Metadata();
    private Bitmap mBitmap;
    private ByteBuffer mData;

    public Metadata getMetadata() {
        return mMetadata;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The luma plane: an NV21 buffer starts with it, a bitmap's is computed from its pixels.
     */
    public ByteBuffer getGrayscaleImageData() {
        if (mData != null) {
            return mData;
        }
        int width = mMetadata.mWidth;
        int height = mMetadata.mHeight;
        int[] pixels = new int[width * height];
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luma = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luma[i] = (byte) ((299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000);
        }
        return ByteBuffer.wrap(luma);
    }

    public static class Metadata {
        private int mWidth;
        private int mHeight;
        private int mRotation;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getRotation() {
            return mRotation;
        }
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            mFrame.mBitmap = bitmap;
            mFrame.mMetadata.mWidth = bitmap.getWidth();
            mFrame.mMetadata.mHeight = bitmap.getHeight();
            return this;
        }

        /** The camera's NV21 bytes, wrapped in an array-backed buffer. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            mFrame.mData = data;
            mFrame.mMetadata.mWidth = width;
            mFrame.mMetadata.mHeight = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            mFrame.mMetadata.mRotation = rotation;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}
