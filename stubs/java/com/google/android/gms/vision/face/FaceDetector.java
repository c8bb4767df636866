/*
 * Stand-in for Google Play services vision's FaceDetector, whose detector runs inside Google Play
 * services. This one hands on to OpenCV's cascade classifier: the frontal-face cascade of Debian's
 * opencv-data, or the file that the system property facedetector.cascade names. Faces are numbered
 * in the order found; the head angles it cannot measure are 0.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;

public class FaceDetector extends Detector<Face> {
    public static final int ALL_LANDMARKS = 1;
    public static final int ALL_CLASSIFICATIONS = 1;

    static {
        System.loadLibrary("opencv_java3");
    }

    private final CascadeClassifier mClassifier = new CascadeClassifier(System.getProperty(
            "facedetector.cascade", "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"));

    private FaceDetector() {
    }

    @Override
    public boolean isOperational() {
        return !mClassifier.empty();
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        Mat gray = new Mat(height, width, CvType.CV_8UC1);
        gray.put(0, 0, frame.getGrayscaleImageData().array());
        MatOfRect found = new MatOfRect();
        mClassifier.detectMultiScale(gray, found);
        SparseArray<Face> faces = new SparseArray<>();
        Rect[] rects = found.toArray();
        for (int i = 0; i < rects.length; i++) {
            Rect r = rects[i];
            faces.put(i, new Face(i, new PointF(r.x, r.y), r.width, r.height, 0, 0));
        }
        gray.release();
        found.release();
        return faces;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean tracking) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
