// Stand-in for the Judopay Android SDK's com.judopay.model.CardToken (not served by any registry):
// a registered card. getType() uses Judo's card network codes (1 Visa, 2 MasterCard, 8 Amex,
// 10 Maestro, 0 unknown), which are the app's Card type codes.
package com.judopay.model;

public class CardToken {

    private final String mToken;
    private final String mLastFour;
    private final String mEndDate;
    private final int mType;

    public CardToken(String token, String lastFour, String endDate, int type) {
        mToken = token;
        mLastFour = lastFour;
        mEndDate = endDate;
        mType = type;
    }

    public String getToken() {
        return mToken;
    }

    public String getLastFour() {
        return mLastFour;
    }

    /** "MMYY". */
    public String getEndDate() {
        return mEndDate;
    }

    public int getType() {
        return mType;
    }
}
