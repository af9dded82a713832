package com.belrenia.core.model;

import com.google.gson.JsonObject;

/**
 * The sender of an incidence, from its "user" object. Getters return "" when a key is absent.
 */
public class User {

    private JsonObject mData;

    public User(JsonObject data) {
        mData = data;
    }

    private String getString(String key) {
        if (mData != null && mData.has(key) && !mData.get(key).isJsonNull()) {
            return mData.get(key).getAsString();
        }

        return "";
    }

    public String getEmail() {
        return getString("email");
    }

    public String getName() {
        return getString("name");
    }

    public String getPhone() {
        return getString("phone");
    }

    public String getVAT() {
        // The VAT maps to the server key "idNumber".
        return getString("idNumber");
    }
}
