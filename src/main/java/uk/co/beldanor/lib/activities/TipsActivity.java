/*
 * Settings screen for a default tip: a switch turns the tip on or off, and a seek bar picks its
 * percentage. Both read from and write to the shared Settings object. onCreate sets up the
 * toolbar, then loads the current values into the views, then attaches the seek bar listener, so
 * the views are found before any listener touches them. The bar snaps to steps of five, and its
 * value is saved only when the user lets go.
 */
package uk.co.beldanor.lib.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;

public class TipsActivity extends AmberActivity {

    private TextView txtDefaultTips;
    private TextView txtLabelInfo;
    private SwitchCompat switchTips;
    private SeekBar seekPercentage;
    private Settings mAppSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);

        // Held for the life of the screen; every read and write of the tip settings goes through
        // this object.
        mAppSettings = AmberApp.getSettings();

        setupToolbar();
        initViews();
        initActions();
    }

    /**
     * Greys out the label, the info text and the bar together while the tip is switched off.
     */
    private void enableFields(boolean isChecked) {
       txtDefaultTips.setEnabled(isChecked);
        txtLabelInfo.setEnabled(isChecked);
        seekPercentage.setEnabled(isChecked);
    }

    @Override
    public void checkPermissions() {

    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    private void initViews(){
        // The label fields are found before the bar is set up, so setting the initial progress can
        // already write the label text.
        txtDefaultTips = (TextView) findViewById(R.id.txtDefaultTips);
        txtLabelInfo = (TextView) findViewById(R.id.txtDefaultTipsInfo);

        initPercentageSeekBar();
        initSwitch();

    }

    private void initSwitch() {
        switchTips = (SwitchCompat) findViewById(R.id.DefaultTipsSwitch);
        // The saved enabled state sets both the switch and the fields, so a disabled tip opens
        // with the bar already greyed out.
        switchTips.setChecked(mAppSettings.getDefaultTipEnabled());
        enableFields(mAppSettings.getDefaultTipEnabled());

        // Each toggle is saved at once, unlike the percentage, which waits for the touch to be
        // released.
        switchTips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableFields(isChecked);
                mAppSettings.setDefaultTipsEnabled(isChecked);
            }
        });

    }

    private void initPercentageSeekBar() {

        seekPercentage = (SeekBar) findViewById(R.id.seekDefaultTips);
        Integer percentage = mAppSettings.getDefaultTipPercentage();
        seekPercentage.setProgress(percentage);
        setProgressLabelText(percentage);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // A custom title view replaces the default title, so the screen name is set on ab_title
        // from that layout.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.lt_custom_abs_normal);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.ab_title)).setText(R.string.nav_tips);
        Drawable upArrow = ContextCompat.getDrawable(TipsActivity.this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // Tints the back arrow with the navbar text colour by painting that colour over the
        // arrow's shape.
        upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    /**
     * The argument is not read; the label shows the bar's current progress, which callers have
     * just set, and nothing is written until the label view has been found.
     */
    private void setProgressLabelText(Integer progress) {

            if (txtDefaultTips != null) {

                String yourTip = String.format(getString(R.string.actv_def_tips_value), seekPercentage.getProgress());
                txtDefaultTips.setText(yourTip);
            }
    }

    private void initActions() {
        seekPercentage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Snap to steps of 5, with 1 as the minimum
                int value = ((progress / 5) * 5 == 0)? 1: ((progress / 5) * 5);
                // Setting the snapped value calls this listener again, and a snapped value maps to
                // itself (20 stays 20, while 1 gives 0 and back to 1), so the calls stop; for
                // example, dragging to 23 shows 20, and dragging to 3 shows 1.
                seekBar.setProgress(value);
                setProgressLabelText(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves once per drag, on release, so the in-between positions are never written.
                mAppSettings.setDefaultTipPercentage(seekPercentage.getProgress());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen and returns to whatever started it.
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
}
