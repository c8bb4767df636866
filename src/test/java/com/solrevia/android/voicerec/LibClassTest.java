/*
 * Robolectric tests of LibClass's sound-level meter and grammar-file reader, and of WaveGraph's
 * byte decoding and line drawing. LibClass keeps its state in static fields, so each test resets
 * or fills the statics it depends on before calling in.
 */
package com.solrevia.android.voicerec;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LibClassTest {

    /** One second of 16 kHz samples of the given amplitude, as little-endian bytes. */
    private static byte[] second(int amplitude) {
        // 32000 bytes hold 16000 two-byte samples, one second at 16 kHz.
        byte[] buffer = new byte[32000];
        for (int i = 0; i < buffer.length; i += 2) {
            // Low byte first: amplitude 1000 (0x03E8) is written as 0xE8, then 0x03.
            buffer[i] = (byte) amplitude;
            buffer[i + 1] = (byte) (amplitude >> 8);
        }
        return buffer;
    }

    @Test
    public void dBMeterGivesOneAfterFiveStraightLoudSeconds() {
        LibClass.init();
        LibClass meter = new LibClass();
        // These static counters outlive earlier tests, so they are zeroed here.
        LibClass.flag_invisible = 0;
        LibClass.dbNoisecnt = 0;
        for (int i = 0; i < 4; i++) {
            assertEquals(2, meter.dBMeter(second(1000), 55f));
        }
        // The fifth loud second in a row, even with the sign flipped, is expected to return 1
        // instead of 2.
        assertEquals(1, meter.dBMeter(second(-1000), 55f));

        for (int i = 0; i < 4; i++) {
            meter.dBMeter(second(1000), 55f);
        }
        // After four more loud seconds, a quiet second returns 2 and the loud one after it still
        // returns 2, so the quiet second breaks the run.
        assertEquals(2, meter.dBMeter(second(10), 55f));
        assertEquals(2, meter.dBMeter(second(1000), 55f));
    }

    @Test
    public void readFileNamesTheStoredWordsOnly() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "VoiceRecognition");
        folder.mkdirs();
        // Word files exist for indexes 0 and 2 only. The test expects the first two grammar lines
        // to land on those indexes, a two-part line to leave the app name empty, and indexes 1 and
        // 3 to stay null.
        new File(folder, "0.txt").createNewFile();
        new File(folder, "2.txt").createNewFile();
        try (FileWriter gram = new FileWriter(new File(folder, Common.FILENAME_GRAM))) {
            gram.write("open/Alice\ncall/Bob/phone\nplay/Carol\n");
        }
        LibClass.Dtw_commandname = new String[100];

        LibClass.ReadFile(Common.FILENAME_GRAM);
        assertEquals("open", LibClass.Dtw_commandname[0]);
        assertEquals("Alice", LibClass.Dtw_name[0]);
        assertEquals("", LibClass.Dtw_appName[0]);
        assertNull(LibClass.Dtw_commandname[1]);
        assertEquals("call", LibClass.Dtw_commandname[2]);
        assertEquals("phone", LibClass.Dtw_appName[2]);
        assertNull(LibClass.Dtw_commandname[3]);
    }

    /** The samples are decoded, and the waveform's last line ends at the last sample. */
    @Test
    public void waveGraphDrawsEveryDecodedSample() {
        WaveGraph graph = new WaveGraph(RuntimeEnvironment.getApplication());
        // The little-endian pairs give 0x1234 and 0x00FF, and the odd fifth byte makes no sample,
        // so the size is 2.
        graph.copyBuffer(new byte[]{0x34, 0x12, (byte) 0xFF, 0x00, 0x77}, 5);
        assertEquals(2, graph.mRecBufferSize);
        assertEquals(0x1234, graph.mRecBuffer[0]);
        assertEquals(0x00FF, graph.mRecBuffer[1]);

        graph.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(65536, View.MeasureSpec.EXACTLY));
        List<float[]> lines = new ArrayList<>();
        graph.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(new float[]{startX, startY, stopX, stopY});
            }
        });
        // With a height of 65536 the expected y is the sample plus 32768, and the last line runs
        // from x 0 to x 100 of the 200-wide view.
        assertArrayEquals(new float[]{0, 0x1234 + 32768, 100, 0xFF + 32768}, lines.get(lines.size() - 1), 0f);
    }
}
