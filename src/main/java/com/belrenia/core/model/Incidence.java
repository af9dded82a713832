/*
 * Incidence built one of two ways. The JSON constructor keeps the whole server object in mData and
 * pre-parses type, state, public notes, photos and address. The field constructor takes form
 * values for a new incidence and leaves mData, mState and the notes list unset. Getters that read
 * mData (id, number, date, changed, user, canRespond) apply to incidences from the JSON
 * constructor. The contact getters return the values passed to the field constructor.
 */
package com.belrenia.core.model;

import com.belrenia.core.model.tools.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Incidence {

    private String mEmail;
    private Double mLatitude;
    private Double mLongitude;
    private Boolean mRgpd;
    private JsonObject mData;
    private JsonObject mType;
    private String mPhone;
    private String mName;
    private String mNotes;
    private String mAddress;
    private String mVat;
    private ArrayList<String> mPhotos = new ArrayList<String>();
    private ArrayList<PublicNote> mPublicNotes = new ArrayList<PublicNote>();
    private State mState;

    public Incidence(JsonObject json) {
        mData = json;
        // "type" and "state" are read without a has check, so the JSON must contain both as
        // objects.
        mType = json.get("type").getAsJsonObject();
        mState = new State(json.get("state").getAsJsonObject());

        if (json.has("publicNotes")) {
            JsonArray notesJson = json.get("publicNotes").getAsJsonArray();

            for (int i = 0; i < notesJson.size(); i++) {
                JsonObject noteJson = notesJson.get(i).getAsJsonObject();

                if (noteJson != null) {
                    mPublicNotes.add(new PublicNote(noteJson));
                }
            }
        }

        if (json.has("photos")) {
            JsonArray photosJson = json.get("photos").getAsJsonArray();
            for (int i = 0; i < photosJson.size(); i++) {
                JsonObject photoJson = photosJson.get(i).getAsJsonObject();

                if (photoJson != null) {
                    // Each photo becomes a URL made of Server.PHOTO_URL followed by the photo's
                    // "id". For example, id "42" gives PHOTO_URL + "42".
                    mPhotos.add(Server.PHOTO_URL + photoJson.get("id").getAsString());
                }
            }
        }

        if (json.has("address")) {
            JsonObject address = json.get("address").getAsJsonObject();

            // When an address is present, its "geolocation" with latitude and longitude is read
            // directly. "street" is optional and defaults to "".
            JsonObject geolocation = address.get("geolocation").getAsJsonObject();
            if (geolocation != null) {
                mLatitude = geolocation.get("latitude").getAsDouble();
                mLongitude = geolocation.get("longitude").getAsDouble();
            }

            mAddress = address.has("street") ? address.get("street").getAsString() : "";
        }
    }

    /**
     * The photos list is stored by reference, replacing the empty list the field initialiser
     * created.
     */
    public Incidence(JsonObject type, Double lat, Double lon, String name, String email, String phone, String vat, Boolean rgpd, String observations, String address, ArrayList<String> photos) {
        mType = type;
        mLatitude = lat;
        mLongitude = lon;
        mName = name;
        mEmail = email;
        mPhone = phone;
        mVat = vat;
        mRgpd = rgpd;
        mNotes = observations;
        mAddress = address;
        mPhotos = photos;
    }

    public Boolean canRespond() {
        return mData.get("publicUserCanRespond").getAsBoolean();
    }

    public Boolean changed() {
        return mData.get("changed").getAsBoolean();
    }

    public String getAddress() {
        return mAddress;
    }

    public String getDate() {
        // creationDate is read as a double and cast to long, which drops any fraction before
        // Tools.timestampToString formats it.
        return Tools.timestampToString((long) mData.get("creationDate").getAsDouble());
    }

    public String getEmail() {
        return mEmail;
    }

    public String getId() {
        return mData.get("id").getAsString();
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public String getName() {
        return mName;
    }

    public String getNotes() {
        return mNotes;
    }

    public String getNumber() {
        // Prefixes the number with "#", so 17 gives "#17". It returns "" when mData or the key is
        // missing.
        String result = "";
        if (mData != null && mData.has("number")) {
            result = "#" + mData.get("number").getAsString();
        }

        return result;
    }

    public String getPhone() {
        return mPhone;
    }

    public ArrayList<String> getPhotos() {
        return mPhotos;
    }

    public ArrayList<PublicNote> getPublicNotes() {
        return mPublicNotes;
    }

    public Boolean getRgpd() {
        return mRgpd;
    }

    public State getState() {
        return mState;
    }

    public JsonObject getType() {
        return mType;
    }

    public String getTypeName() {
        String result = "";
        if (mType != null && mType.has("name")) {
            result = mType.get("name").getAsString();
        }

        return result;
    }

    public User getUser() {
        // Builds a new User from the "user" object on every call.
        return new User(mData.get("user").getAsJsonObject());
    }

    public String getVat() {
        return mVat;
    }

}
