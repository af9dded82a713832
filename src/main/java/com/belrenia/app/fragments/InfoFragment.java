package com.belrenia.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrenia.app.BuildConfig;
import com.belrenia.app.R;
import com.belrenia.app.activities.MainActivity;

/**
 * Fragment com a informação da app
 *
 */
public class InfoFragment extends Fragment {

    /**
     * @return the fragment
     */
    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_info, container, false);

        setHasOptionsMenu(true);

        ((TextView) root.findViewById(R.id.textViewVersion)).setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity)getActivity()).onFragmentAttached(getString(R.string.title_section_info));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_incidence) {
            ((MainActivity)getActivity()).createIncidence();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
