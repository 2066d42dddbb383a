/*
 * Drives the action bar that sits above the navigation drawer, and opens or closes that drawer.
 * The constructor finds the DrawerList by id and takes its grandparent as the DrawerLayout. It
 * then installs a custom action bar view whose toggle views all call toggle, and starts in DRAWER
 * mode. The mode field is the shared state: title setters write to the custom view's title in
 * DRAWER mode and to the standard action bar title in NAVIGATE_BACK mode. setBackNavigateMode and
 * setDrawerMode switch the mode and swap the display options to match.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.utils.UiUtils;

public class DrawerHelper {
    private final ActionBar mActionBar;
    private final AmberActivity mActivity;
    private final DrawerList mDrawerList;
    private final DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Decides where titles go. The constructor sets it to DRAWER, and only setBackNavigateMode and
     * setDrawerMode change it afterwards.
     */
    private AmberDrawerActionBarHelperMode mMode;

    public DrawerHelper(final AmberActivity activity, final ActionBar actionBar, final Toolbar toolbar) {
        mActivity = activity;
        mActionBar = actionBar;

        // The lookup searches the activity's content, so the activity must have set its layout
        // before this helper is built. Without the list, the constructor fails at once.
        mDrawerList = (DrawerList) mActivity.findViewById(R.id.left_drawer);
        if (mDrawerList == null) {
            throw new IllegalStateException(DrawerHelper.class.getSimpleName() + " should only be " +
                    "instantiated for the activities " +
                    "that have " + DrawerList.class.getName() + " in their layout" +
                    " with id set to left_drawer.");
        }

        // Assumes the list sits in one parent (a LinearLayout, per the cast in toggle), and that
        // parent is a direct child of the DrawerLayout. Any other nesting gives a
        // ClassCastException here.
        mDrawerLayout = (DrawerLayout) mDrawerList.getParent().getParent();

        // assign amber style ab
        ClickToToggleDrawerListener listenerToToggle = new ClickToToggleDrawerListener();
        // setDisplayOptions replaces every option bit, so only the custom view is shown and the
        // standard home, up and title areas are turned off.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.lt_custom_abs);
        // All three views share one listener, so tapping the icon, the layout around it or the
        // badge each toggles the drawer.
        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).
                setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).
                setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).
                setOnClickListener(listenerToToggle);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);

        // set drawer toggle icon
        Drawable navigation = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(), R.drawable
                        .ic_navigation_drawer, R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById
                (R.id.btn_toggle_drawer)).setImageDrawable(navigation);
        // set default mode
        mMode = AmberDrawerActionBarHelperMode.DRAWER;
    }

    /**
     * DrawerLayout keeps a single listener set this way, so a later call replaces the earlier one.
     */
    public void setDrawerToggleListener(DrawerLayout.SimpleDrawerListener listener) {
        mDrawerLayout.setDrawerListener(listener);
    }

    public void toggle() {
        // Hide keyboard on open or close menu
        InputMethodManager inputManager = (InputMethodManager)
                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With flags 0 the keyboard is hidden however it was shown. This happens before the drawer
        // moves in either direction.
        inputManager.hideSoftInputFromWindow(mDrawerLayout.getWindowToken(), 0);

        // if it is closed - open it
        int gravity = ((LinearLayout.LayoutParams) mDrawerList.getLayoutParams()).gravity;
        // The gravity comes from the list's own LinearLayout params and must name an edge used by
        // a drawer child of the DrawerLayout. isDrawerVisible also counts a partly slid drawer, so
        // a half-open drawer gets closed rather than opened.
        if (mDrawerLayout.isDrawerVisible(gravity)) {
            mDrawerLayout.closeDrawer(gravity);
        }
        else {
            mDrawerLayout.openDrawer(gravity);
        }
    }

    /**
     * Both modes set the standard action bar icon in the same way; the mode only changes where
     * titles are written.
     */
    public void setIcon(int drawableId) {
        switch (mMode) {
            case DRAWER:
                mActionBar.setIcon(drawableId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setIcon(drawableId);
                break;
            default:
                break;
        }
    }

    /**
     * In DRAWER mode the text goes into the ab_title view of the current custom layout. In
     * NAVIGATE_BACK mode it goes to the standard title, which setBackNavigateMode makes visible
     * through DISPLAY_SHOW_TITLE.
     */
    public void setTitle(int titleId) {
        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, titleId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(titleId);
                break;
            default:
                break;
        }
    }

    /**
     * Routes the text by mode exactly like the resource-id version, but takes a ready string.
     */
    public void setTitle(String title) {
        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, title);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(title);
                break;
            default:
                break;
        }
    }

    /**
     * Swaps in the lt_custom_abs_right layout, rewires its toggle views and drawer icon as the
     * constructor does, then writes the title by mode. It does not reset the display options, so
     * in NAVIGATE_BACK mode the new custom view stays hidden until setDrawerMode is called.
     */
    public void setTitleWithIcon(int titleId) {
        // assign amber style ab
        ClickToToggleDrawerListener listenerToToggle = new ClickToToggleDrawerListener();
        // The new layout replaces the old custom view, so the listeners and tinted icon set
        // earlier are gone and have to be set again below.
        mActionBar.setCustomView(R.layout.lt_custom_abs_right);
        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).
                setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).
                setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).
                setOnClickListener(listenerToToggle);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);

        // set drawer toggle icon
        Drawable navigation = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(), R.drawable
                        .ic_navigation_drawer, R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById
                (R.id.btn_toggle_drawer)).setImageDrawable(navigation);
        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, titleId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(titleId);
                break;
            default:
                break;
        }
    }

    /**
     * Same steps as setTitleWithIcon, but with the feedback layout, which also has an imgDone view
     * tinted with the navbar icon colour.
     */
    public void setTitleFeedback(int titleId) {
        // assign amber style ab
        ClickToToggleDrawerListener listenerToToggle = new ClickToToggleDrawerListener();
        mActionBar.setCustomView(R.layout.lt_custom_abs_feedback);
        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).
                setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).
                setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).
                setOnClickListener(listenerToToggle);

        // set done image to ab feedback done layout
        Drawable done = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(), R.drawable.new_ic_action_accept, R.color.navbar_icons);
        ((ImageView) mActionBar.getCustomView().findViewById
                (R.id.imgDone)).setImageDrawable(done);

        // set drawer toggle icon
        Drawable navigation = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(), R.drawable
                        .ic_navigation_drawer, R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById
                (R.id.btn_toggle_drawer)).setImageDrawable(navigation);

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);
        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, titleId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(titleId);
                break;
            default:
                break;
        }
    }

    /**
     * Same steps as setTitleFeedback, but with the add-card layout; its imgDone view gets an add
     * icon instead of the accept icon.
     */
    public void setTitleAddCard(int titleId) {
        // assign amber style ab
        ClickToToggleDrawerListener listenerToToggle = new ClickToToggleDrawerListener();
        mActionBar.setCustomView(R.layout.lt_custom_abs_add_card);
        mActionBar.getCustomView().findViewById(R.id.btn_toggle_drawer).
                setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.ly_toggle_drawer).
                setOnClickListener(listenerToToggle);
        mActionBar.getCustomView().findViewById(R.id.btn_badge).
                setOnClickListener(listenerToToggle);

        // set add image to ab add card layout
        Drawable done = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(), R.drawable.ic_action_content_add, R.color.navbar_icons);
        ((ImageView) mActionBar.getCustomView().findViewById
                (R.id.imgDone)).setImageDrawable(done);

        // set drawer toggle icon
        Drawable navigation = UiUtils.getTintedDrawable(mActivity,
                mActivity.getResources(), R.drawable
                        .ic_navigation_drawer, R.color.navbar_text);
        ((ImageView) mActionBar.getCustomView().findViewById
                (R.id.btn_toggle_drawer)).setImageDrawable(navigation);

        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(true);
        switch (mMode) {
            case DRAWER:
                UiUtils.setText(mActionBar.getCustomView(), R.id.ab_title, titleId);
                break;
            case NAVIGATE_BACK:
                mActionBar.setTitle(titleId);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the standard up arrow, tinted with the navbar text colour, where the drawer toggle
     * was.
     */
    public void setBackNavigateMode(AmberActivity amberActivity) {

        Drawable upArrow = ContextCompat.getDrawable(amberActivity, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(amberActivity.getResources().
                getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        // The indicator goes on the activity's own support action bar, and it is set on every
        // call, even when the mode is already NAVIGATE_BACK.
        amberActivity.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        // Only the first switch rewrites the display options. The new options drop
        // DISPLAY_SHOW_CUSTOM, which hides the custom view and its toggle.
        if (mMode != AmberDrawerActionBarHelperMode.NAVIGATE_BACK) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            mMode = AmberDrawerActionBarHelperMode.NAVIGATE_BACK;
        }
    }

    /**
     * Brings back the custom-view-only display and clears the up arrow. The custom view shown is
     * whichever layout was set last, because this method does not set one.
     */
    public void setDrawerMode() {
        if (mMode != AmberDrawerActionBarHelperMode.DRAWER) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mMode = AmberDrawerActionBarHelperMode.DRAWER;
        }
    }

    /**
     * The two places a title can go, chosen through mMode.
     */
    enum AmberDrawerActionBarHelperMode {
        DRAWER,
        NAVIGATE_BACK
    }

    /**
     * Shared by every toggle view, so a tap on any of them calls toggle on this helper.
     */
    private class ClickToToggleDrawerListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            toggle();
        }
    }
}
