package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.adapters.LocationCursorAdapter;
import uk.co.beldanor.lib.adapters.LocationListAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Where a booking starts: the user picks the pickup from the stored places or finds it with the
 * server search, then goes on to the destination screen (book_with_destination) or the booking
 * screen.
 */
public class HomeActivity extends AmberListActivity {

    private EditText mSearchField;
    private Cursor mCursor;
    private ProgressDialog pd;
    private AsyncTask<HashMap<String, String>, Void, String> mTask;

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class));
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Returns to the Home already in the back stack, closing the screens above it, or starts one.
     */
    public static void showOnTop(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_home);
        bootstrapDrawer().setTitle(R.string.nav_home);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_home_searching));

        mSearchField = (EditText) findViewById(R.id.etxt_searchField);
        mSearchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    startSearchTask();
                    return true;
                }
                return false;
            }
        });
        showStoredPlaces();
    }

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The stored places, most used first.
     */
    private void showStoredPlaces() {
        mCursor = DataBaseHelper.getDB().query("location", null, null, null, null, null, "count DESC");
        startManagingCursor(mCursor);
        getListView().setAdapter(new LocationCursorAdapter(this, mCursor, true, new HashSet<Long>()));
        findViewById(R.id.txt_home_empty).setVisibility(mCursor.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    private void startSearchTask() {
        String text = mSearchField.getText().toString().trim();
        if (text.isEmpty()) {
            showStoredPlaces();
            return;
        }
        if (mTask != null) {
            mTask.cancel(true);
        }
        UiUtils.hideSoftKeyboard(mSearchField);
        HashMap<String, String> params = new HashMap<>();
        params.put(APIURL.Params.KEY_FIND_PICK_UP, text);
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        mTask = new SearchTask().execute(params);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getAdapter().getItem(position);
        LocationDetails pickup = item instanceof LocationDetails
                ? (LocationDetails) item : AmberDataHelper.getPlaceFromDatabase(id);
        if (pickup == null) {
            return;
        }
        if (Boolean.valueOf(getString(R.string.book_with_destination))) {
            DestinationActivity.show(this, pickup, true);
        } else {
            BookingActivity.show(this, pickup);
        }
    }

    private void onSearchSuccess(JSONArray found) {
        ArrayList<LocationDetails> locations = new ArrayList<>();
        for (int i = 0; i < found.length(); i++) {
            try {
                JSONObject item = found.getJSONObject(i);
                LocationDetails place = new LocationDetails();
                place.latitude = item.getDouble("latitude");
                place.longitude = item.getDouble("longitude");
                place.description = item.getString("description");
                locations.add(place);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (locations.isEmpty()) {
            ErrorActivity.show(this, getString(R.string.lb_no_location), true, false);
            return;
        }
        findViewById(R.id.txt_home_empty).setVisibility(View.GONE);
        getListView().setAdapter(new LocationListAdapter(locations, this));
    }

    class SearchTask extends AsyncTask<HashMap<String, String>, Void, String> {

        private boolean isOnline;

        @Override
        protected void onPreExecute() {
            isOnline = ServerFacade.isOnline(HomeActivity.this);
            if (isOnline) {
                pd.show();
            } else {
                Toast.makeText(HomeActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            if (!isOnline) {
                return null;
            }
            try {
                return ServerFacade.store(ServerFacade.StoreMethod.POST, APIURL.SEARCH, params[0]);
            } catch (IOException | HttpFailException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            pd.dismiss();
            if (!isOnline) {
                return;
            }
            if (response == null) {
                ErrorActivity.show(HomeActivity.this, getString(R.string.smth_wrong_booking), true, false);
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                if (APIURL.isResponseSuccessful(json)) {
                    onSearchSuccess(json.getJSONArray(APIURL.JsonResponse.Search.KEY_FIND_PICKUPS));
                } else {
                    String description = json.optString("description", "null");
                    ErrorActivity.show(HomeActivity.this, "null".equals(description)
                            ? getString(R.string.lb_no_location) : description, true, !"null".equals(description));
                }
            } catch (JSONException e) {
                ErrorActivity.show(HomeActivity.this, getString(R.string.lb_no_location), true, false);
            }
        }
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {
    }
}
