/*
 * Hosts one SurfaceView and starts a CameraSource on it only once two things have both happened: a
 * start() call and the creation of the view's surface. They may happen in either order, and each
 * one calls startIfReady. Once the camera runs, the preview size goes to the GraphicOverlay, with
 * its sides ordered to match the screen orientation. stop() clears one of the two conditions and
 * surfaceDestroyed clears the other, while onLayout stretches every child over the whole view.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView and starts the camera source once the surface exists.
 */
public class CameraPreview extends ViewGroup {
    private static final String TAG = "CameraPreview";

    private SurfaceView mSurfaceView;
    /**
     * Set by start and cleared by stop or by a successful start, so a surface created later cannot
     * restart a stopped camera.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * If the surface does not exist yet, this only records the request, and surfaceCreated starts
     * the camera later.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mCameraSource = cameraSource;
        mOverlay = overlay;
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
        mStartRequested = false;
    }

    /**
     * Removes the face boxes from the overlay.
     */
    public void clear() {
        if (mOverlay != null) {
            mOverlay.clear();
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                // The faces are found on the frame turned upright, so in portrait the short side
                // is the width.
                Size size = mCameraSource.getPreviewSize();
                // For a 640x480 preview, min is 480 and max is 640, giving 480x640 in portrait and
                // 640x480 in landscape.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                } else {
                    mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                }
            }
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child fills the view's full size, with no aspect-ratio fitting.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
