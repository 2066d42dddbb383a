// Stand-in for the Judopay Android SDK's com.judopay.model.Receipt (not served by any registry):
// the outcome of a card registration, returned as the Judo.JUDO_RECEIPT extra. A declined receipt
// has no card details and no consumer token.
package com.judopay.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only the consumer and the registered card, unlike the SDK's receipt, which also reports
 * the transaction's receipt id, result and amounts. A declined receipt here has null card details.
 */
public class Receipt implements Parcelable {

    private final Consumer mConsumer;
    private final CardToken mCardDetails;

    public Receipt(Consumer consumer, CardToken cardDetails) {
        mConsumer = consumer;
        mCardDetails = cardDetails;
    }

    public Consumer getConsumer() {
        return mConsumer;
    }

    public CardToken getCardDetails() {
        return mCardDetails;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mConsumer.getConsumerToken());
        dest.writeString(mConsumer.getYourConsumerReference());
        dest.writeInt(mCardDetails != null ? 1 : 0);
        if (mCardDetails != null) {
            dest.writeString(mCardDetails.getToken());
            dest.writeString(mCardDetails.getLastFour());
            dest.writeString(mCardDetails.getEndDate());
            dest.writeInt(mCardDetails.getType());
        }
    }

    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel in) {
            Consumer consumer = new Consumer(in.readString(), in.readString());
            CardToken card = in.readInt() == 1
                    ? new CardToken(in.readString(), in.readString(), in.readString(), in.readInt()) : null;
            return new Receipt(consumer, card);
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };
}
