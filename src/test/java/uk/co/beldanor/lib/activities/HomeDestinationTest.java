/*
 * Exercises Home's list of stored places and the destination screen against the server's search
 * and quote endpoints. signedInHome signs in, seeds the place table from JSON built out of the AT
 * coordinate map, and opens Home. search types into a screen's search field, presses Enter and
 * idles so the server reply can arrive. The tests then follow the intents between Home, the
 * destination, booking and error screens. One of them checks the destination screen's returned
 * price against a direct quote from quoteFor5. Two tests add shadows: Flags to set feature
 * strings, and NoPlayServices to report Play services as missing.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;

import uk.co.beldanor.lib.AppRunner;
import uk.co.beldanor.lib.Flags;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.ServerFacade;

/** Home, where a booking starts, and the destination screen with its quote. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HomeDestinationTest {

    private static final String STATION = "Leeds Railway Station, New Station Street, Leeds LS1 4DY";
    private static final String ARENA = "First Direct Arena, Arena Way, Leeds LS2 8BY";
    private static final String AIRPORT = "Leeds Bradford Airport, Whitehouse Lane, Yeadon LS19 7TU";
    /**
     * AT maps each place description to {latitude, longitude}. signedInHome and quoteFor5 index
     * into it, so any description they receive must be a key, otherwise AT.get returns null and
     * the array access throws.
     */
    private static final Map<String, double[]> AT = new HashMap<>();

    static {
        AT.put(STATION, new double[] {53.7950, -1.5474});
        AT.put(ARENA, new double[] {53.8029, -1.5419});
        AT.put(AIRPORT, new double[] {53.8659, -1.6606});
    }

    @Test
    public void homeOffersStoredPlacesAndFindsAPickupOnTheServer() throws Exception {
        Activity home = signedInHome(STATION, ARENA);
        ListView list = ((HomeActivity) home).getListView();
        // Two stored places give two rows.
        assertEquals(2, list.getAdapter().getCount());

        // After a search the list holds only the server's matches for the query, one row here, in
        // place of the stored places.
        search(home, "Roundhay");
        assertEquals(1, list.getAdapter().getCount());
        // Choosing the server result starts the destination screen with that place as the pickup,
        // flagged as coming from Home's list.
        list.performItemClick(null, 0, 0);
        Intent intent = AppRunner.nextIntent(home);
        assertEquals(DestinationActivity.class.getName(), intent.getComponent().getClassName());
        LocationDetails pickup = intent.getParcelableExtra("pickupLocation");
        assertEquals("Roundhay Park, Mansion Lane, Leeds LS8 2HH", pickup.description);
        assertTrue(intent.getBooleanExtra("fromHouse", false));
    }

    @Test
    public void destinationListsOtherPlacesNearestFirstAndQuotesTheChosenOne() throws Exception {
        // The fix at 53.866, -1.66 lies within about 0.0006 degrees of AIRPORT (53.8659, -1.6606)
        // and much farther from the other two, so nearest-first ordering must put AIRPORT at the
        // top.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.866);
        here.setLongitude(-1.66);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity home = signedInHome(STATION, ARENA, AIRPORT);
        ListView homeList = ((HomeActivity) home).getListView();
        // The first stored row becomes the pickup. The destination list leaves the pickup out, so
        // two of the three places remain.
        homeList.performItemClick(null, 0, homeList.getAdapter().getItemId(0));
        DestinationActivity destination = (DestinationActivity) AppRunner.next(home);
        // Gives the screen time to read the last known location and order its list.
        AppRunner.idle(100);
        ListView list = destination.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(AIRPORT, AmberDataHelper.getPlaceFromDatabase(list.getAdapter().getItemId(0)).description);

        search(destination, "arena");
        assertEquals(1, list.getAdapter().getCount());
        EditText field = (EditText) destination.findViewById(R.id.etxt_searchField);
        // An ACTION_UP touch at x = width - 1, the field's right edge, must clear both the text
        // and the result list.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth() - 1, 5, 0));
        assertEquals("", field.getText().toString());
        assertEquals(0, list.getAdapter().getCount());

        // For this multi-word query the first result is the station, whose latitude is checked
        // against AT's 53.7950 to within 0.001.
        search(destination, "railway station leeds");
        list.performItemClick(null, 0, 0);
        Intent booking = AppRunner.nextIntent(destination);
        assertEquals(BookingActivity.class.getName(), booking.getComponent().getClassName());
        LocationDetails to = booking.getParcelableExtra("destination");
        assertEquals(53.795, to.latitude, 0.001);
        assertEquals(STATION, ((LocationDetails) booking.getParcelableExtra("location_item")).description);
        // The quote extras must have a positive minimum and a maximum that is not below it.
        assertTrue(booking.getDoubleExtra(DestinationActivity.EXTRA_MIN_PRICE, 0) > 0);
        assertTrue(booking.getDoubleExtra(DestinationActivity.EXTRA_MAX_PRICE, 0)
                >= booking.getDoubleExtra(DestinationActivity.EXTRA_MIN_PRICE, 0));
    }

    @Test
    public void aSearchWithNoResultShowsNoLocationAndTheNextSearchStillWorks() throws Exception {
        Activity home = signedInHome(STATION);
        ListView homeList = ((HomeActivity) home).getListView();
        homeList.performItemClick(null, 0, homeList.getAdapter().getItemId(0));
        ActivityController<DestinationActivity> controller = Robolectric.buildActivity(DestinationActivity.class,
                AppRunner.nextIntent(home)).setup();
        DestinationActivity destination = controller.get();

        // The successful search leaves one row. The failing search that follows must open the
        // error screen with lb_no_location and keep that row.
        search(destination, "airport");
        search(destination, "nowhere at all");
        Intent error = shadowOf(destination).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(destination.getString(R.string.lb_no_location), error.getStringExtra("message"));
        assertEquals(1, destination.getListView().getAdapter().getCount());
        // After a pause and resume, a repeated search must start no further error screen and still
        // show its one result, so the failed search left nothing behind.
        controller.pause().resume();
        AppRunner.idle(100);
        search(destination, "airport");
        assertEquals(null, shadowOf(destination).getNextStartedActivity());
        assertEquals(1, destination.getListView().getAdapter().getCount());
    }

    /**
     * With book_with_destination and google_search off: Home opens the booking screen, which asks
     * the destination screen (server search) for the destination and the prices of its passengers.
     */
    @Test
    @Config(shadows = Flags.class)
    public void bookingScreenGetsTheDestinationAndItsPricesBack() throws Exception {
        // These values are read through the Flags shadow declared in this test's @Config.
        Flags.set(R.string.book_with_destination, "false");
        Flags.set(R.string.prepay_enabled, "false");
        Flags.set(R.string.google_search, "false");
        Activity home = signedInHome(STATION);
        ListView homeList = ((HomeActivity) home).getListView();
        homeList.performItemClick(null, 0, homeList.getAdapter().getItemId(0));
        BookingActivity booking = (BookingActivity) AppRunner.next(home);
        booking.findViewById(R.id.fareEstimateButton).performClick();
        Intent request = AppRunner.nextIntent(booking);
        LocationDetails pickup = request.getParcelableExtra("pickupLocation");
        // The passenger count is raised to five in the request before the destination screen is
        // built from it, so the screen's quote matches quoteFor5.
        pickup.numberOfPassengers = 5;
        request.putExtra("pickupLocation", pickup);
        DestinationActivity destination = Robolectric.buildActivity(DestinationActivity.class, request).setup().get();

        // An empty query is reported with lb_no_location as well.
        search(destination, "");
        assertEquals(destination.getString(R.string.lb_no_location), AppRunner.nextIntent(destination).getStringExtra("message"));
        search(destination, "arena");
        assertEquals(1, destination.getListView().getAdapter().getCount());
        destination.getListView().performItemClick(null, 0, 0);
        // Choosing a place fetches a quote before the screen finishes, so the test waits up to 50
        // steps of 100 ms for isFinishing.
        for (int i = 0; i < 50 && !destination.isFinishing(); i++) {
            AppRunner.idle(100);
        }
        assertEquals(999, shadowOf(destination).getResultCode());
        Intent result = shadowOf(destination).getResultIntent();
        assertEquals(ARENA, ((LocationDetails) result.getParcelableExtra("destination")).description);
        // The minimum price must equal the first minimumPrice of a direct five-passenger quote
        // between the same coordinates, to within 0.001.
        assertEquals(quoteFor5(STATION, ARENA), result.getDoubleExtra(DestinationActivity.EXTRA_MIN_PRICE, 0), 0.001);
        // Delivers the result to the booking screen under the same request and code. The fare text
        // must then contain a number with two decimals, such as 12.50, to match .*\d\.\d\d.*.
        shadowOf(booking).receiveResult(request, 999, result);
        String fare = ((TextView) booking.findViewById(R.id.txt_fare)).getText().toString();
        assertTrue(fare, fare.matches(".*\\d\\.\\d\\d.*"));
    }

    /** A device without Play services has no Places client; the screen still runs and searches the server. */
    @Test
    @Config(shadows = {Flags.class, NoPlayServices.class}, instrumentedPackages = "com.google.android.gms.common")
    public void withoutPlayServicesTheServerSearchStillWorks() throws Exception {
        // Keeping google_search off makes the screen use the server search only. The intent is
        // built by hand rather than through Home.
        Flags.set(R.string.google_search, "false");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DestinationActivity.class)
                .putExtra("pickupLocation", AppRunner.place(STATION, AT.get(STATION)[0], AT.get(STATION)[1]));
        ActivityController<DestinationActivity> controller = Robolectric.buildActivity(DestinationActivity.class, intent).setup();
        search(controller.get(), "arena");
        assertEquals(1, controller.get().getListView().getAdapter().getCount());
        // Taking the screen through pause, resume, pause and stop checks that none of these
        // callbacks throw when no Places client exists.
        controller.pause().resume().pause().stop();
    }

    @Implements(GoogleApiAvailability.class)
    public static class NoPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** The server's first price between the two places for five passengers. */
    private static double quoteFor5(String from, String to) throws Exception {
        // Posts both places' coordinates from AT with five passengers and returns minimumPrice
        // from the first entry of the prices array. An empty array makes getJSONObject(0) throw.
        HashMap<String, String> params = new HashMap<>();
        params.put("pickupLatitude", String.valueOf(AT.get(from)[0]));
        params.put("pickupLongitude", String.valueOf(AT.get(from)[1]));
        params.put("destLatitude", String.valueOf(AT.get(to)[0]));
        params.put("destLongitude", String.valueOf(AT.get(to)[1]));
        params.put("numberOfPassengers", "5");
        String reply = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", params);
        return new JSONObject(reply).getJSONArray("prices").getJSONObject(0).getDouble("minimumPrice");
    }

    private static Activity signedInHome(String... places) throws Exception {
        AppRunner.signIn("07700900601", "Ann Home", "ann@example.com");
        // Each place becomes an object with description, latitude and longitude taken from AT, the
        // shape updateLocationsFromJson reads.
        JSONArray stored = new JSONArray();
        for (String place : places) {
            stored.put(new JSONObject().put("description", place).put("latitude", AT.get(place)[0])
                    .put("longitude", AT.get(place)[1]));
        }
        // The places are stored before Home is launched, so its list shows them from the start.
        AmberDataHelper.updateLocationsFromJson(stored);
        Activity home = AppRunner.next(AppRunner.launch());
        // The launch must land on Home, which shows that signing in took effect.
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    /** Types the text into the screen's search field and presses Enter, then waits for the search. */
    private static void search(Activity activity, String text) {
        EditText field = (EditText) activity.findViewById(R.id.etxt_searchField);
        field.setText(text);
        // Only the ACTION_DOWN of Enter is sent, so the field must act on the key-down event.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Always idles 50 × 100 ms = 5 s, even when the search completes sooner.
        for (int i = 0; i < 50; i++) {
            AppRunner.idle(100);
        }
    }
}
