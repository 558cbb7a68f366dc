/*
 * Registers a new entity account or edits the logged-in one, chosen in onCreate by whether
 * CentralController holds a current user. onCreate binds the views, fills them from the stored
 * user when editing, and wires the type picker, the photo picker behind the camera permission, and
 * the two consent toggles. addAddress sets up the place that will be saved: it is built from a
 * stored record or picked later by autocomplete or the locate button. saveContent checks every
 * field, copies them onto the ParseUser, then saves the picture file before saving the user or
 * signing up. On a failed edit, revertRefusedEdit drops those changes from the shared user object.
 */
package brirerio.com.peekeasy;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.OpeningHours;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlusCode;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.snackbar.Snackbar;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import brirerio.com.peekeasy.purchaseshandlers.AddModifyContentActivity;

public class AddModifyEntityActivity extends AddModifyContentActivity {
    private String TAG = getClass().getSimpleName();
    /**
     * Placeholder put in the password field when editing. saveContent calls setPassword only when
     * the field text differs from it, so leaving it untouched keeps the current password.
     */
    static final String fakePassword = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
    /**
     * Reference to this activity for use inside the anonymous listeners, where "this" would mean
     * the listener.
     */
    AddModifyEntityActivity context;
    EditText nameTextField, surnameTextField, emailTextField, usernameTextField, passwordTextField, pivaTextField, descriptionTextField;
    Button buttonSave, buttonType, buttonAcceptTerms, buttonAcceptMarketing;
    ProgressDialog loadingDialog;
    /**
     * Either a new unsaved ParseUser for sign-up or the same object CentralController holds. When
     * editing, saveContent writes straight onto that shared object before the server answers.
     */
    ParseUser currentUser;
    /**
     * Set to true only by "Accetto" in the matching dialog. acceptedTerms must be true to sign up.
     * acceptedMarketing is stored as "marketing" only on sign-up.
     */
    boolean acceptedTerms = false, acceptedMarketing = false;
    /**
     * An empty string means no type is chosen yet, and saveContent refuses to save. It is filled
     * from the stored "type" when editing, or from the picker.
     */
    String typeString = "";
    /**
     * The place saveContent reads address, name and coordinates from; while it is null, saving is
     * refused. Set by addAddress, an autocomplete selection or the locate button.
     */
    Place contentPlace;
    LinearLayout contentImageLayout;
    /**
     * Record behind the synthetic Place built in addAddress. It is the current user, the object
     * handed over through CentralController, or a new "Locations" object.
     */
    ParseObject locationObject;
    ImageButton buttonLocalizeMe;
    /**
     * Starts as "N/A" and follows the latest place picked. The locate fallback dialog passes it to
     * getLastPlaceAsCurrent.
     */
    String cityName = "N/A";

    private Button backButton;
    /**
     * True until onCreate finds no current user. It decides the prefill, whether the consent
     * buttons show, how the password is handled, and save versus sign-up.
     */
    boolean isModifyingUser = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_entity);

        context = this;

        // Closes with a right-slide animation. saveContent calls performClick on this button after
        // a successful edit to leave the screen the same way.
        backButton = (Button)findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        // The mode is decided once here. With no current user, a fresh ParseUser is registered;
        // otherwise the shared user is edited and the title says so.
        if(CentralController.getInstance().currentUser==null){
            currentUser = new ParseUser();
            isModifyingUser = false;
        } else {
            currentUser = CentralController.getInstance().currentUser;
            TextView title = (TextView)findViewById(R.id.navbarTitle);
            title.setText("Modifica Ente");
        }

        nameTextField = (EditText)findViewById(R.id.nameTextField);
        surnameTextField = (EditText)findViewById(R.id.surnameTextField);
        usernameTextField = (EditText)findViewById(R.id.usernameTextField);
        emailTextField = (EditText)findViewById(R.id.login_email);
        passwordTextField = (EditText)findViewById(R.id.login_password);
        descriptionTextField = (EditText)findViewById(R.id.descriptionTextField);
        pivaTextField = (EditText)findViewById(R.id.pivaTextField);
        buttonType = (Button)findViewById(R.id.buttonType);
        buttonSave = (Button)findViewById(R.id.buttonSave);
        buttonAcceptTerms = (Button)findViewById(R.id.buttonAcceptTerms);
        buttonAcceptMarketing = (Button)findViewById(R.id.buttonAcceptMarketing);
        contentImage = (CircleImageView) findViewById(R.id.contentImage);
        contentImageLayout = (LinearLayout) findViewById(R.id.contentImageLayout);
        // The fragment must be found and given its place fields before addAddress sets its text
        // and selection listener.
        autocompletePositionFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        autocompletePositionFragment.setPlaceFields(Application.getPlacesFields());
        buttonLocalizeMe = findViewById(R.id.buttonLocalizeMe);

        // Runs after currentUser and isModifyingUser are set, because it reads the stored address
        // and location from the user in edit mode.
        addAddress();

        // Modifying user
        if(isModifyingUser){
            nameTextField.setText(currentUser.getString("name"));
            surnameTextField.setText(currentUser.getString("surname"));
            usernameTextField.setText(currentUser.getString("userUsername"));
            emailTextField.setText(currentUser.getString("email"));
            // The real password is never shown; the placeholder marks it as unchanged for
            // saveContent.
            passwordTextField.setText(fakePassword);
            // The consent buttons are hidden when editing, which matches saveContent requiring
            // accepted terms only for sign-up.
            buttonAcceptMarketing.setVisibility(View.GONE);
            buttonAcceptTerms.setVisibility(View.GONE);

            // Optional stored values are copied only when present, so a missing value leaves the
            // field as the layout defines it.
            if(currentUser.getString("piva") != null){
                pivaTextField.setText(currentUser.getString("piva"));
            }

            if(currentUser.getString("description") != null){
                descriptionTextField.setText(currentUser.getString("description"));
            }

            if(currentUser.getString("type") != null){
                buttonType.setText(currentUser.getString("type"));
                // Mirrors the stored type so the type check in saveContent passes without picking
                // again.
                typeString = currentUser.getString("type");
            }

            // imageFile comes from AddModifyContentActivity. Here it holds the stored picture,
            // which is shown through Glide from its URL. In edit mode it is saved again only when
            // changedImage is set.
            imageFile = currentUser.getParseFile("picture");
            if(imageFile != null){
                String thumbnail = imageFile.getUrl().toString();
                Glide.with(this).load(thumbnail).into(contentImage);
            }
        }

        buttonType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen label text itself is stored as "type" and later shown back as the
                // button text. Changing these strings changes the values written to the user.
                final String[] items = {
                        "Impresa locale o luogo",
                        "Azienda o istituzione",
                        "Marchio o prodotto",
                        "Artista, personaggio pubblico",
                        "Pagina tematica della città",
                        "Causa o comunità"
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Tipologia di ente")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                typeString = items[which];
                                // Put on currentUser at the moment of picking, not at save time.
                                // revertRefusedEdit does not undo "type", so the pick stays on the
                                // shared user even if the save fails.
                                currentUser.put("type", typeString);
                                buttonType.setText(typeString);
                            }
                        });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        contentImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23, permissions are granted at install, so the picker opens without a
                // runtime request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // only for marshmallow and newer versions
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("AA", "onClick: camera");
                        openSomeActivityForResult(context);
                    } else {
                        // The rationale Snackbar stays until OK is tapped. Both branches use
                        // request code 1, which onRequestPermissionsResult maps back to opening
                        // the picker.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            Snackbar.make(contentImage, "Per abilitare questa funzione dell'app sono necessari i permessi per utilizzare la fotocamera",
                                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
                                }
                            }).show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CAMERA }, 1);
                        }
                    }
                } else {
                    openSomeActivityForResult(context);
                }
            }
        });

        buttonAcceptTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap turns the flag off. Turning consent off only swaps the icon. Turning it
                // on shows the terms dialog, and the flag and the check icon are set only by
                // "Accetto".
                boolean turnOn = !acceptedTerms;
                acceptedTerms = false;
                Drawable imgOn = getResources().getDrawable(R.mipmap.checkbox_on);
                Drawable imgOff = getResources().getDrawable(R.mipmap.checkbox);

                if(turnOn){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Condizioni Generali d’Uso");
                    builder.setPositiveButton("Accetto", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            acceptedTerms = true;
                            buttonAcceptTerms.setCompoundDrawablesWithIntrinsicBounds(imgOn, null, null, null);
                        }
                    });

                    // "Leggi" opens the document in a viewer. The dialog then closes with the flag
                    // still false, so the user must tap again and choose "Accetto".
                    builder.setNeutralButton("Leggi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://www.iubenda.com/termini-e-condizioni/IUBENDA_POLICY_ID"));
                            startActivity(i);
                        }
                    });

                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }else {
                    buttonAcceptTerms.setCompoundDrawablesWithIntrinsicBounds(imgOff, null, null, null);
                }
            }
        });

        buttonAcceptMarketing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the terms button, with the privacy dialog. acceptedMarketing
                // becomes true only through its "Accetto".
                boolean turnOn = !acceptedMarketing;
                acceptedMarketing = false;
                Drawable imgOn = getResources().getDrawable(R.mipmap.checkbox_on);
                Drawable imgOff = getResources().getDrawable(R.mipmap.checkbox);

                if(turnOn){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Informativa sulla Privacy");
                    builder.setPositiveButton("Accetto", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            acceptedMarketing = true;
                            buttonAcceptMarketing.setCompoundDrawablesWithIntrinsicBounds(imgOn, null, null, null);
                        }
                    });

                    builder.setNeutralButton("Leggi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://www.iubenda.com/privacy-policy/IUBENDA_POLICY_ID"));
                            startActivity(i);
                        }
                    });

                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }else {
                    buttonAcceptMarketing.setCompoundDrawablesWithIntrinsicBounds(imgOff, null, null, null);
                }
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {saveContent();}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Four save paths follow the checks: edit with a changed picture, edit without, sign-up with a
     * picture, and sign-up without. Each path dismisses the loading dialog in its callbacks.
     */
    private void saveContent(){
        // Every field is required, including P.IVA, description and a place. When editing,
        // contentPlace is set only if addAddress() built one from the stored place or the user
        // picked or located a place.
        if(typeString.equalsIgnoreCase("")
                || descriptionTextField.getText().toString().isEmpty()
                || pivaTextField.getText().toString().isEmpty()
                || nameTextField.getText().toString().isEmpty()
                || surnameTextField.getText().toString().isEmpty()
                || usernameTextField.getText().toString().isEmpty()
                || emailTextField.getText().toString().isEmpty()
                || passwordTextField.getText().toString().isEmpty()
                || contentPlace == null){
            // Returns before anything is put on currentUser, so a rejected form leaves the shared
            // user untouched.
            CentralController.showSuccessToast(context, "Assicurati di aver compilato tutti i campi");
            return;
        }

        // Terms are required only for sign-up; an existing entity already went through them.
        if(!acceptedTerms && !isModifyingUser) {
            CentralController.showSuccessToast(context, "Per proseguire devi accettare i termini e le condizioni del servizio");
            return;
        }

        // Any dialog left from an earlier attempt is closed before the field points to a new one,
        // so the callbacks below dismiss only the latest.
        if(loadingDialog != null){
            if(loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("Salvataggio in corso");
        loadingDialog.show();

        if(!isModifyingUser){
            // On sign-up, the email is also the Parse login username. The display username goes
            // separately into "userUsername". When editing, the login username is not changed.
            currentUser.setUsername(emailTextField.getText().toString());
            currentUser.setPassword(passwordTextField.getText().toString());
        } else {
            if(!passwordTextField.getText().toString().equalsIgnoreCase(fakePassword)){
                currentUser.setPassword(passwordTextField.getText().toString());
            }
        }

        // Every field is put on currentUser before any network call. In edit mode this is the
        // shared object, which is why the failure branches call revertRefusedEdit.
        currentUser.setEmail(emailTextField.getText().toString());
        currentUser.put("name", nameTextField.getText().toString());
        currentUser.put("surname", surnameTextField.getText().toString());
        currentUser.put("userUsername", usernameTextField.getText().toString());
        // Lower-cased copy of the username. For example, "MarioR" is stored as "marior".
        currentUser.put("searchUsername", usernameTextField.getText().toString().toLowerCase());
        currentUser.put("description", descriptionTextField.getText().toString());
        currentUser.put("piva", pivaTextField.getText().toString());
        currentUser.put("isEntity", true);
        // With the synthetic place from addAddress, these read back the record's own "address" and
        // "cityName". With an autocomplete place, getName gives the place's name, and it goes into
        // both "city" and "cityName".
        currentUser.put("address", contentPlace.getAddress());
        currentUser.put("city", contentPlace.getName());
        currentUser.put("cityName", contentPlace.getName());

        // The location is written only when the place has coordinates. The synthetic place falls
        // back to CentralController's current user location when the record has no point.
        if(contentPlace.getLatLng()!=null){
            ParseGeoPoint point = new ParseGeoPoint(contentPlace.getLatLng().latitude, contentPlace.getLatLng().longitude);
            currentUser.put("location", point);
        }

        if(isModifyingUser){
            // changedImage is inherited. The picture file is saved first, and the user is saved
            // with the "picture" reference only after the file upload succeeds.
            if(changedImage) {
                if(imageFile!=null){
                    // save up the image
                    imageFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e==null){
                                currentUser.put("picture", imageFile);
                                currentUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (loadingDialog != null) {
                                            if (loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                        }

                                        if (e == null) {
                                            CentralController.showSuccessToast(context, "Salvataggio completato correttamente");
                                            backButton.performClick();
                                        } else {
                                            // The server refused the user save, so the fields put
                                            // above are taken back off the shared user.
                                            revertRefusedEdit();
                                            CentralController.showSuccessToast(context, "Si è verificato un errore durante la pubblicazione");
                                        }
                                    }
                                });
                            } else {
                                if (loadingDialog != null) {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                }
                                // The file upload failed after the fields were already put on
                                // currentUser, so they are reverted here too.
                                revertRefusedEdit();
                                CentralController.showSuccessToast(context, "Si è verificato un errore durante la pubblicazione");
                            }
                        }
                    });
                }
            } else {
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The dialog is dismissed on both success and failure. Only success closes
                        // the screen; a failure shows the error toast.
                        if (loadingDialog != null) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        if (e == null) {
                            CentralController.showSuccessToast(context, "Salvataggio completato correttamente");
                            backButton.performClick();
                        } else {
                            revertRefusedEdit();
                            CentralController.showSuccessToast(context, "Si è verificato un errore durante la pubblicazione");
                        }
                    }
                });
            }
        } else {
            // The sign-up user is not shared yet, so a failure here needs no revert. The same
            // ParseUser keeps its fields, and the user can correct the form and tap save again.
            if(imageFile!=null){
                imageFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e==null){
                            currentUser.put("picture", imageFile);
                            // "marketing" is written only at sign-up, from the consent toggle.
                            // Edits never change it.
                            currentUser.put("marketing", acceptedMarketing);
                            currentUser.signUpInBackground(new SignUpCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if(loadingDialog!=null){
                                        if(loadingDialog.isShowing()){
                                            loadingDialog.dismiss();
                                        }
                                    }

                                    if (e == null) {
                                        // The new account becomes CentralController's logged-in
                                        // user. A local "internalEvent" broadcast with message
                                        // "userRegistered" tells receivers in the app, and then
                                        // the screen finishes.
                                        CentralController.getInstance().currentUser = currentUser;
                                        CentralController.getInstance().isLogged = true;
                                        CentralController.showSuccessToast(context, "Salvataggio completato correttamente");

                                        Intent intent = new Intent("internalEvent");
                                        intent.putExtra("message", "userRegistered");
                                        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);

                                        finish();
                                    } else {
                                        // Unlike the generic message in the other branches, the
                                        // server's own localized error is logged and shown here.
                                        Log.e(TAG, e.getMessage());
                                        Log.e(TAG, e.getLocalizedMessage());
                                        CentralController.showSuccessToast(context, e.getLocalizedMessage());
                                    }
                                }
                            });
                        } else {
                            if(loadingDialog!=null){
                                if(loadingDialog.isShowing()){
                                    loadingDialog.dismiss();
                                }
                            }
                            CentralController.showSuccessToast(context, "Si è verificato un errore durante la pubblicazione");
                        }
                    }
                });
            } else {
                // Sign-up without a photo: "picture" is left unset.
                currentUser.put("marketing", acceptedMarketing);
                currentUser.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(loadingDialog!=null){
                            if(loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                            }
                        }

                        if (e == null) {
                            CentralController.getInstance().currentUser = currentUser;
                            CentralController.getInstance().isLogged = true;
                            CentralController.showSuccessToast(context, "Salvataggio completato correttamente");

                            Intent intent = new Intent("internalEvent");
                            intent.putExtra("message", "userRegistered");
                            LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);

                            finish();
                        } else {
                            CentralController.showSuccessToast(context, "Si è verificato un errore durante la pubblicazione");
                        }
                    }
                });
            }
        }
    }

    /**
     * A refused edit takes back what saveContent put on the shared user, so that later saves
     * pointing to it do not send it again. The type picked here stays, as it does when the screen
     * is left.
     */
    private void revertRefusedEdit() {
        // revert(key) drops the unsaved change to that key on the ParseUser. The keys are those
        // saveContent sets when editing, with "password" standing for setPassword. "marketing" is
        // left out because only sign-up writes it.
        for (String key : new String[]{"password", "email", "name", "surname", "userUsername", "searchUsername", "description", "piva", "isEntity", "address", "city", "cityName", "location", "picture"}) {
            currentUser.revert(key);
        }
    }

    /**
     * Request code 1 is the camera request from the photo area. An empty result array, as from an
     * interrupted request, counts as a refusal. Any other code only shows the warning toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // ha dato i permessi
                    openSomeActivityForResult(context);
                } else {
                    // User refused to grant permission.
                    Toast.makeText(getApplicationContext(), "Alcune funzionalità dell'app potrebbero non funzionare correttamente senza questo permesso. Puoi cambiare le tue scelte nelle impostazioni del tuo dispositivo", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:{
                Toast.makeText(getApplicationContext(), "Alcune funzionalità dell'app potrebbero non funzionare correttamente senza questo permesso. Puoi cambiare le tue scelte nelle impostazioni del tuo dispositivo", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fills the address field and builds contentPlace from a stored record when one exists, then
     * wires autocomplete selection and the locate button.
     */
    private void addAddress() {
        if (this.isModifyingUser){
            String address = currentUser.getString("address");
            // A stored address is shown as is. Otherwise a stored point is turned into text by
            // getAddressFromCoords, which is only for display and does not set contentPlace.
            if (address != null && !address.isEmpty()) {
                autocompletePositionFragment.setText(address);
            } else {
                if (currentUser.getParseGeoPoint("location") != null) {
                    String fullLocation = getAddressFromCoords(currentUser.getParseGeoPoint("location").getLatitude(), currentUser.getParseGeoPoint("location").getLongitude());
                    autocompletePositionFragment.setText(fullLocation);
                }
            }
        }

        // When editing, the entity's own stored place supplies the place; else an object handed
        // over through CentralController does. Otherwise an empty "Locations" object is created.
        ParseObject storedPlace = isModifyingUser && currentUser.getString("address") != null ? currentUser : CentralController.getInstance().intentContentObject;
        if (storedPlace != null) {
            locationObject = storedPlace;
            autocompletePositionFragment.setText(locationObject.getString("address"));
            // A minimal Place that reads its address, name and coordinates from locationObject on
            // every call. Every other getter returns null, zero or "-", and writeToParcel writes
            // nothing. Because it reads live, values that saveContent puts on the same record show
            // up in later calls.
            contentPlace = new Place() {
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public String getAddress() {
                    return locationObject.getString("address");
                }

                @Override
                public AddressComponents getAddressComponents() {
                    return null;
                }

                @Override
                public List<String> getAttributions() {
                    return null;
                }

                @Override
                public BusinessStatus getBusinessStatus() {
                    return null;
                }

                @Override
                public Integer getIconBackgroundColor() {
                    return null;
                }

                @Override
                public String getIconUrl() {
                    return null;
                }

                @Override
                public String getId() {
                    return "-";
                }

                @Override
                public LatLng getLatLng() {
                    ParseGeoPoint point = locationObject.getParseGeoPoint("location");
                    // With no stored point, the coordinates are whatever CentralController reports
                    // as the user's current location.
                    if (point == null) return CentralController.getInstance().getCurrentUserLocation();
                    return new LatLng(point.getLatitude(), point.getLongitude());
                }

                @Override
                public String getName() {
                    return locationObject.getString("cityName");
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
                public Integer getPriceLevel() {
                    return 0;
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
                public Double getRating() {
                    return 0D;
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
                public void writeToParcel(Parcel dest, int flags) {
                }
            };
        } else {
            // New content
            locationObject = new ParseObject("Locations");
        }

        // The fragment's view may not exist yet during onCreate, so the address text and city name
        // are applied only when it does. Otherwise the field only gets its hint.
        if (autocompletePositionFragment != null && autocompletePositionFragment.getView() != null) {
            if (contentPlace != null) {
                autocompletePositionFragment.setText(contentPlace.getAddress());
                cityName = LocalizeMe.getCityName(contentPlace, context);
            } else {
                autocompletePositionFragment.setHint("Indirizzo");
            }
        }
        // A picked place fully replaces contentPlace, including one built from the stored record.
        autocompletePositionFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                contentPlace = place;
                cityName = place.getName();
            }

            @Override
            public void onError(Status status) {
                Toast.makeText(context, context.getString(R.string.Error_on_getting_location), Toast.LENGTH_LONG).show();
            }

        });
        // setCurrentLocation and lastKnowLocation are inherited. With a known location, the
        // current place is used directly. Without one, the name field must hold text, and the
        // dialog offers to build a place from that text and cityName.
        buttonLocalizeMe.setOnClickListener(view -> {
            setCurrentLocation();
            if (lastKnowLocation != null) {
                contentPlace = getLastPlaceAsCurrent();
                autocompletePositionFragment.setText(contentPlace.getAddress());
                cityName = contentPlace.getName();
            } else if (TextUtils.isEmpty(nameTextField.getText())) {
                // The name field doubles as the location name in the fallback, so it must not be
                // empty.
                nameTextField.setError("Please enter location name.");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Cannot retrieve location");
                builder.setMessage("Do you want to add your current location with the name '" + nameTextField.getText() + "'?");
                builder.setPositiveButton("Yes", (dialog, which) -> {
                    contentPlace = getLastPlaceAsCurrent(nameTextField.getText().toString(), cityName);
                    autocompletePositionFragment.setText(contentPlace.getAddress());
                });
                builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
                builder.create().show();
            }
        });
    }
}
