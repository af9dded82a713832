/*
 * Keeps lists of incidence identifiers and a last-check timestamp in the app's default
 * SharedPreferences, through one shared instance that also holds a Defaults object in memory.
 * configure must run before any storage call, because every read and write goes through loadPrefs
 * and the static context. Each list is stored as one comma-joined string whose first entry is
 * empty, and the getters drop that entry.
 */
package com.belrenia.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class Preferences {
    private static final String INCIDENCE_IDENTIFIERS = "INCIDENCE_IDENTIFIERS";
    private static final String ARCHIVED_INCIDENCE_IDENTIFIERS = "ARCHIVED_INCIDENCE_IDENTIFIERS";
    private static final String LAST_CHECK_INCIDENCES_LIST = "LAST_CHECK_INCIDENCES_LIST";

    /**
     * Single shared instance returned by getInstance; the private constructor blocks any other.
     */
    private static final Preferences sInstance = new Preferences();

    /**
     * Static, so the context set by configure serves every call on the instance.
     */
    private static Context sContext;

    private Defaults mDefaults;

    /**
     * Splitting the empty default "" gives [""], so the first add stores ",id": this is the
     * leading empty entry the getters drop.
     */
    public void addIncidenceIdentifier(String identifier) {
        SharedPreferences preferences = loadPrefs();
        String value = preferences.getString(INCIDENCE_IDENTIFIERS, "");
        ArrayList<String> identifiers = new ArrayList<String>(Arrays.asList(value.split(",")));
        identifiers.add(identifier);
        preferences.edit().putString(INCIDENCE_IDENTIFIERS, TextUtils.join(",", identifiers)).apply();
    }

    public void configure(Context context) {
        sContext = context;
    }

    /**
     * Returns the active identifiers followed by the archived ones; entries found in both lists
     * appear twice.
     */
    public ArrayList<String> getAllIncidencesIdentifiers() {
        ArrayList<String> list = getIncidencesIdentifiers();

        ArrayList<String> archived = getArchivedIncidencesIdentifiers();
        list.addAll(archived);

        return list;
    }

    /**
     * Assumes the same leading empty entry as the active list; a stored ",a,b" gives [a, b].
     */
    public ArrayList<String> getArchivedIncidencesIdentifiers() {
        ArrayList<String> identifiers = new ArrayList<>();
        SharedPreferences preferences = loadPrefs();
        String value = preferences.getString(ARCHIVED_INCIDENCE_IDENTIFIERS, "");

        if (!value.isEmpty()) {
            identifiers.addAll(Arrays.asList(value.split(",")));
            identifiers.remove(0);
        }
        return identifiers;
    }

    /**
     * Returns null until setDefaults is called; the value lives only in memory.
     */
    public Defaults getDefaults() {
        return mDefaults;
    }

    public ArrayList<String> getIncidencesIdentifiers() {
        ArrayList<String> identifiers = new ArrayList<>();
        String value = this.loadPrefs().getString(INCIDENCE_IDENTIFIERS, "");

        // The stored value starts with an empty entry before the first separator
        if (!value.isEmpty()) {
            identifiers.addAll(Arrays.asList(value.split(",")));
            identifiers.remove(0);
        }

        return identifiers;
    }

    /**
     * Returns 0 until updateCheckDate has stored a time, in epoch milliseconds.
     */
    public long getLastUpdateDate() {
        return this.loadPrefs().getLong(LAST_CHECK_INCIDENCES_LIST, 0);
    }

    public static Preferences getInstance() {
        return sInstance;
    }

    /**
     * Needs configure to have set the context first.
     */
    private SharedPreferences loadPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    public void removeAllIncidences() {
        loadPrefs().edit().remove(INCIDENCE_IDENTIFIERS).apply();
    }

    /**
     * Only the first match is removed. The removal commit from removeAllIncidences comes before
     * the new string is written, so the new string is what remains stored. If the list is empty
     * afterwards, joining [""] stores "", which reads back as an empty list.
     */
    public void removeIncidenceIdentifier(String identifier) {
        //Load preferences
        SharedPreferences preferences = loadPrefs();

        //get identifiers
        ArrayList<String> list = getIncidencesIdentifiers();

        //remove identifier in list
        list.remove(identifier);

        //clear identifiers on preferences
        removeAllIncidences();

        // keep the leading empty entry that getIncidencesIdentifiers skips
        list.add(0, "");

        preferences.edit().putString(INCIDENCE_IDENTIFIERS, TextUtils.join(",", list)).apply();
    }

    public void setDefaults(Defaults defaults) {
        mDefaults = defaults;
    }

    public void updateCheckDate() {
        loadPrefs().edit().putLong(LAST_CHECK_INCIDENCES_LIST, System.currentTimeMillis()).apply();
    }

    private Preferences() {

    }
}
