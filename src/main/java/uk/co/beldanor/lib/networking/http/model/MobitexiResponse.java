package uk.co.beldanor.lib.networking.http.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server reply with a text for the user, e.g. {"success":1,"reply":"Thank you"}.
 */
public class MobitexiResponse {

    @SerializedName("reply")
    private String mReply;

    public String getReply() {
        return mReply;
    }
}
