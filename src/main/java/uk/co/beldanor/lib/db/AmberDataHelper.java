/*
 * Static helpers over the SQLite database from DataBaseHelper.getDB(), reading and writing saved
 * locations, booking history, active bookings, notification messages, cards and vehicle types.
 * Locations carry a usage count: getMinCounter finds the count just below the MAX_ROWS most used
 * rows, tryCleanDB deletes below it, and new rows start one above it. Inserting a booking also
 * adds an active_booking row, and cancel, complete and delete remove it, each change sending
 * ACTION_ACTIVE_BOOKING_CHANGED through LocalBroadcastManager. Single-row readers close their
 * cursor and return null when nothing matches, while methods that return a Cursor leave closing it
 * to the caller.
 */
package uk.co.beldanor.lib.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.db.entities.NotificationMessage;
import uk.co.beldanor.lib.db.entities.VehicleType;
import uk.co.beldanor.lib.gcm.PushAction;

public class AmberDataHelper {

    /**
     * Number of highest-count locations getMinCounter skips before reading the threshold count
     * used by tryCleanDB and getNewCounter.
     */
    public static final int MAX_ROWS = 5;
    public static final String TAG = "AmberDataHelper";
    /**
     * Local broadcast action sent after every addActiveBooking and deleteActiveBooking call, even
     * when no row actually changed.
     */
    public static final String ACTION_ACTIVE_BOOKING_CHANGED = "uk.co.beldanor.lib.active_booking_changed";



    /**
     * Afterwards pPlace._id holds the location row id, which insertBookingItem stores as
     * id_location. An existing row gets its count raised by one; a new row gets its count from
     * getNewCounter.
     */
    public static void addOrUpdateLocation(LocationDetails pPlace) {
        // Updating first lets an already stored place be reused, so the insert only runs when the
        // match query finds nothing.
        if (!tryUpdateLocation(pPlace)) {
            insertNewLocation(pPlace);
        }
    }

    /**
     * Copies one location row into a new LocationDetails, or returns null when the id is absent;
     * houseRequired is true only for a stored 1.
     */
    public static LocationDetails getPlaceFromDatabase(long id) {
        LocationDetails place = new LocationDetails();

        SQLiteDatabase db = DataBaseHelper.getDB();
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor c = db.query("location", null, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            place._id = c.getLong(c.getColumnIndex("_id"));
            place.bookPickupId = c.getLong(c.getColumnIndex("bookPickupId"));
            place.bookPostCodeTaxiCompanyId = c.getLong(c.getColumnIndex("bookPostCodeTaxiCompanyId"));
            place.teleAtlasId = c.getLong(c.getColumnIndex("teleAtlasId"));
            place.house = c.getString(c.getColumnIndex("house"));
            place.description = c.getString(c.getColumnIndex("description"));
            place.count = c.getInt(c.getColumnIndex("count"));
            place.lastUsed = c.getString(c.getColumnIndex("lastUsed"));
            place.latitude = c.getDouble(c.getColumnIndex("latitude"));
            place.longitude = c.getDouble(c.getColumnIndex("longitude"));
            place.houseRequired = c.getInt(c.getColumnIndex("houseRequired")) == 1;
        } else { //Not found
            place = null;
        }
        c.close();

        return place;
    }

    /**
     * Returns every location whose latitude and longitude both equal 0, which
     * updateLocationCoordinates can later fill in; the caller must close the cursor.
     */
    public static Cursor getOldLocations() {

        String selection = "latitude = ? AND longitude = ?";
        String[] selectionArgs = {"0", "0"};
        Cursor c = DataBaseHelper.getDB().query("location", null, selection, selectionArgs, null, null, null);

        return c;

    }


    /**
     * Returns the number of rows deleted, 0 when no location has that id.
     */
    public static int deleteLocationFromDataBase(long _id) {
        return DataBaseHelper.getDB().delete("location", "_id = ?", new String[]{String.valueOf(_id)});
    }

    /**
     * Returns the number of rows deleted, 0 when no card has that id.
     */
    public static int deleteCardFromDataBase(long _id) {
        return DataBaseHelper.getDB().delete("cards", "_id = ?", new String[]{String.valueOf(_id)});
    }

    /**
     * Example: counts 9, 8, 7, 6, 5, 4, 3 give a threshold of 4 from the sixth row, so only the
     * row with 3 is deleted and ties at 4 survive. With MAX_ROWS rows or fewer the threshold is 0
     * and nothing with a non-negative count is removed.
     */
    public static int tryCleanDB() {
        long minCount = getMinCounter();
        return DataBaseHelper.getDB().delete("location", "count < ?", new String[]{String.valueOf(minCount)});
    }

    /**
     * An empty array leaves the table untouched; otherwise every location is deleted first and
     * each entry is inserted afresh, and an entry that fails to parse is skipped while the loop
     * goes on.
     */
    public static void updateLocationsFromJson(JSONArray jsonLocations) {
        if (jsonLocations.length() != 0) {
            // Removing all rows also drops the ids that history.id_location points at, so older
            // bookings stop matching the inner join in getActiveBookings.
            forceCleanDataBase();

            for (int i = 0; i < jsonLocations.length(); i++) {
                try {
                    saveLocation(jsonLocations.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stamps received_time with the current epoch millis, inserts the row and returns the same
     * object with its new row id set.
     */
    public static NotificationMessage insertMessage(NotificationMessage msg) {

        ContentValues cv = new ContentValues();
        cv.put("car", msg.getCar());
        cv.put("number_plate_label", msg.getNumberPlate());
        cv.put("message", msg.getMessage());
        cv.put("amount", msg.getAmount());
        cv.put("cardId", msg.getCardId());
        cv.put("received_time", Calendar.getInstance().getTimeInMillis());
        cv.put("title", msg.getTitle());
        cv.put("booking_reference", msg.getBookingReference());


        Integer pushAction;
        // A null type or action lands in the catch and falls back to SHOW_MESSAGE; the stored
        // value is an enum ordinal, so reordering PushAction changes the meaning of rows already
        // saved.
        try {
            pushAction = msg.getType().getAction().ordinal();
        } catch (NullPointerException e) {
            pushAction = PushAction.SHOW_MESSAGE.ordinal();
        }
        cv.put("pushAction", pushAction);

        long id = DataBaseHelper.getDB().insert("message_history", null, cv);
        msg.setDbId(id);

        Timber.tag(TAG).i("Inserted NotificationMessage: " + msg);

        return msg;
    }

    /**
     * Sets is_read on the row with that _id and returns how many rows changed, 0 or 1.
     */
    public static long updateMessageAsRead(long dbId) {
        int amount = 0;
        ContentValues cv = new ContentValues();
        cv.put("is_read", true);
        amount = DataBaseHelper.getDB().update("message_history", cv, "_id = ?", new String[]{String.valueOf(dbId)});

        Timber.tag(TAG).i(amount + " NotificationMessages were updated to read.");
        return amount;
    }

    /**
     * Returns how many rows were deleted, 0 when the id is not stored.
     */
    public static long deleteMessage(long dbId) {
        int amount = 0;

        amount = DataBaseHelper.getDB().delete("message_history", "_id = ?", new String[]{String.valueOf(dbId)});

        Timber.tag(TAG).i(amount + " NotificationMessages were deleted.");

        return amount;
    }

    /**
     * locationDetails._id must already hold the location row id, normally set by
     * addOrUpdateLocation, because it is stored as id_location. Coordinates are stored as strings
     * and total goes into fareEstimate. The new row id is written back to bookingItem._id and then
     * registered as an active booking, which also broadcasts.
     */
    public static void insertBookingItem(Booking bookingItem, LocationDetails locationDetails) {
        ContentValues cv = new ContentValues();
        cv.put("address", bookingItem.address);
        cv.put("postCode", bookingItem.postCode);
        cv.put("reference", bookingItem.reference);
        cv.put("bookCustomerReference", bookingItem.bookCustomerReference);
        cv.put("bookingTime", bookingItem.bookingTime);
        cv.put("vehicleRegistration", bookingItem.vehicleRegistration);
        cv.put("isCanceled", bookingItem.isCanceled);
        cv.put("numberOfPassengers", bookingItem.numberOfPassengers);
        cv.put("pickupLatitude", String.valueOf(bookingItem.pickupLatitude));
        cv.put("pickupLongitude", String.valueOf(bookingItem.pickupLongitude));
        cv.put("destinationLatitude", String.valueOf(bookingItem.destinationLatitude));
        cv.put("destinationLongitude", String.valueOf(bookingItem.destinationLongitude));
        cv.put("paymentType", bookingItem.paymentType);
        cv.put("cardId", bookingItem.cardId);
        cv.put("id_location", locationDetails._id);
        cv.put("destinationAddress", bookingItem.destinationAddress);
        cv.put("destinationPostcode", bookingItem.destinationPostcode);
        cv.put("fareEstimate", bookingItem.total);
        cv.put("vehicleTypeName", bookingItem.vehicleTypeName);
        cv.put("isComplete", bookingItem.isComplete);

        bookingItem._id = DataBaseHelper.getDB().insert("history", null, cv);
        Timber.tag(TAG).i("Inserted Booking: " + bookingItem.toString());

        addActiveBooking(bookingItem._id, bookingItem.bookingTime);

    }

    /**
     * Returns the number of history rows deleted; deleteActiveBooking also prunes expired active
     * entries and broadcasts whether or not a row existed.
     */
    public static long deleteBookingFromHistory(long id) {
        long amount = DataBaseHelper.getDB().delete("history", "_id = ?", new String[]{String.valueOf(id)});
        deleteActiveBooking(id);
        return amount;
    }


    /**
     * Coordinates stored as strings are read back with getDouble, relying on SQLite's conversion.
     * fareEstimate fills total, and null is returned when no row matches.
     */
    public static Booking getBookingFromDataBase(long id) {

        Booking b = new Booking();

        SQLiteDatabase db = DataBaseHelper.getDB();
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor c = db.query("history", null, selection, selectionArgs, null, null, null);


        if (c.moveToFirst()) {
            b._id = c.getLong(c.getColumnIndex("_id"));
            b.address = c.getString(c.getColumnIndex("address"));
            b.postCode = c.getString(c.getColumnIndex("postCode"));
            b.bookCustomerReference = c.getString(c.getColumnIndex("bookCustomerReference"));
            b.reference = c.getString(c.getColumnIndex("reference"));
            b.bookingTime = c.getLong(c.getColumnIndex("bookingTime"));
            b.vehicleRegistration = c.getString(c.getColumnIndex("vehicleRegistration"));
            b.isCanceled = c.getInt(c.getColumnIndex("isCanceled")) == 1;
            b.numberOfPassengers = c.getInt(c.getColumnIndex("numberOfPassengers"));
            b.pickupLatitude = c.getDouble(c.getColumnIndex("pickupLatitude"));
            b.pickupLongitude = c.getDouble(c.getColumnIndex("pickupLongitude"));
            b.destinationLatitude = c.getDouble(c.getColumnIndex("destinationLatitude"));
            b.destinationLongitude = c.getDouble(c.getColumnIndex("destinationLongitude"));
            b.paymentType = c.getInt(c.getColumnIndex("paymentType"));
            b.cardId = c.getInt(c.getColumnIndex("cardId"));
            b.destinationAddress = c.getString(c.getColumnIndex("destinationAddress"));
            b.destinationPostcode = c.getString(c.getColumnIndex("destinationPostcode"));
            b.total = c.getString(c.getColumnIndex("fareEstimate"));
            b.vehicleTypeName = c.getString(c.getColumnIndex("vehicleTypeName"));
            b.isComplete = c.getInt(c.getColumnIndex("isComplete")) == 1;
        } else { //Not found
            b = null;
        }
        c.close();

        return b;
    }

    /**
     * Null or blank references are ignored. Every history row with the reference is flagged, but
     * only the first matching row's _id is removed from active_booking.
     */
    public static void markBookingCanceled(String bookingReference) {
        if (bookingReference != null && !bookingReference.trim().isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put("isCanceled", true);
            DataBaseHelper.getDB().update("history", cv, "reference = ?", new String[]{bookingReference});

            String selection = "reference = ?";
            Cursor cursor = DataBaseHelper.getDB().query("history", null, selection, new String[]{bookingReference}, null, null, null);
            if(cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                deleteActiveBooking(id);
            }
            cursor.close();
        }
    }
    /**
     * Same steps as markBookingCanceled(String), setting isComplete instead of isCanceled.
     */
    public static void markBookingComplete(String bookingReference) {
        if (bookingReference != null && !bookingReference.trim().isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put("isComplete", true);
            DataBaseHelper.getDB().update("history", cv, "reference = ?", new String[]{bookingReference});

            String selection = "reference = ?";
            Cursor cursor = DataBaseHelper.getDB().query("history", null, selection, new String[]{bookingReference}, null, null, null);
            if(cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                deleteActiveBooking(id);
            }
            cursor.close();

        }
    }


    /**
     * Flags the row by its _id and drops its active entry, which also broadcasts.
     */
    public static void markBookingCanceled(long bookingId) {
        ContentValues cv = new ContentValues();
        cv.put("isCanceled", true);
        DataBaseHelper.getDB().update("history", cv, "_id = ?", new String[]{String.valueOf(bookingId)});
        deleteActiveBooking(bookingId);
    }

    /**
     * Touches history only, so active_booking and listeners of the broadcast are not affected.
     */
    public static void updateBookingVehicleReg(long bookingId, String vehicleReg) {
        ContentValues cv = new ContentValues();
        cv.put("vehicleRegistration", vehicleReg);
        DataBaseHelper.getDB().update("history", cv, "_id = ?", new String[]{String.valueOf(bookingId)});
    }

    /**
     * Counts active_booking rows whose bookingTime, in epoch millis, is no older than
     * AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN minutes before now, including future bookings. Example:
     * with an interval of N minutes, a booking N+1 minutes ago is not counted. Expired rows stay
     * in the table until deleteActiveBooking prunes them.
     */
    public static int getActiveBookingAmount()
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -Booking.AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);

        String whereClause = "bookingTime >= ?";
        Timber.i(whereClause);

        Cursor cursor = DataBaseHelper.getDB().query("active_booking", null, whereClause, new String[]{String.valueOf(cal.getTimeInMillis())}, null, null, null);
        int amount = cursor.getCount();
        cursor.close();
        return amount;
    }

    /**
     * No duplicate check, so adding the same booking twice gives two rows and
     * getActiveBookingAmount counts it twice.
     */
    public static void addActiveBooking(long bookingId, long bookingTime) {
        ContentValues cv = new ContentValues();
        cv.put("id_history", bookingId);
        cv.put("bookingTime", bookingTime);
        DataBaseHelper.getDB().insert("active_booking", null, cv);
        LocalBroadcastManager.getInstance(AmberApp.getInstance()).sendBroadcast(new Intent(ACTION_ACTIVE_BOOKING_CHANGED));
    }

    /**
     * The first delete prunes every entry older than the live-time cutoff, whichever booking it
     * belongs to; the second removes the given booking's entries regardless of time.
     */
    public static void deleteActiveBooking(long bookingId) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -Booking.AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);
        DataBaseHelper.getDB().delete("active_booking", "bookingTime < ?", new String[]{String.valueOf(cal.getTimeInMillis())});
        DataBaseHelper.getDB().delete("active_booking", "id_history = ?", new String[]{String.valueOf(bookingId)});
        LocalBroadcastManager.getInstance(AmberApp.getInstance()).sendBroadcast(new Intent(ACTION_ACTIVE_BOOKING_CHANGED));
    }


    /**
     * Reads history joined to location rather than active_booking: non-canceled bookings from the
     * cutoff onward, ordered by bookingTime, with isComplete not filtered. A booking whose
     * location row is gone is left out by the inner join. The caller must close the cursor.
     */
    public static Cursor getActiveBookings() {

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -Booking.AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);

        String selectionArgs[] = new String[]{"0", String.valueOf(cal.getTimeInMillis())};
        String statement = "SELECT t2.bookPickupId, t1.reference, t1.vehicleRegistration,  t1.bookCustomerReference, "
                + "t1.address, t1.postCode, t2.bookPostCodeTaxiCompanyId, t2.teleAtlasId, t1.numberOfPassengers, "
                + "t1.pickupLatitude, t1.pickupLongitude, t1.destinationLatitude, t1.destinationLongitude, "
                + "t1.destinationAddress, t1.destinationPostcode, t1.fareEstimate "
                + "FROM history t1 INNER JOIN location t2 ON t1.id_location = t2._id "
                + "WHERE isCanceled = ? AND bookingTime >= ?"
                + "ORDER BY t1.bookingTime";
        Cursor c = DataBaseHelper.getDB().rawQuery(statement, selectionArgs);

        return c;
    }


    /**
     * Coordinates are written as strings, houseRequired is not written, and count comes from
     * getNewCounter; the new row id is returned and also set on pPlace._id.
     */
    private static long insertNewLocation(LocationDetails pPlace) {
        SQLiteDatabase db = DataBaseHelper.getDB();

        ContentValues cv = new ContentValues();
        cv.put("bookPickupId", pPlace.bookPickupId);
        cv.put("bookPostCodeTaxiCompanyId", pPlace.bookPostCodeTaxiCompanyId);
        cv.put("teleAtlasId", pPlace.teleAtlasId);
        cv.put("house", pPlace.house);
        cv.put("description", pPlace.description);
        cv.put("count", getNewCounter());
        cv.put("lastUsed", pPlace.lastUsed);
        cv.put("latitude", String.valueOf(pPlace.latitude));
        cv.put("longitude", String.valueOf(pPlace.longitude));

        pPlace._id = db.insert("location", null, cv);

        return pPlace._id;
    }

    /**
     * Example: counts 9, 8, 7, 6, 5, 2 give a threshold of 2, so the new row gets 3 and ranks just
     * above the rows tryCleanDB would delete next. With MAX_ROWS rows or fewer the result is 1.
     */
    private static long getNewCounter() {

        long newCount = getMinCounter();

        return ++newCount;
    }

    /**
     * Picks the match key from bookPickupId: negative matches company id plus house, zero matches
     * description, positive matches bookPickupId. Only the first match is used; its count goes up
     * by one, lastUsed is replaced and its _id copied into pPlace. Returns false when nothing
     * matches.
     */
    private static boolean tryUpdateLocation(LocationDetails pPlace) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        String selection;
        String[] selectionArgs;
        Cursor c;

        if (pPlace.bookPickupId < 0) {
            selection = "bookPostCodeTaxiCompanyId = ? AND house = ?";
            selectionArgs = new String[]{String.valueOf(pPlace.bookPostCodeTaxiCompanyId), pPlace.house};
            c = db.query("location", new String[]{"_id", "count"}, selection, selectionArgs, null, null, null);
        } else if (pPlace.bookPickupId == 0) {
            selection = "description = ?";
            selectionArgs = new String[]{pPlace.description};
            c = db.query("location", new String[]{"_id", "count"}, selection, selectionArgs, null, null, null);
        } else {
            selection = "bookPickupId = ?";
            selectionArgs = new String[]{String.valueOf(pPlace.bookPickupId)};
            c = db.query("location", new String[]{"_id", "count"}, selection, selectionArgs, null, null, null);
        }

        boolean result = true;
        try {
            if (c.moveToFirst()) {
                long id = c.getLong(0);
                int usageCounter = c.getInt(1);

                pPlace._id = id;
                ContentValues cv = new ContentValues();
                cv.put("lastUsed", pPlace.lastUsed);
                cv.put("count", ++usageCounter);

                db.update("location", cv, "_id = ?", new String[]{String.valueOf(id)});
            } else { //Not found
                result = false;
            }
        } finally {
            c.close();
        }

        return result;
    }




    /**
     * Stores the coordinates as doubles, unlike the string values written by insertNewLocation.
     */
    public static void updateLocationCoordinates(long locationId, double latitude, double longitude) {
        ContentValues cv = new ContentValues();
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);

        DataBaseHelper.getDB().update("location", cv, "_id = ?", new String[]{String.valueOf(locationId)});

    }


    /**
     * Walks all locations by count, highest first, and returns the count of the row after the
     * first MAX_ROWS, or 0 when there are no more rows than that. Equal counts make the chosen row
     * arbitrary, but its value is the same.
     */
    private static long getMinCounter() {
        SQLiteDatabase db = DataBaseHelper.getDB();

        long minCounter = 0;
        Cursor c = db.query("location", null, null, null, null, null, "count DESC");
        int i = 0;
        while (c.moveToNext()) { // Skip the MAX_ROWS most used locations and take the next count
            i++;

            if (i > MAX_ROWS) {
                minCounter = c.getLong(c.getColumnIndex("count"));
                break;
            }
        }
        c.close();

        return minCounter;
    }

    private static int forceCleanDataBase() {
        return DataBaseHelper.getDB().delete("location", null, null);
    }

    /**
     * Only latitude, longitude and description come from the JSON; other fields keep
     * LocationDetails defaults. A missing key throws JSONException, which updateLocationsFromJson
     * catches per entry.
     */
    private static void saveLocation(JSONObject jsonLocation) throws JSONException {
        LocationDetails place = new LocationDetails();
        place.latitude = jsonLocation.getDouble("latitude");
        place.longitude = jsonLocation.getDouble("longitude");
        place.description = jsonLocation.getString("description");
        insertNewLocation(place);
    }


    /**
     * serviceCharge is read from column serviceChargeType and serviceChargeType from column
     * serviceCharge; insertNewCard and updateCard write them the same crossed way, so values
     * round-trip unchanged. Returns null when the id is absent.
     */
    public static Card getCardFromDataBase(long id) {

        Card card = new Card();

        SQLiteDatabase db = DataBaseHelper.getDB();

        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor c = db.query("cards", null, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            card._id = c.getLong(c.getColumnIndex("_id"));
            card.cardLastfour = c.getString(c.getColumnIndex("cardLastfour"));
            card.cardToken = c.getString(c.getColumnIndex("cardToken"));
            card.endDate = c.getString(c.getColumnIndex("endDate"));
            card.cardType = c.getInt(c.getColumnIndex("cardType"));
            card.cardName = c.getString(c.getColumnIndex("cardName"));
            card.cardId = c.getString(c.getColumnIndex("cardId"));
            card.email = c.getString(c.getColumnIndex("email"));
            card.serviceCharge = c.getString(c.getColumnIndex("serviceChargeType"));
            card.serviceChargeType = c.getString(c.getColumnIndex("serviceCharge"));
        } else { //Not found
            card = null;
        }
        c.close();

        return card;
    }

    /**
     * lastUsedAt is not set here, so a new card stays NULL there until updateCard runs and sorts
     * last in getCardsLastUsed.
     */
    public static long insertNewCard(Card card) {
        SQLiteDatabase db = DataBaseHelper.getDB();

        ContentValues cv = new ContentValues();
        cv.put("cardLastfour", card.cardLastfour);
        cv.put("cardToken", card.cardToken);
        cv.put("endDate", card.endDate);
        cv.put("cardType", card.cardType);
        cv.put("cardName", card.cardName);
        cv.put("cardId", card.cardId);
        cv.put("email", card.email);
        cv.put("serviceChargeType", card.serviceCharge);
        cv.put("serviceCharge", card.serviceChargeType);

        card._id = db.insert("cards", null, cv);

        return card._id;
    }

    /**
     * Rewrites every field and stamps lastUsedAt with the current time; it returns the card's own
     * _id, not the number of rows changed.
     */
    public static long updateCard(Card card) {
        SQLiteDatabase db = DataBaseHelper.getDB();

        ContentValues cv = new ContentValues();
        cv.put("cardLastfour", card.cardLastfour);
        cv.put("cardToken", card.cardToken);
        cv.put("endDate", card.endDate);
        cv.put("cardType", card.cardType);
        cv.put("cardName", card.cardName);
        cv.put("cardId", card.cardId);
        cv.put("email", card.email);
        cv.put("serviceChargeType", card.serviceCharge);
        cv.put("serviceCharge", card.serviceChargeType);
        cv.put("lastUsedAt", getDateTime());
        db.update("cards", cv, "_id = ?", new String[]{String.valueOf(card._id)});

        return card._id;
    }

    /**
     * Returns every card in no set order; the caller must close the cursor.
     */
    public static Cursor getCards() {
        Cursor c = DataBaseHelper.getDB().query("cards", null, null, null, null, null, null);
        return c;
    }

    /**
     * The zero-padded timestamp text sorts in time order, so the most recent card comes first.
     * SQLite treats NULL as lower than any value, so cards never used fall to the end under the
     * descending sort.
     */
    public static Cursor getCardsLastUsed() {
        Cursor c = DataBaseHelper.getDB().query("cards", null, null, null, null, null, "lastUsedAt desc, (CASE WHEN lastUsedAt IS NULL THEN 1 ELSE 0 END) desc");
        return c;
    }

    /**
     * Formats the current time in the device's default time zone; fixed-width fields make string
     * order match time order.
     */
    private static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Returns the new row id narrowed to int, or -1 if the insert fails.
     */
    public static int insertVehicleType(VehicleType vehicleType) {

        SQLiteDatabase db = DataBaseHelper.getDB();

        ContentValues cv = new ContentValues();
        cv.put("vehicleTypeId", vehicleType.getVehicleTypeId());
        cv.put("key", vehicleType.getKey());
        cv.put("title", vehicleType.getTitle());
        cv.put("description", vehicleType.getDescription());

        int id = (int)db.insert("vehicleType", null, cv);

        return id;
    }

    /**
     * Deletes every vehicle type row.
     */
    public static void clearVehicleTypes() {
        DataBaseHelper.getDB().execSQL("delete from vehicleType");
    }

    /**
     * Deletes every row with that vehicleTypeId, passed as a bound argument.
     */
    public static void deleteVehicleType(String id) {

        SQLiteDatabase db = DataBaseHelper.getDB();

        db.execSQL("delete from vehicleType where vehicleTypeId = ?", new Object[]{id});
    }

    /**
     * Returns the first row with that vehicleTypeId, or null when none exists.
     */
    public static VehicleType getVehicleTypeFromDataBase(String id) {

        VehicleType vehicleType = new VehicleType();

        SQLiteDatabase db = DataBaseHelper.getDB();

        String selection = "vehicleTypeId = ?";
        String[] selectionArgs = {id};
        Cursor c = db.query("vehicleType", null, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            vehicleType.set_id(c.getLong(c.getColumnIndex("_id")));
            vehicleType.setVehicleTypeId(c.getString(c.getColumnIndex("vehicleTypeId")));
            vehicleType.setKey(c.getString(c.getColumnIndex("key")));
            vehicleType.setTitle(c.getString(c.getColumnIndex("title")));
            vehicleType.setDescription(c.getString(c.getColumnIndex("description")));
        } else { //Not found
            vehicleType = null;
        }
        c.close();

        return vehicleType;
    }

    /**
     * Returns every vehicle type in no set order; the caller must close the cursor.
     */
    public static Cursor getVehicleTypes() {
        Cursor c = DataBaseHelper.getDB().query("vehicleType", null, null, null, null, null, null);
        return c;
    }


}
