/*
 * Shows the demo's final full-screen result: the number of neurons the engine reports for
 * AppData.selectedDevice. Tapping the symbol image and pressing back both call goHome, which
 * returns to MainActivity.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.cymera.ai.nm.engine.NeuroMemEngine;

public class CompleteActivity extends AppCompatActivity {

    private BtnOnClickListener btnOnClickListener;
    private ImageView ivSimbol;
    private TextView tvAuthResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_complete);
        btnOnClickListener = new BtnOnClickListener();

        ivSimbol = findViewById(R.id.ivSimbol);
        ivSimbol.setOnClickListener(btnOnClickListener);

        tvAuthResult = findViewById(R.id.tvAuthResult);
        // The count is read only once, in onCreate, so AppData.selectedDevice must already be set
        // by an earlier screen.
        int neuronsUsage = getNeuronCount();
        tvAuthResult.setText("The total of " + neuronsUsage + " neurons has been used for this demo");

    }

    public int getNeuronCount(){
        NeuroMemEngine nmEngine = NeuroMemEngine.getInstance(this);
        return nmEngine.getNeuronCount(AppData.selectedDevice);
    }

    @Override
    public void onBackPressed() {
        // Back is overridden so it opens MainActivity instead of finishing to the previous screen.
        goHome();
    }

    class BtnOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The listener is registered only on ivSimbol, and the id check means any other view
            // would be ignored.
            if (v.getId() == R.id.ivSimbol){
                goHome();
            }
        }
    }

    private void goHome() {
        Intent intent = new Intent(CompleteActivity.this, MainActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, every activity
        // above it (this one included) is finished instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
