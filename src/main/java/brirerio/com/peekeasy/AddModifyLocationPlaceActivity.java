/*
 * Lets the user create or edit a location record from a typed name plus a place taken from a
 * Places autocomplete fragment, from the device's last known position, or from a fallback built
 * from the typed name. When CentralController.intentContentObject already holds a record, its
 * fields fill the form and an anonymous Place wraps its stored address, city and geo point;
 * otherwise a new "Locations" ParseObject is made. Saving copies name, coordinates, address and
 * city into that object, hands it back through CentralController and opens the range activity. A
 * local "internalEvent" broadcast whose message is "locationSaved" closes this screen.
 */
package brirerio.com.peekeasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.OpeningHours;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlusCode;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.List;

import brirerio.com.peekeasy.parentactivity.LocalizationActivity;

public class AddModifyLocationPlaceActivity extends LocalizationActivity {

    private String TAG = this.getClass().getSimpleName();
    EditText nameTextField;
    ImageButton buttonLocalizeMe;
    private Button backButton, saveButton;
    /**
     * The place whose data saveContent copies into the record; it stays null until a place is
     * picked, located or wrapped from an existing record, and saving is refused while it is null.
     */
    Place contentPlace;
    /**
     * The record being edited or created; it is only filled in here, and passed on to the next
     * screen through CentralController.
     */
    ParseObject locationObject;
    AddModifyLocationPlaceActivity context;
    AutocompleteSupportFragment autocompletePositionFragment;

    /**
     * Stays "N/A" unless the prefill step, a selection or a location lookup replaces it;
     * saveContent writes whatever value it holds at that moment.
     */
    String cityName = "N/A";
    /**
     * Read from the launching intent and forwarded unchanged to the range activity.
     */
    private boolean shouldShowNotifications = false;

    private String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_location_place);
        context = this;

        // Construct a FusedLocationProviderClient.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // preferences and fusedLocationClient are not declared in this class, so they are fields
        // inherited from LocalizationActivity.
        preferences = getSharedPreferences("brirerio.com.peekeasy", Context.MODE_PRIVATE);

        // accedo all'ui
        backButton = (Button) findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                // Slide-right transition matching the slide-left transition used when moving
                // forward to the range screen.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        //nameTextField
        nameTextField = (EditText) findViewById(R.id.nameTextField);

        Bundle bundle = getIntent().getExtras();
        // Extras are optional; without them the flag stays false and the message stays "".
        if(bundle != null){
            shouldShowNotifications = bundle.getBoolean("shouldShowNotifications");
            message = bundle.getString("message", "");
        }

        // Get the autocomplete support fragment.
        nameTextField = (EditText) findViewById(R.id.nameTextField);
        autocompletePositionFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        // Specify the types of place data to return.
        autocompletePositionFragment.setPlaceFields(Application.getPlacesFields());

        // A non-null shared object means edit mode; it is read here and is not cleared by this
        // activity.
        if(CentralController.getInstance().intentContentObject != null)
        {
            locationObject = CentralController.getInstance().intentContentObject;

            nameTextField.setText(locationObject.getString("name"));
            autocompletePositionFragment.setText(locationObject.getString("address"));

            // Wraps the stored record as a Place so that edit mode goes through the same save path
            // as a picked place. getName returns the stored city, not the record's name, and most
            // other getters return null or 0.
            contentPlace = new Place() {
                @Override
                public String getAddress() {
                    return locationObject.getString("address");
                }

                @Override
                public String getName() {
                    return locationObject.getString("cityName");
                }

                @Override
                public String getId() {
                    return "-";
                }

                @Override
                public OpeningHours getOpeningHours() {
                    return null;
                }

                @Override
                public String getPhoneNumber() {
                    return null;
                }

                @Override
                public List<PhotoMetadata> getPhotoMetadatas() {
                    return null;
                }

                @Override
                public PlusCode getPlusCode() {
                    return null;
                }

                @Override
                public Integer getPriceLevel() {
                    return null;
                }

                @Override
                public Double getRating() {
                    return 0.0;
                }

                @Override
                public List<Type> getTypes() {
                    return null;
                }

                @Override
                public Integer getUserRatingsTotal() {
                    return null;
                }

                @Override
                public Integer getUtcOffsetMinutes() {
                    return null;
                }

                @Override
                public LatLngBounds getViewport() {
                    return null;
                }

                @Override
                public Uri getWebsiteUri() {
                    return null;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }

                @Nullable
                @Override
                public AddressComponents getAddressComponents() {
                    return null;
                }

                @Nullable
                @Override
                public BusinessStatus getBusinessStatus() {
                    return null;
                }

                @Nullable
                @Override
                public Integer getIconBackgroundColor() {
                    return null;
                }

                @Nullable
                @Override
                public String getIconUrl() {
                    return null;
                }

                @Nullable
                @Override
                public List<String> getAttributions() {
                    return null;
                }

                @Nullable
                @Override
                public LatLng getLatLng() {
                    // Without a stored geo point, the user's current location from
                    // CentralController is returned, so saving a record that had no coordinates
                    // stores the user's position instead.
                    ParseGeoPoint point = locationObject.getParseGeoPoint("location");
                    if(point == null){
                        return CentralController.getInstance().getCurrentUserLocation();
                    }
                    return new LatLng(point.getLatitude(), point.getLongitude());
                }
            };
        }
        else
        {
            // A new, empty object of class "Locations"; nothing is saved to the server at this
            // point.
            locationObject = new ParseObject("Locations");
        }

        // The fragment is touched again only once its view exists; in edit mode this recomputes
        // cityName from the wrapped record through LocalizeMe, otherwise only a hint is shown.
        if(autocompletePositionFragment != null && autocompletePositionFragment.getView() != null)
        {
            if(contentPlace != null)
            {
                autocompletePositionFragment.setText(contentPlace.getAddress());
                cityName = LocalizeMe.getCityName(contentPlace, context);
            }
            else {
                autocompletePositionFragment.setHint("Indirizzo");
            }
        }

        autocompletePositionFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                // A new selection replaces any wrapped or located place, and the place's name
                // becomes the city value written on save.
                contentPlace = place;
                cityName = place.getName();
            }


            @Override
            public void onError(@NonNull Status status) {
                // On error only a toast is shown; contentPlace and cityName keep their previous
                // values.
                Toast.makeText(context, context.getString(R.string.Error_on_getting_location), Toast.LENGTH_LONG).show();
            }
        });

        buttonLocalizeMe = (ImageButton) findViewById(R.id.buttonLocalizeMe);
        buttonLocalizeMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get current user location
                setCurrentLocation();
                // lastKnowLocation is checked right after setCurrentLocation returns, so this
                // branch depends on the value that field holds at that moment.
                if(lastKnowLocation != null){
                    contentPlace = getLastPlaceAsCurrent();
                    autocompletePositionFragment.setText(contentPlace.getAddress());
                    cityName = contentPlace.getName();
                }
                else{ // couldn't get user location
                    // Without a location, a typed name is required before the fallback dialog is
                    // offered.
                    if(TextUtils.isEmpty(nameTextField.getText())){
                        nameTextField.setError("Please enter location name.");
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Cannot retrieve location");
                        builder.setMessage("Do you want to add your current location with the name " +
                                "'"+nameTextField.getText()+"'?");

                        // Yes builds a place from the typed name and the current cityName;
                        // cityName itself is not changed here.
                        builder.setPositiveButton("Yes", (dialog, which) -> {
                            // need to set current user location with nameTextViewContent
                            contentPlace = getLastPlaceAsCurrent(nameTextField.getText().toString(), cityName);
                            autocompletePositionFragment.setText(contentPlace.getAddress());
                        });
                        builder.setNegativeButton("No", (dialog, which) -> {
                            dialog.dismiss();
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });

        // Registered in onCreate and unregistered in onDestroy; the two calls must stay paired so
        // the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(context).registerReceiver(localNotificationsReceiver, new IntentFilter("internalEvent"));

        // assegno il potere di salvare al button
        saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveContent();
            }
        });
    }

    private BroadcastReceiver localNotificationsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message = intent.getStringExtra("message");
            // Only "locationSaved" closes the screen; every other message is just logged.
            if(message.equalsIgnoreCase("locationSaved")) {
                finish();
            }
            Log.d("receiver", "Got message: " + message);
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Counterpart of the registration made in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localNotificationsReceiver);
        super.onDestroy();
    }

    private void saveContent()
    {
        // Both a non-empty name and a place are required; otherwise a toast is shown and the
        // record is left as it was.
        if(!nameTextField.getText().toString().isEmpty() && contentPlace != null)
        {
            // A record that already has hashtags replaces the shared selection with them, so the
            // following screens start from the record's tags; a record without hashtags leaves the
            // previous selection untouched.
            List<String> hashtags = locationObject.getList("hashtags");
            if(hashtags != null)
            {
                CentralController.getInstance().selectedHashtags.clear();
                CentralController.getInstance().selectedHashtags.addAll(locationObject.<String>getList("hashtags"));
            }

            //set values
            locationObject.put("name", nameTextField.getText().toString());

            // Coordinates and address are written only when the place supplies them, so an edited
            // record keeps its old values otherwise, while cityName is written every time.
            if(contentPlace.getLatLng() != null){
                ParseGeoPoint locationPoint = new ParseGeoPoint(contentPlace.getLatLng().latitude, contentPlace.getLatLng().longitude);
                locationObject.put("location", locationPoint);
            }

            if(contentPlace.getAddress() != null){
                locationObject.put("address", contentPlace.getAddress());
            }
            locationObject.put("cityName", cityName);

            // The updated object is handed to the next screen through the singleton; nothing is
            // persisted by this method.
            CentralController.getInstance().intentContentObject = locationObject;

            Intent modifyLocationRangeIntent = new Intent(context, AddModifyLocationRangeActivity.class);
            modifyLocationRangeIntent.putExtra("shouldShowNotifications", shouldShowNotifications);
            startActivity(modifyLocationRangeIntent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        else
        {
            // The success-toast helper is used here to show the validation message asking the user
            // to fill in every field.
            CentralController.showSuccessToast(context, "Assicurati di aver compilato tutti i campi");
        }
    }
}
