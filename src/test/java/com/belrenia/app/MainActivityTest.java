package com.belrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.belrenia.Robo;
import com.belrenia.app.activities.MainActivity;
import com.belrenia.app.fragments.TypesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Robo {

    @Test
    public void startShowsDrawerAndTypes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getResources().getColor(R.color.main_color), ((ColorDrawable) toolbar.getBackground()).getColor());

        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(4, drawer.getAdapter().getCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TypesFragment);

        ListView types = activity.findViewById(R.id.listView);
        waitFor(() -> types.getAdapter().getCount() == 3);
        View row = types.getAdapter().getView(0, null, types);
        assertEquals("Street light", ((android.widget.TextView) row.findViewById(R.id.textViewName)).getText().toString());
    }
}
