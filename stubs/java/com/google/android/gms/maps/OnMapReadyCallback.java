// Local stand-in of the Google Maps SDK for Android (com.google.android.gms.maps) for this app, not the real library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
