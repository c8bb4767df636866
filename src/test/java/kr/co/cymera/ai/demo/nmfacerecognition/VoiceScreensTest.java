/*
 * Robolectric tests that drive the voice learning screen and the voice stage of authentication
 * through their buttons, with a fake microphone. Before each test, every AudioRecord is given one
 * shared source that plays a tone, and each recorder handed to the provider is kept so a test can
 * count recording sessions. A test taps its way from the main activity to a screen and starts
 * recording with a tap. It then waits on the screen's recorder thread, read by reflection, and
 * calls idle() before checking the views' texts.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.content.Intent;
import android.media.AudioRecord;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.cymera.ai.nm.engine.NeuroMemContext;
import kr.co.cymera.ai.nm.engine.NeuroMemEngine;

import static kr.co.cymera.ai.demo.nmfacerecognition.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceScreensTest {

    /** The recorders that read from the microphone. */
    private final Set<AudioRecord> microphones = ConcurrentHashMap.newKeySet();

    /** A spoken word as the microphone gives it: a loud 440 Hz tone. */
    @Before
    public void speak() {
        // One source object serves every recorder, so its sample counter keeps running across
        // sessions instead of restarting at zero.
        ShadowAudioRecord.AudioRecordSource word = new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Writes 16-bit little-endian PCM at 16000 samples a second, low byte first:
                // sample 9 gives 8000·sin(2π·440·9/16000) ≈ 7999. With an odd size, the last byte
                // is left unwritten.
                for (int i = 0; i + 1 < sizeInBytes; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    audioData[offsetInBytes + i] = (byte) value;
                    audioData[offsetInBytes + i + 1] = (byte) (value >> 8);
                }
                // Reports the full size as read whatever isBlocking is, so the stream never ends
                // or fails and a session stops only on the screen's own timing.
                return sizeInBytes;
            }
        };
        // Each recorder the provider is asked about is recorded here, which is what the microphone
        // count measures.
        ShadowAudioRecord.setSourceProvider(recorder -> {
            microphones.add(recorder);
            return word;
        });
    }

    private static VoiceLearningActivity voiceScreen(MainActivity main) {
        // The voice screen is reached from main through the training button and then the voice
        // navigation button.
        FaceLearningActivity learning = open(main, R.id.ivTrainingBtn, FaceLearningActivity.class);
        return open(learning, R.id.ivNaviVoiceBtn, VoiceLearningActivity.class);
    }

    /** Waits for the recording session, its count-down and its three seconds of audio, to end. */
    private static void finishRecording(VoiceLearningActivity voice) throws InterruptedException {
        ((Thread) ReflectionHelpers.getField(voice, "mRecorder")).join(30_000);
        idle();
    }

    @Test
    public void learningAWordEndsAtTheExpiredLicence() throws InterruptedException {
        VoiceLearningActivity voice = voiceScreen(startApp());
        voice.findViewById(R.id.tvLearnBtn).performClick();
        // The label reads Stop while a session runs and goes back to Learn once it has ended.
        assertEquals("Stop", text(voice, R.id.tvLearnBtn));
        finishRecording(voice);
        // The whole result and duration texts are compared, so any change to their format fails
        // here.
        assertEquals("Please try again (0/2), 0", text(voice, R.id.tvVoiceLearningResult));
        assertEquals("Learn", text(voice, R.id.tvLearnBtn));
        assertEquals("03:00", text(voice, R.id.tvDuration));
    }

    /** A second tap while recording starts no second session on the microphone. */
    @Test
    public void recognisingAWordIsNotMatched() throws InterruptedException {
        VoiceLearningActivity voice = voiceScreen(startApp());
        voice.findViewById(R.id.tvRecognitionBtn).performClick();
        voice.findViewById(R.id.tvRecognitionBtn).performClick();
        finishRecording(voice);
        assertEquals("Not Matched :(", text(voice, R.id.tvVoiceLearningResult));
        // A size of one means the second tap built no AudioRecord, while the first session still
        // ran to its end.
        assertEquals(1, microphones.size());
    }

    @Test
    public void resetSetsTheVoiceNetwork() {
        MainActivity main = startApp();
        VoiceLearningActivity voice = voiceScreen(main);
        // The first two resets check only what the dialog fields show after a null or an empty
        // first value, not the engine.
        List<EditText> fields = resetWithNetwork(voice, null, "50");
        assertEquals("3200", fields.get(1).getText().toString());
        fields = resetWithNetwork(voice, "", "300");
        assertEquals("2", fields.get(0).getText().toString());

        resetWithNetwork(voice, "20", "300");
        // The third reset is checked on the engine for the selected device, not on the fields.
        NeuroMemContext context = NeuroMemEngine.getInstance(main).getContext(AppData.selectedDevice);
        assertEquals(2, context.getContext());
        assertEquals(20, context.getMinif());
        assertEquals(300, context.getMaxif());
    }

    /** A 700-byte frame is three chunks, the last one partial, learned in contexts 4, 5 and 6. */
    @Test
    public void learnMultiContextTakesAPartialLastChunk() {
        MainActivity main = startApp();
        VoiceLearningActivity voice = voiceScreen(main);
        NeuroMemEngine engine = NeuroMemEngine.getInstance(main);
        byte[] frame = new byte[700];
        // The cast wraps the values, so byte 300 holds 44.
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        int before = engine.getNeuronCount(AppData.selectedDevice);
        // With too few contexts for the frame, false comes back and no neuron is committed.
        assertFalse(voice.learnMultiContext(frame, 1, 4, 2));
        assertEquals(before, engine.getNeuronCount(AppData.selectedDevice));

        assertTrue(voice.learnMultiContext(frame, 1, 4, 3));
        assertEquals(before + 3, engine.getNeuronCount(AppData.selectedDevice));
        // The device stays in the last context used: starting at 4 with three chunks gives 4, 5
        // and 6.
        assertEquals(6, engine.getContext(AppData.selectedDevice).getContext());
    }

    @Test
    public void navigationButtons() {
        VoiceLearningActivity voice = voiceScreen(startApp());
        assertOnScreen(voice, R.id.ivNaviFaceBtn);
        assertOnScreen(voice, R.id.ivNaviHomeBtn);
        // The face button finishes this screen, and the home button starts MainActivity.
        voice.findViewById(R.id.ivNaviFaceBtn).performClick();
        assertTrue(voice.isFinishing());
        voice.findViewById(R.id.ivNaviHomeBtn).performClick();
        Intent home = shadowOf(voice).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void authenticationAsksForTheVoiceOfTheKnownFaceOnly() throws InterruptedException {
        MainActivity main = startApp();
        learnFaceA(learningScreen(main));

        FaceRecognitionActivity recognition = open(main, R.id.ivAuthBtn, FaceRecognitionActivity.class);
        showPreview(recognition);
        // An unlearned face gets no match and keeps the voice layer hidden.
        cameraFrame(recognition, "b");
        assertEquals("unknown.", text(recognition, R.id.tvFaceRecognitionResult));
        assertEquals(View.INVISIBLE, recognition.findViewById(R.id.flVoicePreviewLayer).getVisibility());

        cameraFrame(recognition, "a");
        assertEquals("GREEN is authenticated.", text(recognition, R.id.tvFaceRecognitionResult));
        recognition.findViewById(R.id.tvRecognitionBtn).performClick();
        // Each pass waits for one voice session, checks that it was the tries-th recorder and that
        // nothing matched, then taps again. After five failures and a sixth tap, the screen is
        // finishing.
        for (int tries = 1; tries <= 5; tries++) {
            ((Thread) ReflectionHelpers.getField(recognition, "mAudioRecorder")).join(30_000);
            idle();
            assertEquals(tries, microphones.size());
            assertEquals("Stage 2: Voice Recognition\nUnknown.", text(recognition, R.id.tvFaceRecognitionResult));
            assertEquals(View.VISIBLE, recognition.findViewById(R.id.flVoicePreviewLayer).getVisibility());
            recognition.findViewById(R.id.tvRecognitionBtn).performClick();
        }
        assertTrue(recognition.isFinishing());
    }
}
