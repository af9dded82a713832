/*
 * Stand-in for Google Maps (com.google.android.gms.maps): the served client draws only through
 * Google Play services, which no machine here has. It holds the members that the activities call.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {
    }

    public static int initialize(Context context, Renderer renderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(renderer);
        }
        return 0;
    }
}
