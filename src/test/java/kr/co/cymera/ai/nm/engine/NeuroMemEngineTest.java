/*
 * Robolectric tests of NeuroMemEngine against an Nm500Chip plugged into the application before
 * each test, which must then be the one listed device. They cover learning and classification,
 * reading neurons out and writing them back, context and network-type settings, and the network
 * info. Every vector has 256 equal components, which makes the distances easy to predict.
 */
package kr.co.cymera.ai.nm.engine;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nm500.Nm500Chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NeuroMemEngineTest {
    private NeuroMemEngine engine;
    private NeuroMemDevice device;

    /**
     * Between vector(a) and vector(b), the component-wise differences sum to 256·|a − b|: for 10
     * and 50 that is 10240.
     */
    private static byte[] vector(int value) {
        byte[] vector = new byte[256];
        Arrays.fill(vector, (byte) value);
        return vector;
    }

    @Before
    public void plugIn() {
        Application app = RuntimeEnvironment.getApplication();
        Nm500Chip.plugIn(app);
        engine = NeuroMemEngine.getInstance(app);
        List<NeuroMemDevice> devices = engine.getDevices();
        assertEquals(1, devices.size());
        device = devices.get(0);
    }

    @Test
    public void listedDeviceConnects() {
        assertTrue(engine.connect(device));
    }

    @Test
    public void learnsTwoCategoriesAndClassifies() {
        assertEquals(LearningResult.Status.NM_LEARN_SUCCESS, engine.learn(device, vector(10), 1).getStatus());
        assertEquals(LearningResult.Status.NM_LEARN_SUCCESS, engine.learn(device, vector(50), 2).getStatus());
        assertEquals(2, engine.getNeuronCount(device));
        // Learning the same vector again under the same category is reported as already known.
        assertEquals(LearningResult.Status.NM_LEARN_ALEADY_KNOWN, engine.learn(device, vector(10), 1).getStatus());

        ClassifyingResult known = engine.classify(device, vector(10));
        assertEquals(ClassifyingResult.Status.NM_CLASSIFY_IDENTIFIED, known.getStatus());
        assertEquals(1, known.getMappedInfos().get(0).getCategory());
        assertEquals(0, known.getMappedInfos().get(0).getDistance());

        // Value 30 lies 20·256 from both learned vectors, so both neurons fire and the answer is
        // uncertain.
        ClassifyingResult between = engine.classify(device, vector(30));
        assertEquals(ClassifyingResult.Status.NM_CLASSIFY_UNCERTAIN, between.getStatus());
        assertEquals(2, between.getMappedInfos().size());

        // Value 255 lies far enough from both vectors that no neuron fires and no mapped info
        // comes back.
        ClassifyingResult far = engine.classify(device, vector(255));
        assertEquals(ClassifyingResult.Status.NM_CLASSIFY_UNKNOWN, far.getStatus());
        assertTrue(far.getMappedInfos().isEmpty());
    }

    @Test
    public void learningReportsTheNeuronsItTouched() {
        engine.learn(device, vector(10), 1);
        // The flag asks for the touched neurons: neuron 1, whose field was shrunk, and neuron 2,
        // which is new.
        LearningResult result = engine.learn(device, vector(50), 2, true);
        List<Integer> ids = new ArrayList<>();
        for (NeuroMemNeuron neuron : result.getAffectedNeurons()) {
            ids.add(neuron.getId());
        }
        assertEquals(Arrays.asList(1, 2), ids);
        // the first neuron's field shrank to the distance between the two vectors
        assertEquals(40 * 256, result.getAffectedNeurons().get(0).getAif());
    }

    @Test
    public void neuronsReadForgottenAndWrittenBackClassifyAsBefore() {
        engine.learn(device, vector(10), 1);
        engine.learn(device, vector(50), 2);
        List<NeuroMemNeuron> neurons = engine.readNeurons(device, 1, 2);
        assertEquals(2, neurons.size());

        // Forget empties the network, so the same query becomes unknown until the saved neurons
        // are written back.
        engine.forget(device);
        assertEquals(0, engine.getNeuronCount(device));
        assertEquals(ClassifyingResult.Status.NM_CLASSIFY_UNKNOWN, engine.classify(device, vector(10)).getStatus());

        engine.writeNeurons(device, neurons);
        assertEquals(2, engine.getNeuronCount(device));
        assertEquals(ClassifyingResult.Status.NM_CLASSIFY_IDENTIFIED, engine.classify(device, vector(10)).getStatus());
        // Getting uncertain again shows that the written-back neurons keep the shrunk fields too,
        // not just the vectors.
        assertEquals(ClassifyingResult.Status.NM_CLASSIFY_UNCERTAIN, engine.classify(device, vector(30)).getStatus());
    }

    @Test
    public void contextTypeAndStatusAgree() {
        engine.setContext(device, new NeuroMemContext(5, NeuroMemNormType.Lsup, 10, 500));
        engine.setNetworkType(device, NeuroMemNetworkType.KNN);

        NeuroMemContext context = engine.getContext(device);
        assertEquals(5, context.getContext());
        assertEquals(NeuroMemNormType.Lsup, context.getNormType());
        assertEquals(10, context.getMinif());
        assertEquals(500, context.getMaxif());
        assertEquals(NeuroMemNetworkType.KNN, engine.getNetworkType(device));

        // The status must show the same context, norm and network type as the separate getters.
        NeuroMemNetworkStatus status = engine.getNetworkStatus(device);
        assertEquals(5, status.getContext());
        assertEquals(NeuroMemNormType.Lsup, status.getNormType());
        assertEquals(NeuroMemNetworkType.KNN, status.getNeuroMemNetworkType());

        engine.setNetworkType(device, NeuroMemNetworkType.RBF);
        assertEquals(NeuroMemNetworkType.RBF, engine.getNetworkType(device));
    }

    @Test
    public void networkInfoCountsTheChipsNeurons() {
        engine.learn(device, vector(10), 1);
        // One neuron is learned first, yet the count is 0 after getNetworkInfo. The test thus pins
        // that reading the info leaves the network empty.
        assertEquals(576, engine.getNetworkInfo(device).getNeuronSize());
        assertEquals(0, engine.getNeuronCount(device));
    }
}
