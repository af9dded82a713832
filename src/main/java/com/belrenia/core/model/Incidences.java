/*
 * Process-wide singleton that holds the incidence list the fragment's adapter reads. setIncidences
 * clears the list and parses the whole array again, so positions can change after every load. get
 * uses ArrayList indexing and throws IndexOutOfBoundsException outside 0 to count()-1.
 */
package com.belrenia.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Incidences {
    private static final Incidences sInstance = new Incidences();

    private ArrayList<Incidence> mIncidences = new ArrayList<>();

    private Incidences() {
    }

    public static Incidences getInstance() {
        return sInstance;
    }

    public int count() {
        return mIncidences.size();
    }

    public Incidence get(int i) {
        return mIncidences.get(i);
    }

    public void setIncidences(JsonArray incidences) {
        mIncidences.clear();

        for (int i = 0; i < incidences.size(); i++) {
            JsonObject incidenceJson = incidences.get(i).getAsJsonObject();

            if (incidenceJson != null) {
                mIncidences.add(new Incidence(incidenceJson));
            }
        }
    }

    public void delete(int i) {

    }

}
