package brirerio.com.peekeasy.parentactivity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.OpeningHours;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlusCode;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import brirerio.com.peekeasy.CentralController;
import brirerio.com.peekeasy.common.CurrentLocationManager;

/**
 * Parent of the screens that place something where the user is: the device's last known location
 * and reverse geocoding with android.location.Geocoder. Names and addresses are never null (Parse
 * refuses to store null), "" when unknown.
 */
public class LocalizationActivity extends BaseActivity {

    private static final int REQUEST_LOCATION_PERMISSION = 203;

    protected FusedLocationProviderClient fusedLocationClient;
    protected SharedPreferences preferences;
    // The device's last known location, set by setCurrentLocation().
    protected Location lastKnowLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * Sets lastKnowLocation at once, from the newest fix an enabled provider holds, and makes it the
     * user's current location. Without a location permission it asks for it and lastKnowLocation
     * stays as it was: the user taps again once granted.
     */
    public void setCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            CurrentLocationManager.requireLocaitonPermission(findViewById(android.R.id.content), this, REQUEST_LOCATION_PERMISSION);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastKnowLocation == null || location.getTime() > lastKnowLocation.getTime())) {
                lastKnowLocation = location;
            }
        }
        if (lastKnowLocation != null) {
            CentralController.getInstance().setCurrentUserLocation(new LatLng(lastKnowLocation.getLatitude(), lastKnowLocation.getLongitude()));
        }
    }

    /**
     * A place built from the typed name when there is no location fix (see CurrentLocationManager).
     */
    public Place getLastPlaceAsCurrent(String name, String cityName) {
        return CurrentLocationManager.getLastPlaceAsCurrent(name, cityName);
    }

    /**
     * The place at lastKnowLocation: its name is the city, its address "street number, route -
     * city"; the id is "-" as for the other places made up here.
     */
    public Place getLastPlaceAsCurrent() {
        final LatLng latLng = new LatLng(lastKnowLocation.getLatitude(), lastKnowLocation.getLongitude());
        Address found = geocode(latLng.latitude, latLng.longitude);
        final String cityName = found != null ? orEmpty(found.getLocality()) : "";
        final String address = addressOf(found);
        return new Place() {
            @Override public AddressComponents getAddressComponents() { return null; }
            @Override public List<String> getAttributions() { return null; }
            @Override public BusinessStatus getBusinessStatus() { return null; }
            @Override public Integer getIconBackgroundColor() { return null; }
            @Override public String getIconUrl() { return null; }
            @Override public String getId() { return "-"; }
            @Override public OpeningHours getOpeningHours() { return null; }
            @Override public String getPhoneNumber() { return null; }
            @Override public List<PhotoMetadata> getPhotoMetadatas() { return null; }
            @Override public PlusCode getPlusCode() { return null; }
            @Override public LatLng getLatLng() { return latLng; }
            @Override public String getName() { return cityName; }
            @Override public Integer getPriceLevel() { return 0; }
            @Override public Double getRating() { return 0.0; }
            @Override public String getAddress() { return address; }
            @Override public List<Type> getTypes() { return null; }
            @Override public Integer getUserRatingsTotal() { return null; }
            @Override public Integer getUtcOffsetMinutes() { return null; }
            @Override public LatLngBounds getViewport() { return null; }
            @Override public Uri getWebsiteUri() { return null; }
            @Override public int describeContents() { return 0; }
            @Override public void writeToParcel(Parcel dest, int flags) { }
        };
    }

    public String getCityFromCoords(double latitude, double longitude) {
        Address found = geocode(latitude, longitude);
        return found != null ? orEmpty(found.getLocality()) : "";
    }

    public String getAddressFromCoords(double latitude, double longitude) {
        return addressOf(geocode(latitude, longitude));
    }

    // "street number, route - city", e.g. "12, Via Roma - Torino"; "" when nothing was found.
    private static String addressOf(Address found) {
        if (found == null) return "";
        return orEmpty(found.getSubThoroughfare()) + ", " + orEmpty(found.getThoroughfare()) + " - " + orEmpty(found.getLocality());
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    private Address geocode(double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) return addresses.get(0);
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Geocoder: " + e.getMessage());
        }
        return null;
    }
}
