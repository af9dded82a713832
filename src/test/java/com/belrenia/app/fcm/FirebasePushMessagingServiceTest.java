/*
 * Checks the push service's two entry points by calling them directly with setupService instead of
 * through a Firebase delivery. A token given to onNewToken must show up as the push registration
 * id in the config once the main screen is set up. A received data message must be stored for a
 * single read and posted as a notification. When that notification's intent is sent, it must open
 * the main screen, which shows the message text in a dialog.
 */
package com.belrenia.app.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrenia.app.activities.MainActivity;
import com.belrenia.core.model.Server;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirebasePushMessagingServiceTest {

    @Test
    public void newTokenIsCarriedByTheNextConfig() {
        // The token is given before MainActivity exists, and the config is read only after setup,
        // so the token has to outlive the service call.
        Robolectric.setupService(FirebasePushMessagingService.class).onNewToken("token-1");

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("token-1", Server.getInstance().getConfig().getPushRegistrationId());
    }

    @Test
    public void messageIsStoredOnceAndNotified() throws Exception {
        // The data keys text, contentId and number end up as message, contentId and
        // incidenceNumber of the stored PushData, as the checks below show.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm")
                .addData("text", "Your incidence changed")
                .addData("contentId", "open-2")
                .addData("number", "2")
                .build();
        Robolectric.setupService(FirebasePushMessagingService.class).onMessageReceived(message);

        Context context = RuntimeEnvironment.getApplication();
        PushData push = new PushStore(context).getPush();
        assertEquals("Your incidence changed", push.message);
        assertEquals("open-2", push.contentId);
        assertEquals("2", push.incidenceNumber);
        // A second read through a fresh PushStore returns null, so getPush consumes the stored
        // push and hands it out once.
        assertNull(new PushStore(context).getPush());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification; if nothing was posted the test fails with an
        // index error.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your incidence changed", shadowOf(notification).getContentText().toString());

        // A tap: the system starts the notification's intent, which opens the main screen with the text
        notification.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is passed in so the activity gets the extras that the notification
        // carried, not a bare launch.
        Robolectric.buildActivity(MainActivity.class, started).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your incidence changed", shadowOf(dialog).getMessage().toString());
    }
}
