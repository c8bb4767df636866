/*
 * Robolectric tests of the home screen and the screens it leads to. They cover the first dialog
 * with and without the chip, the USB permission receiver, the toast for denied runtime
 * permissions, and screens closing when USB access is revoked. They also cover the auth and
 * training buttons, the completion screen and the maxif check in PropertyDialog. All but the first
 * test begin with Screens.startApp, which plugs the chip in and dismisses the first dialog.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import kr.co.cymera.ai.nm.engine.NeuroMemDevice;
import kr.co.cymera.ai.nm.engine.NeuroMemEngine;

import static kr.co.cymera.ai.demo.nmfacerecognition.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads the latest dialog's message text, which works even after startApp has dismissed that
     * dialog.
     */
    private static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void saysWhenNoChipIsPluggedIn() {
        // Without startApp no chip is plugged in, and selectedDevice is cleared as well.
        AppData.selectedDevice = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("There is no NM500 Device. ", dialogMessage());
    }

    /** The README's start: the app with the chip stand-in plugged in prints its first dialog. */
    @Test
    public void saysWhenTheChipIsConnected() {
        startApp();
        String message = dialogMessage();
        System.out.println("MainActivity: " + message);
        assertEquals("NM500 device is connected now.", message);

        Application app = RuntimeEnvironment.getApplication();
        // While the permission reply is awaited, a receiver for this action is registered; after
        // one broadcast and an idle loop it is expected to be gone.
        Intent permissionReply = new Intent("com.mobilemerit.usbhost.USB_PERMISSION");
        assertTrue(shadowOf(app).hasReceiverForIntent(permissionReply));
        app.sendBroadcast(permissionReply);
        idle();
        assertFalse(shadowOf(app).hasReceiverForIntent(permissionReply));
    }

    @Test
    public void warnsWhenAPermissionIsDenied() {
        MainActivity main = startApp();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        // Request code 100 with all four permissions granted shows no toast, while denying the two
        // storage permissions brings up a toast.
        main.onRequestPermissionsResult(100, asked, new int[]{granted, granted, granted, granted});
        assertEquals(0, ShadowToast.shownToastCount());
        int denied = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(100, asked, new int[]{granted, granted, denied, denied});
        assertEquals("Permission was NOT granted.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * True when at least one log line under the tag has ERROR level.
     */
    private static boolean loggedError(String tag) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == Log.ERROR) {
                return true;
            }
        }
        return false;
    }

    /** The user refused the app USB access: the screens log the chip's error and close. */
    @Test
    public void screensCloseWhenTheChipRefusesAccess() {
        MainActivity main = startApp();
        // Saved so it can be put back after the screens below have run.
        NeuroMemDevice chip = AppData.selectedDevice;
        UsbManager usb = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        // Revoking access for every listed USB device makes each screen fail to open the chip.
        for (UsbDevice device : usb.getDeviceList().values()) {
            shadowOf(usb).revokePermission(device, main.getPackageName());
        }
        // Each screen is expected to finish during setup, and the learning screen to log an error
        // under its tag.
        assertTrue(Robolectric.buildActivity(FaceLearningActivity.class).setup().get().isFinishing());
        assertTrue(loggedError("FaceLearningActivity"));
        assertTrue(Robolectric.buildActivity(FaceRecognitionActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(VoiceLearningActivity.class).setup().get().isFinishing());

        // With the saved chip selected again and access still revoked, the voice screen is
        // expected to log an error too.
        AppData.selectedDevice = chip;
        Robolectric.buildActivity(VoiceLearningActivity.class).setup();
        assertTrue(loggedError("VoiceLearningActivity"));
    }

    @Test
    public void authenticationNeedsALearnedModel() {
        MainActivity main = startApp();
        main.findViewById(R.id.ivAuthBtn).performClick();
        assertEquals("There is no knowledge model for authentication.\nPlease do learning first.", dialogMessage());

        // One neuron learned from a zero 256-byte vector in category 1 is enough for the auth
        // button to open the recognition screen.
        NeuroMemEngine.getInstance(main).learn(AppData.selectedDevice, new byte[256], 1);
        main.findViewById(R.id.ivAuthBtn).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FaceRecognitionActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void trainingOpensFaceLearning() {
        MainActivity main = startApp();
        main.findViewById(R.id.ivTrainingBtn).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FaceLearningActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void completeScreenCountsTheNeuronsAndLeadsHome() {
        MainActivity main = startApp();
        // The completion screen counts the single neuron learned here, and its symbol leads back
        // to the home screen.
        NeuroMemEngine.getInstance(main).learn(AppData.selectedDevice, new byte[256], 1);
        CompleteActivity complete = Robolectric.buildActivity(CompleteActivity.class).setup().get();
        assertEquals("The total of 1 neurons has been used for this demo", text(complete, R.id.tvAuthResult));

        complete.findViewById(R.id.ivSimbol).performClick();
        Intent home = shadowOf(complete).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void propertyDialogClosesOnlyOnAValidMaxif() {
        PropertyDialog dialog = new PropertyDialog(startApp());
        dialog.show();
        TextView maxif = (TextView) dialog.findViewById(R.id.etMaxif);
        TextView confirm = (TextView) dialog.findViewById(R.id.tvConfirmBtn);
        // An empty maxif, 70000, and a value past int's maximum each keep the dialog open, while
        // 500 closes it.
        confirm.performClick();
        assertEquals(true, dialog.isShowing());
        maxif.setText("70000");
        confirm.performClick();
        assertEquals(true, dialog.isShowing());
        maxif.setText("99999999999");
        confirm.performClick();
        assertEquals(true, dialog.isShowing());
        maxif.setText("500");
        confirm.performClick();
        assertEquals(false, dialog.isShowing());
    }
}
