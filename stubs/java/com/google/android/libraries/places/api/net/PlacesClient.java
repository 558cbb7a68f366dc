// Local stand-in of the Places SDK for Android (com.google.android.libraries.places) for this app, not the real library.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PlacesClient {

    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    /**
     * One place, certain: the device's last known location, named after its locality and
     * address line by the Geocoder when it finds one. Fails with an ApiException without a location.
     */
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        Location location = LocationServices.getFusedLocationProviderClient(context).getLastLocation().getResult();
        if (location == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No location")));
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        Place place = Place.of(null, null, latLng);
        try {
            List<Address> found = Places.getGeocoder().getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (found != null && !found.isEmpty()) {
                place = Place.of(found.get(0).getLocality(), found.get(0).getAddressLine(0), latLng);
            }
        } catch (IOException e) {
            // no address: the place keeps only its position
        }
        return Tasks.forResult(FindCurrentPlaceResponse.newInstance(Collections.singletonList(PlaceLikelihood.newInstance(place, 1))));
    }
}
