/*
 * Checks the Application's start-up twice. The first test uses the instance Robolectric created
 * and runs onCreate on, and asserts the singleton, the settings, the default Realm and the SQLite
 * tables. The second builds an AmberApp by hand and expects its onCreate to refuse an invalid
 * combination of flags.
 */
package uk.co.beldanor.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import uk.co.beldanor.lib.Flags;
import uk.co.beldanor.lib.R;

import uk.co.beldanor.lib.db.DataBaseHelper;

/** The Application starts as Android starts it: schema in place, Realm configured, flags accepted. */
@RunWith(RobolectricTestRunner.class)
public class AmberAppTest {

    @Test
    public void onCreateSetsUpDatabaseRealmAndSettings() {
        // Robolectric's application is the instance AmberApp exposes, so onCreate ran before the
        // test body.
        assertSame(RuntimeEnvironment.getApplication(), AmberApp.getInstance());
        assertNotNull(AmberApp.getSettings());
        assertNotNull(Realm.getDefaultInstance());

        SQLiteDatabase db = DataBaseHelper.getDB();
        // Each table must appear in sqlite_master; the table name is the assertion message, so a
        // failure says which table is missing.
        for (String table : new String[] {"location", "history", "active_booking", "message_history", "vehicleType"}) {
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[] {table});
            assertTrue(table, cursor.moveToFirst());
            cursor.close();
        }
    }

    /** Prepay takes its totals from the fare estimate of a booked destination: both must be on. */
    @Test
    @Config(shadows = Flags.class)
    public void prepayWithoutTheFareEstimateStopsStartUp() {
        // Only fare_estimate is switched off; the expected message names prepay_enabled, so prepay
        // is on in these flags.
        Flags.set(R.string.fare_estimate, "false");
        // A plain AmberApp: the test Application would clear the flags before starting.
        AmberApp app = new AmberApp();
        // attachBaseContext is protected on ContextWrapper, so reflection gives the new app its
        // base context before onCreate runs.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        AssertionError refused = null;
        // The AssertionError is caught instead of declared as expected, so that its exact message
        // can be compared below.
        try {
            app.onCreate();
        } catch (AssertionError e) {
            refused = e;
        }
        assertNotNull(refused);
        assertEquals("'book_with_destination' and 'fare_estimate' must also also be enabled if 'prepay_enabled' is enabled",
                refused.getMessage());
    }
}
