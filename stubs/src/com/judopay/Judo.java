// Stand-in for the Judopay Android SDK's com.judopay.Judo (5.x static API; not served by any
// registry). The card screen it configures is RegisterCardActivity, started with
// startActivityForResult(intent with JUDO_OPTIONS, REGISTER_CARD_REQUEST). That stand-in is a
// billing service that DECLINES every card unless test code sets testAcceptedCardNumber.
package com.judopay;

import android.app.Activity;
import android.util.Log;

public final class Judo {

    public static final String JUDO_OPTIONS = "Judo-Options";
    public static final String JUDO_RECEIPT = "Judo-Receipt";

    public static final int REGISTER_CARD_REQUEST = 301;

    public static final int RESULT_SUCCESS = Activity.RESULT_OK;
    public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_DECLINED = 2;

    /**
     * Tests only: the card number RegisterCardActivity registers. While it is null (the default)
     * every card registration is declined.
     */
    public static String testAcceptedCardNumber;

    /** Tests only: the expiry ("MMYY") of testAcceptedCardNumber. */
    public static String testAcceptedCardExpiry;

    private static final String TAG = "Judo";

    private static boolean sAmexEnabled = true;

    private Judo() {
    }

    public static void setup(String apiToken, String apiSecret, int environment) {
        Log.i(TAG, "setup for environment " + environment);
    }

    public static void setAmexEnabled(boolean enabled) {
        sAmexEnabled = enabled;
    }

    public static boolean isAmexEnabled() {
        return sAmexEnabled;
    }

    /** The stand-in card screen asks for no address, so this is only logged. */
    public static void setAvsEnabled(boolean enabled) {
        Log.i(TAG, "address verification " + (enabled ? "on" : "off"));
    }
}
