/*
 * Wraps a note's data in a Gson JsonObject. Notes created in the app get text, a current timestamp
 * and fromApp=true. Notes built from received JSON keep that object and read their state from its
 * "state" member.
 */
package com.belrenia.core.model;

import com.belrenia.core.model.tools.Tools;
import com.google.gson.JsonObject;

public class PublicNote {
    private State mState;

    private JsonObject mData;

    public PublicNote(State state, String text) {
        mData = new JsonObject();
        mState = state;

        mData.addProperty("text", text);
        mData.addProperty("date", System.currentTimeMillis());
        mData.addProperty("fromApp", true);
    }

    public PublicNote(JsonObject data) {
        mData = data;
    }

    public String getDate() {
        // The date is read as a double and then cast to long milliseconds.
        return Tools.timestampToString((long) mData.get("date").getAsDouble());
    }

    public Boolean getSentFromApp() {
        return mData.get("fromApp").getAsBoolean();
    }

    /**
     * A state passed to the constructor wins; otherwise a new State is built from the JSON on
     * every call.
     */
    public State getState() {
        if (mState != null) {
            return mState;
        }

        return new State(mData.get("state").getAsJsonObject());
    }

    public String getText() {
        if (mData.has("text")) {
            return mData.get("text").getAsString();
        }

        return "";
    }
}
