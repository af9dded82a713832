/*
 * Holds settings passed to Core.init: an owner id, a main color int used to tint buttons, and a
 * push registration id. The two-argument constructor starts that id as an empty string, and
 * updatePushRegistrationId can replace it later.
 */
package com.belrenia.core.model;

public class Config {
    private int mMainColor;
    private String mOwnerId;
    private String mPushRegistrationId;

    public Config(String ownerId, int mainColor) {
        mOwnerId = ownerId;
        mMainColor = mainColor;
        mPushRegistrationId = "";
    }

    public Config(String ownerId, int mainColor, String pushId) {
        mOwnerId = ownerId;
        mMainColor = mainColor;
        mPushRegistrationId = pushId;
    }

    public int getMainColor() {
        return mMainColor;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public String getPushRegistrationId() {
        return mPushRegistrationId;
    }

    public void updatePushRegistrationId(String pushRegistrationId) {
        mPushRegistrationId = pushRegistrationId;
    }
}
