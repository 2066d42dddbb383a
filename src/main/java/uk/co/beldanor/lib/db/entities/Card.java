/*
 * A saved payment card that Android can pass as a Parcel, together with helpers that pick a logo
 * drawable from the numeric card type and build string parameter maps for requests. Each parameter
 * map starts with the taxi company id and uuid taken from AmberApp settings, then adds only the
 * fields that request uses. The Parcel constructor and writeToParcel share one field order, so a
 * field added to one must be added to the other at the same position. delete passes this card's
 * local _id to AmberDataHelper.
 */
package uk.co.beldanor.lib.db.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;

public class Card implements Parcelable {

    /**
     * Numeric card type codes compared against cardType; the values are not contiguous, and any
     * code not listed, including DEFAULT, falls back to the unknown-card drawable.
     */
    public static final int DEFAULT = 0;
    public static final int VISA = 1;
    public static final int MASTERCARD = 2;
    public static final int AMEX = 8;
    public static final int VISA_DEBIT = 11;
    public static final int MAESTRO = 10;
    public static final int MAESTRO1 = 12;
    public static final int VISA_DEBIT2 = 13;

    public long _id;
    public String cardId;
    public int cardType;
    public String email;
    /**
     * Expiry held as text whose first two characters are the month and next two the year, as read
     * by getMonth and getYear.
     */
    public String endDate;
    public String cardLastfour;
    public String cardName;
    public String cardToken;
    public String serviceCharge;

    public String serviceChargeType;

    public Card() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them, one read per write.
     */
    private Card(Parcel in) {
        _id = in.readLong();
        cardLastfour = in.readString();
        endDate = in.readString();
        cardToken = in.readString();
        cardType = in.readInt();
        cardName = in.readString();
        cardId = in.readString();
        email = in.readString();
        serviceCharge = in.readString();
        serviceChargeType = in.readString();
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    public void delete() {
        AmberDataHelper.deleteCardFromDataBase(_id);
    }

    /**
     * Returns a drawable resource id rather than a type code; several codes share a logo, for
     * example VISA, VISA_DEBIT and VISA_DEBIT2 all map to the Visa image and MAESTRO1 maps to the
     * Mastercard image.
     */
    public int getType() {
        int cardLogo = R.drawable.ic_card_unknown;

        if (cardType == DEFAULT) {
            //DO nothing(default)
        } else if (cardType == VISA) {
            cardLogo = R.drawable.ic_card_visa;
        } else if (cardType == MASTERCARD) {
            cardLogo = R.drawable.ic_card_mastercard;
        } else if (cardType == AMEX) {
            cardLogo = R.drawable.ic_card_amex;
        } else if (cardType == VISA_DEBIT) {
            cardLogo = R.drawable.ic_card_visa;
        } else if (cardType == MAESTRO) {
            cardLogo = R.drawable.ic_card_maestro;
        } else if (cardType == MAESTRO1) {
            cardLogo = R.drawable.ic_card_mastercard;
        } else if (cardType == VISA_DEBIT2) {
            cardLogo = R.drawable.ic_card_visa;
        }

        return cardLogo;
    }

    /**
     * Uses the same type-to-drawable mapping as getType, so a change to one mapping needs the same
     * change here to keep them alike.
     */
    public int getTypeCompletion() {
        int cardLogo = R.drawable.ic_card_unknown;

        if (cardType == DEFAULT) {
            //DO nothing(default)
        } else if (cardType == VISA) {
            cardLogo = R.drawable.ic_card_visa;
        } else if (cardType == MASTERCARD) {
            cardLogo = R.drawable.ic_card_mastercard;
        } else if (cardType == AMEX) {
            cardLogo = R.drawable.ic_card_amex;
        } else if (cardType == VISA_DEBIT) {
            cardLogo = R.drawable.ic_card_visa;
        } else if (cardType == MAESTRO) {
            cardLogo = R.drawable.ic_card_maestro;
        } else if (cardType == MAESTRO1) {
            cardLogo = R.drawable.ic_card_mastercard;
        } else if (cardType == VISA_DEBIT2) {
            cardLogo = R.drawable.ic_card_visa;
        }

        return cardLogo;
    }

    /**
     * Characters at indexes 2 and 3 of endDate; a null endDate throws NullPointerException and one
     * shorter than four characters throws StringIndexOutOfBoundsException.
     */
    public String getYear() {
        return endDate.substring(2, 4);
    }

    /**
     * Characters at indexes 0 and 1 of endDate, with the same null and length requirements as
     * getYear.
     */
    public String getMonth() {
        return endDate.substring(0, 2);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(cardLastfour);
        dest.writeString(endDate);
        dest.writeString(cardToken);
        dest.writeInt(cardType);
        dest.writeString(cardName);
        dest.writeString(cardId);
        dest.writeString(email);
        dest.writeString(serviceCharge);
        dest.writeString(serviceChargeType);
    }

    /**
     * Parameters for posting a new card: the caller supplies the consumer token, the provider
     * value is fixed, and cardType is sent as its decimal string.
     */
    public HashMap<String, String> preparePostParams(String consumerToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("cardToken", cardToken);
        params.put("consumerToken", consumerToken);
        params.put("endDate", endDate);
        params.put("provider", "JudoPay");
        params.put("cardLastFour", cardLastfour);
        params.put("cardType", String.valueOf(cardType));
        params.put("nickname", cardName);
        return params;
    }

    /**
     * Identifies the card to remove by its cardId string rather than the local _id.
     */
    public HashMap<String, String> prepareDeleteParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("cardId", cardId);
        return params;
    }

    /**
     * Only the card type is sent besides the company id and uuid.
     */
    public HashMap<String, String> prepareDetailsParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("cardType", String.valueOf(cardType));
        return params;
    }
}
