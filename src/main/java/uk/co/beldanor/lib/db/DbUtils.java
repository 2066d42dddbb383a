package uk.co.beldanor.lib.db;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by column name. A missing column throws
 * IllegalArgumentException.
 */
public class DbUtils {

    /**
     * An INTEGER value comes back as its decimal text.
     */
    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Only 1 counts as true.
     */
    public static boolean getBoolean(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) == 1;
    }
}
