// Local stand-in of the Places SDK for Android (com.google.android.libraries.places) for this app, not the real library.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

/** The stand-in answers every field it has, so the requested fields are not kept. */
public final class FindCurrentPlaceRequest {

    public static Builder builder(List<Place.Field> placeFields) {
        return new Builder();
    }

    public static final class Builder {
        public FindCurrentPlaceRequest build() {
            return new FindCurrentPlaceRequest();
        }
    }
}
