/*
 * Requests location permissions, works out the user's current position, and builds placeholder
 * Place objects from partial data. getCurrentLocations asks the Places client for likely current
 * places and writes their coordinates into CentralController's current user location. When the
 * final returned entry has no coordinates, or the request fails with an ApiException, it falls
 * back to the fused provider's last known location. The two Place factories read that same shared
 * location back from CentralController on each call, so their coordinates depend on whether one of
 * those asynchronous lookups has already stored a value.
 */
package brirerio.com.peekeasy.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.OpeningHours;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.PlusCode;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import brirerio.com.peekeasy.Application;
import brirerio.com.peekeasy.CentralController;

public class CurrentLocationManager
{
    private static Location currentLocation;

    /**
     * Asks for fine location, coarse location and Wi-Fi state together under the caller's request
     * code, so the outcome reaches the activity's permission-result callback under that code.
     */
    public static void requireLocaitonPermission(View view, final Activity activity, final int REQUEST_LOCATION_PERMISSION)
    {
        boolean showRationale = false;
        boolean fineLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);

        boolean coarseLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        boolean wifiStateRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_WIFI_STATE);

        // The explanation is shown only when the system asks for a rationale on all three
        // permissions at once; if any one flag is false, the request goes out directly with no
        // explanation.
        if(fineLocationRationale && coarseLocationRationale && wifiStateRationale)
            showRationale = true;

        if(showRationale)
        {
            // An indefinite snackbar stays on screen until dismissed, and only the OK tap sends
            // the permission request, so ignoring it means no request is made.
            Snackbar.make(view, "Per poter utilizzare dell'app sono necessari i permessi per l'accesso alla tua localizzazione",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE},
                                    REQUEST_LOCATION_PERMISSION);
                        }
                    }).show();
        }
        else
        {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE},
                    REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * Returns nothing; the result arrives asynchronously as an update to CentralController's
     * current user location. Without fine location permission the method does nothing, and it does
     * not try the last-known-location fallback either.
     */
    public static void getCurrentLocations(final Activity activity, final String TAG, FusedLocationProviderClient fusedLocationProviderClient)
    {
        // The Places SDK fills only the fields named in this list, so the getLatLng checks below
        // can succeed only if it includes the coordinates field.
        List<Place.Field> placeFields = Application.getPlacesFields();

        FindCurrentPlaceRequest request = FindCurrentPlaceRequest.builder(placeFields).build();

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            @SuppressLint("MissingPermission")
            Task<FindCurrentPlaceResponse> placeResponse = Application.getPlacesClient().findCurrentPlace(request);
            placeResponse.addOnSuccessListener(
                    (response) ->
                    {
                        Place place = null;
                        // Each entry that has coordinates overwrites the stored location, so the
                        // last such entry wins. For example, entries A then B, both with
                        // coordinates, leave B's position stored.
                        for (PlaceLikelihood placeLikelihood : response.getPlaceLikelihoods())
                        {
                            place = placeLikelihood.getPlace();

                            if(place.getLatLng() != null)
                            {

                                CentralController.getInstance().setCurrentUserLocation(place.getLatLng());
                            }
                        }

                        // Only the final entry is checked. An empty list leaves place null and
                        // triggers the fallback. The fallback also runs when the final entry lacks
                        // coordinates, even if an earlier entry already stored a location, which
                        // it may then overwrite.
                        if(place == null || place.getLatLng() == null)
                        {
                            getLastKnowLocarion(activity, fusedLocationProviderClient);
                        }
                    })
                    .addOnFailureListener((exception) ->
                    {
                        // Failures that are not an ApiException are neither logged nor followed by
                        // the fallback, so the stored location is left as it was.
                        if (exception instanceof ApiException)
                        {
                            ApiException apiException = (ApiException) exception;
                            Log.e(TAG, "Place not found: " + apiException.getStatusCode());

                            getLastKnowLocarion(activity, fusedLocationProviderClient);
                        }
                    });
        }
    }

    /**
     * Accepts either fine or coarse permission, unlike getCurrentLocations, which requires fine.
     * The success listener is bound to the activity, so it is dropped if the activity stops before
     * the task finishes.
     */
    private static void getLastKnowLocarion(Activity context, FusedLocationProviderClient fusedLocationClient)
    {
        if (fusedLocationClient != null)
        {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(context, new OnSuccessListener<Location>()
                        {
                            @Override
                            public void onSuccess(Location location)
                            {
                                // A null result, meaning the provider has no cached fix, leaves
                                // the stored location unchanged.
                                if (location != null)
                                {
                                    Log.e("Location FusedClient", "lat" + location.getLatitude() + " long" + location.getLongitude());
                                    CentralController.getInstance().setCurrentUserLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                                }
                            }
                        });
            }
        }
    }

    /**
     * Wraps a possibly null Place and substitutes fallbacks for id, name, address and coordinates.
     * Every other getter returns null or zero. For example, a null place with cityName "Milano"
     * gives id "-", name "Milano", address "null, null - null" and the shared current location.
     */
    public static Place getEasyPlace(final Place place, final String cityName)
    {
        return new Place()
        {
            @Override
            public AddressComponents getAddressComponents()
            {
                return null;
            }

            @Override
            public List<String> getAttributions()
            {
                return null;
            }

            @Override
            public BusinessStatus getBusinessStatus()
            {
                return null;
            }

            @Override
            public Integer getIconBackgroundColor()
            {
                return null;
            }

            @Override
            public String getIconUrl()
            {
                return null;
            }

            @Override
            public String getId()
            {
                // An empty id counts as missing, just as null does, and yields the "-"
                // placeholder.
                return (place != null && place.getId() != null && !place.getId().isEmpty()) ? place.getId() : "-";
            }

            @Override
            public OpeningHours getOpeningHours()
            {
                return null;
            }

            @Override
            public String getPhoneNumber()
            {
                return null;
            }

            @Override
            public List<PhotoMetadata> getPhotoMetadatas()
            {
                return null;
            }

            @Override
            public PlusCode getPlusCode()
            {
                return null;
            }

            @Override
            public LatLng getLatLng()
            {
                // Read on every call rather than captured at construction, so repeated calls
                // follow later location updates.
                LatLng currentLocation = CentralController.getInstance().getCurrentUserLocation();
                return (place != null && place.getLatLng() != null) ? place.getLatLng() : currentLocation;
            }

            @Override
            public String getName()
            {
                return (place != null && place.getName() != null && !place.getName().isEmpty()) ? place.getName() : cityName;
            }

            @Override
            public Integer getPriceLevel()
            {
                return 0;
            }

            @Override
            public Double getRating()
            {
                return 0.0;
            }

            @Override
            public String getAddress()
            {
                // The fallback uses the same "street, route - rest" shape that
                // getLastPlaceAsCurrent builds, with literal "null" text in every part.
                return (place != null && place.getAddress() != null && !place.getAddress().isEmpty()) ? place.getAddress() : "null, null - null";
            }

            @Override
            public List<Type> getTypes()
            {
                return null;
            }

            @Override
            public Integer getUserRatingsTotal()
            {
                return null;
            }

            @Override
            public Integer getUtcOffsetMinutes()
            {
                return null;
            }

            @Override
            public LatLngBounds getViewport()
            {
                return null;
            }

            @Override
            public Uri getWebsiteUri()
            {
                return null;
            }

            @Override
            public int describeContents()
            {
                return 0;
            }

            // Writes nothing, so parceling this object carries none of its values.
            @Override
            public void writeToParcel(Parcel dest, int flags)
            {

            }
        };
    }

    /**
     * Builds a Place from a stored address and city name alone. The id is always "-", and the
     * coordinates are whatever CentralController holds when getLatLng is called.
     */
    public static Place getLastPlaceAsCurrent(final String address, final String cityName)
    {
        return new Place()
        {
            @Override
            public AddressComponents getAddressComponents()
            {
                return null;
            }

            @Override
            public List<String> getAttributions()
            {
                return null;
            }

            @Override
            public BusinessStatus getBusinessStatus()
            {
                return null;
            }

            @Override
            public Integer getIconBackgroundColor()
            {
                return null;
            }

            @Override
            public String getIconUrl()
            {
                return null;
            }

            @Override
            public String getId()
            {
                return "-";
            }

            @Override
            public OpeningHours getOpeningHours()
            {
                return null;
            }

            @Override
            public String getPhoneNumber()
            {
                return null;
            }

            @Override
            public List<PhotoMetadata> getPhotoMetadatas()
            {
                return null;
            }

            @Override
            public PlusCode getPlusCode()
            {
                return null;
            }

            @Override
            public LatLng getLatLng()
            {
                return CentralController.getInstance().getCurrentUserLocation();
            }

            @Override
            public String getName()
            {
                return cityName;
            }

            @Override
            public Integer getPriceLevel()
            {
                return 0;
            }

            @Override
            public Double getRating()
            {
                return 0.0;
            }

            @Override
            public String getAddress()
            {
                // The literal "null" text fills the street-number and route slots. For example,
                // address "20100 Milano" gives "null, null - 20100 Milano", which matches the
                // format of getEasyPlace's fallback.
                String streetNumber = "null", route = "null";
                return streetNumber + ", " + route + " - " + address;
            }

            @Override
            public List<Type> getTypes()
            {
                return null;
            }

            @Override
            public Integer getUserRatingsTotal()
            {
                return null;
            }

            @Override
            public Integer getUtcOffsetMinutes()
            {
                return null;
            }

            @Override
            public LatLngBounds getViewport()
            {
                return null;
            }

            @Override
            public Uri getWebsiteUri()
            {
                return null;
            }

            @Override
            public int describeContents()
            {
                return 0;
            }

            // As in getEasyPlace, nothing is written, so none of these values survive parceling.
            @Override
            public void writeToParcel(Parcel dest, int flags)
            {

            }
        };
    }
}
