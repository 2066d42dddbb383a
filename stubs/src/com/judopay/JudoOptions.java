// Stand-in for the Judopay Android SDK's com.judopay.JudoOptions (not served by any registry): the
// judo id and consumer reference handed to RegisterCardActivity as the Judo.JUDO_OPTIONS extra.
package com.judopay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds only a judo id and a consumer reference. The SDK's options also carry the amount, currency
 * and payment reference, which have no builder setters here.
 */
public class JudoOptions implements Parcelable {

    private final String mJudoId;
    private final String mConsumerRef;

    private JudoOptions(String judoId, String consumerRef) {
        mJudoId = judoId;
        mConsumerRef = consumerRef;
    }

    public String getJudoId() {
        return mJudoId;
    }

    public String getConsumerRef() {
        return mConsumerRef;
    }

    public static class Builder {
        private String mJudoId;
        private String mConsumerRef;

        public Builder setJudoId(String judoId) {
            mJudoId = judoId;
            return this;
        }

        public Builder setConsumerRef(String consumerRef) {
            mConsumerRef = consumerRef;
            return this;
        }

        public JudoOptions build() {
            return new JudoOptions(mJudoId, mConsumerRef);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJudoId);
        dest.writeString(mConsumerRef);
    }

    public static final Creator<JudoOptions> CREATOR = new Creator<JudoOptions>() {
        @Override
        public JudoOptions createFromParcel(Parcel in) {
            return new JudoOptions(in.readString(), in.readString());
        }

        @Override
        public JudoOptions[] newArray(int size) {
            return new JudoOptions[size];
        }
    };
}
