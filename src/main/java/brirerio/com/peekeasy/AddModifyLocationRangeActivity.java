/*
 * Lets the user set the radius and hashtags of a place object taken from
 * CentralController.intentContentObject, then saves it to Parse along with a snapshot of the map.
 * onCreate reads the stored range and wires the buttons. onResume reloads the hashtags chosen so
 * far and prepares the map. Each time the map is ready, setupMap draws a marker and circle at the
 * place and links the seek bar to the circle's radius. Saving first takes a map snapshot, uploads
 * it as a JPEG file, then saves the object, clears the shared object, broadcasts "locationSaved"
 * and closes.
 */
package brirerio.com.peekeasy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import brirerio.com.peekeasy.mapsarea.MapAreaManager;

public class AddModifyLocationRangeActivity extends FragmentActivity {

    /**
     * Holds this activity so the anonymous listeners and callbacks below can pass it where a
     * Context is needed.
     */
    AddModifyLocationRangeActivity context;

    private TextView mSeekBarText;
    TextView rangeTextView;
    private AppCompatSeekBar mSeekBar;
    /**
     * Range in meters that is shown in the text view and written to "range" on save; the seek bar
     * updates it only when a drag ends.
     */
    double currentRange;
    /**
     * Live seek bar value in meters, updated on every progress change while dragging.
     */
    private int mRange;
    private GoogleMap map;
    private MapAreaManager circleManager;

    ParseObject locationObject;
    /**
     * The seek bar runs from 0 to SEEK_BAR_MAX - SEEK_BAR_MIN (29000), and SEEK_BAR_MIN is added
     * back to get meters, so the usable range is 1000 to 30000.
     */
    private static final int SEEK_BAR_MAX = 30000;
    private static final int SEEK_BAR_MIN = 1000;
    private static final int SEEK_BAR_START = 1000;
    /**
     * Holds the circle currently on the map, so the next draw can remove it.
     */
    final Circle[] mapCircle = {null};

    /**
     * Copy of the selected hashtags, refreshed on every resume; saving is refused while it is
     * empty.
     */
    ArrayList<String> hashtagsArray = new ArrayList<>();

    Button buttonHashtags;

    Bitmap screenshot;

    private Button backButton;
    ProgressDialog loadingDialog;
    private Button saveButton;

    /**
     * Passed unchanged from the launching intent to the hashtag selection screen.
     */
    private boolean shouldShowNotifications = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_modify_location_range);

        mRange = SEEK_BAR_START;
        rangeTextView = findViewById(R.id.locationRange);
        mSeekBarText = findViewById(R.id.textView);
        mSeekBar = findViewById(R.id.seekBar);

        //controllo di chiudere l'activity
        context = this;

        backButton = findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        // Extras can be absent, in which case shouldShowNotifications keeps its false default.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            shouldShowNotifications = extras.getBoolean("shouldShowNotifications");
        }

        int color = getResources().getColor(R.color.colorAccent);
        mSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // Progress is an offset from SEEK_BAR_MIN: a progress of 0 means 1000 m.
        mSeekBar.setMax(SEEK_BAR_MAX - SEEK_BAR_MIN);
        mSeekBar.setProgress(SEEK_BAR_START - SEEK_BAR_MIN);

        // The object to edit is handed over through the CentralController singleton, not through
        // the intent.
        if (CentralController.getInstance().intentContentObject != null) {

            locationObject = CentralController.getInstance().intentContentObject;

            // Only objects of class "Locations" have their stored range read; any other class
            // starts at 1000 m but is still edited and saved.
            if (locationObject.getClassName().equalsIgnoreCase("Locations")) {

                if (locationObject.getNumber("range") != null) {
                    currentRange = locationObject.getNumber("range").doubleValue();
                } else {
                    currentRange = SEEK_BAR_START;
                }
            } else {
                currentRange = SEEK_BAR_START;
            }
        } else {
            currentRange = SEEK_BAR_START;
            // Nothing to edit, e.g. re-created after the app's process ended: back to the place step.
            finish();
            // The return skips all the wiring below, which relies on locationObject being set.
            return;
        }

        buttonHashtags = (Button) findViewById(R.id.buttonHashtags);
        buttonHashtags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flags tell the hashtag screen what kind of content it is choosing for; the
                // selection is read back in onResume.
                Intent i = new Intent(context, HashtagSelectionContainerActivity.class);
                i.putExtra("content", true);
                i.putExtra("myLocation", true);
                i.putExtra("shouldShowNotifications", shouldShowNotifications);
                startActivity(i);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        saveButton = findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(v -> saveContent());

        updateRangeTextView();
        setUpMapIfNeeded();

    }

    @Override
    protected void onResume() {

        // setUpMapIfNeeded runs here as well as in onCreate, so the circle is redrawn each time
        // the screen comes back, using the current range.
        super.onResume();
        setUpMapIfNeeded();
        String hashtagsTitle = "Hashtag: ";

        // The hashtags are read again on every resume, so changes made while the screen was paused
        // show up in the button and in hashtagsArray.
        if (CentralController.getInstance().selectedHashtags.size() > 0) {

            for (String hashtag : CentralController.getInstance().selectedHashtags) {

                hashtagsTitle += hashtag;
                hashtagsTitle += " ";
            }

            hashtagsArray.clear();
            hashtagsArray.addAll(CentralController.getInstance().selectedHashtags);
            buttonHashtags.setText(hashtagsTitle);

        } else {

            hashtagsArray.clear();
            buttonHashtags.setText("Seleziona hashtags");

        }

        // The tutorial toast is shown only once per install; after that, the stored flag stays
        // true.
        SharedPreferences prefs = getSharedPreferences("brirerio.com.peekeasy", MODE_PRIVATE);
        boolean viewTutorialRangeMap = prefs.getBoolean("viewTutorialRangeMap", false);

        if (!viewTutorialRangeMap) {
            CentralController.showSuccessToast(context, "Tieni premute le frecce sulla mappa per modificare il raggio della location");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("viewTutorialRangeMap", true);
            // commit writes the flag synchronously before onResume returns.
            editor.commit();
        }
    }

    private void updateRangeTextView() {

        // currentRange is in meters and shown in kilometers with one decimal, using the default
        // locale. For example, 2500 gives "2.5Km".
        String rangeText = "Area di riferimento: " + String.format("%.1f", (float)currentRange / 1000) + "Km";
        rangeTextView.setText(rangeText);
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.

        if (map == null) {

            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // The map is kept in a field, so later calls to setUpMapIfNeeded go
                            // straight to setupMap.
                            map = googleMap;
                            setupMap();
                        }
                    });
        } else {
            setupMap();
        }
    }

    /**
     * Centers on the place's "location" geo point, or on the user's current position when the
     * point is missing. Draws a marker and a circle whose radius is given in meters.
     */
    private void drawCircle(int radius) {

        LatLng center;

        // This requires locationObject to be set. onCreate assigns it, or closes the screen when
        // CentralController holds no intentContentObject.
        ParseGeoPoint parseGeoPoint = locationObject.getParseGeoPoint("location");

        if (parseGeoPoint != null) {

            center = new LatLng(parseGeoPoint.getLatitude(), parseGeoPoint.getLongitude());
        } else {

            center = CentralController.getInstance().getCurrentUserLocation();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(center);
        // clear removes the marker and circle from the previous draw before the new ones are
        // added, so dragging the seek bar never piles up shapes.
        map.clear();
        // The camera animates to the center on every redraw, including each step of a seek bar
        // drag.
        map.animateCamera(CameraUpdateFactory.newLatLng(center));

        map.addMarker(markerOptions);

        CircleOptions options = new CircleOptions();

        if (mapCircle[0] != null) {

            mapCircle[0].remove();
        }

        options.center(center)
                .radius(radius)
                .strokeWidth(2)
                .strokeColor(Color.BLACK)
                .fillColor(getResources().getColor(R.color.marker));
        mapCircle[0] = map.addCircle(options);
    }

    private void setupMap() {

        int fillTransparency = Color.argb(100, 58, 126, 110);
        int strokeTransparency = Color.argb(40, 103, 178, 134);

        // The cast drops any fraction of a stored range, so 2500.7 is drawn as 2500 m.
        drawCircle((int) currentRange);

        // On the first call, no listener is attached yet, so setting the progress here does not
        // trigger a second redraw. A stored range of 5000 gives a progress of 4000.
        mSeekBar.setProgress((int) currentRange - SEEK_BAR_MIN);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the progress back to meters. For example, a progress of 4000 gives 5000 m.
                mRange = progress + SEEK_BAR_MIN;
                drawCircle(mRange);
                // While dragging, this still shows currentRange, which changes only in
                // onStopTrackingTouch.
                updateRangeTextView();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //NOP
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The drag result becomes the value that saveContent writes to "range".
                currentRange = mRange;
                updateRangeTextView();
            }
        });

        ParseGeoPoint point = locationObject.getParseGeoPoint("location");

        LatLng center;

        if (point != null) {
            center = new LatLng(point.getLatitude(), point.getLongitude());
        } else {

            center = CentralController.getInstance().getCurrentUserLocation();
        }

        // Called after drawCircle, this jumps straight to zoom level 11 at the same center the
        // circle uses.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 11));
    }

    private void saveContent() {

        // The dialog stays open during both background uploads; each callback path dismisses it.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("Salvataggio in corso");
        loadingDialog.show();

        // Saving requires at least one hashtag. Without one, the dialog is closed and only a toast
        // is shown.
        if (hashtagsArray.size() == 0) {
            loadingDialog.dismiss();
            CentralController.showSuccessToast(context, "Assicurati di aver compilato tutti i campi");
            return;
        } else {

            locationObject.put("hashtags", hashtagsArray);
            locationObject.put("userId", CentralController.getInstance().currentUser.getObjectId());
            // Saves the range committed by the last finished drag, not the live mRange.
            locationObject.put("range", currentRange);

            // The fields are set on the object before the snapshot, so the save inside the
            // snapshot callback sends them.
            CentralController.getInstance().updateRecentHashtags();
            captureScreen(loadingDialog);
        }
    }

    public void captureScreen(ProgressDialog dialog) {

        // The snapshot arrives asynchronously; the rest of the save happens inside this callback.
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

            ParseFile photoFile;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {

                screenshot = snapshot;

                if (screenshot != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 80 keeps the uploaded picture smaller than a lossless image.
                    screenshot.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] byteArray = stream.toByteArray();
                    photoFile = new ParseFile("picture.jpg", byteArray);
                } else {

                    photoFile = null;
                }

                if (photoFile != null) {

                    // The file must finish uploading before it can be put on the object, so the
                    // object is saved only inside this callback.
                    photoFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            if (e == null) {

                                locationObject.put("picture", photoFile);
                                locationObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                        if (dialog != null && dialog.isShowing()) {

                                            dialog.dismiss();
                                        }

                                        if (e == null) {

                                            // Clearing the shared object after success means this
                                            // screen will close straight away if it is created
                                            // again without a new object.
                                            CentralController.getInstance().intentContentObject = null;
                                            CentralController.showSuccessToast(context, "Modifiche salvate");
                                            // A local broadcast with message "locationSaved" lets
                                            // other open screens in the app react to the change.
                                            Intent intent = new Intent("internalEvent");
                                            intent.putExtra("message", "locationSaved");
                                            LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
                                            finish();

                                        } else {

                                            CentralController.showSuccessToast(context, "Si è verificato un errore durante il salvataggio");
                                        }
                                    }
                                });

                            } else {

                                if (dialog != null && dialog.isShowing()) {

                                    dialog.dismiss();
                                }

                                CentralController.showSuccessToast(context, "Si è verificato un errore durante il salvataggio");
                            }
                        }
                    });
                } else {

                    // With no snapshot, the object is still saved, and any "picture" it already
                    // has stays as it was.
                    locationObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            if (dialog != null && dialog.isShowing()) {

                                dialog.dismiss();
                            }

                            // On failure, the screen stays open with the fields already set, so
                            // pressing save again retries.
                            if (e != null) {

                                CentralController.showSuccessToast(context, "Si è verificato un errore durante il salvataggio");
                                return;
                            }

                            CentralController.getInstance().intentContentObject = null;
                            CentralController.showSuccessToast(context, "Modifiche salvate");
                            Intent intent = new Intent("internalEvent");
                            intent.putExtra("message", "locationSaved");
                            LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
                            finish();

                        }
                    });
                }

            }
        };

        // Takes a snapshot of the map as currently shown, with the marker and circle for the saved
        // range.
        map.snapshot(callback);
    }
}
