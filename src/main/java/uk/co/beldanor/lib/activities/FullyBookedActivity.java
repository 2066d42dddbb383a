package uk.co.beldanor.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Tells the user the chosen collection time is fully booked and shows the nearest time that can
 * be booked; OK goes back to the booking screen to choose another time.
 */
public class FullyBookedActivity extends AppCompatActivity {

    private static final String EXTRA_NEAREST_TIME = "nearestTime";

    /**
     * @param nearestTime the nearest bookable time, in epoch milliseconds
     */
    public static void show(Context context, long nearestTime) {
        Intent intent = new Intent(context, FullyBookedActivity.class);
        intent.putExtra(EXTRA_NEAREST_TIME, nearestTime);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_fully_booked);
        long nearestTime = getIntent().getLongExtra(EXTRA_NEAREST_TIME, 0);
        ((TextView) findViewById(R.id.txt_fully_booked)).setText(
                getString(R.string.fully_booked_message, UiUtils.convertDate(nearestTime, this)));
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
