/*
 * Read-only view over a JSON object of defaults. Each getter looks up one key and falls back when
 * mJson is null or the key is absent: 0 or 0.0 for numbers, false for flags, and "" for strings.
 * Keys nested under "location" and "rgpd" are read through those sub-objects. Gson conversions are
 * not caught, so a key that is present with an unconvertible value, such as "radius": "abc",
 * throws instead of falling back.
 */
package com.belrenia.core.model;

import com.google.gson.JsonObject;

public class Defaults {
    private JsonObject mJson;

    public Defaults(JsonObject json) {
        mJson = json;
    }

    /* Private */
    private JsonObject getRGPD () {
        // Returns null when the object or the "rgpd" key is missing, so every rgpd getter needs
        // only one null check.
        if (mJson != null && mJson.has("rgpd")) {
            return mJson.getAsJsonObject("rgpd");
        } else {
            return null;
        }
    }

    /* Public */
    public Boolean admitOuterRadius() {
        // True only when the radius is 0, which includes the case where "radius" is absent. For
        // example, a radius of 500 gives false.
        return (getRadius() == 0);
    }

    public Double getLocationLatitude() {
        double latitude = 0.0;
        if (mJson != null) {
            // getAsJsonObject returns null when "location" is absent, hence the null check before
            // reading the coordinate.
            JsonObject locationJson = mJson.getAsJsonObject("location");
            if (locationJson != null && locationJson.has("latitude")) {
                latitude = locationJson.get("latitude").getAsDouble();
            }
        }

        return latitude;
    }

    public Double getLocationLongitude() {
        double longitude = 0.0;
        if (mJson != null) {
            JsonObject locationJson = mJson.getAsJsonObject("location");
            if (locationJson != null && locationJson.has("longitude")) {
                longitude = locationJson.get("longitude").getAsDouble();
            }
        }

        return longitude;
    }

    public int getRadius() {
        int result = 0;

        // A missing key yields 0, which admitOuterRadius reads as true.
        if (mJson != null && mJson.has("radius")) {
            result = mJson.get("radius").getAsInt();
        }

        return result;
    }

    public Boolean hasRGPD() {
        JsonObject rgpd = getRGPD();
        // All three conditions must hold, so an rgpd object without an "active" key counts as
        // inactive.
        return (rgpd != null && rgpd.has("active") && rgpd.get("active").getAsBoolean());
    }

    public Boolean requireAddressField() {
        return (mJson != null && mJson.has("requiredAddress") && mJson.get("requiredAddress").getAsBoolean());
    }

    public Boolean requireCommentsField() {
        return (mJson != null && mJson.has("requiredComments") && mJson.get("requiredComments").getAsBoolean());
    }

    public Boolean requireEmailField() {
        return (mJson != null && mJson.has("requiredEmail") && mJson.get("requiredEmail").getAsBoolean());
    }

    public Boolean requireNameField() {
        return (mJson != null && mJson.has("requiredName") && mJson.get("requiredName").getAsBoolean());
    }

    public Boolean requirePhoneField() {
        return (mJson != null && mJson.has("requiredPhone") && mJson.get("requiredPhone").getAsBoolean());
    }

    public Boolean requireVATField() {
        // The key read here is "requiredIdNumber", not one named after VAT.
        return (mJson != null && mJson.has("requiredIdNumber") && mJson.get("requiredIdNumber").getAsBoolean());
    }

    /**
     * Like the other rgpd text getters, this returns "" when the rgpd object or its key is
     * missing.
     */
    public String rgpdButtonAccept() {
        String result = "";
        JsonObject rgpd = getRGPD();
        if (rgpd != null && rgpd.has("accept")) {
            result = rgpd.get("accept").getAsString();
        }

        return result;
    }

    public String rgpdButtonDecline() {
        String result = "";
        JsonObject rgpd = getRGPD();
        if (rgpd != null && rgpd.has("decline")) {
            result = rgpd.get("decline").getAsString();
        }

        return result;
    }

    public String rgpdLink() {
        String result = "";
        JsonObject rgpd = getRGPD();
        if (rgpd != null && rgpd.has("link")) {
            result = rgpd.get("link").getAsString();
        }

        return result;
    }

    public String rgpdMessage() {
        String result = "";
        JsonObject rgpd = getRGPD();
        if (rgpd != null && rgpd.has("message")) {
            result = rgpd.get("message").getAsString();
        }

        return result;
    }

    public Boolean rgpdRequired() {
        JsonObject rgpd = getRGPD();
        // The required flag is read from "mustAccept", separate from "active" used by hasRGPD.
        return (rgpd != null && rgpd.has("mustAccept") && rgpd.get("mustAccept").getAsBoolean());
    }

    public String rgpdTitle() {
        String result = "";
        JsonObject rgpd = getRGPD();
        if (rgpd != null && rgpd.has("title")) {
            result = rgpd.get("title").getAsString();
        }

        return result;
    }

    /**
     * Visibility flags also default to false, so a field missing from the JSON is both hidden and
     * not required.
     */
    public Boolean visibleAddressField() {
        return (mJson != null && mJson.has("visibleAddress") && mJson.get("visibleAddress").getAsBoolean());
    }

    public Boolean visibleCommentsField() {
        return (mJson != null && mJson.has("visibleComments") && mJson.get("visibleComments").getAsBoolean());
    }

    public Boolean visibleEmailField() {
        return (mJson != null && mJson.has("visibleEmail") && mJson.get("visibleEmail").getAsBoolean());
    }

    public Boolean visibleNameField() {
        return (mJson != null && mJson.has("visibleName") && mJson.get("visibleName").getAsBoolean());
    }

    public Boolean visiblePhoneField() {
        return (mJson != null && mJson.has("visiblePhone") && mJson.get("visiblePhone").getAsBoolean());
    }

    public Boolean visibleVATField() {
        // Reads "visibleIdNumber", matching requireVATField's "requiredIdNumber".
        return (mJson != null && mJson.has("visibleIdNumber") && mJson.get("visibleIdNumber").getAsBoolean());
    }
}
