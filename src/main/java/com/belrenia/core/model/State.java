/*
 * Read-only wrapper over a state's JSON object; it returns the color and name strings, or an empty
 * string when the object is null or lacks the key.
 */
package com.belrenia.core.model;

import com.google.gson.JsonObject;

public class State {

    private JsonObject mData = null;

    public State(JsonObject data) {
        mData = data;
    }

    public String getColor(){

        String color = "";
        if (mData != null && mData.has("color")) {
            color = mData.get("color").getAsString();
        }

        return color;
    }

    public String getName(){

        String name = "";
        if (mData != null && mData.has("name")) {
            name = mData.get("name").getAsString();
        }

        return name;
    }
}
