/*
 * Runs the incidence form end to end. openForm taps the first type in MainActivity and builds
 * IncidenceActivity from the intent that tap started, and openMap does the same for the map screen
 * through the location button. send taps the send menu, accepts the data protection dialog and
 * returns the dialog that follows. The tests cover a full send with a place and a photo that then
 * appears under my incidences, refusals for a missing name, a bad email and no place, a gateway
 * error, an error after recreation, a failed defaults load, and the map's start point and radius
 * check.
 */
package com.belrenia.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belrenia.Robo;
import com.belrenia.app.activities.MainActivity;
import com.belrenia.app.fcm.PushStore;
import com.belrenia.core.R;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/**
 * Jobs 3 and 4: the form that a type opens, and the map that picks its place.
 */
@RunWith(RobolectricTestRunner.class)
public class IncidenceActivityTest extends Robo {

    /**
     * Left open under the form so the first test can later use its drawer.
     */
    private MainActivity mMain;
    /**
     * Kept so a test can recreate the form while a send is pending.
     */
    private ActivityController<IncidenceActivity> mForm;

    /** Taps the first type of the types list and opens the form that it starts */
    private IncidenceActivity openForm() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView types = mMain.findViewById(R.id.listView);
        waitFor(() -> types.getAdapter().getCount() == 3);
        types.performItemClick(null, 0, 0);
        // The tap only records the started intent, so the form is built by hand from it.
        mForm = Robolectric.buildActivity(IncidenceActivity.class, shadowOf(mMain).getNextStartedActivity()).setup();
        IncidenceActivity form = mForm.get();
        // The name field stays hidden when the defaults fail to load, so waiting for it to show
        // marks a form that is ready to fill.
        waitFor(() -> form.findViewById(R.id.editTextName).getVisibility() == View.VISIBLE);
        return form;
    }

    /** Opens the map from the form, as its location button does */
    private IncidenceMapActivity openMap(IncidenceActivity form, ShadowActivity.IntentForResult[] request) throws Exception {
        form.findViewById(R.id.buttonMap).performClick();
        // request is a one-slot array that hands the request back to the caller, which needs its
        // intent to deliver the map's result to the form.
        request[0] = shadowOf(form).getNextStartedActivityForResult();
        return Robolectric.buildActivity(IncidenceMapActivity.class, request[0].intent).setup().get();
    }

    private static GoogleMap mapOf(Activity activity) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The map is used only once it exists and its camera is at zoom 14, where the map screen
        // opens in these tests.
        waitFor(() -> map[0] != null && map[0].getCameraPosition().zoom == 14);
        return map[0];
    }

    /** Sends the form, accepts the data protection terms and returns the dialog that answers */
    private static AlertDialog send(Activity form) throws Exception {
        shadowOf(form).clickMenuItem(R.id.action_send);
        AlertDialog rgpd = ShadowAlertDialog.getLatestAlertDialog();
        // Every send passes through this data protection dialog first, and its positive button
        // confirms it.
        assertEquals("Data protection", shadowOf(rgpd).getTitle().toString());
        rgpd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The data protection dialog is passed so the wait yields the answer dialog that comes
        // after it.
        return waitForDialog(rgpd);
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void createdIncidenceIsSentAndListed() throws Exception {
        // A token is saved before the form opens; the stored incidence checked below must carry it
        // as deviceId.
        new PushStore(RuntimeEnvironment.getApplication()).saveToken("device-token");
        IncidenceActivity form = openForm();
        assertEquals("Name *", ((EditText) form.findViewById(R.id.editTextName)).getHint().toString());
        assertEquals("Email", ((EditText) form.findViewById(R.id.editTextEmail)).getHint().toString());
        // For this type the hints mark only the name as required, and the VAT field is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.editTextVat).getVisibility());

        type(form, R.id.editTextName, "Pere");
        type(form, R.id.editTextEmail, "pere@mail.example");
        type(form, R.id.editTextComments, "The lamp is off");
        type(form, R.id.editTextAddress, "Carrer Nou 3");

        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        IncidenceMapActivity map = openMap(form, request);
        // The camera is moved to 41.48, 2.32, a point that the map then accepts as the place.
        mapOf(map).animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(41.4800, 2.3200)).zoom(14).build()));
        waitFor(() -> true);
        shadowOf(map).clickMenuItem(R.id.action_set_location);
        assertTrue(map.isFinishing());
        // The map's result is delivered by hand, and the button text then shows the point with
        // five decimals, 41.48000, 2.32000.
        shadowOf(form).receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertTrue(((Button) form.findViewById(R.id.buttonMap)).getText().toString().contains("41.48000, 2.32000"));

        File photo = File.createTempFile("photo", ".jpg");
        // A real 40 by 30 JPEG is written so that the picked file can be read as an image.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        form.findViewById(R.id.imageButton1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Once a photo is picked, the second photo button is shown.
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageButton2).getVisibility());

        AlertDialog sent = send(form);
        assertEquals(form.getString(R.string.incidence_sent), shadowOf(sent).getMessage().toString());
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the sent dialog finishes the form.
        waitFor(form::isFinishing);

        // get(0) is taken as the new id, and the test server returns what it stored under that id.
        String id = Preferences.getInstance().getIncidencesIdentifiers().get(0);
        JsonObject stored = server.incidence(id);
        assertEquals("device-token", stored.get("deviceId").getAsString());
        assertEquals("Pere", stored.getAsJsonObject("user").get("name").getAsString());
        assertEquals(1, stored.getAsJsonArray("photos").size());

        ListView drawer = (ListView) mMain.getSupportFragmentManager().findFragmentById(com.belrenia.app.R.id.navigation_drawer).getView();
        // Row 1 of the drawer opens my incidences, which must then list exactly this one
        // incidence.
        drawer.performItemClick(null, 1, 1);
        waitFor(() -> ((ListView) mMain.findViewById(R.id.container).findViewById(R.id.listView)).getAdapter().getCount() == 1);
    }

    @Test
    public void refusalsAreShownAndKeepTheForm() throws Exception {
        IncidenceActivity form = openForm();
        type(form, R.id.editTextComments, "Rubbish on the beach");
        // Only the comments are filled, so the first refusal is the missing name.
        assertEquals(form.getString(R.string.incidence_required_name), shadowOf(send(form)).getMessage().toString());

        type(form, R.id.editTextName, "Pere");
        type(form, R.id.editTextEmail, "pere.mail.example");
        // With a name present, an email without an at sign is refused next.
        assertEquals(form.getString(R.string.incidence_invalid_email), shadowOf(send(form)).getMessage().toString());

        // No place was chosen
        type(form, R.id.editTextEmail, "");
        // The missing place is refused with the out of bounds message, and the name typed earlier
        // is kept.
        assertEquals(form.getString(R.string.incidence_out_of_bounds), shadowOf(send(form)).getMessage().toString());
        assertEquals("Pere", ((EditText) form.findViewById(R.id.editTextName)).getText().toString());
        assertFalse(form.isFinishing());
        // No refused send may record an incidence id.
        assertTrue(Preferences.getInstance().getIncidencesIdentifiers().isEmpty());

        // A gateway's error page fails the send
        gatewayErrorPage(new CountDownLatch(0));
        assertEquals(form.getString(R.string.incidence_send_error), shadowOf(send(form)).getMessage().toString());
    }

    @Test
    public void answerAfterRotationReachesNoLeftScreen() throws Exception {
        IncidenceActivity form = openForm();
        CountDownLatch open = new CountDownLatch(1);
        gatewayErrorPage(open);
        shadowOf(form).clickMenuItem(R.id.action_send);
        // The data protection dialog is accepted by hand here instead of through send, which would
        // wait for an answer that the held latch delays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        waitForBroadcast(Server.SERVER_SEND_INCIDENCE_ERROR, () -> {
            mForm.recreate();
            open.countDown();
        });
        assertFalse(shownMessages().contains(form.getString(R.string.incidence_send_error)));
    }

    @Test
    public void failedDefaultsLoadTellsTheUser() throws Exception {
        // MainActivity is set up while the server runs, and the server is stopped only before the
        // form is built, so the form's defaults load is the one that fails.
        Robolectric.buildActivity(MainActivity.class).setup();
        stopServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncidenceActivity.class)
                .putExtra(IncidenceActivity.TYPE, "{\"id\":\"1\",\"name\":\"Street light\"}");
        IncidenceActivity form = Robolectric.buildActivity(IncidenceActivity.class, intent).setup().get();
        AlertDialog dialog = waitForDialog(null);
        startServer();

        assertEquals(form.getString(R.string.incidence_defaults_error), shadowOf(dialog).getMessage().toString());
        // After the failed load the name field stays hidden, so the form cannot be filled.
        assertEquals(View.GONE, form.findViewById(R.id.editTextName).getVisibility());
    }

    @Test
    public void mapOpensOnPointAndRefusesOutsideRadius() throws Exception {
        IncidenceActivity form = openForm();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        IncidenceMapActivity map = openMap(form, request);
        // Opening the map first asks for fine location permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // No point yet: the defaults' location
        assertEquals(41.4781, mapOf(map).getCameraPosition().target.latitude, 1e-9);

        // A second map gets a point near 41.39, 2.17 in its extras and must open its camera there;
        // that point lies outside the accepted radius.
        Intent intent = new Intent(form, IncidenceMapActivity.class);
        intent.putExtra(IncidenceMapActivity.CURRENT_LATITUDE, 41.3851);
        intent.putExtra(IncidenceMapActivity.CURRENT_LONGITUDE, 2.1734);
        IncidenceMapActivity far = Robolectric.buildActivity(IncidenceMapActivity.class, intent).setup().get();
        assertEquals(2.1734, mapOf(far).getCameraPosition().target.longitude, 1e-9);

        // Setting that point is refused with the out of bounds dialog, and the map stays open.
        shadowOf(far).clickMenuItem(R.id.action_set_location);
        assertEquals(far.getString(R.string.incidence_out_of_bounds),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(far.isFinishing());
    }
}
