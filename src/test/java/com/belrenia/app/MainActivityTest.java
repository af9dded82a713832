package com.belrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrenia.Robo;
import com.belrenia.app.activities.MainActivity;
import com.belrenia.app.fcm.PushStore;
import com.belrenia.app.fragments.InfoFragment;
import com.belrenia.app.fragments.SuggestionFragment;
import com.belrenia.app.fragments.TypesFragment;
import com.belrenia.core.model.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Robo {

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void openSection(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsDrawerAndTypes() throws Exception {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getResources().getColor(R.color.main_color), ((ColorDrawable) toolbar.getBackground()).getColor());

        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals(4, drawer.getAdapter().getCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TypesFragment);

        ListView types = activity.findViewById(R.id.listView);
        waitFor(() -> types.getAdapter().getCount() == 3);
        TextView name = types.getAdapter().getView(0, null, types).findViewById(R.id.textViewName);
        assertEquals("Street light", name.getText().toString());
    }

    @Test
    public void infoSectionShowsTheApp() {
        MainActivity activity = start();
        openSection(activity, 2);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);
        assertEquals(activity.getString(R.string.title_section_info), activity.getToolbar().getTitle());
        TextView version = activity.findViewById(R.id.textViewVersion);
        assertTrue(version.getText().toString().contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void newIncidenceFromMenuRefreshesTokenAndOpensTypes() {
        MainActivity activity = start();
        openSection(activity, 3);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SuggestionFragment);

        // The token arrives after the start
        new PushStore(activity).saveToken("token-after-start");
        shadowOf(activity).clickMenuItem(R.id.action_new_incidence);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("token-after-start", Server.getInstance().getConfig().getPushRegistrationId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TypesFragment);
    }
}
