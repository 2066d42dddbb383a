package uk.co.beldanor.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.beldanor.lib.activities.BookingActivity;
import uk.co.beldanor.lib.activities.DestinationActivity;
import uk.co.beldanor.lib.activities.SplashActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.view.drawer.DrawerMenuItem;

/**
 * Runs the app as Android would inside Robolectric: starts the launcher activity, lets the main
 * looper and the background tasks run, and follows each screen that the showing one starts.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /** Starts the launcher activity, the user having granted the permissions that the app asks for. */
    public static Activity launch() {
        TestServer.get();
        grantPermissions();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** The user grants the permissions that the app asks for. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Makes this device a signed-in user, as registering and confirming the code do: the server
     * knows the user by this device's uuid, and Settings holds the details. Card onboarding is done.
     */
    public static void signIn(String telephone, String name, String email) throws Exception {
        TestServer.get();
        Settings settings = AmberApp.getSettings();
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", telephone);
        params.put("name", name);
        params.put("email", email);
        params.put("taxiCompanyId", settings.getTaxiCompanyId());
        params.put("uuid", settings.obtainUuid());
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/register", params);
        params.clear();
        params.put("telephone", telephone);
        params.put("registrationCode", TestServer.codeFor(telephone));
        params.put("uuid", settings.obtainUuid());
        ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/registercodev1", params);
        settings.setPhoneNumber(telephone);
        settings.setUserName(name);
        settings.setUserMail(email);
        settings.setSignedIn(true);
        settings.setWaitingForCode(false);
        settings.setCardFirstLaunch(false);
    }

    /** Runs the main looper until {@code from} starts another screen, then brings that one up. */
    public static Activity next(Activity from) {
        Intent intent = nextIntent(from);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Intent nextIntent(Activity from) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle(100);
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
    }

    /**
     * Lets the background tasks (AsyncTasks, which run on real threads) finish, then runs what
     * they and the screens posted, moving the clock {@code millis} on.
     */
    public static void idle(long millis) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Writes a picture of the activity's window to target/screens/NAME.png. */
    public static void picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Chooses the drawer entry with this id on a screen that has the drawer, and brings up the screen it opens. */
    public static Activity openFromDrawer(Activity screen, int entryId) {
        ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((DrawerMenuItem) drawer.getItemAtPosition(i)).getId() == entryId) {
                drawer.performItemClick(null, i, i);
                return next(screen);
            }
        }
        throw new AssertionError("No drawer entry " + entryId);
    }

    /**
     * Runs the loopers 100 ms at a time until the condition holds; fails once 15 s and 150 rounds
     * have both gone by without it.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            for (int round = 0; !condition.call(); round++) {
                if (round >= 150 && System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting");
                }
                idle(100);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A place as the app keeps one: its address and where it is. */
    public static LocationDetails place(String description, double latitude, double longitude) {
        LocationDetails place = new LocationDetails();
        place.description = description;
        place.latitude = latitude;
        place.longitude = longitude;
        return place;
    }

    /** The booking screen's intent as the destination screen builds it: Leeds station to Kirkgate Market at this fare. */
    public static Intent bookingFromStationToKirkgate(Context from, double fare) {
        return new Intent(from, BookingActivity.class)
                .putExtra(DestinationActivity.EXTRA_MIN_PRICE, fare)
                .putExtra(DestinationActivity.EXTRA_MAX_PRICE, fare)
                .putExtra("destination", place("Kirkgate Market, Vicar Lane, Leeds LS2 7HY", 53.7974, -1.5402))
                .putExtra("location_item", place("Leeds Railway Station, New Station Street, Leeds LS1 4DY", 53.795, -1.5474));
    }
}
