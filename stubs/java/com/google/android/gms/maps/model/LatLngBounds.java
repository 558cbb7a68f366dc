// Local stand-in of the Google Maps SDK for Android (com.google.android.gms.maps) for this app, not the real library.
package com.google.android.gms.maps.model;

/** Only a type here: the stand-in places have no viewport. */
public final class LatLngBounds {
}
