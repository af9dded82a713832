/*
 * Singleton holding the incidence type list as a JSON array; Server replaces it whole after
 * loading types, and get expects a JSON object at each index.
 */
package com.belrenia.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class Types {

    private static final Types sInstance = new Types();

    private JsonArray mTypes = new JsonArray();

    public static Types getInstance() {
        return sInstance;
    }

    private Types() {
    }

    public int count() {
        return mTypes.size();
    }

    public JsonObject get(int pos) {
        return mTypes.get(pos).getAsJsonObject();
    }

    public void setTypes(JsonArray types) {
        mTypes = types;
    }

}
