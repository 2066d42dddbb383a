package uk.co.beldanor.lib.activities.patterns;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

/**
 * Base of every screen: checks the runtime permissions on each resume and sets up the drawer.
 */
public abstract class AmberActivity extends AppCompatActivity {

    /**
     * Called once each screen is created; screens ask for their permissions here, usually through
     * {@link #_checkAllPermissions(Activity, View, DangerousPermissionGroup)}.
     */
    public abstract void checkPermissions();

    /**
     * Called once for each permission the user refused.
     */
    public abstract void onPermissionDenied(String permission);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AmberApp.getSettings().setAppActive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AmberApp.getSettings().setAppActive(false);
    }

    /**
     * Back for a screen that may have nothing below it (opened from the drawer or the onboarding):
     * then Home comes back instead of the app closing.
     */
    protected void backOrHome() {
        boolean isRoot = isTaskRoot();
        super.onBackPressed();
        if (isRoot) {
            HomeActivity.showOnTop(this);
        }
    }

    /**
     * Sets the layout's Toolbar (R.id.actionBar) as the action bar and puts the drawer on it.
     */
    public DrawerHelper bootstrapDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        return new DrawerHelper(this, getSupportActionBar(), toolbar);
    }

    /**
     * Asks through Dexter for the group's permissions not granted yet. Each refused one goes to
     * onPermissionDenied; with a root view a Snackbar also tells the user.
     */
    protected void _checkAllPermissions(Activity activity, final View rootView,
                                        DangerousPermissionGroup group) {
        List<String> missing = new ArrayList<>();
        for (String permission : group.getPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty() || Dexter.isRequestOngoing()) {
            return;
        }
        Dexter.checkPermissions(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                for (PermissionDeniedResponse denied : report.getDeniedPermissionResponses()) {
                    onPermissionDenied(denied.getPermissionName());
                }
                if (rootView != null && !report.areAllPermissionsGranted()) {
                    Snackbar.make(rootView, R.string.msg_permissions_denied, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                           PermissionToken token) {
                token.continuePermissionRequest();
            }
        }, missing);
    }
}
