/*
 * Persists push state in two private SharedPreferences files, one for the Firebase token and one
 * for the single most recent push. Writes use commit, so they finish before the call returns.
 * getPush consumes the stored push: it clears that file after reading it.
 */
package com.belrenia.app.fcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Guarda o token de ID do push
 *
 */
public class PushStore {

    /**
     * The token and the push live in separate files, so clearing the push file in getPush leaves
     * the token intact.
     */
    private static final String PREFS_TOKEN_NAME = "TOKEN_STORE";
    private static final String PREFS_NAME = "PUSH_STORE";
    private static final String KEY_TOKEN = "KEY_TOKEN";
    private static final String KEY_MESSAGE = "MESSAGE";
    private static final String KEY_CONTENT = "CONTENT";
    private static final String KEY_INCIDENCE = "INCIDENCE";

    private final Context context;

    public PushStore(Context context) {
        this.context = context;
    }


    /**
     * Salva o token junto as preferencias da app
     *
     * @param token
     */
    public void saveToken(String token) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_TOKEN_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TOKEN, token);
        editor.commit();
    }


    /**
     * Recupera o token
     */
    public String getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_TOKEN_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no token was ever saved.
        return prefs.getString(KEY_TOKEN, "");
    }

    /**
     * Salva o PUSH
     */
    public void savePush(PushData data) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each call replaces the previous push's three values.
        editor.putString(KEY_MESSAGE, data.message);
        editor.putString(KEY_CONTENT, data.contentId);
        editor.putString(KEY_INCIDENCE, data.incidenceNumber);
        editor.commit();
    }

    /**
     * Allows read the push data and removes them from the store.
     */
    public PushData getPush() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Storing a null message removes the MESSAGE key, so a push saved with null text reads
        // back here as no push at all.
        if (!prefs.contains(KEY_MESSAGE)) {
            return null;
        }

        PushData data = new PushData(prefs.getString(KEY_MESSAGE, ""),
                prefs.getString(KEY_CONTENT, ""),
                prefs.getString(KEY_INCIDENCE, ""));

        SharedPreferences.Editor editor = prefs.edit();
        // clear wipes every key in the push file, so a second getPush returns null until savePush
        // runs again.
        editor.clear();
        editor.commit();

        return data;

    }
}
