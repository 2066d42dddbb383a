/*
 * Either static show method packs the title, text and button labels into Intent extras, and
 * onCreate reads them back to fill the layout and wire the buttons. The form with a requestCode
 * starts the dialog for a result, so the caller's onActivityResult receives RESULT_OK or
 * RESULT_CANCELED. The form with withCancel uses startActivity, so the result set by the buttons
 * reaches no one. Without EXTRA_OK_BUTTON, the OK button keeps the layout's label.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.beldanor.lib.R;

/**
 * An activity shown as a dialog: a title, a text, an OK button and an optional cancel button.
 * OK finishes with RESULT_OK, cancel or Back with RESULT_CANCELED. The cancel button shows only
 * when its label is given.
 */
public class Dialog extends AppCompatActivity {

    public static final String EXTRA_TITLE = "extra_dialog_title";
    public static final String EXTRA_CONTENT = "extra_dialog_content";
    /**
     * Neither show method sets this extra, so the OK label comes from the layout unless a caller
     * builds its own Intent with it.
     */
    public static final String EXTRA_OK_BUTTON = "extra_ok_button";
    public static final String EXTRA_CANCEL_BUTTON = "extra_cancel_button";

    /**
     * Asks OK / cancel; the answer comes back to the activity's onActivityResult with requestCode.
     */
    public static void show(Activity activity, int titleId, int contentId, int requestCode) {
        Intent intent = new Intent(activity, Dialog.class);
        intent.putExtra(EXTRA_TITLE, activity.getString(titleId));
        intent.putExtra(EXTRA_CONTENT, activity.getString(contentId));
        // The cancel label is always put here, so this form always shows both buttons.
        intent.putExtra(EXTRA_CANCEL_BUTTON, activity.getString(android.R.string.cancel));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Shows a message; no result is returned.
     */
    public static void show(Activity activity, String title, String content, boolean withCancel) {
        Intent intent = new Intent(activity, Dialog.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        // Without withCancel the cancel button is hidden, and the user closes the dialog with OK
        // or Back.
        if (withCancel) {
            intent.putExtra(EXTRA_CANCEL_BUTTON, activity.getString(android.R.string.cancel));
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_dialog);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.dialog_content)).setText(intent.getStringExtra(EXTRA_CONTENT));

        Button ok = (Button) findViewById(R.id.btn_ok);
        if (intent.hasExtra(EXTRA_OK_BUTTON)) {
            ok.setText(intent.getStringExtra(EXTRA_OK_BUTTON));
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        Button cancel = (Button) findViewById(R.id.btn_cancel_dialog);
        if (intent.hasExtra(EXTRA_CANCEL_BUTTON)) {
            cancel.setText(intent.getStringExtra(EXTRA_CANCEL_BUTTON));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } else {
            // GONE, not INVISIBLE, so the hidden button takes no room in the layout.
            cancel.setVisibility(View.GONE);
        }
    }
}
