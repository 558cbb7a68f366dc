/*
 * Reverse-geocodes coordinates into city and street text through the platform Geocoder, asking for
 * at most one address per lookup. getLocationFromLatLang wraps the result for a given place in a
 * minimal Place. getCurrentPlace does the same for the position held by CentralController and
 * hands the city to CurrentLocationManager. getCityName returns only the locality. Calls share no
 * state beyond the log tag; each builds its own Geocoder and reports failure through a Toast or a
 * log line, so callers must pass a Context that can show Toasts.
 */
package brirerio.com.peekeasy;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.OpeningHours;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlusCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import brirerio.com.peekeasy.common.CurrentLocationManager;

public class LocalizeMe
{
    /**
     * Computed once, when the class is first loaded, from the class of the application context
     * object, so Application.getContext() must already return a value by then.
     */
    private static String TAG = Application.getContext().getClass().getSimpleName();

    /**
     * Returns a Place whose name is the locality and whose address is "thoroughfare,
     * subThoroughfare - locality", with the input's coordinates. Returns null when the lookup
     * finds nothing or anything throws. Any exception, including one from a null place or null
     * coordinates, is caught below and only logged.
     */
    static Place getLocationFromLatLang(Context context, final Place place)
    {
        try
        {
            List<Address> addresses = new ArrayList<Address>();
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            // Synchronous lookup capped at one result; the calling thread waits until the geocoder
            // answers or throws.
            addresses = gcd.getFromLocation(place.getLatLng().latitude, place.getLatLng().longitude, 1);
            if (addresses.size() > 0)
            {
                System.out.println(addresses.get(0).getLocality());
                final String cityName = addresses.get(0).getLocality();
                // Example: thoroughfare "Via Roma", subThoroughfare "10", locality "Torino" gives
                // "Via Roma, 10 - Torino".
                final String address = addresses.get(0).getThoroughfare() + ", "
                        + addresses.get(0).getSubThoroughfare() + " - " + cityName;
                Log.d("Address", "" + address);

                // Anonymous Place holding only coordinates, name and address. Rating and price
                // level read as zero, the id as "-", and every other getter returns null.
                // writeToParcel writes nothing.
                return new Place()
                {
                    @Override
                    public int describeContents()
                    {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags)
                    {
                    }

                    @Override
                    public LatLng getLatLng()
                    {
                        // Reads the captured input place on every call instead of a value stored
                        // here.
                        return place.getLatLng();
                    }

                    @Override
                    public String getName()
                    {
                        return cityName;
                    }

                    @Override
                    public String getAddress()
                    {
                        return address;
                    }

                    @Override
                    public Double getRating()
                    {
                        return 0D;
                    }

                    @Override
                    public Integer getPriceLevel()
                    {
                        return 0;
                    }

                    @Override
                    public List<String> getAttributions()
                    {
                        return null;
                    }

                    @Override
                    public String getId()
                    {
                        return "-";
                    }

                    @Override
                    public List<Type> getTypes()
                    {
                        return null;
                    }

                    @Override
                    public BusinessStatus getBusinessStatus()
                    {
                        return null;
                    }

                    @Override
                    public Uri getWebsiteUri()
                    {
                        return null;
                    }

                    @Override
                    public String getPhoneNumber()
                    {
                        return null;
                    }

                    @Override
                    public OpeningHours getOpeningHours()
                    {
                        return null;
                    }

                    @Override
                    public String getIconUrl()
                    {
                        return null;
                    }

                    @Override
                    public Integer getIconBackgroundColor()
                    {
                        return null;
                    }

                    @Override
                    public List<PhotoMetadata> getPhotoMetadatas()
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
                    public AddressComponents getAddressComponents()
                    {
                        return null;
                    }

                    @Override
                    public PlusCode getPlusCode()
                    {
                        return null;
                    }

                    @Override
                    public Integer getUserRatingsTotal()
                    {
                        return null;
                    }
                };
            }
            else
                Toast.makeText(context, "Failed Getting Your Location", Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        // Reached after an empty result or a caught exception.
        return null;
    }

    /**
     * Reverse-geocodes CentralController's current user location and returns what
     * CurrentLocationManager.getEasyPlace builds from the locality. Returns null, after a Toast,
     * when the position is unset or no address is found. Only IOException is caught here; other
     * exceptions reach the caller.
     */
    static Place getCurrentPlace(Context context)
    {
        try
        {
            List<Address> addresses = new ArrayList<Address>();
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            LatLng latLng = CentralController.getInstance().getCurrentUserLocation();

            // (0.0, 0.0) counts as "no position yet". A point with either coordinate nonzero, for
            // example (0.0, 12.5), is still looked up.
            if(latLng.latitude != 0.0 || latLng.longitude != 0.0)
            {
                addresses = gcd.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses.size() > 0)
                {
                    System.out.println(addresses.get(0).getLocality());
                    String cityName = addresses.get(0).getLocality();
                    // The street form goes only to the log; just the city is passed on.
                    String address = addresses.get(0).getThoroughfare() + ", "
                            + addresses.get(0).getSubThoroughfare() + " - " + cityName;
                    Log.e("Address", "" + address);
                    return CurrentLocationManager.getEasyPlace(null, cityName);
                }
                else
                {
                    Toast.makeText(context, "Failed Getting Your Location", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(context, context.getString(R.string.Error_on_getting_location),
                        Toast.LENGTH_LONG).show();
                return null;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Returns the first address's locality, or "" when the lookup yields no list or an empty one.
     * On IOException it shows a Toast and also returns "".
     */
    static String getCityName(Place place, Context context)
    {
        String cityName= "";
        try
        {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            addresses = geocoder.getFromLocation(place.getLatLng().latitude, place.getLatLng().longitude, 1);
            // The null check covers the list, not the locality, which is returned as the geocoder
            // gives it.
            if (addresses != null && addresses.size() > 0)
            {
                System.out.println(addresses.get(0).getLocality());
                cityName = addresses.get(0).getLocality();
            }
        }
        catch (IOException e)
        {
            Log.d(TAG, e.getMessage());
            Toast.makeText(context, "Failed To Resolve City", Toast.LENGTH_LONG).show();
        }
        return cityName;
    }
}
