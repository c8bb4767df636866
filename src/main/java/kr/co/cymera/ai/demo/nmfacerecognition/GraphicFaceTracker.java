/*
 * Keeps one reused FaceGraphic in step with one tracked face: onNewItem labels it with the face
 * id, each onUpdate adds it to the overlay and moves it to the face, and onMissing or onDone take
 * it off.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

/**
 * Keeps one FaceGraphic on the overlay for one tracked face, for as long as the face is seen.
 */
class GraphicFaceTracker extends Tracker<Face> {
    private GraphicOverlay mOverlay;
    private FaceGraphic mFaceGraphic;

    GraphicFaceTracker(GraphicOverlay overlay) {
        mOverlay = overlay;
        mFaceGraphic = new FaceGraphic(overlay);
    }

    @Override
    public void onNewItem(int faceId, Face item) {
        mFaceGraphic.setId(faceId);
    }

    @Override
    public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
        // Adding on every update brings the graphic back after onMissing removed it.
        mOverlay.add(mFaceGraphic);
        mFaceGraphic.updateFace(face);
    }

    @Override
    public void onMissing(Detector.Detections<Face> detectionResults) {
        mOverlay.remove(mFaceGraphic);
    }

    @Override
    public void onDone() {
        mOverlay.remove(mFaceGraphic);
    }
}
