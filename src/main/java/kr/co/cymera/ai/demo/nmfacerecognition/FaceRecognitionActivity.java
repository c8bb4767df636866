/*
 * Runs a two-stage check on the NeuroMem device held in AppData. Front-camera frames pass through
 * MyFaceDetector, which crops the first face, computes a HOG pattern and classifies it under
 * context 1. An identified face switches processingMode to ready, stops the preview and starts an
 * AudioRecorder thread under context 2. That thread counts down three seconds, then feeds 512-byte
 * PCM chunks to AppData.audioFilter for about three seconds; a detection opens CompleteActivity
 * two seconds later. The thread reports progress only through updateView messages to the
 * main-thread handler, and any engine failure clears AppData.selectedDevice, so the next engine
 * call finishes the screen.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

import java.io.IOException;
import java.util.List;

import kr.co.cymera.ai.fe.math.FFT;
import kr.co.cymera.ai.fe.math.MFCC;
import kr.co.cymera.ai.fe.math.Window;
import kr.co.cymera.ai.nm.engine.ClassifyingResult;
import kr.co.cymera.ai.nm.engine.MappedInfo;
import kr.co.cymera.ai.nm.engine.NeuroMemContext;
import kr.co.cymera.ai.nm.engine.NeuroMemEngine;
import kr.co.cymera.ai.nm.engine.NeuroMemNormType;
import kr.co.cymera.ai.nm.engine.NeuroMemService;
import kr.co.cymera.ai.util.NetworkUtils;

/**
 * Frames are handled on the camera source's detector thread and audio on AudioRecorder, so
 * processingMode and mVoiceTry are touched from threads other than the main one.
 */
public class FaceRecognitionActivity extends AppCompatActivity {
    private static final String TAG = FaceRecognitionActivity.class.getSimpleName();
    /**
     * Matched in onRequestPermissionsResult to recognise the camera request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Passed as the request code of the Play services error dialog.
     */
    private static final int RC_HANDLE_GMS = 2;

    /**
     * STATE_PROC_CLASSIFY lets MyFaceDetector classify each frame; STATE_PROC_READY stops
     * classification after an identification until onResume or resetAuthentication sets it back.
     */
    private static final int STATE_PROC_READY = 0;
    private static final int STATE_PROC_CLASSIFY = 1;

    /**
     * Obtained during construction; every engine call below goes through it together with
     * AppData.selectedDevice.
     */
    private NeuroMemService mNMService = NeuroMemEngine.getInstance(this);
    private NeuroMemContext mNMContext = null;

    private CameraSource mCameraSource = null;
    private CameraPreview mPreview;
    private GraphicOverlay mGraphicOverlay;

    private ImageView ivCaptured;
    private TextView tvFaceRecognitionResult;

    /**
     * Starts in classify mode, and onResume sets it again each time the screen returns.
     */
    private int processingMode = STATE_PROC_CLASSIFY;

    private FrameLayout flVoicePreviewLayer;
    private ImageView ivVoiceRecord;
    private TextView  tvDuration;

    private TextView  tvRecognitionBtn;
    private BtnOnClickListener btnOnClickListener;
    /**
     * Counts completed voice attempts; AudioRecorder increments it while the button handler reads
     * it on the main thread.
     */
    private volatile int mVoiceTry = 0;
    /**
     * The voice attempt being recorded; one runs at a time.
     */
    private AudioRecorder mAudioRecorder;

    /* Message type for update view */
    private static final int MSG_VIEW_UPDATE_RECORD_ICON = 1;
    /**
     * These are msg.what codes dispatched by handler; the icon code carries a drawable id, the
     * others carry a String.
     */
    private static final int MSG_VIEW_UPDATE_TIME = 2;
    private static final int MSG_VIEW_UPDATE_RESULT = 3;
    private static final int MSG_VIEW_RESET = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout is inflated into a fullscreen window.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_face_recognition);

        btnOnClickListener = new BtnOnClickListener();

        ivCaptured = findViewById(R.id.ivCaptured);
        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.faceOverlay);

        tvFaceRecognitionResult = findViewById(R.id.tvFaceRecognitionResult);

        // The camera source is built here only if permission is already granted; otherwise it is
        // built in onRequestPermissionsResult.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            createCameraSource();
        }

        // The voice layer and retry button stay hidden until startVoiceRecognition shows them.
        flVoicePreviewLayer = findViewById(R.id.flVoicePreviewLayer);
        flVoicePreviewLayer.setVisibility(View.INVISIBLE);
        ivVoiceRecord = findViewById(R.id.ivVoiceRecord);
        tvRecognitionBtn = findViewById(R.id.tvRecognitionBtn);
        tvRecognitionBtn.setVisibility(View.INVISIBLE);
        tvRecognitionBtn.setOnClickListener(btnOnClickListener);

        tvDuration = findViewById(R.id.tvDuration);
    }


    /**
     * Returns null when no device or context is set, or when the engine call throws. On a throw
     * the selected device is cleared, so later classify and setContext calls take the no-device
     * branch, which closes this screen.
     */
    public ClassifyingResult classify(byte[] pattern) {
        // Both a device and a context set by setContext are required; without them the screen
        // finishes and callers get null, which MyFaceDetector treats as an unknown face.
        if (AppData.selectedDevice == null || AppData.globalNMContext == null) {
            this.finish();
            return null;
        }

        ClassifyingResult result = null;
        try {
            result = mNMService.classify(AppData.selectedDevice, pattern);
        } catch (Exception e) {
            AppData.selectedDevice = null;
            return null;
        }

        // Categories are 1-based, so category 1 is labelled by CATEGORY_LABEL[0].
        if(result.getMappedInfos() != null) {
            for (int i = 0; i < result.getMappedInfos().size(); i++) {
                MappedInfo info = result.getMappedInfos().get(i);
                Log.v(TAG, "classifying result " + result.getStatus().getValue() + " c: " + info.getCategory() + " n: " + AppData.CATEGORY_LABEL[info.getCategory() - 1] + ", d: " + info.getDistance());
            }
        }

        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera source is built only when the camera request is granted.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        }
    }

    private void createCameraSource() {
        Context context = getApplicationContext();
        // ALL_CLASSIFICATIONS asks the Mobile Vision detector for its per-face classification
        // probabilities as well as positions.
        FaceDetector detector = new FaceDetector.Builder(context)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .build();

        // The camera source hands frames to the wrapper, and the faces it returns go to the
        // MultiProcessor, which creates one GraphicFaceTracker per tracked face.
        MyFaceDetector myFaceDetector = new MyFaceDetector(detector);
        myFaceDetector.setProcessor(new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory()).build());

        // Requested values are hints; detect reads the real width and height from each frame's
        // metadata, so it works with whatever size the camera picks.
        mCameraSource = new CameraSource.Builder(context, myFaceDetector)
                .setRequestedPreviewSize(640, 480)
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setRequestedFps(30.0f)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startCameraSource also restores context 1, so coming back from the voice stage starts a
        // fresh face session with a zero attempt count.
        startCameraSource();
        processingMode = STATE_PROC_CLASSIFY;
        mVoiceTry = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview stops here; the camera source itself is kept for onResume and released
        // in onDestroy.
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
        // Face patterns are classified under context 1 with AppData's face minif and maxif, while
        // voice uses context 2.
        setContext(1, NeuroMemNormType.L1, AppData.currentFaceMinIF, AppData.currentFaceMaxIF);

        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        // The error dialog is shown but the preview is still started below.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // Null until createCameraSource has run, or after a failed start below.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // Releasing and clearing the source makes every later start skip the camera.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Writes the context to the device, stores it in AppData and reads it back, so the text shows
     * what the device reports rather than the requested values.
     */
    public void setContext(int _context, NeuroMemNormType _norm, int _minif, int _maxif) {
        if (AppData.selectedDevice == null) {
            this.finish();
            return;
        }

        NeuroMemContext newContext = new NeuroMemContext(_context, _norm, _minif, _maxif);
        try {
            mNMService.setContext(AppData.selectedDevice, newContext);
            // Stored only after the device accepted it; classify checks this field before every
            // call.
            AppData.globalNMContext = newContext;

            NeuroMemContext setCtx = mNMService.getContext(AppData.selectedDevice);
            tvFaceRecognitionResult.setText("NeuroMem Network\n" +
                    " context id: " + setCtx.getContext() + "\n" +
                    "norm: " + setCtx.getNormType() + "\n" +
                    "minif: " + setCtx.getMinif() + "\n" +
                    "maxif: " + setCtx.getMaxif());
        } catch (Exception e) {
            Log.e(TAG, "setContext failed", e);
            // Clearing the device makes the next classify or setContext call finish the activity.
            AppData.selectedDevice = null;
        }

        Log.v(TAG, "context: " + _context + " norm: " + _norm + ", min: " + _minif + ", max: " + _maxif);
    }

    /**
     * May run on AudioRecorder's thread; the main-looper Handler starts CompleteActivity on the
     * main thread 2000 ms later, leaving the result text on screen meanwhile.
     */
    public void confirm(){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), CompleteActivity.class);
                startActivity(intent);
            }
        }, 2000);
    }

    /**
     * Runs on the main thread, from the identified-face runnable or from the retry button.
     */
    public void startVoiceRecognition(){
        if(mPreview != null) {
            mPreview.stop();
            mPreview.clear();
        }

        // Switching to context 2 means later face classification would run under the voice context
        // until startCameraSource restores context 1.
        setContext(2, NeuroMemNormType.L1, AppData.currentVoiceMinIF, AppData.currentVoiceMaxIF);

        // Attempts with mVoiceTry 0 to 4 start a recording unless one is still running; the next
        // call after five counted attempts hides the voice UI and finishes the activity.
        if(mVoiceTry < 5) {
            flVoicePreviewLayer.setVisibility(View.VISIBLE);
            tvRecognitionBtn.setVisibility(View.VISIBLE);
            // The isAlive check keeps a second recorder from starting while one runs; a press
            // during recording only reshows the views.
            if (mAudioRecorder == null || !mAudioRecorder.isAlive()) {
                mAudioRecorder = new AudioRecorder();
                mAudioRecorder.start();
            }
        }else{
            flVoicePreviewLayer.setVisibility(View.INVISIBLE);
            tvRecognitionBtn.setVisibility(View.INVISIBLE);
            // Reached on the call after five attempts have been counted, with mVoiceTry at 5.
            this.finish();
        }
    }

    /**
     * Returns to the face stage: hides the voice layer, restarts the preview under context 1 and
     * enables classification again.
     */
    private void resetAuthentication(){
        flVoicePreviewLayer.setVisibility(View.INVISIBLE);
        startCameraSource();
        processingMode = STATE_PROC_CLASSIFY;
    }

    class BtnOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Only the recognition button starts a voice attempt.
            if(view.getId() == R.id.tvRecognitionBtn){
                startVoiceRecognition();
            }
        }
    }

    /////////////////// Audio Record
    class AudioRecorder extends Thread {
        private static final int AUDIO_SOURCE     = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        private static final int AUDIO_CHANNELS   = AudioFormat.CHANNEL_IN_MONO;    /* mono */
        /**
         * At 16 kHz with 2-byte samples, the 512-byte buffer below holds 256 samples, or 16 ms of
         * audio.
         */
        private static final int AUDIO_SAMPLERATE = 16000;                          /* sample rate */
        private static final int AUDIO_ENCODING   = AudioFormat.ENCODING_PCM_16BIT; /* 16 bit sample */

        private FFT featureFFT = null;
        private MFCC featureMFCC = null;
        private Window featureWindow = null;
        private int[] freqBandIdx = null;

        private volatile boolean mIsRecording = true;
        private int mLearningMode = 1;

        /**
         * Counts passes of the read loop; only logged.
         */
        int count = 0;

        @Override
        public void run() {
            // Raised priority lets the read loop keep pace with the recorder.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            int bufsize = AudioRecord.getMinBufferSize(AUDIO_SAMPLERATE, AUDIO_CHANNELS, AUDIO_ENCODING);

            Log.i(TAG,  "buffersize: " + bufsize);

            /* Recreate the AudioRecord until it is initialized */
            AudioRecord audioRecorder = null;
            // The loop exits once an instance reaches STATE_INITIALIZED; each failed instance is
            // released before the next is created, and after ten failures the attempt ends.
            int tries = 0;
            while (true) {
                if (audioRecorder != null) {
                    audioRecorder.release();
                }
                // tries reads 0 to 9 on the passes that create an instance; the pass where it
                // reads 10 gives up.
                if (tries++ == 10) {
                    Log.e(TAG, "AudioRecord could not be initialized.");
                    return;
                }

                audioRecorder = new AudioRecord(AUDIO_SOURCE, AUDIO_SAMPLERATE, AUDIO_CHANNELS, AUDIO_ENCODING, bufsize);
                if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    break;
                }
            }

            /* Start recording */
            audioRecorder.startRecording();
            // Initialized once per attempt, before any chunk reaches EPD.
            AppData.audioFilter.Recog_init();

            updateView(MSG_VIEW_UPDATE_TIME, String.format("%02d:%02d", 0, 0));

            byte[] audioBuffer = new byte[512];
            long startTime     = System.currentTimeMillis();
            long elapsedTime   = 0;
            long countdownTime = 0;

            /* Count down three seconds before processing the audio */
            while (countdownTime < 3000) {
                // 0 to 999 ms shows the 3 icon, 1000 to 1999 ms the 2 icon, and later the 1 icon;
                // with 100 ms sleeps each icon is sent about ten times.
                long passedSec = countdownTime / 1000;

                if (passedSec == 0) {
                    updateView(MSG_VIEW_UPDATE_RECORD_ICON, R.drawable.ic_num_03);
                } else if (passedSec == 1) {
                    updateView(MSG_VIEW_UPDATE_RECORD_ICON, R.drawable.ic_num_02);
                } else {
                    updateView(MSG_VIEW_UPDATE_RECORD_ICON, R.drawable.ic_num_01);
                }

                SystemClock.sleep(100);

                countdownTime = System.currentTimeMillis() - startTime;
            }

            updateView(MSG_VIEW_UPDATE_RECORD_ICON, R.drawable.voice_record);

            // Reset so elapsedTime counts from the end of the countdown, not from the start of
            // recording.
            startTime = System.currentTimeMillis();

            int ret = 0;
            try {
                /* Process for up to three seconds or until the speech is detected */
                while (elapsedTime <= 3000) {
                    // Only ERROR_BAD_VALUE ends the loop; any other return value, including other
                    // error codes, goes on to the filter.
                    if (audioRecorder.read(audioBuffer, 0, audioBuffer.length) == AudioRecord.ERROR_BAD_VALUE) {
                        break;
                    }

                    if (audioBuffer == null) {
                        Log.w("Recognition", "[ERR] audio buffer is NULL");
                        continue;
                    }

                    AppData.audioFilter.EPD(audioBuffer);    //audio filtering
                    ret = AppData.audioFilter.DTWrecognition(null);  //speech recognition

                    // A result of 1 stops reading at once, so a recognition can end the attempt
                    // well before three seconds.
                    if(ret == 1) { //1: Detection
                        break;
                    }

                    // Shows seconds and hundredths of the previous elapsed value: 1234 ms gives
                    // sec 1 and msec 23, displayed as 01:23.
                    int sec = (int) (elapsedTime / 1000);
                    int msec = (int) ((elapsedTime % 1000) / 10);
                    updateView(MSG_VIEW_UPDATE_TIME, String.format("%02d:%02d", sec, msec));
                    elapsedTime = System.currentTimeMillis() - startTime;

                    SystemClock.sleep(1);
                    count++;
                }

                // The display is forced to 03:00 even when detection ended the loop early.
                updateView(MSG_VIEW_UPDATE_TIME, String.format("%02d:%02d", 3, 0));
                Log.i(TAG, "total tried count : " + count + ", elapsed: "+ elapsedTime);

                /* Finish voice recording */
                audioRecorder.stop();
                audioRecorder.release();
                // Nulling the reference keeps the finally block from stopping and releasing it a
                // second time.
                audioRecorder = null;

                if (ret == 1) {
                    Log.d(TAG, "Recognized.");
                    updateView(MSG_VIEW_UPDATE_RESULT, "Stage 2: Voice Recognition\n"
                                                      +"Recognized! Welcome~");
                    confirm();
                }else{
                    Log.d(TAG, "Unknown");
                    updateView(MSG_VIEW_UPDATE_RESULT, "Stage 2: Voice Recognition\n"
                                                      +"Unknown.");
                }
                // Counted only when the attempt completes; an exception skips the increment, so it
                // does not use up one of the five attempts.
                mVoiceTry++;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Non-null only when an exception struck before the normal release; errors from
                // stop or release are ignored here.
                if (audioRecorder != null) {
                    try {
                        audioRecorder.stop();
                        audioRecorder.release();
                    } catch (Exception ee) {
                    }
                }
            }
        }
    }

    /**
     * Callable from any thread; the message is queued to handler, which applies it on the main
     * thread.
     */
    public void updateView(int type, String obj){
        Message msg = handler.obtainMessage(type, obj);
        handler.sendMessage(msg);
    }
    /**
     * The int is boxed into msg.obj and cast back in handleMessage, so icon messages must use this
     * overload.
     */
    public void updateView(int type, int obj){
        Message msg = handler.obtainMessage(type, obj);
        handler.sendMessage(msg);
    }

    /**
     * Update the view with received message
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIEW_UPDATE_RECORD_ICON:
                    ivVoiceRecord.setImageResource((int) msg.obj);
                    break;
                case MSG_VIEW_UPDATE_TIME:
                    tvDuration.setText((String) msg.obj);
                    break;
                case MSG_VIEW_UPDATE_RESULT:
                    tvFaceRecognitionResult.setText((String) msg.obj);
                    break;
                case MSG_VIEW_RESET:
                    // Shows the text and then closes the screen.
                    tvFaceRecognitionResult.setText((String) msg.obj);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /* Converts each preview frame to a rotated grayscale bitmap, detects the face on it,
     * crops the face region and classifies its HOG feature.
     * */
    private class MyFaceDetector extends Detector<Face> {
        /**
         * The detector that actually finds faces; this class only prepares frames and acts on its
         * results.
         */
        private Detector<Face> mDelegate;

        MyFaceDetector(Detector<Face> delegate) {
            mDelegate = delegate;
        }

        @Override
        public SparseArray<Face> detect(Frame frame) {
            int width  = frame.getMetadata().getWidth();
            int height = frame.getMetadata().getHeight();
            // One int per frame pixel, which createBitmap below reads as ARGB_8888 colors.
            int[] grays = new int[width * height];
            ImageUtils.yuv420ToGrayScale(grays, frame.getGrayscaleImageData().array(), width, height);

            Log.i(TAG, "frame width: " + width + ", height: " + height + ", rotate: " + frame.getMetadata().getRotation());

            Bitmap rgbFrameBitmap = Bitmap.createBitmap(grays, width, height, Bitmap.Config.ARGB_8888);
            // Rotating by the frame's rotation value before detection means face coordinates refer
            // to the rotated bitmap, and the crop below is taken from it.
            Bitmap bmp = ImageUtils.rotate(rgbFrameBitmap, frame.getMetadata().getRotation());

            Frame proc_frame = new Frame.Builder().setBitmap(bmp).build();

            SparseArray<Face> faces = mDelegate.detect(proc_frame);

            // Only the first face in the array is cropped and classified; any others are just
            // passed on to trackers.
            if(faces.size() > 0) {
                Face face = faces.valueAt(0);

                // Worked case: a face at (100, 80) of 140x175 gives centre (170, 167.5) and half
                // sizes 40 and 50, so l=130, r=210, t=117.5, b=217.5.
                float cX = face.getPosition().x + face.getWidth() / 2;
                float cY = face.getPosition().y + face.getHeight() / 2;

                float l = cX-face.getWidth() / 3.5f;
                float t = cY-face.getHeight() / 3.5f;
                float r = cX+face.getWidth() / 3.5f;
                float b = cY+face.getHeight() / 3.5f;

                // Drops the top third of the box and then extends the bottom by a quarter of the
                // new height: t becomes 150.83, b becomes 234.17, giving W=80 and H=83.
                t = t + ( b - t ) / 3.0f;
                b = b + ( b - t ) / 4.0f;

                Rect head = new Rect((int)l, (int)t, (int)r, (int)b);
                int W = (int)(r-l);
                int H = (int)(b-t);

                // A box reaching past the bitmap is not classified, but the faces are still
                // returned so trackers keep drawing.
                if(l < 0 || t < 0 || r > bmp.getWidth() || b > bmp.getHeight()
                        || W > bmp.getWidth() || H > bmp.getHeight()){
                    return faces;
                }
                final Bitmap target =  ImageUtils.crop(bmp, (int)l, (int)t, W, H);

                byte [] pattern = ImageUtils.getFaceHogFeature(target);
                Log.d("Feature Vector", NetworkUtils.bytesToHex(pattern));

                if(processingMode == STATE_PROC_CLASSIFY) {

                    final ClassifyingResult cr = classify(pattern);
                    if (cr != null
                            && cr.getStatus() == ClassifyingResult.Status.NM_CLASSIFY_IDENTIFIED) {
                        processingMode = STATE_PROC_READY;
                        // Posted to the view so the UI changes and startVoiceRecognition run on
                        // the main thread.
                        ivCaptured.post(new Runnable() {
                            @Override
                            public void run() {
                                // The first mapped entry supplies both the color and the label
                                // shown.
                                int color = AppData.CATEGORY_COLOR[cr.getMappedInfos().get(0).getCategory() - 1];
                                String name = AppData.CATEGORY_LABEL[cr.getMappedInfos().get(0).getCategory() - 1];
                                startVoiceRecognition();
                                mGraphicOverlay.displayContext(name, color, null);
                                tvFaceRecognitionResult.setText(name + " is authenticated.");
                                ivCaptured.setImageBitmap(target);
                                Log.i("FACE: ", "w: " + target.getWidth() + ", h: " + target.getHeight());

                                mPreview.stop();
                            }
                        });
                    } else if (cr != null
                            && cr.getStatus() == ClassifyingResult.Status.NM_CLASSIFY_UNCERTAIN) {
                        ivCaptured.post(new Runnable() {
                            @Override
                            public void run() {
                                int color = AppData.CATEGORY_COLOR[cr.getMappedInfos().get(0).getCategory() - 1];
                                mGraphicOverlay.displayContext(null, color, null);
                                tvFaceRecognitionResult.setText(formattedResult(cr.getMappedInfos()));
                                ivCaptured.setImageBitmap(target);
                                Log.i("FACE: ", "w: " + target.getWidth() + ", h: " + target.getHeight());
                            }
                        });
                    } else {
                        // Yellow marks a null result or any status other than identified or
                        // uncertain.
                        mGraphicOverlay.displayContext(null, Color.YELLOW, null);
                        ivCaptured.post(new Runnable() {
                            @Override
                            public void run() {
                                tvFaceRecognitionResult.setText("unknown.");
                                ivCaptured.setImageBitmap(target);
                            }
                        });
                    }



                }
            }

            return faces;
        }


        /**
         * Builds one line per entry; category 2 with label L and distance 150 becomes "2 (L) d:
         * 150" followed by a newline.
         */
        public String formattedResult(List<MappedInfo> mappedInfos) {
            if (mappedInfos == null)
                return "unknown.";

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < mappedInfos.size(); i++) {
                MappedInfo mInfo = mappedInfos.get(i);
                sb.append(mInfo.getCategory()).append(" (").append(AppData.CATEGORY_LABEL[mInfo.getCategory() - 1])
                        .append(") d: ").append(mInfo.getDistance()).append("\n");
            }
            return sb.toString();
        }

        /**
         * Readiness, focus and release are forwarded so the camera source treats the wrapper like
         * the wrapped detector.
         */
        @Override
        public boolean isOperational() {
            return mDelegate.isOperational();
        }

        @Override
        public boolean setFocus(int id) {
            return mDelegate.setFocus(id);
        }

        @Override
        public void release() {
            mDelegate.release();
            super.release();
        }
    }

    /**
     * Each new face id gets its own tracker, all sharing the same overlay.
     */
    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker(mGraphicOverlay);
        }
    }
}
