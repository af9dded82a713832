/*
 * Shows one incidence, looked up by the index passed in the intent, with its type, number, state,
 * date, owner details, up to three photo thumbnails, public notes, a map and, when the incidence
 * allows it, a reply form. Sending a reply calls Server, locks the form behind a spinner and
 * registers three local broadcast receivers. Whichever receiver fires first unregisters all three,
 * then either appends the new note, reports a generic error and unlocks the form, or reports that
 * replies are closed and hides the form. The map is set up only after the Maps SDK initialization
 * callback has found the map fragment; the call from onResume does nothing until then.
 */
package com.belrenia.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.robototextview.inflater.RobotoInflater;
import com.devspark.robototextview.widget.RobotoButton;
import com.belrenia.core.R;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Incidence;
import com.belrenia.core.model.Incidences;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.PublicNote;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Theme;
import com.belrenia.core.model.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class IncidenceDetailActivity extends AppCompatActivity implements OnMapsSdkInitializedCallback {

    /**
     * Intent extra key holding an int index into Incidences; a missing extra falls back to index
     * 0.
     */
    public static final String INCIDENCE = "INCIDENCE";
    /**
     * Stays null, like mButtonReply, unless the incidence can be responded to, because both are
     * only looked up inside the canRespond branch of onCreate.
     */
    private EditText mEditTextReply;
    private MapFragment mMapView;
    private GoogleMap mMap;
    private Incidence mIncidence;
    private ProgressDialog mProgressDialog;
    private RobotoButton mButtonReply;
    private LinearLayout mLinearLayoutPublicNotes;
    private ScrollView mScrollView;
    /**
     * Root view of the inflated layout, used only as the parent for layout params when note rows
     * are inflated; it is not the view the rows are added to.
     */
    private ViewGroup mParentViewGroup;
    private View mLayoutReply;


    /**
     * Success handler for a sent reply; it rebuilds the note locally from the current state and
     * the sent text instead of reloading the incidence.
     */
    private BroadcastReceiver mReplyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            unregister();
            mProgressDialog.hide();
            // The text is read before the field is cleared below, and the field was disabled while
            // sending, so it still holds exactly what was sent.
            PublicNote note = new PublicNote(
                    mIncidence.getState(),mEditTextReply.getText().toString()
            );
            addNote(note);
            // Clearing the text fires the TextWatcher, which keeps the reply button disabled until
            // new text is typed.
            mEditTextReply.setText("");
            mEditTextReply.setEnabled(true);
            // Posted so the scroll runs after the new row has been laid out; scrolling at once
            // would stop short of the added note.
            mScrollView.post(() -> mScrollView.fullScroll(ScrollView.FOCUS_DOWN));
        }
    };

    /**
     * Generic failure: the typed text is kept and the button and field are unlocked, so the user
     * can retry.
     */
    private BroadcastReceiver mReplyErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            unregister();

            mProgressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceDetailActivity.this);
            builder.setTitle(R.string.incidence_error);
            builder.setMessage(R.string.incidence_reply_error);
            builder.setPositiveButton(android.R.string.ok, (di, i) -> di.dismiss());
            builder.show();

            mButtonReply.setEnabled(true);
            mEditTextReply.setEnabled(true);
        }
    };

    /**
     * Failure because replies are no longer accepted: the whole reply form is hidden, and the
     * button and field are not unlocked.
     */
    private BroadcastReceiver mReplyErrorDisabledReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            unregister();

            mProgressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceDetailActivity.this);
            builder.setTitle(R.string.incidence_error);
            builder.setMessage(R.string.incidence_reply_error_closed);
            builder.setPositiveButton(android.R.string.ok, (di, i) -> di.dismiss());
            builder.show();

            mLayoutReply.setVisibility(View.GONE);
        }
    };

    /**
     * Builds one note row and appends it to the notes container, so rows appear in the order this
     * is called: onCreate's loop first, then each successful reply.
     */
    private void addNote(PublicNote note) {
        // Inflated against the parent only for layout params, with attachToRoot false; the row is
        // attached to the notes list at the end.
        View publicNoteView = LayoutInflater.from(IncidenceDetailActivity.this).inflate(R.layout.row_public_note,mParentViewGroup,false);
        TextView textViewState = publicNoteView.findViewById(R.id.textViewState);
        TextView textViewDate = publicNoteView.findViewById(R.id.textViewDate);
        TextView textViewNote = publicNoteView.findViewById(R.id.textViewNote);
        ImageView imageViewFlag = publicNoteView.findViewById(R.id.imageViewFlag);

        View separatorView = publicNoteView.findViewById(R.id.separator);
        separatorView.setBackgroundColor(Server.getInstance().getConfig().getMainColor());

        // Lifts any line limit the row layout may set, so long notes show in full.
        textViewNote.setMaxLines(Integer.MAX_VALUE);

        textViewState.setText(note.getState().getName());

        // The state color is a string parsed with Color.parseColor, which throws
        // IllegalArgumentException on a format it does not recognise.
        textViewState.setBackgroundColor(Color.parseColor(note.getState().getColor()));

        textViewDate.setText(note.getDate());

        textViewNote.setText(note.getText());

        // The flag icon depends only on whether the note was sent from the app.
        imageViewFlag.setImageDrawable(this.getResources().getDrawable(note.getSentFromApp() ? R.drawable.row_sent : R.drawable.row_received));

        mLinearLayoutPublicNotes.addView(publicNoteView);
    }

    /**
     * Gets the map asynchronously and centres it on the incidence, falling back to the stored
     * default location.
     */
    private void initializeMap() {

        // Runs only once: mMapView is null until onMapsSdkInitialized, and mMap is set once the
        // map arrives.
        if (mMap == null && mMapView != null) {

            mMapView.getMapAsync(googleMap -> {
                mMap = googleMap;

                if (mMap != null) {
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(false);

                    Defaults defaults = Preferences.getInstance().getDefaults();

                    // A coordinate of exactly 0 counts as missing, and each axis falls back on its
                    // own; for latitude 0 and longitude 5, the default latitude is paired with 5.
                    Double latitude = (mIncidence.getLatitude() != 0) ? mIncidence.getLatitude() : defaults.getLocationLatitude();
                    Double longitude = (mIncidence.getLongitude() != 0) ? mIncidence.getLongitude() : defaults.getLocationLongitude();

                    MarkerOptions marker;
                    int zoom;
                    // The marker and street-level zoom 17 need both coordinates non-zero;
                    // otherwise there is no marker and zoom 13 is used, so the example above
                    // centres on the mixed point without a marker.
                    if (mIncidence.getLatitude() != 0 && mIncidence.getLongitude() != 0) {
                        zoom = 17;
                        marker = new MarkerOptions().position(new LatLng(latitude, longitude));
                        mMap.addMarker(marker);
                    } else {
                        zoom = 13;
                    }

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(latitude,longitude))
                            .zoom(zoom)
                            .build();

                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
        }
    }

    /**
     * Locks the field while the request is in flight, so the success handler later reads the same
     * text that was sent.
     */
    private void reply() {

        mProgressDialog.show();
        Server.getInstance().reply(mIncidence, mEditTextReply.getText().toString());

        mButtonReply.setEnabled(false);
        mEditTextReply.setEnabled(false);

        // The receivers are registered on every send and removed together in unregister, so each
        // reply gets exactly one result handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReplyReceiver, new IntentFilter("SERVER_DID_REPLY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReplyErrorReceiver, new IntentFilter("SERVER_REPLY_ERROR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReplyErrorDisabledReceiver, new IntentFilter("SERVER_REPLY_ERROR_DISABLED"));
    }

    /**
     * Called by every receiver and by onDestroy, which removes all three at once so no later
     * result reaches a reply that is already handled.
     */
    private void unregister() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReplyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReplyErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReplyErrorDisabledReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Attached before super.onCreate and setContentView, so the layout inflation below goes
        // through the Roboto inflater.
        RobotoInflater.attach(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incidence);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Theme.configureActivity(this, toolbar);

        // First child of the content frame, which is the root of activity_incidence.
        mParentViewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        mScrollView = findViewById(R.id.scrollView);

        try {
            // Any exception from the lookup closes the screen, and the return skips the rest of
            // onCreate, all of which needs mIncidence.
            mIncidence = Incidences.getInstance().get(getIntent().getIntExtra(INCIDENCE,0));
        }
        catch (Exception e) {
            finish();
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.incidence_reply_sending);
        // A null number format hides the progress count text, and the dialog cannot be cancelled,
        // so it stays up until a receiver hides it.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        View optionalsLayout = findViewById(R.id.optionalLayout);
        optionalsLayout.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.textViewType)).setText(mIncidence.getTypeName());

        TextView textViewName = findViewById(R.id.textViewName);
        TextView textViewEmail = findViewById(R.id.textViewEmail);
        TextView textViewPhone = findViewById(R.id.textViewPhone);
        TextView textViewVAT = findViewById(R.id.textViewVat);
        TextView textViewAddress = findViewById(R.id.textViewAddress);
        TextView textViewType = findViewById(R.id.textViewType);
        TextView textViewId = findViewById(R.id.textViewId);
        TextView textViewState = findViewById(R.id.textViewState);
        TextView textViewDate = findViewById(R.id.textViewDate);

        findViewById(R.id.textViewType).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewId).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewState).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewDate).setVisibility(View.VISIBLE);

        textViewType.setText(mIncidence.getTypeName());
        textViewId.setText(mIncidence.getNumber());
        textViewState.setText(mIncidence.getState().getName());
        textViewDate.setText(mIncidence.getDate());
        textViewState.setBackgroundColor(Color.parseColor(mIncidence.getState().getColor()));

        User user = mIncidence.getUser();
        // The owner block appears only when a user is attached; each line hides itself when empty,
        // and the getters must return non-null strings because isEmpty is called on them.
        if (user != null) {
            findViewById(R.id.userInfoLayout).setVisibility(View.VISIBLE);
            textViewName.setVisibility(user.getName().isEmpty() ? View.GONE : View.VISIBLE);
            textViewName.setText(user.getName());
            textViewEmail.setVisibility(user.getEmail().isEmpty() ? View.GONE : View.VISIBLE);
            textViewEmail.setText(user.getEmail());
            textViewPhone.setVisibility(user.getPhone().isEmpty() ? View.GONE : View.VISIBLE);
            textViewPhone.setText(user.getPhone());
            textViewVAT.setVisibility(user.getVAT().isEmpty() ? View.GONE : View.VISIBLE);
            textViewVAT.setText(user.getVAT());
            // The address belongs to the incidence but is shown only inside the owner block, so it
            // is not shown when there is no user.
            textViewAddress.setVisibility(mIncidence.getAddress().isEmpty() ? View.GONE : View.VISIBLE);
            textViewAddress.setText(mIncidence.getAddress());
        }

        ImageButton imageButton1 = findViewById(R.id.imageButton1);
        ImageButton imageButton2 = findViewById(R.id.imageButton2);
        ImageButton imageButton3 = findViewById(R.id.imageButton3);
        // Maps photo index to button: photo 0 goes to button 1, and so on.
        ArrayList<ImageButton> imageButtons = new ArrayList<>();
        imageButtons.add(imageButton1);
        imageButtons.add(imageButton2);
        imageButtons.add(imageButton3);

        ArrayList<String> photos = mIncidence.getPhotos();

        // With no photos the first button is hidden and the no-photo placeholder is shown.
        if (photos.isEmpty()) {
            imageButton1.setVisibility(View.GONE);
            findViewById(R.id.imageViewNoPhoto).setVisibility(View.VISIBLE);
        }
        else {
            for (int i=0; i<photos.size(); i++) {
                // Only the first three photos are shown; with five photos, indexes 3 and 4 are
                // skipped.
                if (i < imageButtons.size()) {
                    final ImageButton imageButton = imageButtons.get(i);
                    imageButton.setVisibility(View.VISIBLE);
                    final String url = photos.get(i);
                    // 150 dp converted to pixels and rounded; at density 2.0 this gives "300", so
                    // the request is url + "/300/300".
                    String size = String.valueOf(Math.round(150 * this.getResources().getDisplayMetrics().density));

                    ImageLoader.getInstance().displayImage(url + "/" + size + "/" + size,imageButton);
                }
            }
        }

        mLinearLayoutPublicNotes = findViewById(R.id.linearLayoutPublicNotes);

        for (PublicNote note : mIncidence.getPublicNotes()) {
            addNote(note);
        }

        mLayoutReply = findViewById(R.id.layoutFormReply);

        // Without this permission the form's views are never looked up, and the reply receivers
        // are never registered.
        if (mIncidence.canRespond()) {
            mLayoutReply.setVisibility(View.VISIBLE);
            mEditTextReply = findViewById(R.id.editTextReply);
            mButtonReply = findViewById(R.id.buttonReply);
            // Texto válido
            mEditTextReply.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any non-empty text enables sending, including whitespace only, so a single
                    // space is enough.
                    mButtonReply.setEnabled(!s.toString().isEmpty());
                }
            });
            // Enviar respuesta
            mButtonReply.setOnClickListener(view -> reply());
        }

        // Hidden when the incidence starts with no notes; this is checked only once, here.
        mLinearLayoutPublicNotes.setVisibility(mIncidence.getPublicNotes().size() > 0 ? View.VISIBLE : View.GONE);

        // Requests the latest renderer, and the SDK reports back through onMapsSdkInitialized on
        // this activity.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // MapFragment is a framework fragment, so it is looked up with getFragmentManager rather
        // than the support manager.
        mMapView = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        initializeMap();
        // The no-map image needs both coordinates to be 0, while the marker needs both to be
        // non-zero; a mixed pair gets neither.
        if (mIncidence.getLatitude() == 0 && mIncidence.getLongitude() == 0) {
            findViewById(R.id.imageViewNoMap).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries map setup when the screen comes back; the guard in initializeMap makes repeat
        // calls harmless.
        initializeMap();
    }

    @Override
    protected void onDestroy() {
        // A reply still waiting for its answer is dropped with the screen
        unregister();
        super.onDestroy();
    }

    public void openMap(View view) {
        view.setEnabled(false);
    }



}
