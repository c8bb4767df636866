/*
 * Runs a camera screen that finds a face in each front-camera frame, crops a region around it,
 * turns the crop into a feature vector, and then either learns it under a chosen category or
 * classifies it on the selected NeuroMem device. Frames pass through MyFaceDetector. It builds a
 * rotated bitmap, runs the wrapped face detector, calls learn or classify for a usable crop, and
 * posts the result text and image to the UI thread. The processingMode field, switched by the
 * Learn and Recognition buttons, decides which of the two paths each frame takes. The device, its
 * context settings and the current category are shared through AppData fields. Every caught device
 * error sets the selected device to null, and after that the next setContext, learn, classify or
 * reset call closes the activity.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import kr.co.cymera.ai.nm.engine.ClassifyingResult;
import kr.co.cymera.ai.nm.engine.LearningResult;
import kr.co.cymera.ai.nm.engine.MappedInfo;
import kr.co.cymera.ai.nm.engine.NeuroMemContext;
import kr.co.cymera.ai.nm.engine.NeuroMemDevice;
import kr.co.cymera.ai.nm.engine.NeuroMemEngine;
import kr.co.cymera.ai.nm.engine.NeuroMemNormType;
import kr.co.cymera.ai.nm.engine.NeuroMemService;
import kr.co.cymera.ai.util.NetworkUtils;

/**
 * Face activity demo app.
 */
public class FaceLearningActivity extends AppCompatActivity {
    private static final String TAG = "FaceLearningActivity";
    /**
     * Request code passed to the Google Play services error dialog shown by startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 2;
    /**
     * Request code sent with the camera permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int STATE_PROC_CLASSIFY = 1;
    private static final int STATE_PROC_LEARN = 2;

    private NeuroMemContext mNMContext;
    /**
     * Written by button and dialog callbacks on the UI thread and read by the detector for every
     * frame. It starts in classify mode, so frames are classified until a category is picked.
     */
    private int processingMode = STATE_PROC_CLASSIFY;

    // navigation bar and buttons
    private BtnOnClickListener btnOnClickListener;
    private ImageView ivNaviHomeBtn;
    private ImageView ivNaviVoiceBtn;
    private TextView tvResetBtn;
    private TextView tvLearnBtn;
    private TextView tvRecognitionBtn;
    private TextView tvFaceLearningResult;

    private ImageView ivCaptured;

    private CameraPreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private CameraSource mCameraSource = null;

    /**
     * Obtained in the field initializer, which runs before onCreate, by passing this activity to
     * NeuroMemEngine. getNeuronCount asks the engine again instead of using this field.
     */
    private NeuroMemService mNMService = NeuroMemEngine.getInstance(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the camera preview fills the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_face_learning);

        // navigation bar
        btnOnClickListener = new BtnOnClickListener();
        ivNaviHomeBtn = findViewById(R.id.ivNaviHomeBtn);
        ivNaviHomeBtn.setOnClickListener(btnOnClickListener);
        ivNaviVoiceBtn = findViewById(R.id.ivNaviVoiceBtn);
        ivNaviVoiceBtn.setOnClickListener(btnOnClickListener);

        tvLearnBtn = findViewById(R.id.tvLearnBtn);
        tvLearnBtn.setOnClickListener(btnOnClickListener);
        tvRecognitionBtn = findViewById(R.id.tvRecognitionBtn);
        tvRecognitionBtn.setOnClickListener(btnOnClickListener);
        tvResetBtn = findViewById(R.id.tvResetBtn);
        tvResetBtn.setOnClickListener(btnOnClickListener);

        ivCaptured = findViewById(R.id.ivCaptured);
        mPreview = findViewById(R.id.preview);

        mGraphicOverlay = findViewById(R.id.faceOverlay);
        tvFaceLearningResult = findViewById(R.id.tvFaceLearningResult);

        // Without camera permission, the source is created later in onRequestPermissionsResult. If
        // the user denies it, mCameraSource stays null and startCameraSource skips the preview.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            createCameraSource();
        }

       // Configures the device only when no shared context exists yet. onResume sets the context
       // again in any case with the stored minif and maxif.
       if (AppData.globalNMContext == null) {
            setContext(1, NeuroMemNormType.L1, AppData.currentFaceMinIF, AppData.currentFaceMaxIF);
       }
    }

    //==============================================================================================
    // Context
    //==============================================================================================

    /**
     * set NeuroMem context
     */
    public void setContext(int context, NeuroMemNormType normType, int minIF, int maxIF) {
        // With no selected device the screen closes and nothing is sent.
        NeuroMemDevice device = AppData.selectedDevice;
        if (device == null) {
            finish();
            return;
        }
        // The shared AppData fields are updated only after the device accepts the context, so a
        // failing call keeps the previous minif and maxif for the next dialog or resume.
        NeuroMemContext neuroMemContext = new NeuroMemContext(context, normType, minIF, maxIF);
        try {
            mNMService.setContext(AppData.selectedDevice, neuroMemContext);
            AppData.globalNMContext = neuroMemContext;
            AppData.currentFaceMinIF = minIF;
            AppData.currentFaceMaxIF = maxIF;

            // Reads the context back from the device, so the text shows what the device reports
            // rather than the requested values.
            NeuroMemContext returnContext = mNMService.getContext(AppData.selectedDevice);
            tvFaceLearningResult.setText("NeuroMem Network\n context id: " + returnContext.getContext() +
                    "\nnorm: " + returnContext.getNormType() +
                    "\nminif: " + returnContext.getMinif() +
                    "\nmaxif: " + returnContext.getMaxif()
            );
        } catch (Exception e) {
            // Any device error clears the selected device. Later learn, classify and reset calls
            // then take their null-device branch, which closes this screen.
            Log.e(TAG, "setContext failed", e);
            AppData.selectedDevice = null;
        }

        // Logs the requested values, even when the device call above failed.
        Log.v(TAG, "context: " + context + " norm: " + normType + ", min: " + minIF + ", max: " + maxIF);
    }

    //==============================================================================================
    // Learning
    //==============================================================================================
    public boolean learn(byte[] feature, int category) {
        // The result stays null when the device call throws, and isLearned is then false.
        LearningResult result = null;
        if (AppData.selectedDevice == null) {
            finish();
            return false;
        }
        try {
            result = mNMService.learn(AppData.selectedDevice, feature, category);
        } catch (Exception e) {
            AppData.selectedDevice = null;
        }

        // True only for NM_LEARN_SUCCESS. Any other status, a null result or a device error gives
        // false, and the frame callback shows false as "already known".
        boolean isLearned = (result != null && result.getStatus() == LearningResult.Status.NM_LEARN_SUCCESS);
        Log.v(TAG, "learning result: " + isLearned);
        return isLearned;
    }

    /**
     * Returns the device's result for the feature vector, or null when no device is selected or
     * the call throws. The detector's UI callback ignores null results.
     */
    public ClassifyingResult classify(byte[] features) {
        ClassifyingResult result = null;
        if (AppData.selectedDevice == null) {
            finish();
            return null;
        }
        try {
            result = mNMService.classify(AppData.selectedDevice, features);
        } catch (Exception e) {
            AppData.selectedDevice = null;
        }
        if (result != null && result.getMappedInfos() != null) {
            for (int index = 0; index < result.getMappedInfos().size(); index++) {
                MappedInfo info = result.getMappedInfos().get(index);
                // Category numbers start at 1, so category c takes its label from CATEGORY_LABEL[c
                // - 1]. For example, category 1 uses index 0.
                Log.v(TAG, "classifying result " + result.getStatus().getValue() + " " +
                        "c: " + info.getCategory() + " n: " + AppData.CATEGORY_LABEL[(info.getCategory() - 1)] + ", d: " + info.getDistance());
            }
        }
        return result;
    }

    //==============================================================================================
    // UI
    //==============================================================================================

    public void reset() {
        // Without a selected device the screen closes and no confirmation dialog is shown.
        if (AppData.selectedDevice == null) {
            finish();
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Do you want to delete all data learned?");
        // On Ok, reset and then forget are sent to the device, followed by the network settings
        // dialog so new minif and maxif can be chosen. If either call throws, the device is
        // cleared and the settings dialog does not open.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    mNMService.reset(AppData.selectedDevice);
                    mNMService.forget(AppData.selectedDevice);
                    dialog.dismiss();
                    configureNetwork();
                } catch (Exception e) {
                    AppData.selectedDevice = null;
                }
            }
        });
        // Cancel leaves the device and the stored settings untouched.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Shows two numeric fields prefilled with the stored minif and maxif. Only the OK button
     * applies them, through setContext.
     */
    public void configureNetwork() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Network Setting");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        TextView minifLabel = new TextView(this);
        minifLabel.setText("\tminif ");
        layout.addView(minifLabel);
        final EditText minIF = new EditText(this);
        minIF.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The fields start from the shared AppData values, which setContext updates only after the
        // device accepts them.
        minIF.setText(String.valueOf(AppData.currentFaceMinIF));
        layout.addView(minIF);

        TextView maxifLabel = new TextView(this);
        maxifLabel.setText("\tmaxif ");
        layout.addView(maxifLabel);
        final EditText maxIF = new EditText(this);
        maxIF.setInputType(InputType.TYPE_CLASS_NUMBER);
        maxIF.setText(String.valueOf(AppData.currentFaceMaxIF));
        layout.addView(maxIF);
        alert.setView(layout);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int minValue, maxValue;
                try {
                    minValue = Integer.parseInt(minIF.getText().toString());
                    maxValue = Integer.parseInt(maxIF.getText().toString());
                } catch (NumberFormatException e) {
                    minValue = maxValue = 0;
                }

                // Accepted only when 50 < maxif < 65535, minif >= 2 and minif < maxif - 2. For
                // example, maxif 100 allows minif from 2 to 97; an empty or too long field counts
                // as 0. Accepted values always use context 1 and the L1 norm.
                if (maxValue < 65535 && maxValue > 50 && minValue >= 2 && minValue < (maxValue - 2)) {
                    setContext(1, NeuroMemNormType.L1, minValue, maxValue);
                    dialog.dismiss();
                } else {
                    // Rejected input puts the stored values back into the fields, and setContext
                    // is not called.
                    minIF.setText(String.valueOf(AppData.currentFaceMinIF));
                    maxIF.setText(String.valueOf(AppData.currentFaceMaxIF));
                }
            }
        });
        alert.show();
    }

    /**
     * Returns the device's neuron count, or 0 when the call throws, in which case the selected
     * device is also cleared. It is called from the posted learn result callback to fill the
     * status text.
     */
    public int getNeuronCount() {
        NeuroMemService service = NeuroMemEngine.getInstance(this);
        int numOfNeuron = 0;
        try {
            numOfNeuron = service.getNeuronCount(AppData.selectedDevice);
        } catch (Exception e) {
            AppData.selectedDevice = null;
        }
        return numOfNeuron;
    }

    //==============================================================================================
    // Helpers
    //==============================================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only creates the source. Starting the preview is left to startCameraSource, which
        // onResume calls.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createCameraSource();
            }
        }
    }

    /**
     * Wraps another face detector. Each frame becomes an upright bitmap that the wrapped detector
     * searches, and its first face drives the learn or classify step. The faces found are returned
     * as they are, so the tracker processor still receives them.
     */
    private class MyFaceDetector extends Detector<Face> {
        private Detector<Face> mDelegate;

        MyFaceDetector(Detector<Face> delegate) {
            mDelegate = delegate;
        }

        public SparseArray<Face> detect(Frame frame) {
            int frame_width = frame.getMetadata().getWidth();
            int frame_height = frame.getMetadata().getHeight();
            // One int per pixel of the frame, for example 640 x 480 = 307200 entries. The
            // converted pixels are used as ARGB colours for the bitmap.
            int[] grays = new int[frame_width * frame_height];

            ImageUtils.yuv420ToGrayScale(grays, frame.getGrayscaleImageData().array(), frame_width, frame_height);

            Log.i(TAG, "frame width: " + frame_width + ", height: " + frame_height + ", rotate: " + frame.getMetadata().getRotation());

            Bitmap tempBmp = Bitmap.createBitmap(grays, frame_width, frame_height, Bitmap.Config.ARGB_8888);
            // The wrapped detector and the crop both work on the rotated bitmap, so face positions
            // are in its coordinates, not those of the raw frame.
            tempBmp = ImageUtils.rotate(tempBmp, frame.getMetadata().getRotation());

            Log.i(TAG, "get bmp: " + tempBmp.getWidth() + ", " + tempBmp.getHeight());

            final Bitmap bmp = tempBmp;

            // The wrapped detector sees only the rotated bitmap, not the original camera frame.
            SparseArray<Face> rawFaces = mDelegate.detect(new Frame.Builder().setBitmap(bmp).build());

            if (rawFaces.size() > 0) {
                // Only the face at index 0 is learned or classified. Any other faces are still
                // returned for tracking.
                Face face = rawFaces.valueAt(0);

                // Face Crop
                float halfOfW = face.getWidth() / 2.0f;
                float halfOfH = face.getHeight() / 2.0f;
                float centerX = face.getPosition().x + halfOfW;
                float centerY = face.getPosition().y + halfOfH;

                // The crop box reaches 1/3.5 of the face size on each side of its centre. For
                // example, a 70 x 70 face at (100, 100) has centre (135, 135) and deviation 20,
                // giving a box from 115 to 155 on each axis.
                float deviationW = face.getWidth() / 3.5f;
                float deviationH = face.getHeight() / 3.5f;

                float left = centerX - deviationW;
                float top = centerY - deviationH;
                float right = centerX + deviationW;
                float bottom = centerY + deviationH;

                // Shift crop area downward
                top += (bottom - top) / 3;
                // Top moves down first by a third of the box height. Bottom then grows by a
                // quarter of the already shortened height. In the example, top becomes 115 + 40/3
                // = 128.33 and bottom becomes 155 + 26.67/4 = 161.67.
                bottom += (bottom - top) / 4;

                // The casts truncate toward zero. Width and height are truncated from the float
                // differences, not from these ints, so the crop can be a pixel off from cropRight
                // - cropLeft. In the example, width is 40 and height is (int) 33.33 = 33.
                int cropLeft        = (int) left;
                int cropTop         = (int) top;
                int cropRight       = (int) right;
                int cropBottom      = (int) bottom;

                Rect rectOfNewFace 			= new Rect(cropLeft, cropTop, cropRight, cropBottom);
                int  new_width			    = (int) (right - left);
                int  new_height			    = (int) (bottom - top);

                // A frame whose crop box leaves the bitmap gets no learning, classifying or UI
                // update, but its faces are still returned.
                if (left < 0 || top < 0 || (right > bmp.getWidth()) || (bottom > bmp.getHeight()) ) {
                    // wrong crop range
                } else if ( new_width > bmp.getWidth() || new_height > bmp.getHeight() ) {
                    // wrong crop size range
                } else {
                    Log.d("Euler Y,Z: ", face.getEulerY() + ", " + face.getEulerZ());

                    final Bitmap croppedBmp = ImageUtils.crop(bmp, cropLeft, cropTop, new_width, new_height);
                    // The same feature bytes go to either learn or classify, chosen by
                    // processingMode as read at this moment.
                    final byte[] target = ImageUtils.getFaceHogFeature(croppedBmp);

                    Log.d("Feature Vector", NetworkUtils.bytesToHex(target));
                    if (processingMode == STATE_PROC_LEARN) {
                        // The device call runs here, on the detector's calling thread. Only the
                        // view updates are posted to the UI thread through ivCaptured.
                        final boolean learnRet = learn(target, AppData.currentCategory);
                        ivCaptured.post(new Runnable() {
                            @Override
                            public void run() {
                                // The label and colour index use currentCategory - 1 because
                                // categories start at 1.
                                String categoryStr = AppData.CATEGORY_LABEL[(AppData.currentCategory - 1)];

                                // A false result covers both a non-success status and a device
                                // error. Both show yellow with "already known".
                                if (learnRet) {
                                    mGraphicOverlay.displayContext(categoryStr, AppData.CATEGORY_COLOR[(AppData.currentCategory - 1)], null);
                                    tvFaceLearningResult.setText(categoryStr + ", learned. \n" + getNeuronCount() + " neurons are used.");
                                } else {
                                    mGraphicOverlay.displayContext(categoryStr, Color.YELLOW, null);
                                    tvFaceLearningResult.setText(categoryStr + ", already known.\n" + getNeuronCount() + " neurons are used.");

                                }
                                ivCaptured.setImageBitmap(croppedBmp);
                                Log.i("FACE: ", "w: " + croppedBmp.getWidth() + ", h: " + croppedBmp.getHeight());
                            }
                        });
                    } else {
                        final ClassifyingResult result = classify(target);
                        ivCaptured.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null result means there was no device or the call failed, so
                                // the views are left as they were.
                                if (null == result) {
                                    return;
                                }
                                // An unknown face is drawn in yellow with a fixed status text.
                                if (result.getStatus() == ClassifyingResult.Status.NM_CLASSIFY_UNKNOWN) {
                                    mGraphicOverlay.displayContext(null, Color.YELLOW, null);
                                    Random random = new Random();
                                    String dot = "recognizing";
                                    int iRandom = random.nextInt(3);
                                    // append 0, 1 or 2 dots at front.
                                    for (int j = 0; j < iRandom; j++) {
                                        dot = "." + dot;
                                    }

                                    // append 0, 1 or 2 dots at back.
                                    for (int j = 0; j < iRandom; j++) {
                                        dot += ".";
                                    }
                                    tvFaceLearningResult.setText("... recognizing ...");
                                } else {
                                    // The colour comes from the first mapped entry's category. For
                                    // example, category 2 uses CATEGORY_COLOR[1].
                                    int color = AppData.CATEGORY_COLOR[(result.getMappedInfos().get(0).getCategory() - 1)];
                                    mGraphicOverlay.displayContext(null, color, null);
                                    // The text lists every mapped entry, not just the first.
                                    tvFaceLearningResult.setText(MyFaceDetector.this.formattedResult(result.getMappedInfos()));
                                }
                                ivCaptured.setImageBitmap(croppedBmp);
                                Log.i("FACE: ", "w: " + croppedBmp.getWidth() + ", h: " + croppedBmp.getHeight());
                            }
                        });
                    }

                }
            }

            return rawFaces;
        }

        /**
         * Builds one line per mapped entry in the form "category (label) d: distance". For
         * example, category 1 at distance 250 gives "1 (CATEGORY_LABEL[0]) d: 250". A null list
         * gives "unknown." and an empty list gives an empty string.
         */
        public String formattedResult(List<MappedInfo> list) {
            if (list == null) {
                return "unknown.";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                MappedInfo info = list.get(i);
                sb.append(String.valueOf(info.getCategory()));
                sb.append(" ");
                sb.append("(");
                sb.append(AppData.CATEGORY_LABEL[info.getCategory() - 1]);
                sb.append(")");
                sb.append(" d: ");
                sb.append(String.valueOf(info.getDistance()));
                sb.append("\n");
            }
            return sb.toString();
        }

        /**
         * Reports the wrapped detector's readiness, since this wrapper holds no detection state of
         * its own.
         */
        public boolean isOperational() {
            return mDelegate.isOperational();
        }

        /**
         * Tracking focus is handled by the wrapped detector, which assigns the face ids.
         */
        public boolean setFocus(int id) {
            return mDelegate.setFocus(id);
        }

        /**
         * Releases the wrapped detector with this one.
         */
        public void release() {
            mDelegate.release();
            super.release();
        }
    }

    /**
     * Tracking, landmarks and classification are enabled on the wrapped detector. Faces returned
     * by MyFaceDetector feed a MultiProcessor, which makes one GraphicFaceTracker per tracked face
     * on the overlay.
     */
    private void createCameraSource() {
        Context context = getApplicationContext();
        FaceDetector faceDetector = new FaceDetector.Builder(context)
                .setTrackingEnabled(true)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .build();

        MyFaceDetector myFaceDetector = new MyFaceDetector(faceDetector);
        myFaceDetector.setProcessor(new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory()).build());

        // Requests a 640 x 480 front-camera preview at 30 frames per second. The source hands each
        // frame to MyFaceDetector.detect.
        mCameraSource = new CameraSource.Builder(context, myFaceDetector)
                .setRequestedPreviewSize(640, 480)
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setRequestedFps(30.0f)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The context is sent before the preview starts, so frames learned or classified after a
        // resume use the stored minif and maxif.
        setContext(1, NeuroMemNormType.L1, AppData.currentFaceMinIF, AppData.currentFaceMaxIF);
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview stops here. The camera source itself is released in onDestroy.
        mPreview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    private void startCameraSource() {
        // When Play services is unavailable, an error dialog is shown, but the preview is still
        // started if a source exists.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // A failed start releases the source and sets it to null, so later resumes skip
                // the preview until createCameraSource runs again.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Gives every tracked face its own GraphicFaceTracker drawing on the shared overlay.
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker(mGraphicOverlay);
        }
    }

    //==============================================================================================

    private void categorySelect() {
        // Picking item i stores category i + 1, because categories start at 1, switches to learn
        // mode and relabels the Learn button "Stop". Closing the dialog without a pick leaves
        // classify mode unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a category")
                .setItems(AppData.CATEGORY_LABEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "Category " + AppData.CATEGORY_LABEL[which] + " clicked");
                        AppData.currentCategory = which + 1;
                        processingMode = STATE_PROC_LEARN;
                        tvLearnBtn.setText("Stop");
                    }
                });
        builder.create().show();
    }

    public void learnTrigger() {
        // Works as a toggle. In learn mode it returns to classify; in classify mode it first asks
        // for a category.
        if (processingMode == STATE_PROC_LEARN) {
            processingMode = STATE_PROC_CLASSIFY;
            tvLearnBtn.setText("Learn");
        } else if (processingMode == STATE_PROC_CLASSIFY) {
            categorySelect();
        }
    }

    public void classifyTrigger() {
        // Always ends learning and restores the Learn label, whichever mode was active.
        processingMode = STATE_PROC_CLASSIFY;
        tvLearnBtn.setText("Learn");
    }

    /**
     * add image this app's gallery
     *
     * @param photoPath - photo file path
     */
    private void galleryAddPic(String photoPath) {
        // Broadcasts a media scan request for the file at photoPath so the system media store
        // indexes it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(photoPath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void naviLeft() {
        finish();
    }

    private void naviRight() {
        // Opens the voice learning screen on top of this one, without finishing this activity.
        Intent intent = new Intent(this, VoiceLearningActivity.class);
        startActivity(intent);
    }

    /**
     * button click listener
     */
    class BtnOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks on any other view id fall through the switch without an action.
            switch (v.getId()) {
                case R.id.ivNaviHomeBtn:
                    naviLeft();
                    break;
                case R.id.ivNaviVoiceBtn:
                    naviRight();
                    break;
                case R.id.tvLearnBtn:
                    Log.d("INFO", ">>>>>>>> tvLearnBtn clicked");
                    learnTrigger();
                    break;
                case R.id.tvRecognitionBtn:
                    Log.d("INFO", ">>>>>>>> tvRecognitionBtn clicked");
                    classifyTrigger();
                    break;
                case R.id.tvResetBtn:
                    Log.d("INFO", ">>>>>>>> tvResetBtn clicked");
                    reset();
                    break;
            }
        }
    }
}
