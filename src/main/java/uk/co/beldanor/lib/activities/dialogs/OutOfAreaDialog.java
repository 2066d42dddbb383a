/*
 * Plain Dialog that shows the out-of-area layout without a title bar on a transparent window and
 * dismisses itself when its OK button is tapped, acting as its own click listener.
 */
package uk.co.beldanor.lib.activities.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import uk.co.beldanor.lib.R;

/**
 * Tells the user the pickup is outside the company's service area; OK closes it.
 */
public class OutOfAreaDialog extends Dialog implements View.OnClickListener {

    public OutOfAreaDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_out_of_area);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
