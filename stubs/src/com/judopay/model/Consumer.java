// Stand-in for the Judopay Android SDK's com.judopay.model.Consumer (not served by any registry):
// the app's consumer reference and, once a card is registered, Judo's consumer token.
package com.judopay.model;

public class Consumer {

    private final String mConsumerToken;
    private final String mYourConsumerReference;

    public Consumer(String yourConsumerReference) {
        this(null, yourConsumerReference);
    }

    public Consumer(String consumerToken, String yourConsumerReference) {
        mConsumerToken = consumerToken;
        mYourConsumerReference = yourConsumerReference;
    }

    public String getConsumerToken() {
        return mConsumerToken;
    }

    public String getYourConsumerReference() {
        return mYourConsumerReference;
    }
}
