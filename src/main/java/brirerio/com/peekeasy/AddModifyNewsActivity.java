/*
 * Composes and publishes a news item as a Parse "Contents" object of type "articles", built from a
 * name, a description, a chosen place, at least one hashtag and an optional picture. onCreate
 * wires the views and listeners and may prefill the form from a CrawledData extra, fetching its
 * image in the background through URLBitmap. The hashtag picker shares its choice through
 * CentralController.selectedHashtags: onCreate clears it, and onResume copies it into
 * hashtagsArray. saveContent checks the form, fills currentContent and saves it, uploading
 * imageFile first when there is one.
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

import androidx.annotation.NonNull;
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

import brirerio.com.peekeasy.listener.ImageProcessListener;
import brirerio.com.peekeasy.model.CrawledData;
import brirerio.com.peekeasy.purchaseshandlers.AddModifyContentActivity;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;
import brirerio.com.peekeasy.service.URLBitmap;

public class AddModifyNewsActivity extends AddModifyContentActivity implements ImageProcessListener {
    private String TAG = getClass().getSimpleName();
    LinearLayout contentImageLayout;
    EditText nameTextField;
    EditText descriptionTextField;

    ImageButton buttonLocalizeMe;
    /**
     * Keeps a reference to this activity so the anonymous listeners and callbacks below can pass
     * it as a Context.
     */
    AddModifyNewsActivity context;
    /**
     * Created once in onCreate and reused by every save attempt, so a retry after a failed save
     * writes into the same object again.
     */
    ParseObject currentContent;
    Button buttonSave;
    Place contentPlace;
    private Button backButton;
    /**
     * Stays "N/A" until a place is picked or located; that value is what gets stored in cityName
     * otherwise.
     */
    String cityName = "N/A";
    /**
     * Rebuilt from the shared selection on every onResume; saveContent refuses to publish while it
     * is empty.
     */
    ArrayList<String> hashtagsArray = new ArrayList<>();
    Button buttonHashtags;

    ProgressDialog progressDialog;
    /**
     * Set to false once a fetched image has been shown; setDataIfAvailable only starts a download
     * while it is still true.
     */
    boolean loadImage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_news);
        context = this;

        backButton = (Button) findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        currentContent = new ParseObject("Contents");
        currentContent.put("type", "articles");

        nameTextField = (EditText) findViewById(R.id.nameTextField);
        descriptionTextField = (EditText) findViewById(R.id.descriptionTextField);
        autocompletePositionFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        // The place fields are set before any selection, so the Place objects handed back carry
        // the lat/lng and address read later.
        autocompletePositionFragment.setPlaceFields(Application.getPlacesFields());
        buttonLocalizeMe = (ImageButton) findViewById(R.id.buttonLocalizeMe);

        contentImage = (CircleImageView) findViewById(R.id.contentImage);
        contentImageLayout = (LinearLayout) findViewById(R.id.contentImageLayout);
        contentImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runtime permission checks exist only from API 23; on older versions the camera
                // permission comes with the install, so the image source opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("AA", "onClick: camera");
                        openSomeActivityForResult(context);
                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        Snackbar.make(contentImage, "Per abilitare questa funzione dell'app sono necessari i permessi per utilizzare la fotocamera",
                                Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Request code 1 is the case handled in
                                // onRequestPermissionsResult, which opens the image source once
                                // access is granted.
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                            }
                        }).show();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                    }
                } else {
                    openSomeActivityForResult(context);
                }
            }
        });

        // On a fresh instance contentPlace has not been assigned yet, so in practice the hint
        // branch runs here.
        if (contentPlace != null) autocompletePositionFragment.setText(contentPlace.getAddress());
        else autocompletePositionFragment.setHint("Indirizzo");
        autocompletePositionFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                contentPlace = place;
                // The city is worked out from the selected place's coordinates, not from the text
                // typed into the search field.
                cityName = getCityFromCoords(contentPlace.getLatLng().latitude, contentPlace.getLatLng().longitude);
            }

            @Override
            public void onError(Status status) {
                Toast.makeText(context, context.getString(R.string.Error_on_getting_location), Toast.LENGTH_LONG).show();
            }
        });

        buttonLocalizeMe.setOnClickListener(v -> {
            // setCurrentLocation runs first so lastKnowLocation can be checked right after it; if
            // it is still null, the fallback below takes over.
            setCurrentLocation();
            if (lastKnowLocation != null) {
                contentPlace = getLastPlaceAsCurrent();
                autocompletePositionFragment.setText(contentPlace.getAddress());
                // In this path the place's name becomes cityName, whereas a place picked from
                // autocomplete gets its city from the coordinates.
                cityName = contentPlace.getName();

            } else {
                // The fallback place is named after the typed name, so an empty name shows a field
                // error instead of the dialog.
                if (!TextUtils.isEmpty(nameTextField.getText())) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Cannot retrieve location");
                    alertDialog.setMessage("Do you want to add your current location with the name '" + nameTextField.getText() + "'?");
                    alertDialog.setPositiveButton("Yes",
                            (dialog, which) -> {
                                // cityName is passed as it stands, which is "N/A" if no place has
                                // been chosen before.
                                contentPlace = getLastPlaceAsCurrent(nameTextField.getText().toString(), cityName);
                                autocompletePositionFragment.setText(contentPlace.getAddress());
                            });
                    alertDialog.setNegativeButton("No",
                            (dialog, which) -> dialog.dismiss());
                    alertDialog.create().show();
                } else {
                    nameTextField.setError("Please enter location name.");
                }
            }

        });
        buttonHashtags = (Button) findViewById(R.id.buttonHashtags);
        buttonHashtags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, HashtagSelectionContainerActivity.class);
                intent.putExtra("content", true);
                intent.putExtra("addBrand", true);
                startActivity(intent);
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
        // Clears any hashtags left over from an earlier screen so this form starts with none;
        // onResume then shows "Seleziona hashtags".
        CentralController.getInstance().selectedHashtags.clear();
        // Crawled data fills the form once, here, so edits survive the return from the picker.
        setDataIfAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on return from the hashtag picker. For a selection
        // ["food","bar"], the button reads "Hashtag: food bar ".
        if (CentralController.getInstance().selectedHashtags.size() > 0) {
            String text = "Hashtag: ";
            for (String s : CentralController.getInstance().selectedHashtags) {
                text = text + s;
                text = text + " ";
            }
            hashtagsArray.clear();
            hashtagsArray.addAll(CentralController.getInstance().selectedHashtags);
            buttonHashtags.setText(text);
        } else {
            hashtagsArray.clear();
            buttonHashtags.setText("Seleziona hashtags");
        }
    }

    private void saveContent() {
        // All four inputs are required. contentPlace is tested for null before getAddress is
        // called, so from here on it is non-null and the later null check always passes.
        if (nameTextField.getText().toString().isEmpty() || descriptionTextField.getText().toString().isEmpty() || (contentPlace == null || contentPlace.getAddress().isEmpty()) || hashtagsArray.size() == 0) {
            CentralController.showErrorToast(context, "Assicurati di aver compilato tutti i campi");
            return;
        }
        // Closes any loader still open from an earlier attempt before a new one is shown.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        showLauncRequestLoader(getString(R.string.content_submiting_message));
        currentContent.put("name", nameTextField.getText().toString());
        currentContent.put("description", Toolkit.checkURL(descriptionTextField.getText().toString()));
        ParseGeoPoint point = null;
        if (contentPlace != null) {
            point = new ParseGeoPoint(contentPlace.getLatLng().latitude, contentPlace.getLatLng().longitude);
            currentContent.put("location", point);
        }
        currentContent.put("address", contentPlace.getAddress());
        currentContent.put("cityName", cityName);
        // The subscription priority is stored on every save, so the object carries the publisher's
        // tier at that moment.
        int curentSubscritionPriority = PurchaseHandlerTools.getCurentSubscritionPriority();
        currentContent.put("priority", curentSubscritionPriority);


        // Always true after the validation above. For the name "Pub Night" and hashtags
        // ["Jazz","Live"], the search string becomes "pub night jazz live ", lowercased and with a
        // trailing space.
        if (hashtagsArray.size() > 0) {
            String search = "";
            search = currentContent.getString("name").toLowerCase();
            String hashtagsString = "";
            for (String hashtag : hashtagsArray) {
                hashtagsString = hashtagsString + hashtag.toLowerCase();
                hashtagsString = hashtagsString + " ";
            }

            search = search + " " + hashtagsString;
            currentContent.put("searchString", search);
        }

        currentContent.put("hashtags", hashtagsArray);
        currentContent.put("publisher", CentralController.getInstance().currentUser);


        // The file is uploaded first, and "picture" is set only after it saves, so the content
        // never points at a file that failed to upload.
        if (imageFile != null) {
            imageFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        currentContent.put("picture", imageFile);
                        currentContent.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                if (e == null) {
                                    CentralController.showSuccessToast(context, "Notizia pubblicata correttamente");
                                    // The saved object is added to the in-memory article list, so
                                    // the list reflects the new item without a fetch.
                                    CentralController.getInstance().userArticles.add(currentContent);
                                    CentralController.getInstance().updateRecentHashtags();
                                    // Entity users are offered notification choices for the new
                                    // object id; other users go on through goAhead(0).
                                    if (CentralController.getInstance().currentUser.getBoolean("isEntity")) {
                                        contentId = currentContent.getObjectId();
                                        showNotificationChoices();
                                    } else {
                                        goAhead(0);
                                    }
                                } else {
                                    CentralController.showErrorToast(context, e.getLocalizedMessage());
                                }

                            }
                        });
                    } else {
                        // When the image upload fails, the content object is not saved at all.
                        showResposeErrorMessagge(getString(R.string.content_submition_error_message));
                    }
                }
            });
        } else {
            // Without an image, the content is saved directly; on success the screen closes,
            // unlike the image path, which leads to the notification choices or goAhead.
            currentContent.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (e == null) {
                        CentralController.showSuccessToast(context, "Notizia pubblicata correttamente");
                        CentralController.getInstance().userArticles.add(currentContent);
                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    } else {
                        CentralController.showErrorToast(context, e.getLocalizedMessage());
                    }
                }
            });
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only one permission is requested under code 1, so a grant arrives as a single entry;
            // a cancelled request gives an empty array and falls to the toast.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openSomeActivityForResult(context);
                } else {
                    Toast.makeText(getApplicationContext(), "Alcune funzionalità dell'app potrebbero non funzionare correttamente senza questo permesso. Puoi cambiare le tue scelte nelle impostazioni del tuo dispositivo", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    private void setDataIfAvailable() {
        // Without a "crawledData" extra, the form stays blank.
        CrawledData cData = getIntent().getParcelableExtra("crawledData");
        if (cData != null) {
            // The crawled title and description may contain HTML, so they are rendered to plain
            // text before being put into the fields.
            nameTextField.setText(Html.fromHtml(cData.getTitle()));
            // The source URL is added on its own line after the description: description "D" and
            // URL "U" give "D\nU".
            descriptionTextField.setText(Html.fromHtml(cData.getDescription()) + "\n" + cData.getUrl());

            // An empty image string skips the download.
            if (loadImage && !cData.getImage().isEmpty()) {
                URLBitmap urlBitmap = new URLBitmap();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading immagine ....");
                progressDialog.show();
                // The listener is registered before processing starts, so the finished bitmap
                // reaches onProcessingComplete.
                urlBitmap.setImageProcessListener(this);
                urlBitmap.startProcessing(context, cData.getImage());

            }
        }
    }

    /**
     * Callback from URLBitmap once the image is fetched. Any exception while displaying or
     * converting the image is only logged.
     */
    @Override
    public void onProcessingComplete(Bitmap bitmap) {
        try {
            // The loader opened in setDataIfAvailable is closed first, so it goes away even if
            // displaying the image then throws.
            progressDialog.dismiss();
            // Cleared before the image is displayed, so the crawled image is not downloaded again
            // even if the steps below fail.
            loadImage = false;
            Glide.with(context).load(bitmap).into(contentImage);
            // The fetched bitmap is passed to bitmapToParseFile as well as being shown in
            // contentImage.
            bitmapToParseFile(bitmap);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }
}
