/*
 * Maps each notification type code, as Gson reads it through SerializedName, to a PushAction. Only
 * BOOKING_COMPLETE maps to SHOW_RECEIPT; every other type, including UNKNOWN, maps to
 * SHOW_MESSAGE, and no type maps to SHOW_TRACK.
 */
package uk.co.beldanor.lib.gcm;

import com.google.gson.annotations.SerializedName;

public enum PushNotificationType {
    /**
     * Gson matches the serialized string rather than the ordinal, so a JSON value of "-1" selects
     * UNKNOWN even though UNKNOWN is ordinal 0.
     */
    @SerializedName("-1")
    UNKNOWN(PushAction.SHOW_MESSAGE),
    @SerializedName("0")
    BOOKING_CREATED(PushAction.SHOW_MESSAGE),
    @SerializedName("1")
    CAR_DISPATCHED(PushAction.SHOW_MESSAGE),
    @SerializedName("2")
    DRIVER_ARRIVED(PushAction.SHOW_MESSAGE),
    @SerializedName("3")
    BOOKING_COMPLETE(PushAction.SHOW_RECEIPT),
    @SerializedName("4")
    BOOKING_CANCEL(PushAction.SHOW_MESSAGE),
    @SerializedName("5")
    BOOKING_BACKTOBASE(PushAction.SHOW_MESSAGE);

    PushAction action;

    PushNotificationType(PushAction action) {
        this.action = action;
    }

    public PushAction getAction() {
        return action;
    }
}
