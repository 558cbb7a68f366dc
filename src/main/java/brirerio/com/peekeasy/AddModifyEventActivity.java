/*
 * Builds a new Parse "Contents" record of type "events" from a form and publishes it. The date
 * pickers and the free checkbox write into the one `currentContent` object as soon as they change.
 * Name, description, place, tickets URL and hashtags are copied in only when Save passes
 * validation. Hashtags are picked in another activity and come back through the shared
 * `CentralController.selectedHashtags` list, which `onCreate` clears and `onResume` copies into
 * `hashtagsArray`. An optional "crawledData" extra prefills the form and can download an image
 * that arrives through `onProcessingComplete`. Saving uploads the image file first and only then
 * the record.
 */
package brirerio.com.peekeasy;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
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
import java.util.Date;

import brirerio.com.peekeasy.listener.ImageProcessListener;
import brirerio.com.peekeasy.model.CrawledData;
import brirerio.com.peekeasy.purchaseshandlers.AddModifyContentActivity;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;
import brirerio.com.peekeasy.service.URLBitmap;

public class AddModifyEventActivity extends AddModifyContentActivity implements ImageProcessListener {
    /**
     * Alias for the activity, so code inside anonymous listeners can reach it where `this` means
     * the listener.
     */
    AddModifyEventActivity context;
    private String TAG = getClass().getSimpleName();
    EditText nameTextField, descriptionTextField, ticketsUrlTextField;
    Button buttonStartDate, buttonEndDate, buttonFreeEvent, buttonHashtags, buttonSave;
    LinearLayout contentImageLayout;
    ImageButton buttonLocalizeMe;
    private Button backButton;
    ParseObject currentContent;
    /**
     * Stays "N/A" unless a place selection or the localize button replaces it, and is saved
     * exactly as it stands.
     */
    String cityName = "N/A";
    /**
     * Starts true to match the "free" value `onCreate` writes, so the first tap stores false.
     */
    boolean freeEvent = true;
    Place contentPlace;
    /**
     * An empty string means that date has not been picked yet. `saveContent` tests these strings,
     * not the record's date fields.
     */
    String startDateString = "", endDateString = "";
    /**
     * Rebuilt from the shared selection on every `onResume`, so it always mirrors the last choice
     * made in the hashtag screen.
     */
    ArrayList<String> hashtagsArray = new ArrayList<>();
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_event);

        context = AddModifyEventActivity.this;

        backButton = (Button) findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

            }
        });
        // One record per activity instance. Listeners write into it directly, so picked values
        // survive a failed validation and are reused if Save is pressed again.
        currentContent = new ParseObject("Contents");
        currentContent.put("type", "events");
        currentContent.put("free", freeEvent);
        nameTextField = (EditText) findViewById(R.id.nameTextField);
        buttonStartDate = (Button) findViewById(R.id.buttonStartDate);
        buttonStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            @Override
                            public void onDateTimeSet(Date date) {
                                // `DateFormat.format` returns a CharSequence, hence the cast.
                                // Day/month/year and 24-hour time are joined with a space only for
                                // the button label and the "picked" check.
                                String dd = (String) DateFormat.format("dd/MM/yyyy", date);
                                String hh = (String) DateFormat.format("HH:mm", date);
                                // The full Date goes into the record. The string is for display
                                // only.
                                currentContent.put("startDate", date);
                                startDateString = dd + " " + hh;
                                buttonStartDate.setText("Data inizio: " + startDateString);
                            }

                            @Override
                            public void onDateTimeCancel() {

                            }
                        })
                        .setMinDate(new Date())
                        .setInitialDate(new Date())
                        .build()
                        .show();
            }
        });
        // Works like the start picker, writing "endDate". Both pickers use the moment of the click
        // as their minimum and initial value.
        buttonEndDate = (Button) findViewById(R.id.buttonEndDate);
        buttonEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            @Override
                            public void onDateTimeSet(Date date) {
                                String dd = (String) DateFormat.format("dd/MM/yyyy", date);
                                String hh = (String) DateFormat.format("HH:mm", date);
                                currentContent.put("endDate", date);
                                endDateString = dd + " " + hh;
                                buttonEndDate.setText("Data fine: " + endDateString);
                            }

                            @Override
                            public void onDateTimeCancel() {

                            }
                        })
                        .setMinDate(new Date())
                        .setInitialDate(new Date())
                        .build()
                        .show();
            }
        });
        descriptionTextField = (EditText) findViewById(R.id.descriptionTextField);
        autocompletePositionFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        autocompletePositionFragment.setPlaceFields(Application.getPlacesFields());
        // In a fresh `onCreate` nothing has assigned `contentPlace` yet, because the listeners
        // that set it are registered below. The hint is therefore what shows.
        if (contentPlace != null) {

            autocompletePositionFragment.setText(contentPlace.getAddress());
        } else {
            autocompletePositionFragment.setHint("Indirizzo");
        }
        autocompletePositionFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                contentPlace = place;
                // The city comes from the place's coordinates, while the localize button below
                // takes it from the place name instead.
                cityName = getCityFromCoords(contentPlace.getLatLng().latitude, contentPlace.getLatLng().longitude);
            }

            @Override
            public void onError(Status statusCode) {
                Toast.makeText(context, context.getString(R.string.Error_on_getting_location), Toast.LENGTH_LONG).show();

            }
        });
        contentImageLayout = (LinearLayout) findViewById(R.id.contentImageLayout);
        contentImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permission checks exist only from API 23 (M). Below that, the camera
                // permission is granted at install, so the picker opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Three cases: already granted opens the picker; a needed rationale shows a
                    // snackbar whose OK asks for the permission; otherwise it asks directly. Both
                    // requests use code 1, which `onRequestPermissionsResult` checks.
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("AA", "onClick: camera");
                        openSomeActivityForResult(context);
                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        // `contentImage` is only assigned further down, but a click can come only
                        // after `onCreate` has finished, so the anchor view is set by then.
                        Snackbar.make(contentImage, "Per abilitare questa funzione dell'app sono necessari i permessi per utilizzare la fotocamera", Snackbar.LENGTH_INDEFINITE)
                                .setAction(android.R.string.ok, new View.OnClickListener() {
                                    public void onClick(View v) {
                                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                                1);
                                    }
                                })
                                .show();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                1);
                    }
                } else {
                    openSomeActivityForResult(context);
                }
            }
        });
        contentImage = (CircleImageView) findViewById(R.id.contentImage);
        buttonLocalizeMe = (ImageButton) findViewById(R.id.buttonLocalizeMe);
        // Tries the device's last known location first. If there is none, a place can still be
        // made, but only from the name typed in `nameTextField`.
        buttonLocalizeMe.setOnClickListener(v -> {
            setCurrentLocation();
            if (lastKnowLocation != null) {
                contentPlace = getLastPlaceAsCurrent();
                autocompletePositionFragment.setText(contentPlace.getAddress());
                cityName = contentPlace.getName();
            } else {
                // The fallback needs a name because that text becomes the place name. An empty
                // field just shows an inline error.
                if (TextUtils.isEmpty(nameTextField.getText())) {
                    nameTextField.setError("Please enter location name.");
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    // set title
                    alertDialogBuilder.setTitle("Cannot retrieve location");
                    // set dialog message
                    alertDialogBuilder.setMessage("Do you want to add your current location with the name '" + nameTextField.getText() + "'?");
                    alertDialogBuilder.setPositiveButton("Yes", (dialog, which) -> {
                        // Uses `cityName` as it stands when Yes is tapped: "N/A" unless an earlier
                        // selection changed it.
                        contentPlace = getLastPlaceAsCurrent(nameTextField.getText().toString(), cityName);
                        autocompletePositionFragment.setText(contentPlace.getAddress());
                    });
                    alertDialogBuilder.setNegativeButton("No", (dialog, which) -> {
                        // on 'No' Button click
                        dialog.dismiss();
                    });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show dialog
                    alertDialog.show();
                }
            }
        });
        ticketsUrlTextField = (EditText) findViewById(R.id.ticketsUrlTextField);
        buttonFreeEvent = (Button) findViewById(R.id.buttonFreeEvent);
        buttonFreeEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and writes the new value to "free"; onCreate wrote the
                // starting value, so the record always follows the checkbox.
                freeEvent = !freeEvent;
                // Both drawables are loaded on every tap, and the one matching the new state
                // becomes the left compound drawable.
                Drawable checkboxOnDrawable = getResources().getDrawable(R.mipmap.checkbox_on);
                Drawable checkboxOffDrawable = getResources().getDrawable(R.mipmap.checkbox);
                if (freeEvent) {
                    buttonFreeEvent.setCompoundDrawablesWithIntrinsicBounds(checkboxOnDrawable, null, null, null);
                    currentContent.put("free", true);
                } else {
                    buttonFreeEvent.setCompoundDrawablesWithIntrinsicBounds(checkboxOffDrawable, null, null, null);
                    currentContent.put("free", false);
                }
            }
        });
        buttonHashtags = (Button) findViewById(R.id.buttonHashtags);
        buttonHashtags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the hashtag picker. Its result is not returned through this intent, but
                // through the shared selection that `onResume` reads.
                Intent i = new Intent(context, HashtagSelectionContainerActivity.class);
                i.putExtra("content", true);
                i.putExtra("addBrand", true);
                startActivity(i);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContent();
            }
        });
        // Clears the shared selection so hashtags from an earlier screen do not carry over. The
        // first `onResume` then shows the "select" label and an empty `hashtagsArray`.
        CentralController.getInstance().selectedHashtags.clear();
        // Crawled data fills the form once, here, so edits survive the return from the hashtags.
        setDataIfAvailable();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs after `onCreate` and again on each return from the hashtag picker. For example, a
        // selection of ["a","b"] gives the label "Hashtag: a b " (with a trailing space) and
        // `hashtagsArray` = [a, b].
        if (CentralController.getInstance().selectedHashtags.size() > 0) {
            String hashtags = "Hashtag: ";
            for (String s : CentralController.getInstance().selectedHashtags) {
                hashtags += s;
                hashtags += " ";
            }
            hashtagsArray.clear();
            hashtagsArray.addAll(CentralController.getInstance().selectedHashtags);
            buttonHashtags.setText(hashtags);
        } else {
            hashtagsArray.clear();
            buttonHashtags.setText("Seleziona hashtags");
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void saveContent() {
        // Save needs all of these: a changed image, both dates picked, a non-empty name and
        // description, a place with a non-empty address, and at least one hashtag. Any gap falls
        // through to the error toast at the end.
        if (changedImage && (!(startDateString.equalsIgnoreCase("") || endDateString.equalsIgnoreCase("")))
                && !nameTextField.getText().toString().isEmpty()
                && !descriptionTextField.getText().toString().isEmpty()
                && (contentPlace != null && !contentPlace.getAddress().isEmpty())
                && hashtagsArray.size() != 0) {
            // Closes any loader still on screen before opening the submit loader. The record's
            // save callback closes the new one.
            if (loadingDialog != null)
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            showLauncRequestLoader(context.getString(R.string.content_submiting_message));
            currentContent.put("availability", -1);
            currentContent.put("name", nameTextField.getText().toString());
            currentContent.put("description", Toolkit.checkURL(descriptionTextField.getText().toString()));
            // map
            if (contentPlace.getLatLng() != null) {
                ParseGeoPoint location = new ParseGeoPoint(contentPlace.getLatLng().latitude, contentPlace.getLatLng().longitude);
                currentContent.put("location", location);
            }
            if (contentPlace.getAddress() != null) currentContent.put("address", contentPlace.getAddress());
            currentContent.put("cityName", cityName);
            // The record's priority follows the current subscription level at save time.
            int priority = PurchaseHandlerTools.getCurentSubscritionPriority();
            currentContent.put("priority", priority);
            // The tickets URL is stored only when the field has text. An empty field leaves
            // "ticketsUrl" unset.
            if (ticketsUrlTextField.getText().toString() != null && !ticketsUrlTextField.getText().toString().isEmpty()) {
                String ticketsUrl = Toolkit.checkURL(ticketsUrlTextField.getText().toString());
                currentContent.put("ticketsUrl", ticketsUrl);
            }
            // Builds a lowercase search string: the name, a space, then each hashtag followed by a
            // space. For example, "Jazz Night" with [Live, Bar] gives "jazz night live bar ".
            // Validation already ensures the list is not empty.
            if (hashtagsArray.size() > 0) {
                String searchString;
                String nameField = currentContent.getString("name");
                nameField = nameField.toLowerCase();
                String hashtagsString = "";

                for (String s : hashtagsArray) {
                    s = s.toLowerCase();
                    hashtagsString += s;
                    hashtagsString += " ";
                }
                searchString = nameField + " " + hashtagsString;
                currentContent.put("searchString", searchString);
            }
            // The list is stored even though the search string above already includes it, so both
            // fields are written on every save.
            currentContent.put("hashtags", hashtagsArray);
            currentContent.put("publisher", CentralController.getInstance().currentUser);
            // The image file is uploaded first so that the record points to a saved file. If the
            // upload fails, the record is never saved and an error message is shown.
            imageFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        currentContent.put("picture", imageFile);
                        currentContent.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The loader is closed whether the record save succeeds or fails.
                                if (loadingDialog != null) if (loadingDialog.isShowing()) loadingDialog.dismiss();
                                if (e == null) {
                                    // The local list of the user's events grows only after a
                                    // successful save.
                                    CentralController.getInstance().userEvents.add(currentContent);
                                    CentralController.showSuccessToast(context, "Evento pubblicato correttamente");
                                    CentralController.getInstance().updateRecentHashtags();
                                    // Entity accounts first store the new object id and are
                                    // offered notification choices. Every other account goes
                                    // straight on with `goAhead(0)`.
                                    if (CentralController.getInstance().currentUser.getBoolean("isEntity")) {
                                        contentId = currentContent.getObjectId();
                                        showNotificationChoices();
                                    } else goAhead(0);
                                } else
                                    CentralController.showErrorToast(context, e.getLocalizedMessage());
                            }
                        });
                    } else {
                        Log.e(AddModifyEventActivity.this.getClass().getSimpleName(), e.getMessage());
                        showResposeErrorMessagge(getString(R.string.content_submition_error_message));
                    }
                }
            });
        } else {
            CentralController.showErrorToast(context, "Assicurati di aver compilato tutti i campi");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1, the camera request, is handled. A grant opens the picker right away; a
        // refusal or an empty result shows a long toast, and the picker stays closed.
        if (requestCode == 1) {
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Alcune funzionalità dell'app potrebbero non funzionare correttamente senza questo permesso. Puoi cambiare le tue scelte nelle impostazioni del tuo dispositivo", Toast.LENGTH_LONG).show();
            } else {
                openSomeActivityForResult(context);
            }
        }
    }


    /**
     * Prefills the form from an optional "crawledData" extra, once, from onCreate. The image is
     * downloaded only while loadImage is still true.
     */
    private void setDataIfAvailable() {
        // get data
        CrawledData crawledData = getIntent().getParcelableExtra("crawledData");
        // `getParcelableExtra` returns null when the extra is absent, and the form is then left
        // empty.
        if (crawledData != null) {
            nameTextField.setText(Html.fromHtml(crawledData.getTitle()));
            // The description gets the crawled text, a newline, then the source URL, so the link
            // ends up in the saved description.
            descriptionTextField.setText(Html.fromHtml(crawledData.getDescription()) + "\n" + crawledData.getUrl());
            // The image is downloaded only while `loadImage` is still true and the crawled image
            // URL is not empty. Otherwise no progress dialog is created.
            if (loadImage && !crawledData.getImage().isEmpty()) {
                URLBitmap urlBitmap = new URLBitmap();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading image ....");
                progressDialog.show();
                // set listener
                urlBitmap.setImageProcessListener(this);
                urlBitmap.startProcessing(context, crawledData.getImage());
            }
        }
    }

    /**
     * Stays true until the first crawled image arrives.
     */
    boolean loadImage = true;

    @Override
    public void onProcessingComplete(Bitmap bitmap) {
        try {
            // Closes the dialog opened in `setDataIfAvailable`. Any exception in this block is
            // only logged, leaving the image slot as it was.
            progressDialog.dismiss();
            // Cleared before the image is shown, so that an error further on in this block still
            // leaves the download marked as done.
            loadImage = false;
            // Shows the bitmap in the round image view, then hands it to `bitmapToParseFile`.
            Glide.with(context).load(bitmap).into(contentImage);
            bitmapToParseFile(bitmap);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }
}
