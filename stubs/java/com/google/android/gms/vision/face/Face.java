/*
 * Stand-in for Google Play services vision's Face: one detected face, its box in the frame and its
 * head angles.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final int mId;
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;
    private final float mEulerY;
    private final float mEulerZ;

    public Face(int id, PointF position, float width, float height, float eulerY, float eulerZ) {
        mId = id;
        mPosition = position;
        mWidth = width;
        mHeight = height;
        mEulerY = eulerY;
        mEulerZ = eulerZ;
    }

    public int getId() {
        return mId;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getEulerY() {
        return mEulerY;
    }

    public float getEulerZ() {
        return mEulerZ;
    }
}
