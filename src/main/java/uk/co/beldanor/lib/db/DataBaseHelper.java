/*
 * Lazily builds one SQLiteOpenHelper for the app database and hands out its writable database
 * through getDB. On a fresh install it runs every statement in the DDL string array resource. On
 * an upgrade it walks each version step from oldVersion + 1 to newVersion and runs that step's
 * statement array resource; step 6 instead creates and fills active_booking in code. A step with
 * no case drops every user table, recreates the schema from DDL and stops. The application
 * instance must exist before the first getDB call, because the constructor and script loading use
 * it as context and resource source.
 */
package uk.co.beldanor.lib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.AmberLog;

public class DataBaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_LOCATIONS = "location";
    public static final String TABLE_MESSAGE_HISTORY = "message_history";
    public static final String TABLE_CARDS = "cards";
    public static final String TABLE_VEHICLE_TYPE = "vehicleType";
    public static final String TABLE_ACTIVE_BOOKING = "active_booking";


    /**
     * The name of the database file on the file system
     */
    public static final String DATABASE_NAME = "amber.sqlite";
    /**
     * The version of the database that this class understands.
     */
    private static final int DATABASE_VERSION = 26;

    /**
     * SQL create booking
     */
    static final String CREATE_ACTIVE_BOOKING_SQL = "CREATE TABLE IF NOT EXISTS active_booking " +
            " (    \"_id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
            "    \"id_history\" INTEGER NOT NULL,\n" +
            "    \"bookingTime\" TEXT);";

    /**
     * SQL fill table Active booking
     */
    static final String FILL_ACTIVE_BOOKING_SQL = "INSERT INTO active_booking (id_history, bookingTime ) " +
            "SELECT _id, bookingTime FROM history t " +
            "WHERE t.isCanceled=0 AND t.bookingTime >=";

    private static final String TAG = "DataBase";

    /**
     * Volatile is what makes the double-checked locking in getDB work: another thread never sees a
     * reference to a helper whose construction is not yet visible.
     */
    private static volatile DataBaseHelper sInstance = null;


    /**
     * Passes a null cursor factory and version 26. SQLiteOpenHelper opens the file lazily, so
     * onCreate or onUpgrade runs on the first getWritableDatabase call, not here.
     */
    private DataBaseHelper() {
        super(AmberApp.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The outer null check skips the lock once the helper exists. The inner check stops two
     * threads that both saw null from each building a helper. Every call goes through
     * getWritableDatabase, which opens, creates or upgrades the file the first time and returns
     * the open database after that.
     */
    public static SQLiteDatabase getDB() {
        if (sInstance == null) {
            synchronized (DataBaseHelper.class) {
                if (sInstance == null) {
                    sInstance = new DataBaseHelper();
                }
            }
        }

        return sInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Runs only when the database file does not exist yet and the version is stamped straight
        // to 26 with no upgrade steps run, so the DDL array has to describe the complete current
        // schema.
        createTables(db);
    }

    private void createTables(final SQLiteDatabase db) {
        // Each array item is executed as one statement, in array order, so each item must hold a
        // single SQL statement.
        String[] items = AmberApp.getInstance().getResources().getStringArray(R.array.DDL);
        for (String ddl : items) {
            db.execSQL(ddl);
        }
    }

    private void deleteTables(final SQLiteDatabase db) {
        // Selects the name of every table in sqlite_master except sqlite_sequence, which holds
        // AUTOINCREMENT counters, and android_metadata, which Android keeps for locale. Those two
        // survive the wipe, and views are never selected because type must be table.
        Cursor cursor = db.query(
                "sqlite_master"
                , new String[]{"name"}
                , "type = ?" +
                        " AND NOT name = ?" +
                        " AND NOT name = ?"
                , new String[]{"table", "sqlite_sequence", "android_metadata"}
                , null
                , null
                , null);
        while (cursor.moveToNext()) {
            AmberLog.i(TAG, "Deleted Table: " + cursor.getString(0));
            // Dropping a table also removes its indexes and triggers, so createTables can rebuild
            // them without name clashes.
            db.execSQL("DROP TABLE " + cursor.getString(0));
        }
        cursor.close();
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction. If any step throws, every step in this run
     * rolls back and the stored version stays at oldVersion.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.i(TAG, "Upgrading database from " + oldVersion + " to " + newVersion + " version");

        /*
         * we have to run every change for each update
		 */
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            // Each step runs once and in ascending order, applying to the schema the previous step
            // left. For example, upgrading from 20 to 26 runs cases 21, 22, 23, 24, 25 and 26.
            // Raising DATABASE_VERSION without adding a case sends the new step to default, which
            // erases all data.
            switch (i) {
                case 2: {
                    Log.i(TAG, "Executing script for upgrading DB to version 2");
                    runSqlScript(db, R.array.upgrade_2);
                    break;
                }
                case 3: {
                    Log.i(TAG, "Executing script for upgrading DB to version 3");
                    runSqlScript(db, R.array.upgrade_3);
                    break;
                }
                case 4: {
                    Log.i(TAG, "Executing script for upgrading DB to version 4");
                    runSqlScript(db, R.array.upgrade_4);
                    break;
                }
                case 5: {
                    Log.i(TAG, "Executing script for upgrading DB to version 5");
                    runSqlScript(db, R.array.upgrade_5);
                    break;
                }
                case 6: {
                    Log.i(TAG, "Executing script for upgrading DB to version 6");

                    //creating of new table
                    db.execSQL(CREATE_ACTIVE_BOOKING_SQL);

                    //filling of table by data
                    Calendar curTime = Calendar.getInstance();
                    // Cutoff for copying bookings. For example, if the interval constant were 30
                    // and now is T milliseconds, bookings with bookingTime at or after T -
                    // 1,800,000 are copied into active_booking.
                    curTime.add(Calendar.MINUTE, -Booking.AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);
                    // The cutoff is a long, so only its decimal digits are appended after the
                    // trailing ">=" of the fill statement.
                    String sql = FILL_ACTIVE_BOOKING_SQL + String.valueOf(curTime.getTimeInMillis());
                    db.execSQL(sql);

                    break;
                }
                case 7: {
                    Log.i(TAG, "Executing script for upgrading DB to version 7");
                    runSqlScript(db, R.array.upgrade_7);
                    break;
                }
                case 8: {
                    Log.i(TAG, "Executing script for upgrading DB to version 8");
                    runSqlScript(db, R.array.upgrade_8);
                    break;
                }
                case 9: {
                    Log.i(TAG, "Executing script for upgrading DB to version 9");
                    runSqlScript(db, R.array.upgrade_9);
                    break;
                }
                case 10: {
                    Log.i(TAG, "Executing script for upgrading DB to version 10");
                    runSqlScript(db, R.array.upgrade_10);
                    break;
                }
                case 11: {
                    Log.i(TAG, "Executing script for upgrading DB to version 11");
                    runSqlScript(db, R.array.upgrade_11);
                    break;
                }
                case 12: {
                    Log.i(TAG, "Executing script for upgrading DB to version 12");
                    runSqlScript(db, R.array.upgrade_12);
                    break;
                }
                case 13: {
                    Log.i(TAG, "Executing script for upgrading DB to version 13");
                    runSqlScript(db, R.array.upgrade_13);
                    break;
                }
                case 14: {
                    Log.i(TAG, "Executing script for upgrading DB to version 14");
                    runSqlScript(db, R.array.upgrade_14);
                    break;
                }
                case 15: {
                    Log.i(TAG, "Executing script for upgrading DB to version 15");
                    runSqlScript(db, R.array.upgrade_15);
                    break;
                }
                case 16: {
                    Log.i(TAG, "Executing script for upgrading DB to version 16");
                    runSqlScript(db, R.array.upgrade_16);
                    break;
                }
                case 17: {
                    Log.i(TAG, "Executing script for upgrading DB to version 17");
                    runSqlScript(db, R.array.upgrade_17);
                    break;
                }
                case 18: {
                    Log.i(TAG, "Executing script for upgrading DB to version 18");
                    runSqlScript(db, R.array.upgrade_18);
                    break;
                }
                case 19: {
                    Log.i(TAG, "Executing script for upgrading DB to version 19");
                    runSqlScript(db, R.array.upgrade_19);
                    break;
                }
                case 20: {
                    Log.i(TAG, "Executing script for upgrading DB to version 20");
                    runSqlScript(db, R.array.upgrade_20);
                    break;
                }

                case 21: {
                    Log.i(TAG, "Executing script for upgrading DB to version 21");
                    runSqlScript(db, R.array.upgrade_21);
                    break;
                }

                case 22: {
                    Log.i(TAG, "Executing script for upgrading DB to version 22");
                    runSqlScript(db, R.array.upgrade_22);
                    break;
                }

                // Step 23 only logs and changes nothing. The case is still needed so that step 23
                // does not fall into default and wipe the database.
                case 23: {
                    Log.i(TAG, "Executing script for upgrading DB to version 23");
                    break;
                }
                case 24: {
                    Log.i(TAG, "Executing script to create vehicle_type table");
                    runSqlScript(db, R.array.upgrade_24);
                    break;
                }
                case 25: {
                    Log.i(TAG, "Executing script to add vehicle_type to history table");
                    runSqlScript(db, R.array.upgrade_25);
                    break;
                }
                case 26: {
                    Log.i(TAG, "Executing script to add title and action to push_history");
                    runSqlScript(db, R.array.upgrade_26);
                    break;
                }
                // Reached only for a step with no case. The loop starts at oldVersion + 1, and
                // onCreate handles version 0, so in practice this means a step above 26.
                // Rebuilding from DDL already yields the latest schema, so return skips any later
                // steps.
                default:
                    Log.i(TAG, "Upgrading DB to default state");
                    deleteTables(db);
                    createTables(db);
                    return;
            }
        }
    }

    /**
     * Same loop as createTables but for any string array resource id. An exception from execSQL
     * stops the remaining statements and propagates out of onUpgrade.
     */
    private void runSqlScript(final SQLiteDatabase db, int idScript) {
        String[] items = AmberApp.getInstance().getResources().getStringArray(idScript);
        for (String ddl : items) {
            db.execSQL(ddl);
        }
    }
}
