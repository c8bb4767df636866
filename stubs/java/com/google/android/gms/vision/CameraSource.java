/*
 * Stand-in for Google Play services vision's CameraSource: opens the Android camera of the
 * requested facing, shows its preview on a surface and hands every NV21 preview frame to the
 * detector, with the rotation code 0..3 that turns it upright. Releasing it releases the detector.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("deprecation")
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private final Context mContext;
    private final Detector<?> mDetector;
    private int mFacing = CAMERA_FACING_BACK;
    private int mRequestedWidth = 640;
    private int mRequestedHeight = 480;
    private float mRequestedFps = 30.0f;

    private Camera mCamera;
    private Size mPreviewSize;
    private int mRotation;

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (mCamera != null) {
            return this;
        }
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                id = i;
            }
        }
        if (id < 0) {
            throw new IOException("Could not find requested camera.");
        }
        mCamera = Camera.open(id);

        Camera.Parameters parameters = mCamera.getParameters();
        // The requested size and fps are set on the camera as given. Play services' CameraSource
        // instead picks the closest size and fps range the camera supports.
        parameters.setPreviewSize(mRequestedWidth, mRequestedHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewFrameRate((int) mRequestedFps);
        mCamera.setParameters(parameters);
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewSize = new Size(size.width, size.height);

        int degrees = 90 * ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int angle = mFacing == CAMERA_FACING_FRONT
                ? (info.orientation + degrees) % 360
                : (info.orientation - degrees + 360) % 360;
        mRotation = angle / 90;

        mCamera.setPreviewDisplay(holder);
        // Detection runs on the camera callback for every frame. Play services' CameraSource hands
        // frames to its own processing thread and skips those it has no time for.
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                mDetector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.NV21)
                        .setRotation(mRotation)
                        .build());
            }
        });
        mCamera.startPreview();
        return this;
    }

    public synchronized void stop() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public void release() {
        stop();
        mDetector.release();
    }

    public static class Builder {
        private final CameraSource mSource;

        public Builder(Context context, Detector<?> detector) {
            mSource = new CameraSource(context, detector);
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mSource.mRequestedWidth = width;
            mSource.mRequestedHeight = height;
            return this;
        }

        public Builder setFacing(int facing) {
            mSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mSource.mRequestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return mSource;
        }
    }
}
