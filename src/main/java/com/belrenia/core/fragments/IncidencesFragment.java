/*
 * Shows the incidences held in the Incidences singleton as a list and reloads them through Server
 * whenever the fragment resumes, the user taps retry, or entries are removed. The adapter keeps no
 * data of its own: it reads count and rows from Incidences each time, so the list changes only
 * when the update receiver calls notifyDataSetChanged. A long press stores the row in
 * mSelectedIncidence, and the chosen context action then removes one or all stored identifiers
 * through Preferences before reloading. Both receivers are registered in onResume and unregistered
 * in onPause, so results only reach the views while the fragment is resumed.
 */
package com.belrenia.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.robototextview.widget.RobotoButton;
import com.belrenia.core.R;
import com.belrenia.core.activities.IncidenceDetailActivity;
import com.belrenia.core.interfaces.BelreNiaActivityInterface;
import com.belrenia.core.model.Incidence;
import com.belrenia.core.model.Incidences;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;

public class IncidencesFragment extends Fragment {

    private BaseAdapter mIncidencesAdapter;
    private ListView mListView;
    private ProgressBar mProgress;
    private Button mRetryButton;
    private RobotoButton mButtonNoIncidences;

    private Incidence mSelectedIncidence;

    public static IncidencesFragment newInstance() {
        return new IncidencesFragment();
    }

    /**
     * Shows the spinner and starts an asynchronous load. The spinner stays visible until one of
     * the two broadcast receivers below hides it.
     */
    private void update() {
        mProgress.setVisibility(View.VISIBLE);
        Server.getInstance().getIncidencesAsync();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement BelreNiaActivityInterface, or this cast throws
        // ClassCastException on attach.
        super.onAttach(activity);
        ((BelreNiaActivityInterface) activity).onFragmentAttached(
                getString(R.string.title_section_incidences));
    }

    /**
     * Ids 1 and 2 are the ones added in onCreateContextMenu. Any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int action = item.getItemId();

        switch (action)
        {
            case 1: {
                // Removes only the long-pressed incidence's identifier, then reloads.
                // mSelectedIncidence is cleared afterwards so a later action cannot reuse this
                // row.
                Preferences.getInstance().removeIncidenceIdentifier(mSelectedIncidence.getId());
                update();
                mSelectedIncidence = null;
                return true;
            }

            // Deleting everything waits for the dialog's OK button. Returning true here only
            // closes the menu, and the removal and reload run later inside the positive-button
            // lambda.
            case 2: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.incidences_delete_all_confirmation)
                        .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                            Preferences.getInstance().removeAllIncidences();
                            update();
                            mSelectedIncidence = null;
                        })
                        .setNegativeButton(android.R.string.no, (dialog, id) -> {
                            // nothing to do
                        });
                builder.show();
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view is registered for a context menu, so any other view gets no entries.
        if (view.getId() != mListView.getId()) {
            return;
        }

        // info.position is the adapter position of the long-pressed row. The incidence is kept for
        // onContextItemSelected, which runs after the menu closes.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mSelectedIncidence = (Incidence) mIncidencesAdapter.getItem(info.position);

        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.incidences_delete_one));

        // The delete-all entry appears only when more than one incidence is listed. With exactly
        // one row, deleting that one has the same effect.
        if(mIncidencesAdapter.getCount() > 1) {
            menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.incidences_delete_all));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items already in the menu, so only the entries from
        // R.menu.incidences are shown.
        menu.clear();
        inflater.inflate(R.menu.incidences, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_incidences, container, false);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);

        mRetryButton = rootView.findViewById(R.id.buttonRetry);
        // Both buttons take their text color from the Server config set in Core.init, so that
        // config has to exist before this view is created.
        mRetryButton.setTextColor(Server.getInstance().getConfig().getMainColor());

        mButtonNoIncidences = rootView.findViewById(R.id.textViewNoIncidences);
        mButtonNoIncidences.setTextColor(Server.getInstance().getConfig().getMainColor());

        mListView = rootView.findViewById(R.id.listView);
        registerForContextMenu(mListView);
        mProgress = rootView.findViewById(R.id.progressBar);
        // Retry hides itself and reloads. The error receiver shows it again if that load fails
        // too.
        mRetryButton.setOnClickListener( (View view) -> {
            mRetryButton.setVisibility(View.GONE);
            update();
        });

        // The spinner starts hidden because onResume calls update, which shows it.
        mProgress.setVisibility(View.GONE);

        mButtonNoIncidences.setOnClickListener((View view) -> {
            // The click may arrive after the fragment is detached, when getActivity returns null.
            if (getActivity() != null) {
                ((BelreNiaActivityInterface) getActivity()).createIncidence();
            }
        });

        // Count and items come straight from Incidences on every call. The list therefore reflects
        // whatever the singleton holds at the moment of the last notifyDataSetChanged.
        mIncidencesAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return Incidences.getInstance().count();
            }

            @Override
            public Incidence getItem(int position) {
                return Incidences.getInstance().get(position);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                ViewHolder holder;

                // A new row inflates its layout once and caches the child views in a ViewHolder
                // stored as the view's tag. A recycled row takes the holder back from its tag.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    v = inflater.inflate(R.layout.row_incidence, parent, false);

                    holder = new ViewHolder();

                    holder.view = v;
                    holder.textViewType = v.findViewById(R.id.textViewType);
                    holder.textViewId = v.findViewById(R.id.textViewId);
                    holder.textViewState = v.findViewById(R.id.textViewState);
                    holder.textViewDate = v.findViewById(R.id.textViewDate);
                    holder.imageViewChanged = v.findViewById(R.id.imageViewChanged);

                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }

                // Only the first row gets a top padding of description_height. Other rows reset it
                // to 0, because a recycled view may come from position 0 and still carry that
                // padding.
                if (position == 0) {
                    holder.view.setPadding(0, (int) getActivity().getResources().getDimension(R.dimen.description_height), 0, 0);
                } else {
                    holder.view.setPadding(0, 0, 0, 0);
                }

                Incidence incidence = getItem(position);

                holder.textViewType.setText(incidence.getTypeName());
                holder.textViewId.setText(incidence.getNumber());
                holder.textViewState.setText(incidence.getState().getName());
                // Color.parseColor accepts forms such as "#RRGGBB". It throws
                // IllegalArgumentException for a string it cannot parse.
                holder.textViewState.setBackgroundColor(Color.parseColor(incidence.getState().getColor()));
                holder.textViewDate.setText(incidence.getDate());
                // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or
                // not the incidence changed.
                holder.imageViewChanged.setVisibility((incidence.changed() ? View.VISIBLE : View.INVISIBLE));

                return v;
            }

            class ViewHolder {
                public View view;
                public TextView textViewId;
                public TextView textViewType;
                public TextView textViewDate;
                public ImageView imageViewChanged;
                public TextView textViewState;
            }
        };

        mListView.setAdapter(mIncidencesAdapter);

        // The extra carries only the position i, not the incidence. It points to the right entry
        // only while Incidences keeps the same contents and order.
        mListView.setOnItemClickListener((adapterView, view, i, l) -> {
            Incidence incidence = Incidences.getInstance().get(i);
            if (incidence != null) {
                Intent intent = new Intent(getActivity(), IncidenceDetailActivity.class);
                intent.putExtra("INCIDENCE", i);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The send action hands off to the host's createIncidence, the same call the no-incidences
        // button makes.
        if (id == R.id.action_send) {
            ((BelreNiaActivityInterface) getActivity()).createIncidence();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so neither receiver touches the views while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mIncidencesUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mIncidencesErrorReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before update means a result broadcast triggered by this load is not missed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mIncidencesUpdateReceiver, new IntentFilter("SERVER_DID_LOAD_INCIDENCES"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mIncidencesErrorReceiver, new IntentFilter("SERVER_LOAD_INCIDENCES_ERROR"));
        update();
    }

    /**
     * On a successful load, the spinner and retry button are hidden and the list is redrawn. The
     * no-incidences button shows only when the count is 0; for example, 3 loaded incidences leave
     * it GONE.
     */
    private BroadcastReceiver mIncidencesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mProgress.setVisibility(View.GONE);
            mRetryButton.setVisibility(View.GONE);
            mButtonNoIncidences.setVisibility((Incidences.getInstance().count() > 0 ? View.GONE : View.VISIBLE));
            mIncidencesAdapter.notifyDataSetChanged();
        }
    };

    /**
     * On failure, only the spinner is hidden and retry is shown. The list and the empty-state
     * button keep their previous state.
     */
    private BroadcastReceiver mIncidencesErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mProgress.setVisibility(View.GONE);
            mRetryButton.setVisibility(View.VISIBLE);
        }
    };
}
