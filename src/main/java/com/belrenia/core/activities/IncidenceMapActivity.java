/*
 * Lets the user pick a location by panning a map under a fixed sight image, so the camera target
 * is the chosen point. The start point comes from intent extras, where 0 means fall back to the
 * stored default, and a camera listener keeps mLatitude and mLongitude equal to the map centre.
 * The set-location menu action returns that centre in the same extras with RESULT_OK if
 * Tools.checkRadiusLocation accepts it. Location permission is requested in onCreate, and the
 * my-location layer is switched on once both the map and the permission are in place, from either
 * the map callback or the permission result.
 */
package com.belrenia.core.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.devspark.robototextview.inflater.RobotoInflater;
import com.belrenia.core.R;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Theme;
import com.belrenia.core.model.tools.Tools;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class IncidenceMapActivity extends AppCompatActivity implements OnMapsSdkInitializedCallback {

    /**
     * Both keys serve twice: they read the start point from the incoming intent and carry the
     * chosen point in the result intent.
     */
    public static final String CURRENT_LATITUDE = "CURRENT_LATITUDE";
    public static final String CURRENT_LONGITUDE = "CURRENT_LONGITUDE";

    private MapFragment mMapView;
    private GoogleMap mMap;

    /**
     * Boxed and starting at 0.0, which this class treats as no coordinate given.
     */
    private Double mLatitude = 0.0d;
    private Double mLongitude = 0.0d;

    private boolean checkLocationPermission() {

        // Below API level M, permissions are granted at install time, so the check always succeeds
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Permiso activo
            if (ApiCompatHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    private void enableLocationControls() {
        // Called from the map callback and from the permission result; whichever happens second
        // does the work, since both the map and the permission are needed.
        if (checkLocationPermission() && mMap != null) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        RobotoInflater.attach(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Theme.configureActivity(this, toolbar);

        ImageView imageViewSight = findViewById(R.id.imageViewSight);
        imageViewSight.setColorFilter(Server.getInstance().getConfig().getMainColor());

        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        if (!checkLocationPermission()) {
            // Request code 0; the result handler does not look at the code.
            ApiCompatHelper.requestPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // The extras are read here rather than in onCreate, so the fields hold intent values only
        // once the SDK is ready.
        mLatitude = getIntent().getDoubleExtra(CURRENT_LATITUDE,0.0d);
        mLongitude = getIntent().getDoubleExtra(CURRENT_LONGITUDE,0.0d);

        // Try to obtain the map from the MapFragment.
        mMapView = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);

        if (mMap == null) {

            mMapView.getMapAsync(googleMap -> {

                mMap = googleMap;

                enableLocationControls();

                Defaults defaults = Preferences.getInstance().getDefaults();

                // Each axis falls back separately; with latitude 40 and longitude 0, the camera
                // targets 40 paired with the default longitude.
                Double lat = (mLatitude != 0) ? mLatitude : defaults.getLocationLatitude();
                Double lng = (mLongitude != 0) ? mLongitude : defaults.getLocationLongitude();

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat,lng))
                        .zoom(14)
                        .build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                // Every camera move overwrites the fields with the current centre, so the menu
                // action reads the latest position; before the first move they keep the intent
                // values.
                mMap.setOnCameraChangeListener(position -> {
                    mLatitude = mMap.getCameraPosition().target.latitude;
                    mLongitude = mMap.getCameraPosition().target.longitude;
                });
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_set_location) {

            // When the radius check rejects the point, the screen stays open and the item goes to
            // the superclass.
            if (Tools.checkRadiusLocation(mLatitude, mLongitude, this)) {
                Intent intent = new Intent();
                intent.putExtra(CURRENT_LATITUDE, mLatitude);
                intent.putExtra(CURRENT_LONGITUDE, mLongitude);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which matches the single permission that is requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           enableLocationControls();
        }
    }
}
