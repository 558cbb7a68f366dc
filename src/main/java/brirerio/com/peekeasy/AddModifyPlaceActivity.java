/*
 * Builds a new Parse "Contents" record of type "places" from a form with a name, a description, a
 * place, hashtags and an image. onCreate wires the views and listeners, then prefills the form
 * from an optional crawledData extra, which may also download a picture that arrives in
 * onProcessingComplete. Hashtags are chosen on another screen and shared through
 * CentralController.selectedHashtags: onCreate clears that list, and onResume copies it into
 * hashtagsArray each time the screen returns. saveContent checks every field, stores the image
 * file first and saves the record only after that upload succeeds. What happens after a successful
 * save depends on the publisher's isEntity flag.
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

import java.util.ArrayList;

import brirerio.com.peekeasy.listener.ImageProcessListener;
import brirerio.com.peekeasy.model.CrawledData;
import brirerio.com.peekeasy.purchaseshandlers.AddModifyContentActivity;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;
import brirerio.com.peekeasy.service.URLBitmap;

/**
 * Implements ImageProcessListener so that URLBitmap can hand the downloaded crawled image back
 * through onProcessingComplete.
 */
public class AddModifyPlaceActivity extends AddModifyContentActivity implements ImageProcessListener {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Stays null until a place is picked in the autocomplete fragment or built from the localize
     * button, and saveContent refuses to save while it is null.
     */
    Place contentPlace;
    /**
     * Keeps "N/A" unless a selected place or the current location replaces it, and it is stored as
     * cityName either way.
     */
    String cityName = "N/A";
    /**
     * Rebuilt from the shared selection on every onResume, so it reflects the picker's latest
     * result, and saveContent rejects an empty list.
     */
    ArrayList<String> hashtagsArray = new ArrayList<>();
    EditText nameTextField, descriptionTextField;
    ImageButton buttonLocalizeMe;
    AddModifyPlaceActivity context;
    Button buttonHashtags;
    Button buttonSave;
    LinearLayout contentImageLayout;
    /**
     * A fresh unsaved object is made on each onCreate with only its type set, and the remaining
     * fields are added in saveContent.
     */
    ParseObject currentContent;
    /**
     * Starts true and is set to false once the first crawled bitmap arrives, so the image is
     * downloaded at most once.
     */
    boolean loadImage=true;
    ProgressDialog progressDialog;
    private Button backButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_place);
        // Kept in a field so the anonymous listeners and dialogs below can reach the activity.
        context=this;
        backButton = findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Called after finish to give the closing screen the slide-right animation.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        autocompletePositionFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        // Limits the data returned for a selected place to the listed fields, and the address and
        // coordinates read later come from that place.
        autocompletePositionFragment.setPlaceFields(Application.getPlacesFields());
        currentContent =new ParseObject("Contents");
        currentContent.put("type","places");
        nameTextField=findViewById(R.id.nameTextField);
        descriptionTextField=findViewById(R.id.descriptionTextField);
        buttonLocalizeMe=findViewById(R.id.buttonLocalizeMe);
        contentImage=findViewById(R.id.contentImage);
        contentImageLayout=findViewById(R.id.contentImageLayout);
        buttonHashtags=findViewById(R.id.buttonHashtags);
        buttonSave=findViewById(R.id.buttonSave);
        if(contentPlace!=null){
            autocompletePositionFragment.setText(contentPlace.getAddress());
        }else{
            autocompletePositionFragment.setHint("Indirizzo");
        }
        autocompletePositionFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(final Place place) {
                contentPlace=place;
                // The city is looked up from the place's coordinates and replaces the "N/A"
                // default.
                cityName=getCityFromCoords(place.getLatLng().latitude, place.getLatLng().longitude);
            }
            @Override
            public void onError(Status status) {
                Toast.makeText(context, context.getString(R.string.Error_on_getting_location), Toast.LENGTH_LONG).show();
            }
        });
        contentImageLayout.setOnClickListener(v -> {
            // Runtime camera permission is checked only from API 23 (M) on, and older versions
            // open the camera flow directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AA", "onClick: camera");
                    openSomeActivityForResult(context);
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Snackbar.make(contentImage, "Per abilitare questa funzione dell'app sono necessari i permessi per utilizzare la fotocamera", Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                                }
                            })
                            .show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                }
            } else {
                openSomeActivityForResult(context);
            }
        });
        buttonLocalizeMe.setOnClickListener(v -> {
            // The location is refreshed first and then checked. If it is known, the place and
            // cityName come from it. If it is unknown and the name is empty, an error is shown on
            // the name field. Otherwise a dialog offers to build a place from the typed name and
            // the current cityName.
            setCurrentLocation();
            if(lastKnowLocation!=null) {
                contentPlace=getLastPlaceAsCurrent();
                autocompletePositionFragment.setText(contentPlace.getAddress());
                cityName=contentPlace.getName();
            }else if(TextUtils.isEmpty(nameTextField.getText())) {
                nameTextField.setError("Please enter location name.");
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Cannot retrieve location");
                builder.setMessage("Do you want to add your current location with the name '"+nameTextField.getText()+"'?");
                builder.setPositiveButton("Yes", (dialog, which) -> {
                    contentPlace=getLastPlaceAsCurrent(nameTextField.getText().toString(),cityName);
                    autocompletePositionFragment.setText(contentPlace.getAddress());
                });
                builder.setNegativeButton("No", (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.create().show();
            }
        });
        buttonHashtags.setOnClickListener(v -> {
            // The picker returns nothing through this intent, and its result is read from the
            // shared selectedHashtags in onResume when this screen comes back.
            Intent intent = new Intent(context, HashtagSelectionContainerActivity.class);
            intent.putExtra("content", true);
            intent.putExtra("addBrand", true);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        });
        buttonSave.setOnClickListener(v -> {
            saveContent();
        });
        // Clearing the shared list stops hashtags left by an earlier screen from carrying over, so
        // the first onResume shows the default label.
        CentralController.getInstance().selectedHashtags.clear();
        // Crawled data fills the form once, here, so edits survive the return from the picker.
        setDataIfAvailable();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // For example, a selection of "bar" and "cocktail" sets the button to "Hashtag: bar
        // cocktail " with a trailing space, and hashtagsArray holds both entries. An empty
        // selection resets the label and empties the array.
        if(CentralController.getInstance().selectedHashtags.size()>0){
            String text="Hashtag: ";
            for (String hashtag:CentralController.getInstance().selectedHashtags) {
                text+=hashtag;
                text+=" ";
            }
            hashtagsArray.clear();
            hashtagsArray.addAll(CentralController.getInstance().selectedHashtags);
            buttonHashtags.setText(text);
        }else{
            hashtagsArray.clear();
            buttonHashtags.setText("Seleziona hashtags");
        }
    }
    private void saveContent() {
        // If any one check fails, a single error toast is shown and nothing is saved. An image
        // must have been set, and the name, the description, a place with an address and at least
        // one hashtag are all required.
        if(!changedImage || nameTextField.getText().toString().isEmpty()||descriptionTextField.getText().toString().isEmpty()||contentPlace==null || contentPlace.getAddress().isEmpty() || hashtagsArray.size()==0){
            CentralController.showErrorToast(context,"Assicurati di aver compilato tutti i campi");
        }else {
            // Any loader still on screen is closed before the submission loader opens.
            if(loadingDialog!=null && loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
            showLauncRequestLoader(getString(R.string.content_submiting_message));
            currentContent.put("name", nameTextField.getText().toString());
            // The description passes through Toolkit.checkURL before it is stored.
            currentContent.put("description", Toolkit.checkURL(descriptionTextField.getText().toString()));
            // Coordinates and address are stored only when the place provides them, while cityName
            // is always written.
            if(contentPlace.getLatLng()!=null) {
                ParseGeoPoint currentLocation=new ParseGeoPoint(contentPlace.getLatLng().latitude, contentPlace.getLatLng().longitude);
                currentContent.put("location", currentLocation);
            }
            if(contentPlace.getAddress()!=null) {
                currentContent.put("address", contentPlace.getAddress());
            }
            currentContent.put("cityName",cityName);
            //Setto la priorit\u00e0 in base all'abbonamento
            int curentSubscritionPriority = PurchaseHandlerTools.getCurentSubscritionPriority();
            currentContent.put("priority", curentSubscritionPriority);

            // This check always passes in this branch because validation already requires
            // hashtags. For example, the name "Jazz Club" with the hashtags "Music" and "Bar"
            // gives the search string "jazz club music bar ".
            if(hashtagsArray.size()>0) {
                String searchString=currentContent.getString("name").toLowerCase();
                String hashtagsString = "";
                for (String hashtag:hashtagsArray) {
                    hashtagsString += hashtag.toLowerCase();
                    hashtagsString += " ";
                }
                searchString+=" ";searchString+=hashtagsString;currentContent.put("searchString",searchString);
            }
            currentContent.put("hashtags",hashtagsArray);
            currentContent.put("publisher", CentralController.getInstance().currentUser);
            // The image file is saved before the record, and only after that succeeds is the file
            // attached as "picture" and the record saved. If the upload fails, the error is
            // logged, an error message and a toast are shown, and the record is not saved.
            imageFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e==null){
                        currentContent.put("picture",imageFile);
                        currentContent.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The loader is closed whether the record save succeeds or fails.
                                if(loadingDialog!=null && loadingDialog.isShowing()){
                                    loadingDialog.dismiss();
                                }
                                if (e == null) {
                                    // The saved record is added to the user's places list held in
                                    // CentralController, and recent hashtags are refreshed.
                                    CentralController.getInstance().userPlaces.add(currentContent);
                                    CentralController.showSuccessToast(context,"Luogo pubblicato correttamente");
                                    CentralController.getInstance().updateRecentHashtags();
                                    // The objectId exists only after the save, so it is read here
                                    // for entity publishers before notification choices are shown,
                                    // while other users go straight to goAhead(0).
                                    if(CentralController.getInstance().currentUser.getBoolean("isEntity")){
                                        contentId=currentContent.getObjectId();
                                        showNotificationChoices();
                                    }else{
                                        goAhead(0);
                                    }
                                }else{
                                    showResposeErrorMessagge(getString(R.string.content_submition_error_message));
                                }
                            }
                        });
                    }else{
                        Log.e(AddModifyPlaceActivity.this.getClass().getSimpleName(),e.getMessage());
                        showResposeErrorMessagge(getString(R.string.content_submition_error_message));
                        CentralController.showErrorToast(context,"Si \u00e8 verificato un errore durante la pubblicazione");
                    }
                }
            });
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permission requests above use code 1, and the camera opens only when exactly one
        // result comes back granted.
        if (requestCode == 1) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openSomeActivityForResult(context);
            } else {
                Toast.makeText(getApplicationContext(), "Alcune funzionalit\u00e0 dell'app potrebbero non funzionare correttamente senza questo permesso. Puoi cambiare le tue scelte nelle impostazioni del tuo dispositivo", Toast.LENGTH_LONG).show();
            }
        }
    }
    private void setDataIfAvailable() {
        // The crawledData extra is optional, and without it the form stays empty.
        CrawledData crawledData = getIntent().getParcelableExtra("crawledData");
        if(crawledData!=null) {
            nameTextField.setText(Html.fromHtml(crawledData.getTitle()));
            // The description becomes the crawled description with its HTML markup interpreted,
            // followed by a newline and the source URL.
            descriptionTextField.setText(Html.fromHtml(crawledData.getDescription())+"\n"+crawledData.getUrl());
            // The download starts only while loadImage is true and the crawled image URL is not
            // empty, and a progress dialog stays up until the bitmap arrives.
            if (loadImage && !crawledData.getImage().isEmpty()) {
                URLBitmap urlBitmap = new URLBitmap();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading image ....");
                progressDialog.show();
                urlBitmap.setImageProcessListener(this);
                urlBitmap.startProcessing(context, crawledData.getImage());
            }
        }
    }
    /**
     * Image Processing complete
     * @param bitmap
     */
    @Override
    public void onProcessingComplete(Bitmap bitmap) {
        try{
            // The dialog is dismissed and loadImage is cleared first. Any failure here is only
            // logged.
            progressDialog.dismiss();
            loadImage=false;
            // The same bitmap is shown in the preview and passed to bitmapToParseFile.
            Glide.with(context).load(bitmap).into(contentImage);
            bitmapToParseFile(bitmap);
        }catch (Exception e){
            Log.d(getClass().getSimpleName(),e.getMessage());
        }
    }
}
