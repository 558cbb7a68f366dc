/*
 * Lets a person either register a new account or edit the one already signed in, choosing the mode
 * by whether CentralController holds a current user. onCreate wires every control. The birth year,
 * sex and photo pickers write into the shared ParseUser or the screen's fields as soon as they are
 * used. Text fields are read only when Save is tapped. saveContent checks that the form is
 * complete, then uploads any new picture before saving or signing up the user, because the user
 * row must point to a stored file. A new account is published to CentralController and announced
 * with a local broadcast. A refused edit is rolled back with revertRefusedEdit.
 */
package brirerio.com.peekeasy;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.material.snackbar.Snackbar;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;

import brirerio.com.peekeasy.parentactivity.BaseActivity;

public class AddModifyUserActivity extends BaseActivity {

    /**
     * Placeholder put in the password field in edit mode, so the real password is never shown;
     * saveContent compares the field against it to tell whether a new password was typed.
     */
    static final String fakePassword = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

    AddModifyUserActivity context;
    private Button backButton;
    EditText nameTextField;
    EditText surnameTextField;
    EditText usernameTextField;
    EditText emailTextField;
    EditText passwordTextField;

    Button buttonBirth, buttonSex, buttonAcceptTerms, buttonAcceptMarketing;
    Button buttonSave;

    /**
     * Consent flags start false on every launch; only the "Accetto" buttons of the two consent
     * dialogs set them to true.
     */
    boolean acceptedTerms = false;
    boolean acceptedMarketing = false;
    /**
     * Empty string means "not chosen yet"; saveContent refuses to save while either of these two
     * is still empty.
     */
    String birthdayString = "";
    String sexString = "";

    LinearLayout contentImageLayout;

    ProgressDialog loadingDialog;
    ParseUser currentUser;

    /**
     * True when editing the signed-in user, false when registering; it decides field prefill,
     * whether consent is required and whether the user is saved or signed up.
     */
    boolean isModifyingUser = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_user);

        this.context = this;

        backButton = (Button) findViewById((R.id.activity_back_button));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        // With nobody signed in, a fresh unsaved ParseUser is built and the screen works as a
        // registration form; otherwise the shared user object itself is edited in place.
        if (CentralController.getInstance().currentUser == null) {
            currentUser = new ParseUser();
            isModifyingUser = false;
        } else {
            currentUser = CentralController.getInstance().currentUser;
            TextView titleLabel = (TextView) findViewById(R.id.navbarTitle);
            titleLabel.setText("Modifica Profilo");
        }

        nameTextField = (EditText) this.findViewById(R.id.nameTextField);
        surnameTextField = (EditText) this.findViewById(R.id.surnameTextField);
        usernameTextField = (EditText) this.findViewById(R.id.usernameTextField);
        emailTextField = (EditText) this.findViewById(R.id.login_email);
        passwordTextField = (EditText) this.findViewById(R.id.login_password);

        buttonBirth = (Button) this.findViewById(R.id.buttonBirth);
        buttonSex = (Button) this.findViewById(R.id.buttonSex);
        buttonAcceptTerms = (Button) this.findViewById(R.id.buttonAcceptTerms);
        buttonAcceptMarketing = (Button) this.findViewById(R.id.buttonAcceptMarketing);

        buttonSave = (Button) this.findViewById(R.id.buttonSave);

        contentImage = (CircleImageView) findViewById(R.id.contentImage);
        contentImageLayout = (LinearLayout) findViewById(R.id.contentImageLayout);

        if (isModifyingUser) {
            nameTextField.setText(currentUser.getString("name"));
            surnameTextField.setText(currentUser.getString("surname"));
            usernameTextField.setText(currentUser.getString("userUsername"));
            emailTextField.setText(currentUser.getString("email"));
            // The placeholder also keeps the password field non-empty, so the completeness check
            // in saveContent passes without retyping.
            passwordTextField.setText(fakePassword);

            // Consent is asked only at registration, so edit mode hides both buttons and
            // saveContent skips the terms check when isModifyingUser is true.
            buttonAcceptMarketing.setVisibility(View.GONE);
            buttonAcceptTerms.setVisibility(View.GONE);

            // A stored birth year fills birthdayString, so an edit can be saved without picking
            // the year again.
            if (currentUser.getNumber("birthYear") != null) {
                birthdayString = String.valueOf(currentUser.getNumber("birthYear"));
                buttonBirth.setText("Anno di nascita:" + currentUser.getNumber("birthYear"));
            }

            // Any stored value other than "F" or "f" is shown and kept as "M"; for example "f"
            // becomes "F" with the label "Donna".
            if (currentUser.getString("sex") != null) {
                String sex = "M";
                String sexLabel = "Uomo";
                if (currentUser.getString("sex").equalsIgnoreCase("F")) {
                    sex = "F";
                    sexLabel = "Donna";
                }
                sexString = sex;
                buttonSex.setText("Sesso:" + sexLabel);
            }

            // The existing picture is kept in imageFile so that an unchanged photo is not uploaded
            // again; Glide loads it from its URL into the round image view.
            imageFile = currentUser.getParseFile("picture");
            if (imageFile != null) {
                String modifyUrl = imageFile.getUrl().toString();
                Glide.with(this)
                        .load(modifyUrl)
                        .into(contentImage);
            }
        }

        buttonBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            @Override
                            public void onDateTimeSet(Date date) {
                                // DateFormat.format returns a CharSequence that holds only the
                                // year, e.g. a date in 1990 gives "1990", stored as the Integer
                                // 1990.
                                String year = (String) DateFormat.format("yyyy", date);
                                // Written straight onto the user object, so the next save of this
                                // user carries it even if the rest of the form is abandoned.
                                currentUser.put("birthYear", Integer.parseInt(year));
                                birthdayString = year;
                                buttonBirth.setText("Anno di nascita: " + year);
                            }

                            @Override
                            public void onDateTimeCancel() {

                            }
                        })
                        .setMaxDate(new Date())
                        .setInitialDate(new Date())
                        .build()
                        .show();


            }
        });

        buttonSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] items = new String[]{"Uomo", "Donna"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Sesso")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String sexLabel = "Uomo";

                                // which is the index in items, so 0 maps to "Uomo"/"M" and 1 to
                                // "Donna"/"F"; the label starts as "Uomo" for case 0.
                                switch (which) {
                                    case 0: {
                                        currentUser.put("sex", "M");
                                        sexString = "M";
                                        break;
                                    }
                                    case 1: {
                                        currentUser.put("sex", "F");
                                        sexString = "F";
                                        sexLabel = "Donna";
                                        break;
                                    }
                                }
                                buttonSex.setText(sexLabel);
                            }
                        });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            }
        });

        contentImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //verifico se ho già i permessi per con le immagini
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
                    if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                        Log.d("AA", "onClick: camera");
                        openSomeActivityForResult(context);
                    } else {
                        // True after the user has already refused once, so an explanation is shown
                        // first and the request is made only when they tap OK.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            Snackbar.make(contentImage, "Per abilitare questa funzione dell'app sono necessari i permessi per utilizzare la fotocamera",
                                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Request code 1 is the one onRequestPermissionsResult checks
                                    // to open the picker once the permission is granted.
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                                }
                            }).show();
                        } else {
                            //richiedo i permessi all'utente
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                        }
                    }
                } else {
                    openSomeActivityForResult(context);
                }
            }
        });

        buttonAcceptTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every tap turns the flag off. Turning it off resets the icon here, while turning
                // it on shows the dialog and only "Accetto" sets the flag and the icon.
                boolean turnOn = !acceptedTerms;
                acceptedTerms = false;

                final Drawable imgOn = getResources().getDrawable(R.mipmap.checkbox_on);
                final Drawable imgOff = getResources().getDrawable(R.mipmap.checkbox);

                if (turnOn) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setMessage("Condizioni Generali d’Uso");

                    builder.setPositiveButton("Accetto", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            acceptedTerms = true;
                            buttonAcceptTerms.setCompoundDrawablesWithIntrinsicBounds(imgOn, null, null, null);
                        }
                    });
                    // Pressing any dialog button closes the dialog, so after "Leggi" the flag
                    // stays false and the box must be tapped again to accept.
                    builder.setNeutralButton("Leggi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/termini-e-condizioni/55351531"));
                            startActivity(browserIntent);

                        }
                    });
                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    Dialog dialog = builder.create();
                    dialog.show();

                } else {
                    buttonAcceptTerms.setCompoundDrawablesWithIntrinsicBounds(imgOff, null, null, null);
                }

            }
        });

        buttonAcceptMarketing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the terms box: the flag is cleared on every tap and set back to
                // true only by "Accetto".
                boolean turnOn = !acceptedMarketing;
                acceptedMarketing = false;

                final Drawable imgOn = getResources().getDrawable(R.mipmap.checkbox_on);
                final Drawable imgOff = getResources().getDrawable(R.mipmap.checkbox);

                if (turnOn) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setMessage("Informativa sulla Privacy");

                    builder.setPositiveButton("Accetto", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            acceptedMarketing = true;
                            buttonAcceptMarketing.setCompoundDrawablesWithIntrinsicBounds(imgOn, null, null, null);
                        }
                    });
                    builder.setNeutralButton("Leggi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent browserMarketingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/55351531"));
                            startActivity(browserMarketingIntent);

                        }
                    });
                    // "Annulla" leaves the flag false, and the icon was already off, so nothing
                    // needs resetting.
                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    Dialog dialog = builder.create();
                    dialog.show();
                } else {
                    buttonAcceptMarketing.setCompoundDrawablesWithIntrinsicBounds(imgOff, null, null, null);
                }
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveContent();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void saveContent() {
        // Every field must be filled; birth year and sex count as filled through their marker
        // strings, not through the button labels.
        if (!sexString.equalsIgnoreCase("") && !birthdayString.equalsIgnoreCase("") && !nameTextField.getText().toString().isEmpty() && !surnameTextField.getText().toString().isEmpty() && !usernameTextField.getText().toString().isEmpty() && !emailTextField.getText().toString().isEmpty() && !passwordTextField.getText().toString().isEmpty()) {
            // Terms are required only for a new account; an edit skips this check.
            if (acceptedTerms || isModifyingUser) {
                // Closes a progress dialog still open from an earlier tap before a new one
                // replaces the reference, so the old one is not left on screen.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = new ProgressDialog(context);
                loadingDialog.setMessage("Salvataggio in corso");
                loadingDialog.show();

                if (!isModifyingUser) {
                    // The Parse login username is the email, while the handle the person types
                    // goes into "userUsername" as a separate field.
                    currentUser.setUsername(emailTextField.getText().toString());
                    currentUser.setPassword(passwordTextField.getText().toString());
                } else {
                    // A field still equal to the placeholder, compared ignoring case, means the
                    // password was not touched, so the stored one is kept.
                    if (!passwordTextField.getText().toString().equalsIgnoreCase(fakePassword)) {
                        currentUser.setPassword(passwordTextField.getText().toString());
                    }
                }
                currentUser.setEmail(emailTextField.getText().toString());
                currentUser.put("name", nameTextField.getText().toString());
                currentUser.put("surname", surnameTextField.getText().toString());
                currentUser.put("userUsername", usernameTextField.getText().toString());
                // Lower-cased copy for case-insensitive lookups, e.g. "Mario" is stored as
                // "mario".
                currentUser.put("searchUsername", usernameTextField.getText().toString().toLowerCase());
                currentUser.put("isEntity", false);

                if (isModifyingUser) {
                    // changedImage tells whether a new photo was picked on this screen; without a
                    // new photo only the user row is saved.
                    if (changedImage) {

                        if(imageFile != null)
                        {
                            // The file is uploaded first so the "picture" pointer set in the
                            // callback refers to a stored file; the user is saved only after that
                            // upload succeeds.
                            imageFile.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        currentUser.put("picture", imageFile);

                                        currentUser.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                //finsco il progress
                                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                }
                                                if (e == null) {
                                                    CentralController.showSuccessToast(context, "Salvataggio completato correttamente");
                                                    // Reuses the back button's handler so the screen
                                                    // closes with the same slide-out animation.
                                                    backButton.performClick();
                                                } else {
                                                    // Rolls back the fields this save wrote, so the
                                                    // shared user object does not keep values the server
                                                    // refused.
                                                    revertRefusedEdit();
                                                    CentralController.showSuccessToast(context, "Si è verificato un errore durante la pubblicazione");
                                                }
                                            }
                                        });
                                    } else {
                                        //finsco il progress
                                        if (loadingDialog != null && loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        // A failed picture upload also rolls back, because the
                                        // text fields were already put on the user before the
                                        // upload began.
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
                                //finsco il progress
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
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

                    if(imageFile != null)
                    {
                        imageFile.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {

                                if (e == null) {
                                    currentUser.put("picture", imageFile);
                                    // Marketing consent is stored only at registration, together
                                    // with the picture, right before sign-up.
                                    currentUser.put("marketing", acceptedMarketing);

                                    currentUser.signUpInBackground(new SignUpCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            //finsco il progress
                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }

                                            if (e == null) {
                                                // Publishing the new user and the logged-in flag
                                                // lets other screens treat the person as signed in
                                                // from now on.
                                                CentralController.getInstance().currentUser = currentUser;
                                                CentralController.getInstance().isLogged = true;
                                                CentralController.showSuccessToast(context, "Salvataggio completato correttamente");

                                                //lancio evento
                                                Intent intent = new Intent("internalEvent");
                                                intent.putExtra("message", "userRegistered");
                                                LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);

                                                finish();
                                            } else {
                                                // On a failed sign-up nothing is reverted and the
                                                // screen stays open, so the person can correct the
                                                // form and try again.
                                                CentralController.showSuccessToast(context, "Si è verificato un errore durante la pubblicazione");
                                            }
                                        }
                                    });

                                } else {
                                    //finsco il progress
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    CentralController.showSuccessToast(context, "Si è verificato un errore durante la pubblicazione");
                                }
                            }
                        });
                    }
                    else{

                        // Without a picture the user is signed up directly, with no "picture"
                        // field.
                        currentUser.put("marketing", acceptedMarketing);

                        currentUser.signUpInBackground(new SignUpCallback() {
                            @Override
                            public void done(ParseException e) {
                                //finsco il progress
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }

                                if (e == null) {
                                    CentralController.getInstance().currentUser = currentUser;
                                    CentralController.getInstance().isLogged = true;
                                    CentralController.showSuccessToast(context, "Salvataggio completato correttamente");

                                    //lancio evento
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
            } else {
                CentralController.showSuccessToast(context, "Per proseguire devi accettare i termini e le condizioni del servizio");
            }
        } else {
            CentralController.showSuccessToast(context, "Assicurati di aver compilato tutti i campi");
        }
    }

    /**
     * A refused edit takes back what saveContent put on the shared user, so that later saves
     * pointing to it do not send it again. The birth year and sex picked here stay, as they do
     * when the screen is left.
     */
    private void revertRefusedEdit() {
        // These are exactly the keys saveContent writes, so a refused edit rolls back only its own
        // changes; revert discards the unsaved change to each key.
        for (String key : new String[]{"password", "email", "name", "surname", "userUsername", "searchUsername", "isEntity", "picture"}) {
            currentUser.revert(key);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request made by this screen uses code 1.
        if (requestCode == 1) {
            //se la concessione è vuota o annullata, mostro il toast
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                openSomeActivityForResult(context);
            } else {
                Toast.makeText(getApplicationContext(), "Alcune funzionalità dell'app potrebbero non funzionare correttamente senza questo permesso. Puoi cambiare le tue scelte nelle impostazioni del tuo dispositivo", Toast.LENGTH_LONG).show();
            }
        }
    }

}
