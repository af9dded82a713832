/*
 * Tests the screen that shows one of the user's incidences. openDetail records two ids, opens my
 * incidences from the drawer, waits for both rows and builds IncidenceDetailActivity from the
 * intent that tapping a row starts. Row 0 is the closed incidence #1 and row 1 is the open #2. The
 * tests check the fields, photo address and map position of #2, replies that are added or refused,
 * that an error after recreation shows nothing, and that a closed incidence refuses a reply and
 * hides the reply form.
 */
package com.belrenia.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenia.Robo;
import com.belrenia.app.activities.MainActivity;
import com.belrenia.core.R;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.gson.JsonArray;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class IncidenceDetailActivityTest extends Robo {

    /**
     * Kept so a test can recreate the detail screen while a reply is pending.
     */
    private ActivityController<IncidenceDetailActivity> mDetail;

    /** Opens the detail of the row that the user taps in my incidences */
    private IncidenceDetailActivity openDetail(int row) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ids are added after MainActivity is set up and before the drawer tap, so the list
        // loads both.
        Preferences.getInstance().addIncidenceIdentifier("closed-1");
        Preferences.getInstance().addIncidenceIdentifier("open-2");
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(com.belrenia.app.R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 1, 1);
        // The container's fragment view must exist before the list inside it is read, and both
        // rows must be loaded.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(com.belrenia.app.R.id.container).getView() != null
                && ((ListView) main.findViewById(R.id.container).findViewById(R.id.listView)).getAdapter().getCount() == 2);
        ListView list = main.findViewById(R.id.container).findViewById(R.id.listView);
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        mDetail = Robolectric.buildActivity(IncidenceDetailActivity.class, intent).setup();
        waitFor(() -> true);
        return mDetail.get();
    }

    private static String text(IncidenceDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsIncidence() throws Exception {
        IncidenceDetailActivity detail = openDetail(1);

        assertEquals("Street light", text(detail, R.id.textViewType));
        assertEquals("#2", text(detail, R.id.textViewId));
        assertEquals("Received", text(detail, R.id.textViewState));
        assertTrue(text(detail, R.id.textViewDate).length() > 0);
        assertEquals("Joan", text(detail, R.id.textViewName));
        // For this incidence the email line and the optional layout are hidden, while the VAT and
        // address are shown.
        assertEquals(View.GONE, detail.findViewById(R.id.textViewEmail).getVisibility());
        assertEquals("12345678Z", text(detail, R.id.textViewVat));
        assertEquals("Passeig Marítim 20", text(detail, R.id.textViewAddress));
        assertEquals(View.GONE, detail.findViewById(R.id.optionalLayout).getVisibility());

        // The expected size is 150 dp in pixels: 150 at density 1, and Math.round(150 * 1.5) = 225
        // at density 1.5.
        String size = String.valueOf(Math.round(150 * detail.getResources().getDisplayMetrics().density));
        // The loader keys the address with the view's size
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((android.widget.ImageView) detail.findViewById(R.id.imageButton1))
                .startsWith(Server.PHOTO_URL + "photo-2/" + size + "/" + size + "_"));

        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The detail map zooms to 17 on the incidence's point, 41.4760, 2.3200.
        waitFor(() -> map[0] != null && map[0].getCameraPosition().zoom == 17);
        assertEquals(41.4760, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(2.3200, map[0].getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void replyIsAddedAndRefusalShowsError() throws Exception {
        IncidenceDetailActivity detail = openDetail(1);
        LinearLayout notes = detail.findViewById(R.id.linearLayoutPublicNotes);

        // The note count before replying is the base for checking that refused replies add no row.
        int before = notes.getChildCount();
        ((EditText) detail.findViewById(R.id.editTextReply)).setText("It is still broken");
        detail.findViewById(R.id.buttonReply).performClick();
        // An accepted reply adds one note row, and the server's last public note holds its text.
        waitFor(() -> notes.getChildCount() == before + 1);
        JsonArray stored = server.incidence("open-2").getAsJsonArray("publicNotes");
        assertEquals("It is still broken", stored.get(stored.size() - 1).getAsJsonObject().get("text").getAsString());
        assertEquals("", text(detail, R.id.editTextReply));

        // The server refuses a blank note
        ((EditText) detail.findViewById(R.id.editTextReply)).setText("   ");
        detail.findViewById(R.id.buttonReply).performClick();
        AlertDialog refusal = waitForDialog(null);
        assertEquals(detail.getString(R.string.incidence_reply_error), shadowOf(refusal).getMessage().toString());
        // After a refusal the note count is unchanged and the reply form stays visible and enabled
        // for another try.
        assertEquals(before + 1, notes.getChildCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutFormReply).getVisibility());
        assertTrue(detail.findViewById(R.id.buttonReply).isEnabled());

        // A gateway's error page is a failed reply too
        gatewayErrorPage(new CountDownLatch(0));
        ((EditText) detail.findViewById(R.id.editTextReply)).setText("Any news?");
        detail.findViewById(R.id.buttonReply).performClick();
        // The earlier refusal is passed so the wait yields the new dialog for this reply.
        assertEquals(detail.getString(R.string.incidence_reply_error), shadowOf(waitForDialog(refusal)).getMessage().toString());
        assertEquals(before + 1, notes.getChildCount());
    }

    @Test
    public void answerAfterRotationReachesNoLeftScreen() throws Exception {
        IncidenceDetailActivity detail = openDetail(1);
        CountDownLatch open = new CountDownLatch(1);
        gatewayErrorPage(open);
        ((EditText) detail.findViewById(R.id.editTextReply)).setText("It is still broken");
        detail.findViewById(R.id.buttonReply).performClick();

        // The latch is released only after recreate, so the reply error comes when the screen that
        // sent the reply is gone, and no error dialog may be shown.
        waitForBroadcast(Server.SERVER_REPLY_ERROR, () -> {
            mDetail.recreate();
            open.countDown();
        });
        assertFalse(shownMessages().contains(detail.getString(R.string.incidence_reply_error)));
    }

    @Test
    public void closedIncidenceHidesReplyForm() throws Exception {
        IncidenceDetailActivity detail = openDetail(0);
        // The closed incidence has one public note and no photo, so the no-photo image is visible.
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.linearLayoutPublicNotes)).getChildCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imageViewNoPhoto).getVisibility());

        ((EditText) detail.findViewById(R.id.editTextReply)).setText("Thank you");
        // A reply on a closed incidence gives the closed error, after which the reply form is
        // hidden.
        detail.findViewById(R.id.buttonReply).performClick();
        assertEquals(detail.getString(R.string.incidence_reply_error_closed), shadowOf(waitForDialog(null)).getMessage().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.layoutFormReply).getVisibility());
    }
}
