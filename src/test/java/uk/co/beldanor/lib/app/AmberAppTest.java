package uk.co.beldanor.lib.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.beldanor.lib.db.DataBaseHelper;

/** The Application starts as Android starts it: schema in place, Realm configured, flags accepted. */
@RunWith(RobolectricTestRunner.class)
public class AmberAppTest {

    @Test
    public void onCreateSetsUpDatabaseRealmAndSettings() {
        assertSame(RuntimeEnvironment.getApplication(), AmberApp.getInstance());
        assertNotNull(AmberApp.getSettings());
        assertNotNull(Realm.getDefaultInstance());

        SQLiteDatabase db = DataBaseHelper.getDB();
        for (String table : new String[] {"location", "history", "active_booking", "message_history", "vehicleType"}) {
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[] {table});
            assertTrue(table, cursor.moveToFirst());
            cursor.close();
        }
    }
}
