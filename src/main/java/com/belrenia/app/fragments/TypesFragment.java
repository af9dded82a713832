/*
 * Shows the incidence types held by the Types singleton in a list, and opens IncidenceActivity for
 * the tapped type. Each resume registers for the load and error broadcasts and calls update, which
 * shows the spinner and asks Server to fetch types. A successful load refreshes the adapter. An
 * error replaces the spinner with a retry button that calls update again. The adapter reads Types
 * directly on every call, and receivers are removed on pause, so a load that finishes while paused
 * is not shown until the next resume fetches again.
 */
package com.belrenia.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.robototextview.widget.RobotoButton;
import com.belrenia.app.R;
import com.belrenia.app.activities.MainActivity;
import com.belrenia.core.activities.IncidenceActivity;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Types;
import com.google.gson.JsonObject;

/**
 * Fragment with a list of incidences types
 *
 */
public class TypesFragment extends Fragment {

    /**
     * Types list
     */
    private ListView mListView;

    /**
     * Progress bar
     */
    private ProgressBar mProgress;

    /**
     * Retry button
     */
    private RobotoButton mRetryButton;

    /**
     * A data adapter
     */
    private BaseAdapter mTypesAdapter;

    /**
     * @return the fragment
     */
    public static TypesFragment newInstance() {
        return new TypesFragment();
    }

    /**
     * Updates the UI from server
     */
    private BroadcastReceiver mTypesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter keeps no copy of the data; this makes the list read the count and the
            // rows from Types again.
            mTypesAdapter.notifyDataSetChanged();
            mProgress.setVisibility(View.GONE);
            mRetryButton.setVisibility(View.GONE);
        }
    };

    /**
     * Load types error
     */
    private BroadcastReceiver mTypesErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mProgress.setVisibility(View.GONE);
            // The retry button's click handler hides the button and calls update.
            mRetryButton.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_types, container, false);
        mListView = rootView.findViewById(R.id.listView);
        mProgress = rootView.findViewById(R.id.progressBar);

        mRetryButton = rootView.findViewById(R.id.buttonRetry);
        // The retry text uses the configured main color, the same one MainActivity uses for the
        // toolbar.
        mRetryButton.setTextColor(Server.getInstance().getConfig().getMainColor());
        mRetryButton.setOnClickListener((View view) -> {
            mRetryButton.setVisibility(View.GONE);
            update();
        });

        // The spinner stays hidden until update runs from onResume.
        mProgress.setVisibility(View.GONE);

        mTypesAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Read from the shared Types store on each call, so the count follows whatever
                // that store holds at that moment.
                return Types.getInstance().count();
            }

            @Override
            public JsonObject getItem(int position) {
                // Assumes every entry is a JSON object.
                return Types.getInstance().get(position).getAsJsonObject();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                ViewHolder holder;

                // A recycled row comes back with its holder in the tag, which skips the
                // findViewById lookup.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_type, viewGroup, false);
                    holder = new ViewHolder();
                    holder.view = convertView;
                    holder.textViewName = convertView.findViewById(R.id.textViewName);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }


                /* If it's the first position  */
                if(i == 0) {
                    // Only the first row gets top padding of description_height. The else branch
                    // resets it, because a recycled view that once showed row 0 would otherwise
                    // keep that padding.
                    holder.view.setPadding(0, (int)getActivity().getResources().getDimension(R.dimen.description_height), 0, 0);
                }
                else {
                    holder.view.setPadding(0,0,0,0);
                }

                JsonObject object = getItem(i);
                // Each type needs a name member; if it is missing, get returns null and this call
                // fails.
                holder.textViewName.setText(object.get("name").getAsString());

                return convertView;
            }

            class ViewHolder {
                public View view;
                /**
                 * Label para o nome do tipo
                 */
                public TextView textViewName;
            }

        };
        mListView.setAdapter(mTypesAdapter);

        mListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Reads from Types again rather than through the adapter, and ignores the click when
            // the entry is null.
            JsonObject object = Types.getInstance().get(position);

            if (object != null) {
                Intent intent = new Intent(getActivity(), IncidenceActivity.class);
                // The whole type is passed as its JSON text under the TYPE extra.
                intent.putExtra("TYPE", object.toString());
                // SINGLE_TOP reuses an IncidenceActivity already at the top of the stack instead
                // of starting another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register for changes in types
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTypesUpdateReceiver, new IntentFilter("SERVER_DID_LOAD_TYPES"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTypesErrorReceiver, new IntentFilter("SERVER_LOAD_TYPES_ERROR"));
        // Fetches on every resume, after both receivers are registered, so the answer arrives
        // while they are listening.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister from types
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTypesUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTypesErrorReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing without inflating anything leaves this section with no options menu items,
        // unlike the suggestions section.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Context context) {
        // Sets the toolbar title for the types section; the host must be MainActivity, or the cast
        // throws.
        super.onAttach(context);
        ((MainActivity)getActivity()).onFragmentAttached(getString(R.string.title_section_types));
    }

    /**
     * Starts the update
     */
    private void update() {
        // The spinner stays visible until one of the two receivers hides it.
        mProgress.setVisibility(View.VISIBLE);
        Server.getInstance().getTypesAsync();
    }

}
