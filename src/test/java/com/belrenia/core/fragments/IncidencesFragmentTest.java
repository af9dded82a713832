/*
 * Tests the my incidences list. openMyIncidences sets up MainActivity, records the given ids,
 * opens the list from row 1 of the drawer, and waits until the fragment is in the container and
 * its progress bar is gone. contextMenu calls the fragment's onCreateContextMenu with a proxy that
 * forwards calls to a RoboMenu, so the items the fragment adds can be counted and chosen. The
 * tests cover the row contents, the empty state, a failed load with retry, and deleting one
 * incidence or all of them after a confirmation.
 */
package com.belrenia.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrenia.Robo;
import com.belrenia.app.activities.MainActivity;
import com.belrenia.app.fragments.TypesFragment;
import com.belrenia.core.R;
import com.belrenia.core.model.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class IncidencesFragmentTest extends Robo {

    private MainActivity mActivity;
    /**
     * The list found once loading has ended; the tests read rows and counts from it.
     */
    private ListView mList;

    private Fragment openMyIncidences(String... ids) throws Exception {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String id : ids) {
            Preferences.getInstance().addIncidenceIdentifier(id);
        }
        ListView drawer = (ListView) mActivity.getSupportFragmentManager().findFragmentById(com.belrenia.app.R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 1, 1);
        // Both conditions matter: before the drawer tap takes effect the container holds another
        // fragment, and the list is read only after the progress bar is hidden.
        waitFor(() -> container() instanceof IncidencesFragment
                && container().getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        mList = container().getView().findViewById(R.id.listView);
        return container();
    }

    /**
     * Looked up on every call, because the container's fragment changes as the user navigates.
     */
    private Fragment container() {
        return mActivity.getSupportFragmentManager().findFragmentById(com.belrenia.app.R.id.container);
    }

    /** Long-presses a row: the fragment builds its context menu, as the window asks it to */
    private RoboMenu contextMenu(Fragment fragment, int position) {
        RoboMenu items = new RoboMenu(mActivity);
        // ContextMenu is an interface, so a dynamic proxy stands in for it and invokes each call
        // on the RoboMenu; Menu methods work, while a method that only ContextMenu declares would
        // throw.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ContextMenu.class}, (proxy, method, args) -> method.invoke(items, args));
        // The pressed row's position is given as both position and id of the menu info.
        fragment.onCreateContextMenu(menu, mList, new AdapterView.AdapterContextMenuInfo(null, position, position));
        return items;
    }

    @Test
    public void listsMyIncidences() throws Exception {
        openMyIncidences("closed-1", "open-2");

        assertEquals(2, mList.getAdapter().getCount());
        View row = mList.getAdapter().getView(0, null, mList);
        assertEquals("Rubbish", ((TextView) row.findViewById(R.id.textViewType)).getText().toString());
        assertEquals("#1", ((TextView) row.findViewById(R.id.textViewId)).getText().toString());
        TextView state = row.findViewById(R.id.textViewState);
        assertEquals("Closed", state.getText().toString());
        // Row 0 is the closed #1, whose state label gets the 0xFF616161 background, and its
        // changed marker is shown.
        assertEquals(0xFF616161, ((ColorDrawable) state.getBackground()).getColor());
        assertTrue(((TextView) row.findViewById(R.id.textViewDate)).getText().length() > 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewChanged).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.textViewNoIncidences).getVisibility());

        // The send menu item replaces the list with the types list.
        shadowOf(mActivity).clickMenuItem(R.id.action_send);
        waitFor(() -> container() instanceof TypesFragment);
    }

    @Test
    public void emptyListOffersNewIncidence() throws Exception {
        openMyIncidences();

        View button = mActivity.findViewById(R.id.textViewNoIncidences);
        assertEquals(View.VISIBLE, button.getVisibility());
        // With no ids the empty message shows and works as a button that leads to the types list.
        button.performClick();
        waitFor(() -> true);
        assertTrue(container() instanceof TypesFragment);
    }

    @Test
    public void failedLoadShowsRetry() throws Exception {
        stopServer();
        // The server is stopped before the list opens, so the first load fails and retry is
        // visible as soon as loading ends.
        openMyIncidences("open-2");
        View retry = mActivity.findViewById(R.id.buttonRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // A gateway's error page is a failed load too
        gatewayErrorPage(new CountDownLatch(0));
        retry.performClick();
        waitFor(() -> retry.getVisibility() == View.VISIBLE);

        restoreServer();
        retry.performClick();
        // With one id recorded, the restored server fills one row.
        waitFor(() -> mList.getAdapter().getCount() == 1);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void deleteOneAndDeleteAllAfterConfirmation() throws Exception {
        Fragment fragment = openMyIncidences("closed-1", "open-2");

        RoboMenu menu = contextMenu(fragment, 0);
        // The closed row offers two items, and item 1 removes it alone; the open row that remains
        // offers only one item.
        assertEquals(2, menu.size());
        fragment.onContextItemSelected(menu.findItem(1));
        waitFor(() -> mList.getAdapter().getCount() == 1);
        assertEquals("#2", ((TextView) mList.getAdapter().getView(0, null, mList).findViewById(R.id.textViewId)).getText().toString());
        assertEquals(1, contextMenu(fragment, 0).size());

        // closed-1 is recorded again and onResume is called by hand, so the list reloads both
        // rows.
        Preferences.getInstance().addIncidenceIdentifier("closed-1");
        fragment.onResume();
        waitFor(() -> mList.getAdapter().getCount() == 2);
        // Item 2 only asks for confirmation, and the list keeps both rows until the positive
        // button is pressed.
        fragment.onContextItemSelected(new RoboMenuItem(2));
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, mList.getAdapter().getCount());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, every row is gone and the empty message shows.
        waitFor(() -> mList.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.textViewNoIncidences).getVisibility());
    }
}
