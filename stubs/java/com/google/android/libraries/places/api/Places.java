// Local stand-in of the Places SDK for Android (com.google.android.libraries.places) for this app, not the real library.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.location.Geocoder;

import com.google.android.libraries.places.api.net.PlacesClient;

/** Places come from android.location.Geocoder instead of Google's servers; the API key is unused. */
public final class Places {

    private static Geocoder geocoder;

    public static void initialize(Context context, String apiKey) {
        geocoder = new Geocoder(context.getApplicationContext());
    }

    public static boolean isInitialized() {
        return geocoder != null;
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient(context.getApplicationContext());
    }

    /** Not in the real API: the Geocoder the stand-in resolves places with (tests set its results). */
    public static Geocoder getGeocoder() {
        return geocoder;
    }
}
