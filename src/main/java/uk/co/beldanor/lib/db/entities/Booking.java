/*
 * A booking record that Android can pass between components as a Parcel, plus helpers that build
 * display labels and test a booking time against the current clock. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order and with the same types, or
 * every value after the first mismatch is read shifted. Only updateCarReg reaches outside the
 * object: it changes the field and also hands the new registration to AmberDataHelper under this
 * booking's _id. The static time checks take raw epoch milliseconds, so they can be used without a
 * Booking instance.
 */
package uk.co.beldanor.lib.db.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;

public class Booking implements Parcelable {

    /**
     * Minute offsets from the booking time that bound the live window in inLiveInterval; the start
     * offset of 0 means the window opens exactly at the booking time.
     */
    public static final int BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN = 0;
    public static final int AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN = 75;
    /**
     * EXTRA_BOOKING is a key for passing a booking as an extra; the FIELD_ constants spell each
     * field's name as it is declared below.
     */
    public static final String EXTRA_BOOKING = "booking_item";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_POSTCODE = "postCode";
    public static final String FIELD_CUSTOMER_REFERENCE = "bookCustomerReference";

    public static final String FIELD_REFERENCE = "reference";
    public static final String FIELD_LOCATION_ID = "id_location";
    public static final String FIELD_DATE = "bookingTime";
    public static final String FIELD_VEHICLE_REGISTRATION = "vehicleRegistration";
    public static final String FIELD_CANCELED = "isCanceled";
    public static final String FIELD_COMPLETE = "isComplete";
    public static final String FIELD_NUM_PAX = "numberOfPassengers";
    public static final String FIELD_PICKUP_LON = "pickupLongitude";
    public static final String FIELD_PICKUP_LAT = "pickupLatitude";
    public static final String FIELD_DESTINATION_LON = "destinationLongitude";
    public static final String FIELD_DESTINATION_LAT = "destinationLatitude";
    public static final String FIELD_DESTINATION_ADDRESS = "destinationAddress";
    public static final String FIELD_DESTINATION_POSTCODE = "destinationPostcode";
    public static final String FIELD_TOTAL = "fareEstimate";
    public static final String FIELD_PAYMENT_TYPE = "paymentType";
    public static final String FIELD_CARD_ID = "cardId";
    public static final String FIELD_VEHICLE_TYPE_NAME = "vehicleTypeName";

    /**
     * Lead time used by isAsap: a booking due sooner than this many minutes from now counts as
     * as-soon-as-possible.
     */
    public static final int THIRTY_MINUTES = 30;

    public long _id;
    public long bookingTime;
    public double destinationLatitude;
    public double destinationLongitude;
    public double pickupLatitude;
    public double pickupLongitude;

    public boolean isComplete;
    public boolean isCanceled;
    public boolean isPaidByAccount;

    public int numberOfPassengers;
    public int paymentType;
    public int waitTime;

    public long cardId;

    public String address;
    public String postCode;
    public String bookCustomerReference;
    public String reference;
    public String vehicleTypeName;
    public String vehicleRegistration;
    public String destinationPostcode;
    public String destinationAddress;
    public String total;
    public Double dTotal;

    public Booking() {

    }

    /**
     * Parcelable factory that Android looks up by the name CREATOR to rebuild bookings from a
     * Parcel.
     */
    public static final Creator<Booking> CREATOR = new Creator<Booking>() {
        @Override
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        @Override
        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };

    /**
     * Reads the fields in the exact order writeToParcel writes them; dTotal and isComplete's
     * neighbours must stay aligned with that method, and dTotal is not carried over, so it is null
     * after unparcelling.
     */
    private Booking(Parcel in) {
        _id = in.readLong();
        address = in.readString();
        postCode = in.readString();
        bookCustomerReference = in.readString();
        reference = in.readString();
        bookingTime = in.readLong();
        vehicleRegistration = in.readString();
        // Booleans are carried as ints, with 1 meaning true.
        isCanceled = (in.readInt() == 1);
        numberOfPassengers = in.readInt();
        pickupLatitude = in.readDouble();
        pickupLongitude = in.readDouble();
        destinationLatitude = in.readDouble();
        destinationLongitude = in.readDouble();
        destinationAddress = in.readString();
        destinationPostcode = in.readString();
        total = in.readString();
        paymentType = in.readInt();
        cardId = in.readLong();
        vehicleTypeName = in.readString();
        isComplete = (in.readInt() == 1);
        // This flag alone is carried as a byte, matching the writeByte call, so the byte/int
        // choice must change on both sides together.
        isPaidByAccount = (in.readByte() != 0);
        waitTime = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the Parcel layout read back by the private constructor.
        dest.writeLong(_id);
        dest.writeString(address);
        dest.writeString(postCode);
        dest.writeString(bookCustomerReference);
        dest.writeString(reference);
        dest.writeLong(bookingTime);
        dest.writeString(vehicleRegistration);
        dest.writeInt(isCanceled ? 1 : 0);
        dest.writeInt(numberOfPassengers);
        dest.writeDouble(pickupLatitude);
        dest.writeDouble(pickupLongitude);
        dest.writeDouble(destinationLatitude);
        dest.writeDouble(destinationLongitude);
        dest.writeString(destinationAddress);
        dest.writeString(destinationPostcode);
        dest.writeString(total);
        dest.writeInt(paymentType);
        dest.writeLong(cardId);
        dest.writeString(vehicleTypeName);
        dest.writeInt(isComplete ? 1 : 0);
        dest.writeByte((byte) (isPaidByAccount ? 1 : 0));
        dest.writeInt(waitTime);
    }

    @Override
    public String toString() {
        return "[" +
                "_id = " + _id +
                "; address = " + address +
                "; postCode =" + postCode +
                "; reference" + reference +
                "; bookingTime = " + bookingTime +
                "; isisCanceled = " + isCanceled +
                "; numberOfPassengers = " + numberOfPassengers +
                "; pickupLatitude = " + pickupLatitude +
                "; pickupLongitude = " + pickupLongitude +
                "; destinationLatitude = " + destinationLatitude +
                "; destinationLongitude = " + destinationLongitude +
                "; paymentType = " + paymentType +
                "; cardId = " + cardId +
                "]";
    }

    /**
     * A null address or postcode appears as the text "null" through string concatenation.
     */
    public String getFullAddress() {
        return address + ", " + postCode;
    }

    /**
     * Shows the registration upper-cased in the default locale, or the lb_panding string resource
     * when isCarRegExist says no registration is set.
     */
    @SuppressLint("DefaultLocale")
    public String getCarRegPlateLabel() {
        return isCarRegExist()
                ? vehicleRegistration.toUpperCase()
                : AmberApp.getInstance().getString(R.string.lb_panding);
    }

    /**
     * Keeps the in-memory field and the stored booking in step by passing the same value to
     * AmberDataHelper for this _id.
     */
    public void updateCarReg(String carReg) {
        vehicleRegistration = carReg;
        AmberDataHelper.updateBookingVehicleReg(_id, carReg);
    }

    /**
     * Treats null, empty and the literal "-1" as having no registration.
     */
    public boolean isCarRegExist() {
        return !TextUtils.isEmpty(vehicleRegistration) && !"-1".equals(vehicleRegistration);
    }

    /**
     * Counts below 5 collapse into the range "1-4", including 0; for example 3 gives "1-4" and 6
     * gives "6".
     */
    public String getPassengers() {
        return numberOfPassengers < 5 ? "1-4" : String.valueOf(numberOfPassengers);
    }

    /**
     * True when the booking is not cancelled and its time is still later than now plus
     * BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN, which with the current 0 means any future booking.
     */
    @Deprecated
    public static boolean isCancelAllowed(long bookingTimeMillis, boolean isCanceled) {
        Calendar bookingTime = Calendar.getInstance();
        bookingTime.setTimeInMillis(bookingTimeMillis);

        Calendar pastTime = Calendar.getInstance();
        pastTime.add(Calendar.MINUTE, BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN);

        return !isCanceled && pastTime.before(bookingTime);
    }

    /**
     * Builds the window from booking time plus 0 minutes to booking time plus 75 minutes, with
     * both ends excluded; for a booking at 10:00, now at 10:30 gives true, while exactly 10:00 or
     * 11:15 gives false.
     */
    public static boolean inLiveInterval(long bookingTimeMillis) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(bookingTimeMillis);
        startDate.add(Calendar.MINUTE, BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(bookingTimeMillis);
        endDate.add(Calendar.MINUTE, AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);

        Calendar currentTime = Calendar.getInstance();
        return currentTime.after(startDate) && currentTime.before(endDate);
    }

    /**
     * True when the booking time is earlier than now plus 30 minutes, which also holds for any
     * time already past; a booking 20 minutes ahead returns true, one 40 minutes ahead returns
     * false.
     */
    public static boolean isAsap(long bookingTime) {
        Calendar bookingCal = Calendar.getInstance();
        bookingCal.setTimeInMillis(bookingTime);

        Calendar asapCal = Calendar.getInstance();
        asapCal.add(Calendar.MINUTE, THIRTY_MINUTES);

        return bookingCal.before(asapCal);
    }

    public String getVehicleTypeName() {
        return vehicleTypeName;
    }
}
