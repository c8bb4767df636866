package kr.co.cymera.ai.demo.nmfacerecognition;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import kr.co.cymera.ai.nm.engine.NeuroMemContext;
import kr.co.cymera.ai.nm.engine.NeuroMemEngine;

import static kr.co.cymera.ai.demo.nmfacerecognition.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceScreensTest {

    /** A spoken word as the microphone gives it: a loud 440 Hz tone. */
    @Before
    public void speak() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i + 1 < sizeInBytes; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    audioData[offsetInBytes + i] = (byte) value;
                    audioData[offsetInBytes + i + 1] = (byte) (value >> 8);
                }
                return sizeInBytes;
            }
        });
    }

    private static VoiceLearningActivity voiceScreen(MainActivity main) {
        FaceLearningActivity learning = open(main, R.id.ivTrainingBtn, FaceLearningActivity.class);
        return open(learning, R.id.ivNaviVoiceBtn, VoiceLearningActivity.class);
    }

    /** Waits for a recording session, its count-down and its three seconds of audio, to end. */
    private static void waitForText(android.app.Activity activity, int id, String expected) throws InterruptedException {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!expected.equals(text(activity, id)) && System.nanoTime() < end) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expected, text(activity, id));
    }

    @Test
    public void learningAWordEndsAtTheExpiredLicence() throws InterruptedException {
        VoiceLearningActivity voice = voiceScreen(startApp());
        voice.findViewById(R.id.tvLearnBtn).performClick();
        assertEquals("Stop", text(voice, R.id.tvLearnBtn));
        waitForText(voice, R.id.tvVoiceLearningResult, "Please try again (0/2), 0");
        assertEquals("Learn", text(voice, R.id.tvLearnBtn));
        assertEquals("03:00", text(voice, R.id.tvDuration));
    }

    @Test
    public void recognisingAWordIsNotMatched() throws InterruptedException {
        VoiceLearningActivity voice = voiceScreen(startApp());
        voice.findViewById(R.id.tvRecognitionBtn).performClick();
        waitForText(voice, R.id.tvVoiceLearningResult, "Not Matched :(");
    }

    @Test
    public void resetSetsTheVoiceNetwork() {
        MainActivity main = startApp();
        VoiceLearningActivity voice = voiceScreen(main);
        voice.findViewById(R.id.tvResetBtn).performClick();
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        List<EditText> fields = fields(dialog());
        fields.get(1).setText("50");
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("3200", fields.get(1).getText().toString());

        voice.findViewById(R.id.tvResetBtn).performClick();
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        fields = fields(dialog());
        fields.get(0).setText("20");
        fields.get(1).setText("300");
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        NeuroMemContext context = NeuroMemEngine.getInstance(main).getContext(AppData.selectedDevice);
        assertEquals(2, context.getContext());
        assertEquals(20, context.getMinif());
        assertEquals(300, context.getMaxif());
    }

    @Test
    public void navigationButtons() {
        VoiceLearningActivity voice = voiceScreen(startApp());
        voice.findViewById(R.id.ivNaviFaceBtn).performClick();
        assertTrue(voice.isFinishing());
        voice.findViewById(R.id.ivNaviHomeBtn).performClick();
        Intent home = shadowOf(voice).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void voiceStageOfAuthenticationClosesAfterFiveTries() throws InterruptedException {
        MainActivity main = startApp();
        FaceLearningActivity learning = open(main, R.id.ivTrainingBtn, FaceLearningActivity.class);
        showPreview(learning);
        learning.findViewById(R.id.tvLearnBtn).performClick();
        pickItem(0);
        cameraFrame(learning, "a");

        FaceRecognitionActivity recognition = open(main, R.id.ivAuthBtn, FaceRecognitionActivity.class);
        showPreview(recognition);
        cameraFrame(recognition, "a");
        for (int tries = 1; tries <= 5; tries++) {
            long end = System.nanoTime() + 30_000_000_000L;
            while ((int) ReflectionHelpers.getField(recognition, "mVoiceTry") < tries && System.nanoTime() < end) {
                Thread.sleep(50);
            }
            idle();
            assertEquals("Stage 2: Voice Recognition\nUnknown.", text(recognition, R.id.tvFaceRecognitionResult));
            assertEquals(View.VISIBLE, recognition.findViewById(R.id.flVoicePreviewLayer).getVisibility());
            recognition.findViewById(R.id.tvRecognitionBtn).performClick();
        }
        assertTrue(recognition.isFinishing());
    }
}
