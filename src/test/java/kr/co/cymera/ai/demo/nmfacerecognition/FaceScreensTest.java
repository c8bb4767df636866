/*
 * End-to-end Robolectric tests of the face learning screen, driven through the Screens helpers.
 * Each test starts the app fresh, opens the learning screen with its preview up, and feeds camera
 * frames holding face a, face b or no face. It then checks the result text, the overlay, or the
 * neuron count that the engine reports for AppData.selectedDevice.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;

import kr.co.cymera.ai.nm.engine.NeuroMemContext;
import kr.co.cymera.ai.nm.engine.NeuroMemEngine;

import static kr.co.cymera.ai.demo.nmfacerecognition.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceScreensTest {

    private static int neuronCount(MainActivity main) {
        return NeuroMemEngine.getInstance(main).getNeuronCount(AppData.selectedDevice);
    }

    @Test
    public void learnsAFaceThenKnowsIt() {
        MainActivity main = startApp();
        FaceLearningActivity learning = learningScreen(main);
        learnFaceA(learning);
        // Learning face a with the first list item, shown as GREEN, takes one neuron.
        assertEquals("GREEN, learned. \n1 neurons are used.", text(learning, R.id.tvFaceLearningResult));

        // The same face again in learn mode is reported as already known and adds no neuron.
        cameraFrame(learning, "a");
        assertEquals("GREEN, already known.\n1 neurons are used.", text(learning, R.id.tvFaceLearningResult));

        // A second click on the Learn button is expected to leave it labelled Learn.
        learning.findViewById(R.id.tvLearnBtn).performClick();
        assertEquals("Learn", text(learning, R.id.tvLearnBtn));
    }

    @Test
    public void recognisesTheLearnedFace() {
        MainActivity main = startApp();
        FaceLearningActivity learning = learningScreen(main);
        learnFaceA(learning);
        learning.findViewById(R.id.tvRecognitionBtn).performClick();
        cameraFrame(learning, "a");
        // In recognition mode face a matches category 1 at distance 0, while face b matches
        // nothing and the screen keeps waiting.
        assertEquals("1 (GREEN) d: 0\n", text(learning, R.id.tvFaceLearningResult));
        cameraFrame(learning, "b");
        assertEquals("... recognizing ...", text(learning, R.id.tvFaceLearningResult));
    }

    @Test
    public void frameWithoutAFaceChangesNothing() {
        MainActivity main = startApp();
        FaceLearningActivity learning = learningScreen(main);
        learning.findViewById(R.id.tvLearnBtn).performClick();
        pickItem(0);
        String before = text(learning, R.id.tvFaceLearningResult);
        // A frame with no face leaves the text as it was and commits no neuron.
        cameraFrame(learning, null);
        assertEquals(before, text(learning, R.id.tvFaceLearningResult));
        assertEquals(0, neuronCount(main));
    }

    @Test
    public void boxOfTheFrontCameraIsMirrored() {
        MainActivity main = startApp();
        FaceLearningActivity learning = learningScreen(main);
        cameraFrame(learning, "a");
        GraphicOverlay overlay = (GraphicOverlay) learning.findViewById(R.id.faceOverlay);
        overlay.layout(0, 0, 480, 640);
        // The overlay's private graphics set is read by reflection; one face in the frame gives
        // one graphic.
        Set<GraphicOverlay.Graphic> graphics = ReflectionHelpers.getField(overlay, "mGraphics");
        assertEquals(1, graphics.size());
        // With the overlay 480 wide, the front camera's mirroring maps x 100 to 480 minus 100,
        // which is 380.
        assertEquals(380f, graphics.iterator().next().translateX(100), 0.001f);
    }

    @Test
    public void resetForgetsAndSetsTheNetwork() {
        MainActivity main = startApp();
        FaceLearningActivity learning = learningScreen(main);
        learnFaceA(learning);
        // Reset clears every neuron. With maxif 40, and then with an empty maxif, the Network
        // Setting dialog is still the latest and its fields keep the values startApp set. The
        // values 3000 and 8000 are then applied to the engine's context, with context 1.
        List<EditText> fields = resetWithNetwork(learning, null, "40");
        assertEquals(0, neuronCount(main));
        assertEquals("Network Setting", ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("6000", fields.get(0).getText().toString());
        assertEquals("9500", fields.get(1).getText().toString());
        fields = resetWithNetwork(learning, null, "");
        assertEquals("9500", fields.get(1).getText().toString());

        resetWithNetwork(learning, "3000", "8000");
        NeuroMemContext context = NeuroMemEngine.getInstance(main).getContext(AppData.selectedDevice);
        assertEquals(1, context.getContext());
        assertEquals(3000, context.getMinif());
        assertEquals(8000, context.getMaxif());
    }

    @Test
    public void navigationButtons() {
        MainActivity main = startApp();
        FaceLearningActivity learning = learningScreen(main);
        assertOnScreen(learning, R.id.ivNaviHomeBtn);
        assertOnScreen(learning, R.id.ivNaviVoiceBtn);
        // The voice button starts VoiceLearningActivity, and the home button finishes this screen
        // instead of starting one.
        VoiceLearningActivity voice = open(learning, R.id.ivNaviVoiceBtn, VoiceLearningActivity.class);
        assertTrue(voice != null);
        learning.findViewById(R.id.ivNaviHomeBtn).performClick();
        assertTrue(learning.isFinishing());
    }
}
