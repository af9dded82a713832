/* Stand-in for Google Maps (see MapsInitializer): a marker placed on the map. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;

    public Marker(LatLng position) {
        mPosition = position;
    }
}
