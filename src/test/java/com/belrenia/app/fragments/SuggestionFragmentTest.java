/*
 * Drives the suggestion form inside MainActivity. start swaps SuggestionFragment into the
 * container and checks that send stays disabled on an empty form. It then fills the name and text
 * fields and taps send. The tests cover three outcomes: a sent suggestion reaches the test server
 * and resets the form, a blank one comes back as an error dialog and leaves the form as it was,
 * and an error answered after the activity is recreated shows no error message.
 */
package com.belrenia.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.belrenia.Robo;
import com.belrenia.app.R;
import com.belrenia.app.activities.MainActivity;
import com.belrenia.core.model.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SuggestionFragmentTest extends Robo {

    /**
     * Kept so a test can recreate the activity after the send has started.
     */
    private ActivityController<MainActivity> mController;
    /**
     * The instance built by start; it stays the first one even after recreate, and the tests use
     * it for views and strings.
     */
    private MainActivity mActivity;

    private AlertDialog send(String text) throws Exception {
        start(text);
        return waitForDialog(null);
    }

    private void start(String text) {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SuggestionFragment.newInstance()).commitNow();
        Button send = mActivity.findViewById(R.id.buttonSend);
        EditText suggestion = mActivity.findViewById(R.id.editTextSuggestion);
        // Send starts disabled and becomes enabled once both fields are set, so they must be
        // filled before the click.
        assertFalse(send.isEnabled());

        ((EditText) mActivity.findViewById(R.id.editTextName)).setText("Marta");
        suggestion.setText(text);
        assertTrue(send.isEnabled());
        send.performClick();
    }

    @Test
    public void sentSuggestionShowsDialogAndClearsForm() throws Exception {
        AlertDialog dialog = send("More benches in the park");

        assertEquals(mActivity.getString(R.string.suggestion_sent), shadowOf(dialog).getMessage().toString());
        // The newest suggestion recorded by the test server must carry the typed text.
        assertEquals("More benches in the park", server.suggestions.get(server.suggestions.size() - 1).get("text").getAsString());
        assertEquals("", ((EditText) mActivity.findViewById(R.id.editTextName)).getText().toString());
        assertFalse(mActivity.findViewById(R.id.buttonSend).isEnabled());
    }

    @Test
    public void refusedSuggestionShowsErrorAndKeepsForm() throws Exception {
        // Three spaces still enable the send button on screen, but the server refuses them, which
        // is how this test reaches the error dialog.
        AlertDialog dialog = send("   ");

        assertEquals(mActivity.getString(R.string.suggestion_send_error), shadowOf(dialog).getMessage().toString());
        assertEquals("Marta", ((EditText) mActivity.findViewById(R.id.editTextName)).getText().toString());
        assertTrue(mActivity.findViewById(R.id.buttonSend).isEnabled());
    }

    @Test
    public void answerAfterRotationReachesNoLeftScreen() throws Exception {
        // The latch is counted down only in the action given to waitForBroadcast, right after
        // recreate, so the error page it holds comes after the screen that sent the request is
        // replaced.
        CountDownLatch open = new CountDownLatch(1);
        gatewayErrorPage(open);
        start("More benches in the park");

        waitForBroadcast(Server.SERVER_SUGGESTION_ERROR, () -> {
            mController.recreate();
            open.countDown();
        });
        // Neither the left screen nor the recreated one may show the send error.
        assertFalse(shownMessages().contains(mActivity.getString(R.string.suggestion_send_error)));
    }
}
