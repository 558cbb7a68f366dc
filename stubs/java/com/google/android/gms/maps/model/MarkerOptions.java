// Local stand-in of the Google Maps SDK for Android (com.google.android.gms.maps) for this app, not the real library.
package com.google.android.gms.maps.model;

/** The stand-in map draws nothing, so only the position is kept. */
public final class MarkerOptions {

    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
