/*
 * Builds and runs the navigation drawer menu of an AmberActivity. init creates the menu items in a
 * fixed order and leaves out payments, tips, promos and business accounts when their string
 * resources turn them off. For each item left out, it also removes the matching activity from the
 * static classes list, so an index in that list equals a menu position. That index marks the
 * current activity's row as checked, and a tap on that row only closes the drawer; any other tap
 * starts the chosen activity through selectItem. Each layout pass finds the DrawerLayout and binds
 * the header views in the parent LinearLayout.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.activities.LeaveFeedbackActivity;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.MessageHistoryListActivity;
import uk.co.beldanor.lib.activities.MyBookingsActivity;
import uk.co.beldanor.lib.activities.MyDetailsActivity;
import uk.co.beldanor.lib.activities.TipsActivity;
import uk.co.beldanor.lib.activities.accounts.BusinessAccountsActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.promos.PromoActivity;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.CallHelper;

/**
 * A drawer menu implemented as a {@link ListView}.
 */
public class DrawerList extends ListView {
    private static final String LOG_TAG = DrawerList.class.getSimpleName();
    private static final String VOLLEY = "VolleyGCMResponse";
    /**
     * Activities in menu order: index i must be the activity opened by menu position i. The list
     * is static and shared by every DrawerList, and init removes disabled entries from it, so
     * removals last for the whole process.
     */
    private static final List<Class> classes = new ArrayList<>(Arrays.asList(new Class[] {
            HomeActivity.class,
            MyBookingsActivity.class,
            TrackMyCarActivity.class,
            LeaveFeedbackActivity.class,
            ListCardsActivity.class,
            TipsActivity.class,
            PromoActivity.class,
            BusinessAccountsActivity.class,
            MessageHistoryListActivity.class,
    }));
    /**
     * Assigned on each layout pass, so it stays null until the list has been laid out once.
     */
    private DrawerLayout drawerLayout;
    private AmberActivity mActivity;
    private ArrayList<DrawerMenuItem> mMenuItems;
    /**
     * These listeners only log, under the VolleyGCMResponse tag: the error and its message here,
     * the response text below.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            AmberLog.d(VOLLEY, "Error: " + volleyError + " with message:" + volleyError.getMessage());
        }
    };
    private Response.Listener<String> successListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            AmberLog.d(VOLLEY, s);
        }
    };
    /**
     * Created in init and stopped when the view leaves its window.
     */
    private RequestQueue mQueue;

    public DrawerList(Context context) {
        super(context);
        init(context);
    }

    public DrawerList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawerList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs on every layout pass. The parent check, the user name and the header and call button
     * listeners are all redone each time, so the name follows the current settings.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        Settings appSettings = AmberApp.getSettings();
        // The list must sit in exactly one intermediate parent inside a DrawerLayout; any other
        // nesting fails on the first layout.
        if (!(getParent().getParent() instanceof DrawerLayout)) {
            throw new IllegalStateException(LOG_TAG + " should have DrawerLayout as it's parent.");
        }

        drawerLayout = (DrawerLayout) getParent().getParent();

        // The header views live in the parent LinearLayout, not in the list, so they are looked up
        // through getLinearParent.
        TextView nameTextView = (TextView) getLinearParent().findViewById(R.id.username);
        nameTextView.setText(appSettings.getUserName());

        View headerDrawer = getLinearParent().findViewById(R.id.nav_header);
        headerDrawer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDetailsActivity.show(mActivity);
            }
        });

        Button callUsButton = (Button) getLinearParent().findViewById(R.id.nav_call_us);
        callUsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CallHelper callHelper = new CallHelper(mActivity);
                callHelper.callSupport();
            }
        });

        setVerticalFadingEdgeEnabled(false);
    }

    /**
     * The drawer leaves its window when its activity is destroyed; the queue's threads stop then.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mQueue.stop();
    }

    private void init(Context context) {
        // The context must be an AmberActivity, as this cast shows; any other Context gives a
        // ClassCastException.
        mActivity = (AmberActivity) context;
        mQueue = Volley.newRequestQueue(context);

        mMenuItems = new ArrayList<>();
        // The order of items here must match the order of classes, because positions are looked up
        // by index in that list.
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_home,
                R.drawable.ic_place_black_24dp,R.id.nav_home));

        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_my_bookings,
                R.drawable.ic_bookmark,R.id.nav_my_bookings
        ).setShowsBookingCountBadge(true));

        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_track_my_car,
                R.drawable.ic_gps_fixed_black_24dp,R.id.nav_track_my_car));

        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_leave_feedback,
                R.drawable.ic_feedback, R.id.nav_leave_feedback));
        // Any value other than false, in any case, turns payments on: "False" hides the item,
        // while "yes" shows it.
        if (context.getString(R.string.payments_active).compareToIgnoreCase("false") != 0)
            mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_payments,
                        R.drawable.ic_credit_card_black, R.id.nav_payments));
        else {
            // Keeps classes aligned with the menu when an item is left out; the same applies to
            // each removal below.
            removeClassByIndex(ListCardsActivity.class);
        }

        // Boolean.valueOf is true only for "true" in any case, so here "yes" hides tips, the
        // reverse of the payments test above.
        if (Boolean.valueOf(mActivity.getString(R.string.default_tips_enabled)))
            mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_tips,
                    R.drawable.ic_tips,
                    R.id.nav_tips));
        else {
            removeClassByIndex(TipsActivity.class);
        }
        if (Boolean.valueOf(mActivity.getString(R.string.app_promos_is_enabled)))
            mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_promos,
                    R.drawable.ic_local_offer_black_24dp,
                    R.id.nav_promos));
        else {
            removeClassByIndex(PromoActivity.class);
        }
        if (Boolean.valueOf(mActivity.getString(R.string.app_business_account_is_enabled)))
            mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_accounts,
                    R.drawable.ic_work_black_24dp,
                    R.id.nav_accounts));
        else {
            removeClassByIndex(BusinessAccountsActivity.class);
        }
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_message_history,
                R.drawable.ic_email,
                R.id.nav_message_history));

        setAdapter(new DrawerMenuAdapter(mActivity,
                R.layout.new_drawer_list_item, mMenuItems));
        // Nothing is checked yet at this point, so this marks the row at the current activity's
        // index in classes.
        updateSelected();
        setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Removes the class only if it is still there. The -1 check makes repeat calls from later
     * DrawerList instances do nothing.
     */
    private void removeClassByIndex(Class currentClass) {
        int currentIndex = classes.indexOf(currentClass);
        if (currentIndex != -1) {
            classes.remove(currentIndex);
        }
    }

    /**
     * The direct parent must be a LinearLayout; the header views are searched for inside it.
     */
    LinearLayout getLinearParent() {
        return (LinearLayout) getParent();
    }

    private void updateSelected() {
        int activityIndex = getCurrentIndex();
        if (activityIndex != -1) {
            setItemChecked(activityIndex, true);
        }
    }

    /**
     * Prefers the position the ListView has checked. With none checked (-1) it falls back to the
     * current activity's index in classes, which is -1 for an activity not in the list, so no row
     * gets checked.
     */
    private int getCurrentIndex() {
        return getCheckedItemPosition() != -1 ?
                getCheckedItemPosition() :
                classes.indexOf(mActivity.getClass());
    }

    /**
     * Closes the drawer first, then picks the activity by the item's text id rather than by
     * position. Every target except tips finishes the current activity, so tips opens on top of it
     * and back returns here.
     */
    private void selectItem(int position) {
        closeDrawer();
        Intent intent;
        switch (mMenuItems.get(position).getTextId()) {
            case R.string.nav_leave_feedback:
                LeaveFeedbackActivity.show(mActivity, true);
                mActivity.finish();
                break;
            case R.string.nav_my_bookings:
                MyBookingsActivity.show(mActivity);
                mActivity.finish();
                break;
            case R.string.nav_track_my_car:
                TrackMyCarActivity.show(mActivity);
                mActivity.finish();
                break;
            case R.string.nav_home:
                HomeActivity.show(mActivity);
                mActivity.finish();
                break;
            case R.string.nav_payments:
                intent = new Intent(mActivity, ListCardsActivity.class);
                mActivity.startActivity(intent);
                mActivity.finish();
                break;
            case R.string.nav_tips:
                Intent tips_intent = new Intent(mActivity, TipsActivity.class);
                mActivity.startActivity(tips_intent);
                break;
            case R.string.nav_promos:
                PromoActivity.show(mActivity);
                mActivity.finish();
                break;
            case R.string.nav_accounts:
                BusinessAccountsActivity.show(mActivity);
                mActivity.finish();
                break;
            case R.string.nav_message_history:
                MessageHistoryListActivity.show(mActivity);
                mActivity.finish();
                break;
            // A menu item added in init without a case here throws when tapped.
            default:
                throw new IllegalStateException(mMenuItems.get(position).toString() +
                        " selection was not handled.");
        }
    }

    /**
     * Relies on drawerLayout from layoutChildren and always closes the left edge, unlike
     * DrawerHelper.toggle, which reads the gravity from layout params.
     */
    private void closeDrawer() {
        assert drawerLayout != null;
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Example: in MyBookingsActivity the index is 1, so tapping row 1 only closes the
            // drawer, while tapping row 0 starts HomeActivity.
            int currentIndex = classes.indexOf(mActivity.getClass());
            if (currentIndex != position) {
                selectItem(position);
            }
            else {
                closeDrawer();
            }
        }
    }

    /**
     * A Volley POST request whose form body is the map built in the constructor.
     */
    public static class DemandGCMNotificationFromServer extends Request<String> {

        private final Response.Listener<String> mListener;
        private final Map<String, String> mParams;

        /**
         * The body holds fixed parameters plus the recipient under t and the message text under m.
         */
        public DemandGCMNotificationFromServer(String phoneNumber, String message, Response.Listener<String> listener,
                                               Response.ErrorListener errorListener) {
            super(Method.POST, "https://sms-gateway.example/texitxt/private/sendsms/send", errorListener);
            mListener = listener;
            mParams = new HashMap<>();
            mParams.put("u", "YOUR_USERNAME");
            mParams.put("p", "YOUR_PASSWORD");
            mParams.put("a", "ZZ1 1AA");
            mParams.put("b", "ZZ1 1AB");
            mParams.put("o", "0");
            mParams.put("s", "1");
            mParams.put("t", phoneNumber);
            mParams.put("m", message);
        }

        /**
         * Volley calls this when it builds the POST body and form-encodes the returned map.
         */
        @Override
        public Map<String, String> getParams() {
            return mParams;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            return null;
        }

        /**
         * Hands the response to the listener given at construction.
         */
        @Override
        protected void deliverResponse(String response) {
            mListener.onResponse(response);
        }


    }
}
