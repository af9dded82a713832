/*
 * Robolectric tests that pin down the model rules the app relies on: the stored list of incidence
 * identifiers, how Defaults and Incidence read server JSON with missing keys, the hex form of the
 * hashes, the colour helpers and the radius check. Tests that use Preferences first call
 * configured(), which binds the shared instance to a freshly set-up activity. The radius test also
 * reads the alert dialog that Robolectric records.
 */
package com.belrenia.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.belrenia.core.model.crypt.Hash;
import com.belrenia.core.model.tools.Tools;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The rules that the jobs rest on: stored identifiers, defaults, parsing, hashes, colours, radius.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds an activity taken through setup() and binds the Preferences singleton to it. The
     * activity is returned for calls that need it, such as the radius check, which shows its
     * dialog there.
     */
    private static Activity configured() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Preferences.getInstance().configure(activity);
        return activity;
    }

    @Test
    public void identifiersAreAddedAndRemoved() {
        configured();
        Preferences preferences = Preferences.getInstance();
        assertTrue(preferences.getIncidencesIdentifiers().isEmpty());

        preferences.addIncidenceIdentifier("a");
        preferences.addIncidenceIdentifier("b");
        preferences.addIncidenceIdentifier("c");
        assertEquals(Arrays.asList("a", "b", "c"), preferences.getAllIncidencesIdentifiers());

        // The leading empty entry stays, so the first identifier is not lost
        preferences.removeIncidenceIdentifier("a");
        assertEquals(Arrays.asList("b", "c"), preferences.getIncidencesIdentifiers());
        // A new identifier goes to the end, after the ones that survived the removal.
        preferences.addIncidenceIdentifier("d");
        assertEquals(Arrays.asList("b", "c", "d"), preferences.getIncidencesIdentifiers());

        preferences.removeAllIncidences();
        assertTrue(preferences.getIncidencesIdentifiers().isEmpty());
    }

    @Test
    public void missingDefaultsAreFalseZeroOrEmpty() {
        // Only visibleName and an rgpd object holding just a title are given. The rgpd object
        // alone does not make hasRGPD true, but its title is still read and its other texts fall
        // back to the empty string.
        Defaults defaults = new Defaults(JsonParser.parseString("{\"visibleName\":true,\"rgpd\":{\"title\":\"T\"}}").getAsJsonObject());
        assertTrue(defaults.visibleNameField());
        assertFalse(defaults.requireNameField());
        assertFalse(defaults.hasRGPD());
        assertFalse(defaults.rgpdRequired());
        assertEquals("T", defaults.rgpdTitle());
        assertEquals("", defaults.rgpdButtonAccept());
        // A missing location reads as latitude 0.0. admitOuterRadius is true with no key, the one
        // default checked here that is not false, zero or empty.
        assertEquals(0.0, defaults.getLocationLatitude(), 0);
        assertTrue(defaults.admitOuterRadius());

        // A null object gives the same fallbacks instead of throwing.
        Defaults none = new Defaults(null);
        assertFalse(none.visibleVATField());
        assertEquals("", none.rgpdMessage());
    }

    @Test
    public void incidenceIsParsedFromServerJson() {
        JsonObject json = JsonParser.parseString("{\"id\":\"x\",\"number\":42,\"type\":{\"id\":\"1\",\"name\":\"Light\"},"
                + "\"state\":{\"name\":\"Open\",\"color\":\"#00ff00\"},\"creationDate\":1.5E12,\"changed\":false,"
                + "\"publicUserCanRespond\":true,\"address\":{\"geolocation\":{\"latitude\":1.5,\"longitude\":2.5}},"
                + "\"user\":{\"name\":\"Ada\"},\"photos\":[{\"id\":\"p1\"},{\"id\":\"p2\"}],"
                + "\"publicNotes\":[{\"text\":\"Hi\",\"date\":0,\"fromApp\":true,\"state\":{\"name\":\"Open\"}}]}").getAsJsonObject();
        Incidence incidence = new Incidence(json);

        // Number 42 is shown as "#42". Photo ids become Server.PHOTO_URL plus the id, in their
        // order. An address holding only a geolocation gives an empty address text but latitude
        // 1.5.
        assertEquals("#42", incidence.getNumber());
        assertEquals("Light", incidence.getTypeName());
        assertEquals("#00ff00", incidence.getState().getColor());
        assertEquals(Arrays.asList(Server.PHOTO_URL + "p1", Server.PHOTO_URL + "p2"), incidence.getPhotos());
        assertEquals(1.5, incidence.getLatitude(), 0);
        assertEquals("", incidence.getAddress());
        assertEquals("Ada", incidence.getUser().getName());
        assertEquals("", incidence.getUser().getVAT());
        assertEquals("Open", incidence.getPublicNotes().get(0).getState().getName());
        assertTrue(incidence.canRespond());
        assertFalse(incidence.changed());

        // With no number and no address, the latitude is null rather than 0.0 and the number is
        // empty rather than "#".
        JsonObject bare = JsonParser.parseString("{\"type\":{},\"state\":{}}").getAsJsonObject();
        assertNull(new Incidence(bare).getLatitude());
        assertEquals("", new Incidence(bare).getNumber());
    }

    @Test
    public void hashesAreLowercaseHex() throws Exception {
        // Both digests must be lowercase and zero-padded per byte. The MD5 starts with the bytes
        // 0x90 and 0x01, so the second must appear as "01"; this gives 32 characters for MD5 and
        // 40 for SHA-1.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hash.sha1("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Hash.md5("abc"));
    }

    @Test
    public void colorBrightnessAndChange() {
        assertTrue(com.belrenia.core.model.tools.Color.isBrightColor(Color.YELLOW));
        assertFalse(com.belrenia.core.model.tools.Color.isBrightColor(0xFF1565C0));

        // Only the value is scaled by 0.8, so hue and saturation must stay the same. rgb(200, 100,
        // 50) has hue 20 degrees, saturation 0.75 and value 200/255 ≈ 0.784, so the result needs a
        // value of about 0.627.
        int darker = com.belrenia.core.model.tools.Color.change(Color.rgb(200, 100, 50), 1f, 1f, 0.8f);
        float[] before = new float[3];
        float[] after = new float[3];
        Color.colorToHSV(Color.rgb(200, 100, 50), before);
        Color.colorToHSV(darker, after);
        assertEquals(before[0], after[0], 1);
        assertEquals(before[1], after[1], 0.01);
        assertEquals(before[2] * 0.8f, after[2], 0.01);
    }

    @Test
    public void radiusAdmitsInsideAndAnywhereWithoutRadius() {
        Activity activity = configured();
        // The centre is 41.0, 2.0 with a radius of 1000. The point at 41.005 lies about 556 m
        // north and is admitted with no dialog. The point at 41.01 lies about 1112 m north, so the
        // check fails and shows an alert.
        Preferences.getInstance().setDefaults(new Defaults(JsonParser.parseString(
                "{\"radius\":1000,\"location\":{\"latitude\":41.0,\"longitude\":2.0}}").getAsJsonObject()));
        assertTrue(Tools.checkRadiusLocation(41.005, 2.0, activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(Tools.checkRadiusLocation(41.01, 2.0, activity));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // A radius of 0 admits any point, even one on the other side of the world.
        Preferences.getInstance().setDefaults(new Defaults(JsonParser.parseString("{\"radius\":0}").getAsJsonObject()));
        assertTrue(Tools.checkRadiusLocation(-33.9, 151.2, activity));
    }
}
