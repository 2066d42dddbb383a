/*
 * Onboarding screen that offers to add a payment card. On creation it clears the card first-launch
 * setting and chooses its text by the prepay flag. The FROM_BOOKING extra sets the title and where
 * each button leads: adding a card opens the card list and passes the flag on, while skipping
 * either returns to the booking or goes to the home screen.
 */
package uk.co.beldanor.lib.activities.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;

public class CardActivity extends AmberActivity {

    /**
     * Intent extra that is true when the screen is opened during a booking; when it is missing,
     * each reader treats it as false.
     */
    public static final String FROM_BOOKING = "fromBooking";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_onboarding_card);

        setupToolbar();

        // Cleared as soon as the screen is created, before the user picks either option.
        AmberApp.getSettings().setCardFirstLaunch(false);

        TextView brandNewText2 = (TextView) findViewById(R.id.branNewText2);
        // Only the text "true" in any letter case counts as enabled.
        if (Boolean.valueOf(getString(R.string.prepay_enabled))) {
            brandNewText2.setText(R.string.prepay_brand_new_text1);
        } else {
            brandNewText2.setText(R.string.brand_new_text1);
        }
    }


    private void setupToolbar() {
        // Toolbar
        Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);
        if (getSupportActionBar() != null) {
            boolean fromBooking = getIntent().getBooleanExtra(FROM_BOOKING, false);
            if (fromBooking) {
                getSupportActionBar().setTitle(getString(R.string.add_card));
            } else {
                getSupportActionBar().setTitle(getString(R.string.app_name));
            }
        }
    }

    public void enterCardDetails(View v) {
        Intent intent = new Intent(this, ListCardsActivity.class);
        // Passes payment=true and forwards the booking flag so the card screen knows where it was
        // opened from; finish() keeps this screen out of the back stack.
        intent.putExtra("payment", true);
        intent.putExtra(FROM_BOOKING, getIntent().getBooleanExtra(FROM_BOOKING, false));
        startActivity(intent);
        overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
        finish();
    }

    public void skip(View v) {
        boolean fromBooking = getIntent().getBooleanExtra(FROM_BOOKING, false);
        // When opened from a booking, finishing returns to the screen that started this one;
        // otherwise the home screen is opened instead.
        if (fromBooking) {
            finish();
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
            finish();
        }
    }

    @Override
    public void checkPermissions() {
        // Asks for the ALL permission group, passing null as the second argument.
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {

    }
}
