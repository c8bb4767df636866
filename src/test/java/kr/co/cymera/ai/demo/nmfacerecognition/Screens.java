package kr.co.cymera.ai.demo.nmfacerecognition;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import nm500.Nm500Chip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes through the app, with the chip plugged in and a front camera. */
class Screens {

    /** Starts the app as a user does: permissions granted, the chip plugged in, home screen up. */
    static MainActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Nm500Chip.plugIn(app);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        AppData.globalNMContext = null;
        AppData.currentFaceMinIF = 6000;
        AppData.currentFaceMaxIF = 9500;
        AppData.currentVoiceMinIF = 2;
        AppData.currentVoiceMaxIF = 3200;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        return main;
    }

    /** Clicks a view and starts the activity that the click asked for, if any. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static FaceLearningActivity learningScreen(MainActivity main) {
        FaceLearningActivity learning = open(main, R.id.ivTrainingBtn, FaceLearningActivity.class);
        showPreview(learning);
        return learning;
    }

    /** Learn, GREEN, then a camera frame with face a. */
    static void learnFaceA(FaceLearningActivity learning) {
        learning.findViewById(R.id.tvLearnBtn).performClick();
        pickItem(0);
        cameraFrame(learning, "a");
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the preview's surface come up, which starts the camera. */
    static void showPreview(Activity activity) {
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** The camera hands the screen one preview frame with the named face, or none for null. */
    static void cameraFrame(Activity activity, String face) {
        Object source = ReflectionHelpers.getField(activity, "mCameraSource");
        Camera camera = ReflectionHelpers.getField(source, "mCamera");
        shadowOf(camera).invokePreviewCallback(Faces.frame(face));
        idle();
    }

    /** Once the screen is laid out, the view lies wholly inside the screen's width. */
    static void assertOnScreen(Activity activity, int viewId) {
        idle();
        View view = activity.findViewById(viewId);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertTrue(view.getWidth() > 0 && location[0] >= 0 && location[0] + view.getWidth() <= screenWidth);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pickItem(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /**
     * Reset, Ok, then the Network Setting dialog's OK with the given minif (null keeps it) and
     * maxif; gives the dialog's two fields.
     */
    static List<EditText> resetWithNetwork(Activity screen, String minif, String maxif) {
        screen.findViewById(R.id.tvResetBtn).performClick();
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        List<EditText> fields = fields(dialog());
        if (minif != null) {
            fields.get(0).setText(minif);
        }
        fields.get(1).setText(maxif);
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        return fields;
    }

    private static List<EditText> fields(Dialog dialog) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        return fields;
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
