/*
 * Holds process-wide static state shared across the demo's screens: the engine contexts, the
 * selected device, category colours and labels, face and voice IF bounds, the current category,
 * and one audio filter object. The static block sets that filter up.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import com.solrevia.android.voicerec.LibClass;

import java.util.ArrayList;
import java.util.List;

import kr.co.cymera.ai.nm.engine.NeuroMemContext;
import kr.co.cymera.ai.nm.engine.NeuroMemDevice;

public class AppData {

    public static final List<NeuroMemContext> nmContexts = new ArrayList<>();
    public static NeuroMemContext globalNMContext;
    public static NeuroMemDevice selectedDevice;

    /**
     * CATEGORY_COLOR and CATEGORY_LABEL are parallel by index, so index 0 pairs 0xFF00FF00 with
     * "GREEN".
     */
    public static int[] CATEGORY_COLOR = {0xFF00FF00, 0xFF00FFFF, 0xFFFFFFFF};
    public static String[] CATEGORY_LABEL = {"GREEN", "CYAN", "WHITE"};


    public static int currentFaceMaxIF = 9500;
    public static int currentFaceMinIF = 6000;
    public static int currentVoiceMaxIF = 3200;
    public static int currentVoiceMinIF = 2;
    public static int currentCategory = 1;

    public static final LibClass audioFilter;
    static {
        // Runs once, when the class is first initialized, so audioFilter is configured before any
        // code can read it.
        audioFilter = new LibClass();
        LibClass.init();
        LibClass.rejectSetting(10);
        audioFilter.EPD_ThresoldChange(32);
    }

}
