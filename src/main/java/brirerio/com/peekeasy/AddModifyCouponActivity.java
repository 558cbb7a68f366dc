/*
 * Builds a new "Contents" Parse object of type "coupons" from a form and uploads it. onCreate
 * creates the object and wires each control so that its picker or dialog writes straight into that
 * object or into a field of this activity. Event, product and hashtag choices live in the shared
 * CentralController singleton: the event and product pickers write them directly, and onResume
 * copies back the hashtags chosen in a separate activity. saveContent checks that every required
 * part is filled in, then saves the picture file and, only after that succeeds, the object itself.
 * Crawled data passed in the intent can prefill the form, and its image arrives later through
 * onProcessingComplete.
 */
package brirerio.com.peekeasy;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import brirerio.com.peekeasy.listener.ImageProcessListener;
import brirerio.com.peekeasy.model.CrawledData;
import brirerio.com.peekeasy.purchaseshandlers.AddModifyContentActivity;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;
import brirerio.com.peekeasy.service.URLBitmap;

/**
 * Form screen for a coupon. It reuses the place field, image, loader and navigation helpers of
 * AddModifyContentActivity and receives downloaded bitmaps as an ImageProcessListener.
 */
public class AddModifyCouponActivity extends AddModifyContentActivity implements ImageProcessListener {

    private Button backButton;

    /**
     * Set only by the address autocomplete or the locate button. saveContent refuses to run while
     * this is null or its address is empty.
     */
    Place contentPlace;

    /**
     * Stays "N/A" unless a place is picked, and is stored as it stands in "cityName".
     */
    String cityName = "N/A";
    boolean freeEvent = true;
    /**
     * An empty string means no date has been chosen yet. The Date itself goes into currentContent
     * as soon as it is picked, so these strings serve only the button labels and the check in
     * saveContent.
     */
    String startDateString = "";
    String endDateString = "";
    /**
     * Copy of CentralController.selectedHashtags, refreshed in each onResume. saveContent needs it
     * to be non-empty.
     */
    ArrayList<String> hashtagsArray = new ArrayList<>();

    EditText nameTextField, descriptionTextField;
    Button buttonSelectEvent, buttonSelectProduct, buttonStartDate, buttonEndDate, buttonHashtags, buttonSave, buttonValidity;
    ImageButton buttonLocalizeMe;


    /**
     * Reference to the activity for use inside anonymous listeners, where "this" would mean the
     * listener.
     */
    AddModifyCouponActivity context;

    /**
     * Created once in onCreate. Every picker puts its value into it right away, so a choice lasts
     * until the save even if the control's label changes.
     */
    ParseObject currentContent;
    LinearLayout contentImageLayout;

    private String TAG = this.getClass().getSimpleName();
    /**
     * Guards setDataIfAvailable against starting a second image download after one has completed.
     */
    boolean loadImage = true;
    /**
     * Shown while the crawled image downloads and dismissed in onProcessingComplete.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_coupon);
        context = this;

        backButton = (Button) findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        currentContent = new ParseObject("Contents");
        // The type is set before any field, so every save of this object is a coupon.
        currentContent.put("type","coupons");

        buttonSelectEvent = (Button) findViewById(R.id.buttonSelectEvent);
        autocompletePositionFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        // The Place fields asked for here are the ones the listeners and saveContent later read
        // from the chosen place, such as its address and coordinates.
        autocompletePositionFragment.setPlaceFields(Application.getPlacesFields());

        buttonSelectProduct = (Button) findViewById(R.id.buttonSelectProduct);
        nameTextField = (EditText)findViewById(R.id.nameTextField);
        buttonStartDate = (Button) findViewById(R.id.buttonStartDate);
        buttonEndDate = (Button) findViewById(R.id.buttonEndDate);
        descriptionTextField = (EditText)findViewById(R.id.descriptionTextField);
        contentImage = (CircleImageView)findViewById(R.id.contentImage);
        contentImageLayout = (LinearLayout)findViewById(R.id.contentImageLayout);

        buttonSelectEvent.setOnClickListener(v -> {
            // With no events cached for the user, only an error toast appears and no dialog opens.
            if(CentralController.getInstance().userEvents.size() == 0){
                CentralController.showErrorToast(context,"Pubblica un evento prima di associare un buono sconto ad esso");
            }else {
                // The names are built in the same order as userEvents, so the dialog index maps
                // back to the same event.
                List eventNames = new ArrayList();
                for (ParseObject event : CentralController.getInstance().userEvents) {
                    eventNames.add(event.getString("name"));
                }
                final String[] eventNamesArray = new String[eventNames.size()];
                eventNames.toArray(eventNamesArray);
                AlertDialog.Builder eventBuilder = new AlertDialog.Builder(context);
                eventBuilder.setTitle("Seleziona evento")
                        .setItems(eventNamesArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // `which` indexes userEvents directly. This works because
                                // eventNamesArray was built from the same list in the same order.
                                ParseObject currentEvent = CentralController.getInstance().userEvents.get(which);
                                // Choosing an event clears any chosen product (the product picker
                                // does the reverse), so at most one of couponEvent and
                                // couponProduct is written on save.
                                CentralController.getInstance().selectedUserEvent = currentEvent;
                                CentralController.getInstance().selectedUserProduct = null;

                                buttonSelectEvent.setText(currentEvent.getString("name"));
                                // Resets the product button label to match the cleared product
                                // selection.
                                buttonSelectProduct.setText("Seleziona un prodotto (facoltativo)");
                                //set image
                                ParseFile file = currentEvent.getParseFile("picture");
                                // The event's picture becomes the coupon image. Setting
                                // changedImage meets the image check in saveContent without taking
                                // a photo. If the event has no picture, any earlier image is kept.
                                if (file != null) {
                                    imageFile = file;
                                    String imgUrl = file.getUrl().toString();
                                    Glide.with(context)
                                            .load(imgUrl)
                                            .into(contentImage);
                                    changedImage = true;
                                }
                            }
                        });
                eventBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = eventBuilder.create();
                dialog.show();
            }
        });

        buttonSelectProduct.setOnClickListener(v -> {
            if(CentralController.getInstance().userProducts.size() == 0){
                CentralController.showErrorToast(context,"Pubblica un prodotto prima di associare un buono sconto ad esso");
            }else {
                List productNames = new ArrayList();
                for (ParseObject product : CentralController.getInstance().userProducts) {
                    productNames.add(product.getString("name"));
                }
                final String[] productNamesArray = new String[productNames.size()];
                productNames.toArray(productNamesArray);
                AlertDialog.Builder productBuilder = new AlertDialog.Builder(context);
                productBuilder.setTitle("Seleziona prodotto")
                        .setItems(productNamesArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Mirror of the event picker: the dialog index maps into
                                // userProducts, and the event selection is cleared.
                                ParseObject currentProduct = CentralController.getInstance().userProducts.get(which);
                                CentralController.getInstance().selectedUserProduct = currentProduct;
                                CentralController.getInstance().selectedUserEvent = null;

                                buttonSelectProduct.setText(currentProduct.getString("name"));
                                buttonSelectEvent.setText("Seleziona un evento (facoltativo)");
                                //set image
                                ParseFile file = currentProduct.getParseFile("picture");
                                // As with events, the product's picture, if any, replaces the
                                // coupon image and counts as a changed image.
                                if (file != null) {
                                    imageFile = file;
                                    String imgUrl = file.getUrl().toString();
                                    Glide.with(context)
                                            .load(imgUrl)
                                            .into(contentImage);
                                    changedImage = true;
                                }
                            }
                        });
                productBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = productBuilder.create();
                dialog.show();
            }
        });


        //date buttons configuration
        buttonStartDate.setOnClickListener(v -> new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {
                        // The chosen date is formatted as day and time for the label only, e.g.
                        // "05/03/2024 18:30".
                        String day = DateFormat.format("dd/MM/yyyy", date).toString();
                        String time = DateFormat.format("HH:mm", date).toString();

                        // The picked Date is stored at once as "startDate". startDateString
                        // becoming non-empty is what saveContent checks.
                        currentContent.put("startDate",date);
                        startDateString = day + " " + time;
                        buttonStartDate.setText("Data inizio: " + startDateString);
                    }
                    @Override
                    public void onDateTimeCancel() {
                        // Overriding onDateTimeCancel() is optional.
                    }
                })
                .setMinDate(new Date())
                .setInitialDate(new Date())
                .build()
                .show());

        buttonEndDate.setOnClickListener(v -> new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {

                        String day = DateFormat.format("dd/MM/yyyy", date).toString();
                        String time = DateFormat.format("HH:mm", date).toString();

                        // Stored as "endDate". The picker's minimum only stops dates before the
                        // moment the picker opened; nothing here compares the end date with the
                        // start date.
                        currentContent.put("endDate",date);
                        endDateString = day + " " + time;
                        buttonEndDate.setText("Data fine: " + endDateString);
                    }
                    @Override
                    public void onDateTimeCancel() {
                        // Overriding onDateTimeCancel() is optional.
                    }
                })
                .setMinDate(new Date())
                .setInitialDate(new Date())
                .build()
                .show());


        //address picker
        if(contentPlace != null){
            // contentPlace is only assigned by the listeners registered below, so while onCreate
            // runs this shows the hint.
            autocompletePositionFragment.setText(contentPlace.getAddress());
        }else {
            autocompletePositionFragment.setHint("Indirizzo");
        }

        autocompletePositionFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                                                                    @Override
                                                                    public void onPlaceSelected(Place place) {
                                                                        contentPlace = place;
                                                                        // The city is worked out from the place's
                                                                        // coordinates rather than taken from a Place field,
                                                                        // and overwrites the "N/A" default.
                                                                        cityName = getCityFromCoords(contentPlace.getLatLng().latitude, contentPlace.getLatLng().longitude);
                                                                    }
                                                                    @Override
                                                                    public void onError(Status status) {
                                                                        // A failed lookup leaves contentPlace and cityName
                                                                        // as they were.
                                                                        Toast.makeText(context, context.getString(R.string.Error_on_getting_location), Toast.LENGTH_LONG).show();
                                                                    }
                                                                });

        contentImageLayout.setOnClickListener(v -> {
            // Below Android M, camera permission is granted at install, so the image source opens
            // directly. Otherwise a runtime request with code 1 is made, and
            // onRequestPermissionsResult handles the answer.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                openSomeActivityForResult(context);
            }else if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    Snackbar.make(contentImage, "Per abilitare questa funzione dell'app sono necessari i permessi per utilizzare la fotocamera",
                            Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request code 1 must match the check in onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    1);
                        }
                    }).show();
                } else {
                    // No explanation needed, we can request the permission.
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            1);
                }
            } else {
                Log.d("AA", "onClick: camera");
                openSomeActivityForResult(context);
            }
        });

        buttonLocalizeMe = (ImageButton)findViewById(R.id.buttonLocalizeMe);
        buttonLocalizeMe.setOnClickListener(v -> {
            // setCurrentLocation runs first so that lastKnowLocation can be read right after. If
            // it is still null, the fallback path below is used.
            setCurrentLocation();
            if(lastKnowLocation != null){
                contentPlace = getLastPlaceAsCurrent();

                autocompletePositionFragment.setText(contentPlace.getAddress());
                // On this path the city name is the place's name, not the result of
                // getCityFromCoords.
                cityName = contentPlace.getName();

            }else{
                // Without a fix, the name typed in the coupon name field doubles as the location
                // name, so that field must not be empty before the dialog is offered.
                if (TextUtils.isEmpty(nameTextField.getText())) {
                    nameTextField.setError("Please enter location name.");
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Cannot retrieve location");
                    builder.setMessage("Do you want to add your current location with the name '" + nameTextField.getText() + "'?");
                    builder.setPositiveButton("Yes", (dialog, which) -> {
                                // The place is built from the typed name and the current cityName,
                                // which may still be "N/A".
                                contentPlace = getLastPlaceAsCurrent(nameTextField.getText().toString(),cityName);
                                autocompletePositionFragment.setText(contentPlace.getAddress());
                    });
                    builder.setNegativeButton("No", (dialog, which) -> {
                        dialog.dismiss();
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        buttonValidity = (Button)findViewById(R.id.buttonValidity);
        buttonValidity.setOnClickListener(v -> {

            // Index 0 is stored as -1 for unlimited. Any other index is parsed from its label,
            // e.g. which = 3 gives "20", which is stored as 20. If no choice is made,
            // "availability" is never set.
            String[] availabilityLabels = {"Aperto a tutti","5", "10","20","50","100","200","500","1000"};
            AlertDialog.Builder availabilityBuilder = new AlertDialog.Builder(context);
            availabilityBuilder.setTitle("Numero di coupon")
                    .setItems(availabilityLabels, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if(which == 0) {
                                currentContent.put("availability", -1);
                            }else{
                                int availability = Integer.parseInt(availabilityLabels[which]);
                                currentContent.put("availability", availability);
                            }
                            buttonValidity.setText(availabilityLabels[which]);
                        }
                    });
            availabilityBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog dialog = availabilityBuilder.create();
            dialog.show();
        });

        buttonHashtags = (Button)findViewById(R.id.buttonHashtags);
        buttonHashtags.setOnClickListener(v -> {
            // The picker activity reports its result only through
            // CentralController.selectedHashtags, which onResume reads when this screen comes
            // back.
            Intent intent = new Intent(context, HashtagSelectionContainerActivity.class);
            intent.putExtra("content",true);
            intent.putExtra("addBrand",true);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        });

        buttonSave = (Button)findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(v -> {
            saveContent();
        });


        // The shared hashtag, event and product selections are emptied when this screen is created,
        // so choices made on an earlier screen do not carry over. onResume reads the hashtags back
        // after the hashtag picker returns.
        CentralController.getInstance().selectedHashtags.clear();
        CentralController.getInstance().selectedUserEvent = null;
        CentralController.getInstance().selectedUserProduct = null;
        // Crawled data fills the form once, here, so edits survive the return from the picker.
        setDataIfAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Builds the label with a space after each tag, e.g. ["food", "bar"] gives "Hashtag: food
        // bar ".
        if(CentralController.getInstance().selectedHashtags.size() > 0){
            String buttonText = "Hashtag: ";
            for(String hashtag : CentralController.getInstance().selectedHashtags){
                buttonText += hashtag;
                buttonText += " ";
            }
            // hashtagsArray is replaced, not appended to, so it always matches the shared
            // selection after a resume. An empty selection empties it too.
            hashtagsArray.clear();
            hashtagsArray.addAll(CentralController.getInstance().selectedHashtags);
            buttonHashtags.setText(buttonText);
        }else{
            hashtagsArray.clear();
            buttonHashtags.setText("Seleziona hashtags");
        }

    }




    /**
     * All-or-nothing check: a changed image, both dates, a name, a description, a place with a
     * non-empty address and at least one hashtag. contentPlace is tested before getAddress so that
     * the address call is skipped when there is no place.
     */
    private void saveContent(){
        if(changedImage == true && !(startDateString.equalsIgnoreCase("")) && !(endDateString.equalsIgnoreCase("")) && !(nameTextField.getText().toString().isEmpty()) && !(descriptionTextField.getText().toString().isEmpty()) && contentPlace != null && !(contentPlace.getAddress().isEmpty()) && hashtagsArray.size() != 0){
            // Any loader still showing is closed before the submit loader opens.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            showLauncRequestLoader(getString(R.string.content_submiting_message));

            currentContent.put("name",nameTextField.getText().toString());
            currentContent.put("description", Toolkit.checkURL(descriptionTextField.getText().toString()));

            // Coordinates and address are each written only when the place provides them.
            if(contentPlace.getLatLng() != null) {
                ParseGeoPoint parseGeoPoint = new ParseGeoPoint(contentPlace.getLatLng().latitude, contentPlace.getLatLng().longitude);
                currentContent.put("location", parseGeoPoint);
            }

            if(contentPlace.getAddress() != null){
                currentContent.put("address",contentPlace.getAddress());
            }

            currentContent.put("cityName",cityName);

            // The priority comes from the user's current subscription, as reported by
            // PurchaseHandlerTools.
            int p = PurchaseHandlerTools.getCurentSubscritionPriority();
            currentContent.put("priority",p);

            //searchString management
            if(hashtagsArray.size() > 0){
                String searchString = "";
                String resourceName = currentContent.getString("name").toLowerCase();
                String hashtagsString = "";
                for(String hashtag : hashtagsArray){
                    hashtagsString = hashtagsString + hashtag.toLowerCase() + " ";
                }
                searchString = resourceName + " " + hashtagsString;
                currentContent.put("searchString",searchString);
            }

            // Either link may be absent, because both pickers are optional, but the pickers never
            // leave both set.
            if(CentralController.getInstance().selectedUserProduct != null){
                currentContent.put("couponProduct",CentralController.getInstance().selectedUserProduct);
            }

            if(CentralController.getInstance().selectedUserEvent != null){
                currentContent.put("couponEvent",CentralController.getInstance().selectedUserEvent);
            }


            // Stored as the same list object that onResume later clears and refills.
            currentContent.put("hashtags", hashtagsArray);
            currentContent.put("publisher",CentralController.getInstance().currentUser);
            //prepare file
            imageFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {

                        currentContent.put("picture", imageFile);
                        currentContent.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The loader is closed after the object save whether it succeeds
                                // or fails.
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                if (e == null) {
                                    // The new coupon is added to the cached list so that other
                                    // screens see it without reloading.
                                    CentralController.getInstance().userCoupons.add(currentContent);
                                    CentralController.showSuccessToast(context, "Coupon pubblicato correttamente");
                                    //update recentList
                                    CentralController.getInstance().updateRecentHashtags();


                                    //go back to my contents
                                    if(CentralController.getInstance().currentUser.getBoolean("isEntity")){
                                        contentId = currentContent.getObjectId();
                                        showNotificationChoices();
                                    }else{
                                        goAhead(0);
                                    }
                                } else {
                                    showResposeErrorMessagge(context.getString(R.string.content_submition_error_message));
                                }
                            }
                        });

                    } else {
                        showResposeErrorMessagge(context.getString(R.string.content_submition_error_message));
                    }
                }
            });
        }else{
            CentralController.showErrorToast(context, "Assicurati di aver compilato tutti i campi");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 is the camera request made in onCreate. A single granted result opens the
        // image source, while a cancelled request comes back with empty arrays and falls to the
        // toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // camera permission request
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openSomeActivityForResult(context);

            } else {
                Toast.makeText(getApplicationContext(), "Alcune funzionalit\u00e0 dell'app potrebbero non funzionare correttamente senza questo permesso. Puoi cambiare le tue scelte nelle impostazioni del tuo dispositivo", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called only from onCreate. Title and description are read as HTML, and the source URL is
     * added on its own line after the description.
     */
    private void setDataIfAvailable(){
        CrawledData data = getIntent().getParcelableExtra("crawledData");
        if(data != null){
            nameTextField.setText(Html.fromHtml(data.getTitle()));
            descriptionTextField.setText(Html.fromHtml(data.getDescription()) + "\n" + data.getUrl());
            // The image is fetched only while loadImage is true and the crawled image URL is
            // non-empty. loadImage turns false only once a fetch completes.
            if(loadImage == true && !data.getImage().isEmpty()){
                URLBitmap urlBitmap = new URLBitmap();
                // The dialog is created before startProcessing so that it exists when
                // onProcessingComplete dismisses it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading image ....");
                progressDialog.show();
                // This activity must be registered as the listener before processing starts, so
                // that the bitmap comes back through onProcessingComplete.
                urlBitmap.setImageProcessListener(this);
                urlBitmap.startProcessing(context,data.getImage());
            }
        }
    }

    @Override
    public void onProcessingComplete(Bitmap result) {
        try {
            progressDialog.dismiss();
            // Clearing the flag here stops setDataIfAvailable from starting another download.
            loadImage = false;
            Glide.with(context).load(result).into(contentImage);
            bitmapToParseFile(result);
        }catch (Exception ex){}
    }
}
