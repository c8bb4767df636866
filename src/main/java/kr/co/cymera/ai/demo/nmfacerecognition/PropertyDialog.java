/*
 * Modal dialog with a numeric field that closes only on confirm with a value from 3 to 65534.
 * onCreate dims the window behind it, makes it non-cancelable and wires the confirm button to the
 * listener. The listener parses the text and calls dismiss only when the value is in range. The
 * value itself is not kept; it only decides whether the dialog closes.
 */
package kr.co.cymera.ai.demo.nmfacerecognition;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class PropertyDialog extends Dialog {
    private EditText etMaxif;
    private TextView tvConfirmBtn;

    private BtnOnClickListener btnOnClickListener;

    public PropertyDialog(@NonNull Context context) {
        super(context);
    }

    public PropertyDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PropertyDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh LayoutParams replace the window's attributes as a whole, with only the dim-behind
        // flag set.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(layoutParams);
        // Back and outside touches cannot close it, so confirming an in-range value is the only
        // way out.
        setCancelable(false);

        setContentView(R.layout.dialog_propertiy);

        btnOnClickListener = new BtnOnClickListener();
        etMaxif = findViewById(R.id.etMaxif);
        etMaxif.setInputType(InputType.TYPE_CLASS_NUMBER);
        tvConfirmBtn = findViewById(R.id.tvConfirmBtn);
        tvConfirmBtn.setOnClickListener(btnOnClickListener);
    }

    class BtnOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvConfirmBtn:
                    Log.d("INFO", "bConfirm btn clicked");
                    String strMaxif = etMaxif.getText().toString();
                    // The number input type allows digits only, so empty text is the one case
                    // checked before parsing. Digits past int range count as 0.
                    if (!strMaxif.equals("")) {
                        int maxif;
                        try {
                            maxif = Integer.parseInt(strMaxif);
                        } catch (NumberFormatException e) {
                            maxif = 0;
                        }
                        // Out-of-range input leaves the dialog open without any message: "2" or
                        // "70000" stays, "3" or "65534" closes.
                        if (maxif >=3 && maxif <= 65534) {
                            dismiss();
                        }
                    }
                    break;
            }
        }
    }
}
