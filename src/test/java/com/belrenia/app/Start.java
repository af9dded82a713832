package com.belrenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrenia.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import reports.ReportsServer;

/**
 * The app's start (see README): Robolectric is its host here. It launches MainActivity against
 * the reports server replacement, lets the main looper run, and prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ReportsServer server = ReportsServer.start("stubs/server/reports.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView types = activity.findViewById(R.id.listView);
        for (int i = 0; i < 300 && types.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("Drawer: " + drawer.getAdapter().getItem(i));
        }
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            TextView name = types.getAdapter().getView(i, null, types).findViewById(R.id.textViewName);
            System.out.println("Type: " + name.getText());
        }
        server.stop();
    }
}
