/*
 * Static pass-throughs that build a notification channel and run an activity's own permission
 * check and request; each method forwards its arguments unchanged and returns whatever the
 * framework call returns.
 */
package com.belrenia.core.activities;

import android.app.NotificationChannel;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Wrappers for framework calls that only exist on newer API levels.
 */
public final class ApiCompatHelper {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static int checkPermission(AppCompatActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static void requestPermission(AppCompatActivity activity, String[] permissions, int code) {
        activity.requestPermissions(permissions, code);
    }
}
