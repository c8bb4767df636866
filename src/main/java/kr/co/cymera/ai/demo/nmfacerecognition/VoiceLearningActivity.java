/*
 * Lets the user train and test a spoken word by recording short microphone sessions on a
 * background thread and passing the audio to AppData.audioFilter, while keeping a NeuroMem context
 * applied on AppData.selectedDevice. The buttons set processingMode to learn or classify and start
 * an AudioRecorder thread when none is running. Each thread counts down three seconds and then
 * feeds 512-byte buffers for about three seconds to the filter's train or DTWrecognition step. It
 * sends timer, icon and result text back to the UI thread as Handler messages through updateView.
 * processingMode is written by the UI and read by the recorder thread, and the AppData static
 * fields hold the device, the influence field limits, the category and the filter.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrevia.android.voicerec.LibClass;

import kr.co.cymera.ai.nm.engine.ClassifyingResult;
import kr.co.cymera.ai.nm.engine.LearningResult;
import kr.co.cymera.ai.nm.engine.MappedInfo;
import kr.co.cymera.ai.nm.engine.NeuroMemContext;
import kr.co.cymera.ai.nm.engine.NeuroMemEngine;
import kr.co.cymera.ai.nm.engine.NeuroMemNormType;
import kr.co.cymera.ai.nm.engine.NeuroMemService;

public class VoiceLearningActivity extends AppCompatActivity {
    private static final String TAG = VoiceLearningActivity.class.getSimpleName();

    /**
     * Request code passed with the RECORD_AUDIO permission request made in onCreate.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 1;

    /**
     * Handler message codes: 1 carries an Integer drawable id, 2 to 5 carry a String, and 6 and 7
     * carry no object.
     */
    private static final int MSG_VIEW_UPDATE_RECORD_ICON = 1;
    private static final int MSG_VIEW_UPDATE_TIME = 2;
    private static final int MSG_VIEW_UPDATE_RESULT = 3;
    private static final int MSG_VIEW_UPDATE_CLASSIFY_MATCHED = 4;
    private static final int MSG_VIEW_UPDATE_CLASSIFY_NOT_MATCHED = 5;
    private static final int MSG_VIEW_SHOW_NETWORK_SETTING = 6;
    private static final int MSG_STATE_STOP_LEARNING = 7;

    /**
     * Values of processingMode; the recorder thread reads it again for every buffer, so a change
     * made mid-session takes effect on the next buffer.
     */
    private static final int STATE_PROC_CLASSIFY = 1;
    private static final int STATE_PROC_LEARN = 2;

    /**
     * 16 kHz mono 16-bit PCM, so a 512-byte read holds 256 samples, which is 256 / 16000 = 16 ms
     * of audio.
     */
    private static final int AUDIO_SAMPLERATE = 16000;
    private static final int AUDIO_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;

    /**
     * The current session thread; a new one is created only when this is null or has finished
     * running.
     */
    private AudioRecorder mRecorder;

    private TextView tvVoiceLearningResult;
    private TextView tvResetBtn;
    private TextView tvLearnBtn;
    private TextView tvRecognitionBtn;
    private TextView tvDuration;
    private ImageView ivVoiceRecord;
    private ImageView ivNaviFaceBtn;
    private ImageView ivNaviHomeBtn;
    private LinearLayout llVoiceLearningResultLayout;

    private NeuroMemContext mNMContext;
    /**
     * Engine service fetched while the activity object is being constructed; every learn, classify
     * and setContext call goes through it.
     */
    private NeuroMemService mNMService = NeuroMemEngine.getInstance(this);

    private BtnOnClickListener btnOnClickListener;

    /**
     * Starts in classify mode; the buttons and the category dialog change it, and the recorder
     * thread sets it back to classify after a learning session.
     */
    private int processingMode = STATE_PROC_CLASSIFY;

    private float[][] feature = new float[LibClass.MAX_FRAME_SIZE][LibClass.CEP_ORDER];

    // used voice neurons (use to the 1st neuron id)
    private int mNumOfNeuronsUsedForVoice = 0;

    /**
     * Progress of the two-pass learning, 0, 1 or 2; it appears in the "speak up" retry message and
     * is cleared by reset and by failed passes.
     */
    private int mLearningLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_voice_learning);

        btnOnClickListener = new BtnOnClickListener();

        // Navigation Left Button
        ivNaviFaceBtn = findViewById(R.id.ivNaviFaceBtn);
        ivNaviFaceBtn.setOnClickListener(btnOnClickListener);

        // Navigation Right Button
        ivNaviHomeBtn = findViewById(R.id.ivNaviHomeBtn);
        ivNaviHomeBtn.setOnClickListener(btnOnClickListener);

        llVoiceLearningResultLayout = findViewById(R.id.llVoiceLearningResultLayout);

        // Voice Record
        ivVoiceRecord = findViewById(R.id.ivVoiceRecord);

        // Learn Button
        tvLearnBtn = findViewById(R.id.tvLearnBtn);
        tvLearnBtn.setOnClickListener(btnOnClickListener);

        // Recognition Button
        tvRecognitionBtn = findViewById(R.id.tvRecognitionBtn);
        tvRecognitionBtn.setOnClickListener(btnOnClickListener);

        // Reset Button
        tvResetBtn = findViewById(R.id.tvResetBtn);
        tvResetBtn.setOnClickListener(btnOnClickListener);

        // Duration
        tvDuration = findViewById(R.id.tvDuration);

        // Voice Learning Result
        tvVoiceLearningResult = findViewById(R.id.tvVoiceLearningResult);

        // Asks for microphone access only when it is not already granted; setup goes on without
        // waiting for the answer.
        if (ContextCompat.checkSelfPermission( this,
                Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(	this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION );
        }
    }

    /**
     * Set neuromem context and save the context into AppData
     * @param context context id
     * @param norm norm type
     * @param minif minimum influence field
     * @param maxif maximum influence field
     */
    public void setContext( int context, NeuroMemNormType norm, int minif, int maxif)
    {
        // Without a selected device nothing reaches the engine, and the screen closes.
        if (AppData.selectedDevice == null)
        {
            finish();

            return;
        }

        // The engine receives this new context object; the AppData fields below change only if the
        // device call does not throw.
        NeuroMemContext nmContext = new NeuroMemContext(context, norm, minif, maxif);

        // Any engine failure clears the selected device, so every later setContext, learn and
        // classify call takes the no-device path, which closes the screen.
        try {
            mNMService.setContext( AppData.selectedDevice, nmContext );

            AppData.globalNMContext = nmContext;
            AppData.currentVoiceMinIF = minif;
            AppData.currentVoiceMaxIF = maxif;

            // The result text shows the context read back from the device, not the values passed
            // in.
            NeuroMemContext steadyContext = mNMService.getContext( AppData.selectedDevice );
            tvVoiceLearningResult.setText(
                    "NeuroMem Network\n context id: "+steadyContext.getContext()+"\nnorm: "+steadyContext.getNormType()+"\nminif: "+steadyContext.getMinif()+"\nmaxif: "+steadyContext.getMaxif());
        } catch (Exception e) {
            Log.e(TAG, "setContext failed", e);
            AppData.selectedDevice = null;
        }

        // Logged on both the success path and the failure path, because it follows the catch.
        Log.v(TAG, "context: "+context+" norm: "+norm+", min: "+minif+", max: "+maxif);
    }


    /**
     * Train neurons from the audio frame
     * @param audioFrame input audio frame
     * @param category category
     * @param startContext start context value
     * @param contextSize context value to be used
     * @return false if the frame does not split into contextSize chunks, true otherwise
     */
    public boolean learnMultiContext( byte[] audioFrame, int category, int startContext, int contextSize) {
        final int CHUNK_SIZE = 256;
        // Chunk count rounds up: a 1000-byte frame gives 3 full chunks plus 232 bytes, so 4
        // chunks, and contextSize must then be 4; the last chunk's remaining 24 bytes stay 0.
        int numOfChunks = audioFrame.length / CHUNK_SIZE;

        if (audioFrame.length % CHUNK_SIZE > 0) {
            numOfChunks++;
        }

        // A count mismatch returns before any context is set or anything is learned.
        if ( numOfChunks != contextSize ) {
            return false;
        }

        // Chunk i is learned under context startContext + i. For example, startContext 2 with four
        // chunks uses contexts 2, 3, 4 and 5, and the device and AppData.globalNMContext are left
        // on 5. Each chunk's learn result is ignored, so a return of true means only that the
        // chunk count matched.
        for (int i = 0; i < contextSize; i++) {
            final byte[] chunkedArray = new byte[CHUNK_SIZE];
            // Copies at most 256 bytes. For a 1000-byte frame, i = 3 copies 1000 - 768 = 232
            // bytes.
            System.arraycopy(audioFrame, CHUNK_SIZE * i, chunkedArray, 0, Math.min(CHUNK_SIZE, audioFrame.length - CHUNK_SIZE * i));

            setContext(startContext + i, NeuroMemNormType.L1, AppData.currentVoiceMinIF, AppData.currentVoiceMaxIF);
            learn(chunkedArray, category);
        }

        return true;
    }

    /**
     * Train neurons from the audio frame
     * @param vec input audio frame
     * @param category category
     * @return NeuroMem learn status
     */
    public boolean learn( byte[] vec, int category ) {
        if (AppData.selectedDevice == null)
        {
            finish();

            return false;
        }

        // The result stays null when the engine throws; the catch then clears the device and the
        // method returns false.
        LearningResult learningResult = null;
        try {
            learningResult = mNMService.learn( AppData.selectedDevice, vec, category );
        } catch (Exception e) {
            AppData.selectedDevice = null;
        }

        // Only NM_LEARN_SUCCESS counts as learned; every other status, or no result at all, gives
        // false.
        boolean learned = (learningResult != null && learningResult.getStatus() == LearningResult.Status.NM_LEARN_SUCCESS);

        Log.v(TAG, "learning result: "+learned );

        return learned;
    }

    /**
     * Classify neurons from the audio frame
     * @param audioFrame input audio frame
     * @return NeuroMem classify status
     */
    public ClassifyingResult classify(byte[] audioFrame) {
        if (AppData.selectedDevice == null)
        {
            finish();

            return null;
        }

        // Returns null when there is no device or the engine throws; callers must check for null
        // before reading the status.
        ClassifyingResult classifyingResult = null;
        try {
            classifyingResult = mNMService.classify( AppData.selectedDevice, audioFrame );
        } catch (Exception e) {
            AppData.selectedDevice = null;
        }

        // Categories start at 1, so the label index is category - 1; for example, category 1 logs
        // CATEGORY_LABEL[0].
        if ( classifyingResult != null && classifyingResult.getMappedInfos() != null) {
            for ( int i = 0; i < classifyingResult.getMappedInfos().size(); i++ ) {
                MappedInfo mappedInfo = classifyingResult.getMappedInfos().get(i);
                Log.v(TAG,
                        "classifying result " + classifyingResult.getStatus().getValue()
                                + " c: " + mappedInfo.getCategory()
                                + " n: " + AppData.CATEGORY_LABEL[mappedInfo.getCategory() - 1]
                                + ", d: " + mappedInfo.getDistance());
            }
        }

        return classifyingResult;
    }

    /**
     * The dialog cannot be cancelled, so a button must be chosen. Ok zeroes the local neuron tally
     * and learning level and then opens the network dialog; Cancel changes nothing.
     */
    public void reset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Do you want to delete all the voice model learned?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    mNumOfNeuronsUsedForVoice = 0;
                    mLearningLevel = 0;

                    dialogInterface.dismiss();

                    // Opening the network dialog lets the user apply a context again with new
                    // influence fields right after the counters are cleared.
                    configureNetwork();
                } catch (Exception e) {
                    AppData.selectedDevice = null;
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Context id 2 is the same id that onResume applies, so the dialog only changes the influence
     * fields and the sensitivity.
     */
    public void configureNetwork() {
        final int context = 2;
        final TextView minifTV;
        final EditText minifET;
        final TextView maxifTV;
        final EditText maxifET;

        final AlertDialog.Builder builder = new AlertDialog.Builder(VoiceLearningActivity.this);
        builder.setTitle("Network Setting");
        LinearLayout linearLayout = new LinearLayout(this);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        minifTV = new TextView(this);
        minifTV.setText("\tminif ");
        linearLayout.addView(minifTV);

        minifET = new EditText(this);
        // Number input allows digits only, with no sign, so negative values cannot be typed.
        minifET.setInputType(InputType.TYPE_CLASS_NUMBER);
        minifET.setText(String.valueOf(AppData.currentVoiceMinIF));
        linearLayout.addView(minifET);

        maxifTV = new TextView(this);
        maxifTV.setText("\tmaxif ");
        linearLayout.addView(maxifTV);

        maxifET = new EditText(this);
        maxifET.setInputType(InputType.TYPE_CLASS_NUMBER);
        maxifET.setText(String.valueOf(AppData.currentVoiceMaxIF));
        linearLayout.addView(maxifET);

        builder.setView(linearLayout);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int minif, maxif;
                try {
                    minif = Integer.parseInt(minifET.getText().toString());
                    maxif = Integer.parseInt(maxifET.getText().toString());
                } catch (NumberFormatException e) {
                    // If either field fails to parse, both are set to 0, and that always fails the
                    // range check below.
                    minif = maxif = 0;
                }

                // Accepted only when 50 < maxif < 65535 and 2 <= minif <= maxif - 3; e.g. maxif
                // 100 allows minif 2 to 97, and an empty or too long field counts as 0. Rejected
                // input restores the fields to the stored values and applies nothing.
                if ( (maxif <=50 || maxif >= 65535) || (minif < 2 || minif >= (maxif-2)) ) {
                    minifET.setText(String.valueOf(AppData.currentVoiceMinIF));
                    maxifET.setText(String.valueOf(AppData.currentVoiceMaxIF));
                } else {
                    setContext(context, NeuroMemNormType.L1, minif, maxif);

                    // Integer division: maxif 51 to 99 gives sensitivity 0, 100 to 199 gives 1,
                    // and 65534 gives 655.
                    int sensitivity = maxif/100;

                    AppData.audioFilter.EPD_ThresoldChange( sensitivity );
                    Log.d(TAG, "Current sensitivity is " + sensitivity);

                    dialogInterface.dismiss();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A local tally raised by 14 for each successful learning pass; it is not read from the
     * device.
     */
    public int getNeuronCount() {
        return mNumOfNeuronsUsedForVoice;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The context is applied again each time the screen comes back; without a device,
        // setContext closes the screen here.
        setContext(2, NeuroMemNormType.L1, AppData.currentVoiceMinIF, AppData.currentVoiceMaxIF);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void naviLeft() {
        finish();
    }
    /**
     * CLEAR_TOP removes the activities above an existing MainActivity in the task, this screen
     * included.
     */
    private void naviRight() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Choosing an item stores its 1-based category (index 0 gives category 1), switches to learn
     * mode and starts a session if none is running.
     */
    private void categorySelect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a category")
                .setItems(AppData.CATEGORY_LABEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        Log.i(TAG, "Category " + AppData.CATEGORY_LABEL[which]+ " clicked");

                        AppData.currentCategory = which + 1;    // category is started from 1

                        processingMode = STATE_PROC_LEARN;
                        tvLearnBtn.setText("Stop");
                        tvVoiceLearningResult.setText("Speak the word to the mic");
                        if (mRecorder == null || !mRecorder.isAlive()) {
                            mRecorder = new AudioRecorder();
                            mRecorder.start();
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Works as a toggle. Pressing it during learning only switches the mode, so a running session
     * spends its remaining buffers recognising and ends with a recognition result.
     */
    public void learnTrigger() {
        if ( processingMode == STATE_PROC_LEARN ) {
            // cancel proc learning

            processingMode = STATE_PROC_CLASSIFY;
            // Goes through the handler queue, so the label changes after the current UI event has
            // finished.
            updateView(MSG_STATE_STOP_LEARNING, null);
        } else {
            // Start proc learn
            if ( processingMode == STATE_PROC_CLASSIFY ) {
                processingMode = STATE_PROC_LEARN;
                tvLearnBtn.setText("Stop");
                tvVoiceLearningResult.setText("Speak the word to the mic");
                // A new thread for each session, since a Thread can be started only once; a
                // session still running goes on in learning mode instead.
                if (mRecorder == null || !mRecorder.isAlive()) {
                    mRecorder = new AudioRecorder();
                    mRecorder.start();
                }
            }
        }
    }

    /**
     * Changes only the mode and the button label; the result text keeps its previous content until
     * the next session posts one.
     */
    public void classifyTrigger() {
        // Stop proc learn then start proc classify; a session still running goes on recognising.
        processingMode = STATE_PROC_CLASSIFY;
        tvLearnBtn.setText("Learn");
        if (mRecorder == null || !mRecorder.isAlive()) {
            mRecorder = new AudioRecorder();
            mRecorder.start();
        }
    }

    /**
     * Can be called from any thread. The handler was created with the activity on the main thread,
     * so its views are updated there.
     */
    public void updateView(int what, String moreInfo) {
        Message message = handler.obtainMessage( what, moreInfo );
        handler.sendMessage(message);
    }

    /**
     * The int is boxed as an Integer object, which the RECORD_ICON case casts back.
     */
    public void updateView(int what, int imgHandle) {
        Message message = handler.obtainMessage( what, imgHandle );
        handler.sendMessage(message);
    }

    /**
     * The object must match the code: an Integer for the icon and a String for the text cases, or
     * the cast throws.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case MSG_VIEW_UPDATE_RECORD_ICON:
                    ivVoiceRecord.setImageResource((Integer)inputMessage.obj);
                    break;
                case MSG_VIEW_UPDATE_TIME:
                    tvDuration.setText( (String)inputMessage.obj );
                    break;
                case MSG_VIEW_UPDATE_RESULT:
                    tvVoiceLearningResult.setText( (String)inputMessage.obj );
                    break;

                // Cyan for a match and red for no match; the background keeps that color until
                // another code changes it.
                case MSG_VIEW_UPDATE_CLASSIFY_MATCHED:
                    tvVoiceLearningResult.setText( (String)inputMessage.obj );
                    llVoiceLearningResultLayout.setBackgroundColor(Color.CYAN);
                    break;
                case MSG_VIEW_UPDATE_CLASSIFY_NOT_MATCHED:
                    tvVoiceLearningResult.setText( (String)inputMessage.obj );
                    llVoiceLearningResultLayout.setBackgroundColor(Color.RED);
                    break;
                // Lets another thread open the network dialog, since dialogs must be created on
                // the UI thread.
                case MSG_VIEW_SHOW_NETWORK_SETTING:
                    configureNetwork();
                    break;
                case MSG_STATE_STOP_LEARNING:
                    tvLearnBtn.setText("Learn");
                    break;
                default:
                    llVoiceLearningResultLayout.setBackgroundColor(Color.parseColor("#lelele"));
                    break;
            }
        }
    };

    /**
     * One listener is shared by the five clickable views and dispatches on the view id; other ids
     * do nothing.
     */
    class BtnOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivNaviFaceBtn:		// Navigation Left Button
                    naviLeft();
                    break;
                case R.id.ivNaviHomeBtn:		// Navigation Right Button
                    naviRight();
                    break;
                case R.id.tvLearnBtn:			// Learn Button
                {
                    Log.d("INFO", ">>>>>>>> tvLearnBtn clicked");
                    learnTrigger();
                    break;
                }
                case R.id.tvRecognitionBtn:		// Recognition Button
                {
                    Log.d("INFO", ">>>>>>>> tvRecognitionBtn clicked");
                    classifyTrigger();
                    break;
                }
                case R.id.tvResetBtn:			// Reset Button
                {
                    Log.d("INFO", ">>>>>>>> tvResetBtn clicked");
                    reset();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * One recording session per thread instance; count is the number of buffers processed and is
     * logged at the end.
     */
    class AudioRecorder extends Thread {
        private int count = 0;

        public void run() {
            // Urgent audio priority helps reads keep up with the 16 kHz capture.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int buffersize = AudioRecord.getMinBufferSize(AUDIO_SAMPLERATE, AUDIO_CHANNELS,
                    AUDIO_ENCODING);

            Log.i(TAG, "buffersize: " + buffersize);

            AudioRecord audioRecord = null;
            // Keeps creating recorders until one initializes, releasing each failed instance
            // first; after ten failures the session ends.
            int tries = 0;
            while (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                if (audioRecord != null) {
                    audioRecord.release();
                }
                // The check uses the value before the increment, so attempts run with tries 0 to
                // 9. Returning here skips the end of the session, so a learning mode set before
                // the session stays as it was.
                if (tries++ == 10) {
                    Log.e(TAG, "AudioRecord could not be initialized.");
                    return;
                }

                audioRecord = new AudioRecord(AUDIO_SOURCE, AUDIO_SAMPLERATE, AUDIO_CHANNELS, AUDIO_ENCODING,
                        buffersize);
            } // end while

            // Recording starts before the countdown, but no reads happen until the countdown ends.
            audioRecord.startRecording();

            // Clears the timer to 00:00 and empties the result text before the countdown.
            updateView(MSG_VIEW_UPDATE_TIME, String.format("%02d:%02d", 0, 0));
            updateView(MSG_VIEW_UPDATE_RESULT, "");

            {
                long duration = 0;
                long startTime = System.currentTimeMillis();

                // count down before recording
                while (duration < 3000) {

                    long dur = (duration / 1000);
                    if (dur == 0) {
                        updateView(MSG_VIEW_UPDATE_RECORD_ICON, R.drawable.ic_num_03);
                    } else if (dur == 1) {
                        updateView(MSG_VIEW_UPDATE_RECORD_ICON, R.drawable.ic_num_02);
                    } else {
                        updateView(MSG_VIEW_UPDATE_RECORD_ICON, R.drawable.ic_num_01);
                    }

                    SystemClock.sleep(100);

                    duration = (System.currentTimeMillis() - startTime);
                }
            }

            updateView(MSG_VIEW_UPDATE_RECORD_ICON, R.drawable.voice_record);

            long start = System.currentTimeMillis();
            long duration = 0;
            int doTrain = 0;
            int doClassify = 0;

            try {
                // The elapsed time is updated after each buffer, so a buffer read at 2999 ms is
                // still processed and capture ends just past 3000 ms.
                while (duration <= 3000) {
                    byte[] input_buffer = new byte[512];

                    int inBytes = audioRecord.read(input_buffer, 0, input_buffer.length);

                    // Only ERROR_BAD_VALUE ends capture early here; every other return value sends
                    // the buffer on to the filter.
                    if ( inBytes != AudioRecord.ERROR_BAD_VALUE ) {
                        if (input_buffer == null) {
                            Log.w("Recognition", "[ERR] audio buffer is NULL");

                            continue;
                        }

                        // Endpoint detection runs on every buffer before the train or recognition
                        // step for the current mode.
                        AppData.audioFilter.EPD(input_buffer);

                        if (processingMode == STATE_PROC_LEARN) {

                            // Return 1 or 2 ends capture at once; the summary after the loop then
                            // handles 1, 2, 3 and all other codes.
                            doTrain = AppData.audioFilter.train( null );

                            if ( doTrain == 1 || doTrain == 2 ) {
                                break;
                            }

                            // Seconds and hundredths, taken from the elapsed time measured after
                            // the previous buffer. For example, 1234 ms shows "01:23".
                            int seconds = (int) (duration / 1000);
                            int time = (int) ((duration % 1000) / 10);

                            updateView(MSG_VIEW_UPDATE_TIME, String.format("%02d:%02d", seconds, time));

                            duration = (System.currentTimeMillis() - start);
                            SystemClock.sleep(1);

                            count++;
                        } else {

                            // Only a return of 1 ends capture early as a match; any other value
                            // keeps listening until time runs out.
                            doClassify = AppData.audioFilter.DTWrecognition( null );

                            if ( doClassify == 1 ) {
                                break;
                            }

                            int seconds = (int) (duration / 1000);
                            int time = (int) ((duration % 1000) / 10);

                            updateView(MSG_VIEW_UPDATE_TIME, String.format("%02d:%02d", seconds, time));

                            duration = (System.currentTimeMillis() - start);
                            SystemClock.sleep(1);

                            count++;
                        }
                    } else {
                        break;
                    }
                }	// end while
                // The timer is set to 03:00 even when capture ended early.
                updateView(MSG_VIEW_UPDATE_TIME, String.format("%02d:%02d", 3, 0));

                // The mode is read again here, so a button press during the session decides which
                // summary runs.
                if ( processingMode == STATE_PROC_LEARN ) {
                    // Uses the category stored in AppData, so a session started from the Learn
                    // button reuses the last category chosen.
                    String word = AppData.CATEGORY_LABEL[AppData.currentCategory - 1];

                    // A 1 from train completes only if DB_Check also returns 1; otherwise code 1
                    // falls through to the last branch and both counters are reset.
                    if ( doTrain == 1 && LibClass.DB_Check() == 1 ) {
                        mLearningLevel = 2;
                        // Each successful pass adds 14. A first pass shows 14, and completing the
                        // second pass shows 28.
                        mNumOfNeuronsUsedForVoice += 14;
                        String voiceResultMessage = word + ", learning Completed (2/2). \n"
                                + getNeuronCount() + " neurons are used.";
                        updateView(MSG_VIEW_UPDATE_RESULT, voiceResultMessage);
                        Log.d(TAG, voiceResultMessage);
                    } else if ( doTrain == 2 ) {
                        mLearningLevel = 1;
                        mNumOfNeuronsUsedForVoice += 14;
                        String voiceResultMessage = word + ", learned (1/2). \n"
                                + getNeuronCount() + " neurons are used." + " \nPlease repeat again.";
                        updateView(MSG_VIEW_UPDATE_RESULT, voiceResultMessage);
                        Log.d(TAG, voiceResultMessage);
                    } else if ( doTrain == 3 ) {
                        // A code of 3 keeps the learning level and the neuron tally unchanged.
                        String voiceResultMessage = "Please try again, speak up a bit. (" + mLearningLevel + "/2)";
                        updateView(MSG_VIEW_UPDATE_RESULT, voiceResultMessage);
                        Log.d(TAG, voiceResultMessage);
                    } else {
                        // Any other code, including 0, clears the progress, and the message shows
                        // the raw code.
                        mLearningLevel = 0;
                        mNumOfNeuronsUsedForVoice = 0;

                        String voiceResultMessage = "Please try again (0/2), " + doTrain;
                        updateView(MSG_VIEW_UPDATE_RESULT, voiceResultMessage);
                        Log.d(TAG, voiceResultMessage);
                    }

                    // The training state of the filter is reset after every learning session,
                    // whatever the result.
                    AppData.audioFilter.Train_init();
                } else {
                    // A match is reported only when recognition returned 1 before time ran out; a
                    // timeout is reported as not matched.
                    if ( doClassify == 1 ) {
                        String word = "Your voice is recognized.";
                        Log.d(TAG, word);

                        updateView(MSG_VIEW_UPDATE_CLASSIFY_MATCHED, word);
                    } else {
                        String word = "Not Matched :(";
                        Log.d(TAG, word);

                        updateView(MSG_VIEW_UPDATE_CLASSIFY_NOT_MATCHED, word);
                    }

                    AppData.audioFilter.Recog_init();
                }

                Log.i(TAG, "total tried count : " + count + ", elapsed: "
                        + duration);


                // After a learning session the mode returns to classify, so the next session
                // recognises unless Learn is pressed again.
                if ( processingMode == STATE_PROC_LEARN ) {
                    processingMode = STATE_PROC_CLASSIFY;
                    updateView(MSG_STATE_STOP_LEARNING, null);
                }

                // The recorder is stopped and released only after the results have been posted.
                audioRecord.stop();

                audioRecord.release();
            } catch (Exception e) {
                // On an exception the recorder is released, but the mode reset above is skipped,
                // so a learning mode stays set.
                e.printStackTrace();
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (Exception ignored) {
                }
            } catch (Throwable t) {
                // Errors release the recorder and are then thrown again, which ends the thread
                // with that error.
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (Exception ignored) {
                }
                throw t;
            }
        }
    }
}
