/*
 * A push notification message that Gson can fill from a payload, using the SerializedName keys to
 * map JSON names such as "body" and "id" onto the prefixed fields. Code that builds one by hand
 * uses the public constructor instead and gets no field defaults from it. The database record id
 * is not part of the payload and is attached afterwards with setDbId. Apart from that setter, each
 * field is only read through getters once the message is built.
 */
package uk.co.beldanor.lib.db.entities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import uk.co.beldanor.lib.gcm.PushNotificationType;
import uk.co.beldanor.lib.networking.RequiredNonNull;

public class NotificationMessage {

    /**
     * Plain string keys kept alongside the Gson names; CARD_ID here is "cardId" while the Gson key
     * for mCardId is "card_id", so the two spellings are not interchangeable.
     */
    public static final String ID = "_id";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String CAR = "car";
    public static final String NUMBER_PLATE = "number_plate_label";
    public static final String BOOKING_REFERENCE = "booking_reference";
    public static final String CARD_ID = "cardId";
    public static final String AMOUNT = "amount";
    public static final String IS_READ = "is_read";
    public static final String RECEIVED_TIME = "received_time";
    public static final String PUSH_ACTION = "pushAction";

    /**
     * Integer values for the read state named by IS_READ.
     */
    public static final int UNREAD = 0;
    public static final int READ = 1;

    /**
     * The payload's "id" key selects the notification type; Gson fills it only when the key is
     * present, otherwise BOOKING_CREATED stays.
     */
    @RequiredNonNull
    @SerializedName("id")
    private PushNotificationType mType = PushNotificationType.BOOKING_CREATED;
    /** DataBase record id */
    private long mDbId = -1;
    @SerializedName("title")
    @RequiredNonNull
    private String mTitle;
    @SerializedName("body")
    @RequiredNonNull
    private String mMessage;
    @SerializedName("car")
    private String mCar;
    @SerializedName("number_plate_label")
    private String mNumberPlate;
    @SerializedName("amount")
    private String mAmount;
    @SerializedName("card_id")
    private String mCardId;
    @SerializedName("booking_reference")
    private String mBookingReference;

    /**
     * For Gson, so that the field defaults above apply to a push that leaves them out.
     */
    private NotificationMessage() {
    }

    /**
     * Assigns every argument as given, so a null type here replaces the BOOKING_CREATED default
     * that Gson-built messages keep.
     */
    public NotificationMessage(@Nullable PushNotificationType type,
                               @Nullable String title,
                               @NonNull String message,
                               @Nullable String car,
                               @Nullable String numberPlate,
                               @Nullable String amount,
                               @Nullable String cardId,
                               @Nullable String bookingReference) {
        this.mType = type;
        this.mTitle = title;
        this.mMessage = message;
        this.mCar = car;
        this.mNumberPlate = numberPlate;
        this.mAmount = amount;
        this.mCardId = cardId;
        this.mBookingReference = bookingReference;
    }

    @Nullable
    public String getCardId() {
        return mCardId;
    }

    @Nullable
    public String getAmount() {
        return mAmount;
    }

    @NonNull
    public String getMessage() {
        return mMessage;
    }

    /**
     * Returns -1 until setDbId has been called, since the payload carries no value for it.
     */
    @Nullable
    public long getDbId() {
        return mDbId;
    }

    public void setDbId(long dbId) {
        this.mDbId = dbId;
    }

    @Nullable
    public String getCar() {
        return mCar;
    }

    @Nullable
    public String getNumberPlate() {
        return mNumberPlate;
    }

    /**
     * Returns whatever type was set, which is null when the public constructor received a null
     * type.
     */
    @NonNull
    public PushNotificationType getType() {
        return mType;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getBookingReference() {
        return mBookingReference;
    }

    /**
     * Debug text; amount, card id and type are not included.
     */
    @Override
    public String toString() {
        return "NotificationMessage{" +
                "mTitle='" + mTitle + "'" +
                "mBody='" + mMessage + "'" +
                "mBookingReference='" + mBookingReference + "'" +
                "mBookingReference='" + mBookingReference + "'" +
                "mCar='" + mCar + "', " +
                "mNumberPlate='" + mNumberPlate + "', " +
                "mDbId=" + mDbId +
                "}";
    }
}
