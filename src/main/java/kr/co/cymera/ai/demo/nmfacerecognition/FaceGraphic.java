/*
 * Draws corner brackets over a face detected by the Google Mobile Vision API inside a
 * GraphicOverlay. updateFace stores the latest Face and requests a redraw. draw maps the face
 * centre into view coordinates, builds a box shifted down from the face centre, and strokes the
 * four corners. displayContext changes the bracket colour, which is picked up on the next draw.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.vision.face.Face;

class FaceGraphic extends GraphicOverlay.Graphic {
    private static final float FACE_POSITION_RADIUS = 10.0f;
    private static final float ID_TEXT_SIZE = 40.0f;
    private static final float ID_Y_OFFSET = 50.0f;
    private static final float ID_X_OFFSET = -50.0f;
    private static final float BOX_STROKE_WIDTH = 5.0f;

    private static final int COLOR_CHOICES[] = {
            Color.CYAN,
            Color.YELLOW
    };
    private static int mCurrentColorIndex = 0;

    private Paint mBoxPaint;

    /**
     * volatile so that draw sees a Face written by a call to updateFace on another thread.
     */
    private volatile Face mFace;
    private int mFaceId;
    private Paint mFacePositionPaint;
    private Paint mIdPaint;

    private String mDisplayStr;
    private int mDisplayColor = Color.YELLOW;
    private Bitmap mDisplayImage;

    FaceGraphic(GraphicOverlay overlay) {
        super(overlay);

        mFacePositionPaint = new Paint();
        mFacePositionPaint.setColor(mDisplayColor);

        mIdPaint = new Paint();
        mIdPaint.setColor(mDisplayColor);
        mIdPaint.setTextSize(ID_TEXT_SIZE);

        mBoxPaint = new Paint();
        mBoxPaint.setColor(mDisplayColor);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
    }

    void setId(int id) {
        mFaceId = id;
    }

    public void displayContext(String displayString, int displayColor, Bitmap displayImage) {
        mDisplayStr = displayString;
        mDisplayColor = displayColor;
        mDisplayImage = displayImage;
    }


    void updateFace(Face face) {
        mFace = face;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Copied into a local so that a concurrent updateFace cannot swap the face partway through
        // drawing. Before the first update nothing is drawn.
        Face face = mFace;
        if (face == null) {
            return;
        }

        // Center of the detected face in view coordinates.
        float x = translateX(face.getPosition().x + face.getWidth() / 2);
        float y = translateY(face.getPosition().y + face.getHeight() / 2);

        // Draws corner brackets around the face.
        float xOffset = scaleX(face.getWidth() / 3.0f);
        float yOffset = scaleY(face.getHeight() / 3.0f);
        float left   = x - xOffset;
        float top    = y - yOffset;
        float right  = x + xOffset;
        float bottom = y + yOffset;
        // Example: a scaled half-height of 90 gives top y-90 and bottom y+90, so customOffset is
        // 60. top becomes y-30, and bottom then grows by (y+90-(y-30))/3 = 40 to y+130. The bottom
        // step must run after top moves, because it uses the new top.
        float customOffset = (bottom - top) / 3;



        top    = top + customOffset;
        bottom = bottom + (bottom - top) / 3;


        // Colour is applied at draw time because displayContext does not request a redraw itself.
        mBoxPaint.setColor(mDisplayColor);

        // The default yellow uses a 5px stroke. Any other colour gets 15px.
        if(mDisplayColor == Color.YELLOW) {
            mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
        } else {
            mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH * 3);
        }

        Path drawPath;
        // The gap is fixed at 100 view pixels, so a box narrower than 200 pixels makes the
        // horizontal arms overlap.
        drawPath = createCornersPath(left, top, right, bottom, 100);
        canvas.drawPath(drawPath, mBoxPaint);
    }

    /**
     * Each corner is a moveTo followed by two lineTo calls, forming an L with arms of length gap.
     * The moveTo between corners keeps the four Ls unconnected.
     */
    private Path createCornersPath(float sx, float sy, float ex, float ey, float gap) {
        Path path = new Path();

        path.moveTo(sx,sy + gap);
        path.lineTo(sx,sy);
        path.lineTo(sx + gap,sy);
        path.moveTo(ex - gap,sy);
        path.lineTo(ex,sy);
        path.lineTo(ex,sy + gap);
        path.moveTo(sx,ey - gap);
        path.lineTo(sx,ey);
        path.lineTo(sx + gap,ey);
        path.moveTo(ex - gap,ey);
        path.lineTo(ex,ey);
        path.lineTo(ex,ey - gap);
        return path;
    }
}
