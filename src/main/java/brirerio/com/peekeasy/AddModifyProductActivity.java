/*
 * Builds and publishes a product as a new Parse "Contents" object of type "products", with a name,
 * price, description, place, hashtags and a picture. onCreate wires the views, clears the shared
 * hashtag selection and fills the form from crawled data in the intent, downloading its image when
 * one is given. onResume copies the hashtags picked in the separate selection activity, shared
 * through CentralController, into hashtagsArray. On save, the fields are validated and written to
 * the object, the image file is uploaded first, and only after that succeeds is the object itself
 * saved. Camera use goes through a runtime permission request with code 1, answered in
 * onRequestPermissionsResult.
 */
package brirerio.com.peekeasy;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.snackbar.Snackbar;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

import brirerio.com.peekeasy.listener.ImageProcessListener;
import brirerio.com.peekeasy.model.CrawledData;
import brirerio.com.peekeasy.purchaseshandlers.AddModifyContentActivity;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;
import brirerio.com.peekeasy.service.URLBitmap;

/**
 * Implements ImageProcessListener so that URLBitmap can hand the downloaded crawled image back
 * through onProcessingComplete.
 */
public class AddModifyProductActivity extends AddModifyContentActivity implements ImageProcessListener {

    Button buttonHashtags, buttonSave;
    private Button backButton;
    /**
     * Built from the runtime class, so a subclass would log under its own name.
     */
    private String TAG = getClass().getSimpleName();

    EditText nameTextField, priceTextField, descriptionTextField;

    /**
     * Stays null until a place is picked or built from location; saveContent refuses to save while
     * it is null.
     */
    Place contentPlace;
    ProgressDialog progressDialog;

    /**
     * Stays "N/A" until a place is chosen, and is saved as it is.
     */
    String cityName = "N/A";
    ImageButton buttonLocalizeMe;

    /**
     * Holds this activity for the anonymous listeners, where "this" would be the listener itself.
     */
    AddModifyProductActivity context;
    ParseObject currentContent;
    LinearLayout contentImageLayout;
    /**
     * Rebuilt from the shared selection in onResume; saveContent stores it and builds the search
     * string from it.
     */
    ArrayList<String> hashtagsArray = new ArrayList<>();
    boolean loadImage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_product);
        context = this;

        backButton = (Button) findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        // The object is new, so the first successful save creates it on the server rather than
        // updating an existing row.
        currentContent = new ParseObject("Contents");
        currentContent.put("type", "products");

        nameTextField = findViewById(R.id.nameTextField);
        priceTextField = findViewById(R.id.priceTextField);

        descriptionTextField = findViewById(R.id.descriptionTextField);

        contentImage = (CircleImageView) findViewById(R.id.contentImage);
        contentImageLayout = (LinearLayout) findViewById(R.id.contentImageLayout);
        contentImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runtime permissions exist only from API 23; below that the camera permission is
                // granted at install, so the image flow opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        Log.d("AA", "onClick: camera");
                        openSomeActivityForResult(context);
                    } else {
                        // The rationale is shown only when the user has already refused once;
                        // tapping OK asks again with the same request code 1 that
                        // onRequestPermissionsResult checks.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            Snackbar.make(contentImage, "Per abilitare questa funzione dell'app sono necessari i permessi per utilizzare la fotocamera",
                                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                                }
                            }).show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                        }
                    }
                } else {
                    openSomeActivityForResult(context);
                }
            }
        });

        autocompletePositionFragment =
                (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        // These fields decide which Place data the fragment returns; getLatLng and getAddress,
        // used later, come back null unless they are among them.
        autocompletePositionFragment.setPlaceFields(Application.getPlacesFields());

        buttonLocalizeMe = (ImageButton) findViewById(R.id.buttonLocalizeMe);
        // Nothing has set contentPlace yet at this point in onCreate, so the hint branch is the
        // one taken.
        if (contentPlace != null) {
            autocompletePositionFragment.setText(contentPlace.getAddress());
        } else {
            autocompletePositionFragment.setHint("Indirizzo");
        }
        autocompletePositionFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                contentPlace = place;
                // The city comes from the coordinates via getCityFromCoords, not from the place's
                // name.
                cityName = getCityFromCoords(place.getLatLng().latitude, place.getLatLng().longitude);
            }

            @Override
            public void onError(Status status) {
                Toast.makeText(context, context.getString(R.string.Error_on_getting_location), Toast.LENGTH_LONG).show();
            }
        });

        buttonLocalizeMe.setOnClickListener(view -> {

            setCurrentLocation();

            // setCurrentLocation runs first; if lastKnowLocation is still null afterwards, the
            // user is offered a place named after the typed product name instead.
            if (lastKnowLocation != null) {

                contentPlace = getLastPlaceAsCurrent();
                autocompletePositionFragment.setText(contentPlace.getAddress());
                // Unlike the autocomplete path, cityName here takes the place's name rather than a
                // city looked up from coordinates.
                cityName = contentPlace.getName();

            } else {

                // The name field is required because its text becomes the name of the fallback
                // place.
                if (TextUtils.isEmpty(nameTextField.getText())) {
                    nameTextField.setError("Please enter location name.");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Cannot retrieve location");
                    builder.setMessage("Do you want to add your current location with the name '" + nameTextField.getText() + "'?");
                    builder.setPositiveButton("Yes", (dialog, which) -> {
                        // cityName is passed as it stands, so it is still "N/A" if no place was
                        // chosen before.
                        contentPlace = getLastPlaceAsCurrent(nameTextField.getText().toString(), cityName);
                        autocompletePositionFragment.setText(contentPlace.getAddress());
                    });

                    builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

            }
        });

        buttonHashtags = (Button) findViewById(R.id.buttonHashtags);
        buttonHashtags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(context, HashtagSelectionContainerActivity.class);
                // The picker hands its result back through CentralController.selectedHashtags,
                // which onResume reads, not through an activity result.
                myIntent.putExtra("content", true);
                myIntent.putExtra("addBrand", true);
                startActivity(myIntent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveContent();
            }
        });

        // clear all previuos
        CentralController.getInstance().selectedHashtags.clear();
        // Crawled data fills the form once, here, so edits survive the return from the picker.
        setDataIfAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and after each return from the picker, so the label and
        // hashtagsArray mirror the shared selection; for example, "food" and "pizza" give the
        // label "Hashtag: food pizza " with a trailing space.
        if (CentralController.getInstance().selectedHashtags.size() > 0) {
            String hashtagstext = "Hashtag: ";
            for (String hashtag : CentralController.getInstance().selectedHashtags) {
                hashtagstext += hashtag;
                hashtagstext += " ";
            }
            hashtagsArray.clear();
            hashtagsArray.addAll(CentralController.getInstance().selectedHashtags);
            buttonHashtags.setText(hashtagstext);
        } else {
            hashtagsArray.clear();
            buttonHashtags.setText("Seleziona hashtags");
        }
    }

    private void saveContent() {
        // Every field is required and changedImage must be true; an empty address fails the check
        // too, and any failure produces the same toast.
        if (!changedImage || nameTextField.getText().toString().isEmpty() || priceTextField.getText().toString().isEmpty() ||
                descriptionTextField.getText().toString().isEmpty() || contentPlace == null || contentPlace.getAddress().isEmpty() || hashtagsArray.size() == 0) {
            CentralController.showErrorToast(context, "Assicurati di aver compilato tutti i campi");
            return;
        }

        // Closes any loader still open before the submission loader is shown.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();

        showLauncRequestLoader(getString(R.string.content_submiting_message));

        currentContent.put("name", nameTextField.getText().toString());
        currentContent.put("description", Toolkit.checkURL(descriptionTextField.getText().toString()));

        // The geopoint is written only when CentralController reports a user location, but its
        // coordinates come from contentPlace.
        if (CentralController.getInstance().getCurrentUserLocation() != null) {
            ParseGeoPoint location = new ParseGeoPoint(
                    contentPlace.getLatLng().latitude,
                    contentPlace.getLatLng().longitude);
            currentContent.put("location", location);
        }
        currentContent.put("address", contentPlace.getAddress());
        currentContent.put("cityName", cityName);

        // The priority stored with the content follows the user's current subscription.
        int priority = PurchaseHandlerTools.getCurentSubscritionPriority();
        currentContent.put("priority", priority);

        // Name and description have already been put on the object, so a refused price followed by
        // a retry overwrites them. For example, "12,50" becomes "12.50" and parses to 12.5.
        if (priceTextField.getText().toString() != null && !priceTextField.getText().toString().isEmpty()) {
            // A decimal comma is read as the point; a price that still does not parse, such as a
            // separator alone, is refused and the form stays open.
            try {
                float price = Float.parseFloat(priceTextField.getText().toString().replace(',', '.'));
                currentContent.put("price", price);
            } catch (NumberFormatException e) {
                showResposeErrorMessagge("Inserisci un prezzo valido");
                return;
            }
        }

        // Always true here, since validation rejects an empty list. For the name "Pizza Bar" with
        // hashtags "Food" and "Pizza", the search string is "pizza bar food pizza ".
        if (hashtagsArray.size() > 0) {
            String searchString = currentContent.getString("name").toLowerCase();
            String hashtagsForSearch = "";
            for (String hashtag : hashtagsArray) {
                hashtagsForSearch += hashtag.toLowerCase();
                hashtagsForSearch += " ";
            }
            searchString += " " + hashtagsForSearch;
            currentContent.put("searchString", searchString);
        }

        currentContent.put("hashtags", hashtagsArray);
        currentContent.put("publisher", CentralController.getInstance().currentUser);

        // The file is uploaded first, so the object's picture refers to a saved file; if the
        // upload fails, the object is never saved.
        imageFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {

                    currentContent.put("picture", imageFile);
                    currentContent.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            // The loader is closed before either outcome of the object save is
                            // shown.
                            if (loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();

                            if (e == null) {
                                CentralController.getInstance().userProducts.add(currentContent);
                                CentralController.showSuccessToast(context, "Prodotto pubblicato correttamente");
                                CentralController.getInstance().updateRecentHashtags();

                                // objectId exists only after the save succeeds, which is why
                                // contentId is set inside this callback, for entity users only.
                                if (CentralController.getInstance().currentUser.getBoolean("isEntity")) {
                                    contentId = currentContent.getObjectId();
                                    showNotificationChoices();
                                } else
                                    goAhead(0);

                            } else
                                showResposeErrorMessagge(getString(R.string.content_submition_error_message));
                        }
                    });

                } else {
                    Log.e(AddModifyProductActivity.this.getClass().getSimpleName(), e.getMessage());
                    showResposeErrorMessagge(getString(R.string.content_submition_error_message));
                }
            }
        });
    }

    /**
     * Opens the image flow only when exactly one result comes back and it is a grant; any other
     * answer to request 1 shows the toast.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);

        if (requestCode == 1) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openSomeActivityForResult(context);
            } else {
                Toast.makeText(getApplicationContext(),
                        "Alcune funzionalità dell'app potrebbero non funzionare correttamente senza questo permesso. Puoi cambiare le tue scelte nelle impostazioni del tuo dispositivo",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setDataIfAvailable() {
        // The extra is optional; without it the form starts empty.
        CrawledData crawledData = getIntent().getParcelableExtra("crawledData");
        if (crawledData != null) {
            // Html.fromHtml turns the crawled title's markup and entities into plain styled text;
            // the description gets the source URL added on a new line.
            nameTextField.setText(Html.fromHtml(crawledData.getTitle()));
            descriptionTextField.setText(Html.fromHtml(crawledData.getDescription()) + "\n" + crawledData.getUrl());

            // loadImage becomes false only after a downloaded image has been shown.
            if (loadImage && !crawledData.getImage().isEmpty()) {
                // The download runs asynchronously; the progress dialog stays open until
                // onProcessingComplete dismisses it.
                URLBitmap urlBitmap = new URLBitmap();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading image ....");
                progressDialog.show();
                urlBitmap.setImageProcessListener(this);
                urlBitmap.startProcessing(context, crawledData.getImage());
            }
        }
    }

    @Override
    public void onProcessingComplete(Bitmap bitmap) {
        // Closes the dialog, shows the bitmap and converts it with bitmapToParseFile into the file
        // that saveContent uploads; any exception is only logged, leaving the form open for the
        // user.
        try {
            progressDialog.dismiss();
            loadImage = false;
            Glide.with(context).load(bitmap).into(contentImage);
            bitmapToParseFile(bitmap);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
