package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.utils.Analytics;

/**
 * Shows an error message over the current screen, as a dialog; OK closes it.
 */
public class ErrorActivity extends AppCompatActivity {

    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_FROM_SERVER = "fromServer";

    /**
     * @param isError    logs the message as an "oops" error
     * @param fromServer the text is the server's own wording, so it is titled as its reply
     */
    public static void show(Activity activity, String message, boolean isError, boolean fromServer) {
        if (isError) {
            Analytics.logEvent(Analytics.OPPS_ERROR_MESSAGE);
        }
        Intent intent = new Intent(activity, ErrorActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_FROM_SERVER, fromServer);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_error);
        setTitle(getIntent().getBooleanExtra(EXTRA_FROM_SERVER, false)
                ? R.string.lb_server_message : R.string.lb_oops);
        ((TextView) findViewById(R.id.txt_error)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
