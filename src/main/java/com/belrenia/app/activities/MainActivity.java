/*
 * Hosts the app's sections behind a navigation drawer. onCreate builds a Config from the owner id
 * string, the main color and the stored push token, and passes it to Core.init. It then wires the
 * toolbar and the drawer. Drawer selections swap one of four cached section fragments into the
 * container. Fragments call back into it to set the toolbar title and to jump to the types list
 * for a new incidence. Each resume shows any notification text carried on the launching intent.
 */
package com.belrenia.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrenia.app.NavigationDrawerFragment;
import com.belrenia.app.R;
import com.belrenia.app.fcm.PushStore;
import com.belrenia.app.fragments.InfoFragment;
import com.belrenia.app.fragments.SuggestionFragment;
import com.belrenia.app.fragments.TypesFragment;
import com.belrenia.core.fragments.IncidencesFragment;
import com.belrenia.core.interfaces.BelreNiaActivityInterface;
import com.belrenia.core.model.Config;
import com.belrenia.core.model.Core;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Theme;

/**
 * Implementa o container principal
 *
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, BelreNiaActivityInterface {

    /**
     * Intent extra key under which the messaging service puts the push text; checkNotification
     * reads it back under the same key.
     */
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    // Fragments
    private TypesFragment mTypesFragment;
    /**
     * Each section fragment is created on its first selection and then kept, so reselecting a
     * section reuses the same instance instead of building a new one.
     */
    private IncidencesFragment mIncidencesFragment;
    private InfoFragment mInfoFragment;
    private SuggestionFragment mSuggestionFragment;

    /**
     * A barra da app
     */
    private Toolbar mToolbar;

    /**
     * Configurações
     */
    private Config mConfig;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The token is whatever PushStore last saved, or an empty string if no token has been
        // stored yet; createIncidence pushes a fresher one into the same config later.
        mConfig = new Config(getString(R.string.owner_id), getResources().getColor(R.color.main_color), new PushStore(this).getToken());
        // Core is set up before super.onCreate, so the configuration is already in place when
        // fragments restored during super.onCreate are attached.
        Core.init(this, mConfig, null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The toolbar color is read back through the Server singleton rather than from mConfig
        // directly.
        mToolbar.setBackgroundColor(Server.getInstance().getConfig().getMainColor());

        // The drawer fragment is declared in the layout, so it can only be found after
        // setContentView has inflated activity_main.
        mNavigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout), mToolbar);

        Theme.configureActivity(this, mToolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkNotification();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Fragment fragment = null;
        // Positions 0 to 3 map to types, incidences, info and suggestions. Any other position
        // leaves fragment null, and the container is left unchanged.
        switch (position) {
            case 0:
                if (mTypesFragment == null) {
                    mTypesFragment = TypesFragment.newInstance();
                }
                fragment = mTypesFragment;
                break;
            case 1:
                if (mIncidencesFragment == null) {
                    mIncidencesFragment = IncidencesFragment.newInstance();
                }
                fragment = mIncidencesFragment;
                break;
            case 2:
                if (mInfoFragment == null) {
                    mInfoFragment = InfoFragment.newInstance();
                }
                fragment = mInfoFragment;
                break;
            case 3:
                if (mSuggestionFragment == null) {
                    mSuggestionFragment = SuggestionFragment.newInstance();
                }
                fragment = mSuggestionFragment;
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace removes whatever section was in the container before adding the chosen one,
            // so only one section is shown at a time.
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public void onFragmentAttached(String title) {
        // Fragments call this from onAttach to set the toolbar title for their section. Fragments
        // restored before the toolbar exists leave it to the section that setUp opens.
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    @Override
    public void createIncidence() {
        // Reads the token again so that a token saved by the messaging service after onCreate also
        // reaches the shared config before the types list opens.
        mConfig.updatePushRegistrationId(new PushStore(this).getToken());
        // Position 0 is the types list in onNavigationDrawerItemSelected.
        mNavigationDrawerFragment.selectItem(0);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Permite que o pai mostre uma mensagem de incidência
     */
    private void checkNotification() {
        Intent i = getIntent();

        // Runs on every resume; a dialog appears only when the launching intent carries the
        // NOTIFICATION_MESSAGE extra.
        if (i != null) {
            String message = i.getStringExtra(NOTIFICATION_MESSAGE);
            if (message != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.notification);
                builder.setMessage(message);
                // The OK button does nothing beyond closing the dialog.
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                });
                builder.show();
            }
        }

    }

}
