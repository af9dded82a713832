/*
 * Tests the types list that MainActivity shows first. A failed load leaves the retry button
 * visible, whether the server is stopped or answers with a gateway error page. A retry after the
 * server is restored fills the list with three types and hides the button. The second test taps
 * the third type and checks that IncidenceActivity is started with that type as JSON in the TYPE
 * extra.
 */
package com.belrenia.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belrenia.Robo;
import com.belrenia.app.R;
import com.belrenia.app.activities.MainActivity;
import com.belrenia.core.activities.IncidenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TypesFragmentTest extends Robo {

    @Test
    public void failedLoadShowsRetryThatLoadsAgain() throws Exception {
        stopServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View retry = activity.findViewById(R.id.buttonRetry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);

        // A gateway's error page is a failed load too
        gatewayErrorPage(new CountDownLatch(0));
        // The latch passed above is already at zero, so nothing holds back the error page this
        // retry gets.
        retry.performClick();
        waitFor(() -> retry.getVisibility() == View.VISIBLE);

        restoreServer();
        retry.performClick();
        ListView types = activity.findViewById(R.id.listView);
        // The restored server gives three types; once they are listed the retry button must be
        // gone.
        waitFor(() -> types.getAdapter().getCount() == 3);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void typeOpensIncidenceForm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView types = activity.findViewById(R.id.listView);
        waitFor(() -> types.getAdapter().getCount() == 3);

        // Position 2 is the third row, the type with id 3 named Pothole, which is passed on as the
        // JSON string checked below.
        types.performItemClick(null, 2, 2);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncidenceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("{\"id\":\"3\",\"name\":\"Pothole\"}", intent.getStringExtra("TYPE"));
    }
}
