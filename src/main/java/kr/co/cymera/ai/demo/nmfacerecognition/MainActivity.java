/*
 * Launch screen that checks for a NeuroMem device and opens the training or recognition screen.
 * onCreate asks for camera, audio and storage permissions if any are missing, gets the
 * NeuroMemService and runs checkDevice, which stores the first connected device in the shared
 * AppData.selectedDevice and reports the result in a dialog. Training opens FaceLearningActivity
 * without conditions. Recognition opens FaceRecognitionActivity only when a device is selected and
 * it reports at least one neuron; with no device selected, the device check runs again instead.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import kr.co.cymera.ai.nm.engine.NeuroMemDevice;
import kr.co.cymera.ai.nm.engine.NeuroMemEngine;
import kr.co.cymera.ai.nm.engine.NeuroMemService;

public class MainActivity extends AppCompatActivity {

    private static final int ID_PERMISSIONS_REQUEST_CAMERA = 100;
    /**
     * Requested together under one request code; the result handler treats them as all-or-nothing.
     */
    private static String[] PERMISSIONS = {android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private BtnOnClickListener btnOnClickListener;
    private ImageView ivTrainingBtn, ivAuthBtn;

    private NeuroMemService mNMService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        btnOnClickListener = new BtnOnClickListener();
        ivTrainingBtn = findViewById(R.id.ivTrainingBtn);
        ivTrainingBtn.setOnClickListener(btnOnClickListener);
        ivAuthBtn = findViewById(R.id.ivAuthBtn);
        ivAuthBtn.setOnClickListener(btnOnClickListener);

        // check permission
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            Log.d("INFO", "access_coarse/camera permissions has NOT been granted. Requesting permissions.");
            // The request is asynchronous, so the device check below runs without waiting for the
            // user's answer.
            ActivityCompat.requestPermissions(this, PERMISSIONS, ID_PERMISSIONS_REQUEST_CAMERA);
        }

        //check connected device
        mNMService = NeuroMemEngine.getInstance(this);

        checkDevice();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //check connected device
    public boolean checkDevice() {
        boolean result = false;
        String resultMsg = "There is no NM500 Device. ";

        // get connected devices
        List<NeuroMemDevice> devices = mNMService.getDevices();
        if (devices.size() > 0) {
            result = true;
            // Other screens read the device from this shared field rather than asking the service
            // again.
            AppData.selectedDevice = devices.get(0);
            resultMsg = "NM500 device is connected now.";
            Log.d("INFO", "nm500 connected");
        } else {
            Log.d("INFO", "no device");
        }

        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("NM500 Connectivity")
                        .setMessage(resultMsg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
        alertDialog.show();

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == ID_PERMISSIONS_REQUEST_CAMERA) {
            Log.d("INFO", "Received response for CAMERA Location permission request.");

            // Every permission in PERMISSIONS must be granted; one denial gives the warning.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                Log.d("INFO", "Permissions have now been granted. ");
            } else {
                Log.d("INFO", "Permissions were NOT granted.");
                Toast.makeText(getApplicationContext(), "Permission was NOT granted.", Toast.LENGTH_SHORT).show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // facial learning
    private void startTraining() {
        startActivity(new Intent(this, FaceLearningActivity.class));

    }

    // facial recognition
    private void startAuthentication() {
        // Without a device the check runs again and may select one, but the user must press the
        // button again to continue.
        if (AppData.selectedDevice != null) {
            // A count of 0 means nothing has been learned on the device yet, so recognition has no
            // model to compare against.
            if (mNMService.getNeuronCount(AppData.selectedDevice) == 0) {
                showAlertMessage("There is no knowledge model for authentication.\nPlease do learning first.");
            } else {
                startActivity(new Intent(this, FaceRecognitionActivity.class));
            }
        } else {
            checkDevice();
        }
    }

    private void showAlertMessage(String msg) {
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create().show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * One instance serves both buttons and dispatches on the view id.
     */
    class BtnOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivTrainingBtn:
                    Log.d("INFO", "ibTraining btn clicked");
                    startTraining();
                    break;

                case R.id.ivAuthBtn:
                    Log.d("INFO", "ibAuthentication btn clicked");
                    startAuthentication();
                    break;
            }
        }
    }
}
