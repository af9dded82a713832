/*
 * Stand-in for Google Maps (see MapsInitializer): a map that draws nothing but keeps its camera,
 * its markers and its camera listener. An animated camera arrives on the main looper, as a real
 * animation ends after the call, and then tells the listener.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener mOnCameraChangeListener;
    private boolean mMyLocationEnabled;

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mCameraPosition = update.position;
            if (mOnCameraChangeListener != null) {
                mOnCameraChangeListener.onCameraChange(mCameraPosition);
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        mMarkers.add(marker);
        return marker;
    }
}
