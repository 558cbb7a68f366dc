// Local stand-in of the Places SDK for Android (com.google.android.libraries.places) for this app, not the real library.
package com.google.android.libraries.places.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/** The abstract getters of Places 2.5-2.7, which the app's own subclasses implement. */
public abstract class Place implements Parcelable {

    /**
     * Only four of the real enum's values.
     */
    public enum Field { ID, NAME, ADDRESS, LAT_LNG }

    public enum Type { }

    public enum BusinessStatus { }

    public abstract AddressComponents getAddressComponents();

    public abstract List<String> getAttributions();

    public abstract BusinessStatus getBusinessStatus();

    public abstract Integer getIconBackgroundColor();

    public abstract String getIconUrl();

    public abstract String getId();

    public abstract OpeningHours getOpeningHours();

    public abstract String getPhoneNumber();

    public abstract List<PhotoMetadata> getPhotoMetadatas();

    public abstract PlusCode getPlusCode();

    public abstract LatLng getLatLng();

    public abstract String getName();

    public abstract Integer getPriceLevel();

    public abstract Double getRating();

    public abstract String getAddress();

    public abstract List<Type> getTypes();

    public abstract Integer getUserRatingsTotal();

    public abstract Integer getUtcOffsetMinutes();

    public abstract LatLngBounds getViewport();

    public abstract Uri getWebsiteUri();

    /** Not in the real API: the place the stand-in resolves, with id, name, address and position only. */
    public static Place of(final String name, final String address, final LatLng latLng) {
        return new Place() {
            public AddressComponents getAddressComponents() { return null; }
            public List<String> getAttributions() { return null; }
            public BusinessStatus getBusinessStatus() { return null; }
            public Integer getIconBackgroundColor() { return null; }
            public String getIconUrl() { return null; }
            // Not a Google place id but "latitude,longitude", e.g. 51.5 and -0.12 give
            // "51.5,-0.12", so places at one point share it.
            public String getId() { return latLng.latitude + "," + latLng.longitude; }
            public OpeningHours getOpeningHours() { return null; }
            public String getPhoneNumber() { return null; }
            public List<PhotoMetadata> getPhotoMetadatas() { return null; }
            public PlusCode getPlusCode() { return null; }
            public LatLng getLatLng() { return latLng; }
            public String getName() { return name; }
            public Integer getPriceLevel() { return null; }
            public Double getRating() { return null; }
            public String getAddress() { return address; }
            public List<Type> getTypes() { return null; }
            public Integer getUserRatingsTotal() { return null; }
            public Integer getUtcOffsetMinutes() { return null; }
            public LatLngBounds getViewport() { return null; }
            public Uri getWebsiteUri() { return null; }
            public int describeContents() { return 0; }
            // Writes nothing and there is no CREATOR, so unlike a real Place it cannot be restored
            // from a Parcel.
            public void writeToParcel(Parcel dest, int flags) { }
        };
    }
}
