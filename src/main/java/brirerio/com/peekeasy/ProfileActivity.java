/*
 * Shows one user's profile: picture, bold username, a linkified text block built from address,
 * phone, description and hashtags, distance, like, repost and follow controls, a map pin for
 * entity users, and a list counting that user's published contents by type. onCreate reads the
 * user from CentralController, wires every view and starts Parse background queries whose
 * callbacks fill the counters and the type lists. onMapReady runs once the MapView is ready and
 * places the single location marker. The activity shares state through CentralController's
 * singleton lists, which decide the like, follow and block labels, and through
 * intentContentObjectsArray, which hands a chosen content list to GenericContentActivity.
 */
package brirerio.com.peekeasy;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import brirerio.com.peekeasy.autolinktextview.AutoLinkMode;
import brirerio.com.peekeasy.autolinktextview.AutoLinkOnClickListener;
import brirerio.com.peekeasy.autolinktextview.AutoLinkTextView;
import brirerio.com.peekeasy.common.CurrentLocationManager;
import brirerio.com.peekeasy.parentactivity.LocalizationActivity;

import static android.graphics.Typeface.BOLD;

public class ProfileActivity extends LocalizationActivity implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * Holds the simple class name of the object returned by Application.getContext(), not this
     * activity's name; it is only passed to CurrentLocationManager.getCurrentLocations after
     * permissions are granted.
     */
    private static String TAG = Application.getContext().getClass().getSimpleName();

    //MAP
    MapView mapView;
    /**
     * Stays null until onMapReady assigns it, which is why initListeners and initCamera return
     * early on null.
     */
    GoogleMap map;
    /**
     * Set to the last tapped marker in onMarkerClick; plotMarkers uses a local variable of the
     * same name, so plotting does not change this field.
     */
    private Marker currentMarker;
    /**
     * Markers to plot. Each onMapReady call adds at most one entry, built from the profile's
     * location.
     */
    private ArrayList<CustomMarker> mMyMarkersArray = new ArrayList<>();
    /**
     * Created in onMapReady just before plotMarkers fills it, so the info window adapter can find
     * the CustomMarker for a tapped map Marker.
     */
    private HashMap<Marker, CustomMarker> mMarkersHashMap;
    /**
     * Keeps a reference to this activity for the anonymous listeners and dialog builders, where
     * plain this would refer to the listener.
     */
    ProfileActivity context;
    /**
     * A field rather than a local because onMapReady makes it visible again once a location is
     * known.
     */
    Button directionsButton;

    private Button backButton;

    //content publishercontent
    private ParseUser currentContentUser;
    /**
     * Rows always come in the order repost, events, articles, and then for entities products,
     * coupons, places; the click listener and the adapter's icons both rely on this order.
     */
    CustomListView publishedContentsListView;
    /**
     * Each list is cleared and refilled by reloadUserContents. The list object itself is handed by
     * reference to CentralController when its row is tapped.
     */
    public ArrayList<ParseObject> userProducts = new ArrayList<>();
    public ArrayList<ParseObject> userEvents = new ArrayList<>();
    public ArrayList<ParseObject> userArticles = new ArrayList<>();
    public ArrayList<ParseObject> userCoupons = new ArrayList<>();
    public ArrayList<ParseObject> userPlaces = new ArrayList<>();
    /**
     * Holds the content objects referenced by this profile's Repost rows, not the Repost rows
     * themselves.
     */
    public ArrayList<ParseObject> userRepostsContents = new ArrayList<>();


    private TextView titleTextView;
    /**
     * Starts from the server's Like count and is then changed by one locally on each tap; it is
     * not fetched again after a tap.
     */
    private int userLikes = 0;
    /**
     * Same as userLikes but for reposts: the server count of Repost rows, plus one for each local
     * repost tap.
     */
    private int userReposts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
            RECUPERO UTENTE CONTENUTO E SETTO ACTIVITY
         */
        setContentView(R.layout.activity_profile);
        // The profile to show comes from a field on the shared controller, not from the intent. It
        // is cleared right after being read so a later screen cannot pick up a stale user.
        // Everything below dereferences currentContentUser, so this screen must only be opened
        // after that field has been set; a re-creation (e.g. a rotation) gets the user back from
        // the state saved in onSaveInstanceState.
        currentContentUser = savedInstanceState != null ? (ParseUser) savedInstanceState.getParcelable("currentContentUser") : CentralController.getInstance().intentContentUser;
        CentralController.getInstance().intentContentUser = null;
        context = this;

        /*
            INIT NAV BAR
         */
        backButton = (Button)findViewById(R.id.activity_back_button);
        // Before finishing, puts the user back into the shared field that onCreate cleared, so a
        // screen that reads that field when it returns finds this profile again.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CentralController.getInstance().intentContentUser = currentContentUser;
                finish();
                // Called right after finish so the closing uses the slide-right animation instead
                // of the default one.
                overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }
        });
        titleTextView = (TextView)findViewById(R.id.navbarTitle);

        /*
            INIT VIEWS
         */
        final ImageView userImageView = (ImageView) findViewById(R.id.listItemImage);
        TextView titleTxtView = (TextView) findViewById(R.id.listItemTitle);
        final AutoLinkTextView descriptionTxtView = (AutoLinkTextView) findViewById(R.id.listItemContent);
        // Only the hashtag, phone and URL modes do anything in the click listener below. Taps on
        // mention or custom matches fall through every branch and do nothing.
        descriptionTxtView.addAutoLinkMode(AutoLinkMode.MODE_HASHTAG,AutoLinkMode.MODE_PHONE, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_MENTION, AutoLinkMode.MODE_CUSTOM);
        descriptionTxtView.setHashtagModeColor(ContextCompat.getColor(this, R.color.colorGreenDark));
        descriptionTxtView.setPhoneModeColor(Color.BLUE);
        descriptionTxtView.setUrlModeColor(Color.BLUE);
        descriptionTxtView.setMentionModeColor(ContextCompat.getColor(this, R.color.colorGreenDark));
        descriptionTxtView.setEmailModeColor(Color.BLUE);
        descriptionTxtView.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                // A hashtag tap offers the current user's own locations by name. Choosing one adds
                // the tag to that location's hashtags array and saves it.
                if(autoLinkMode == AutoLinkMode.MODE_HASHTAG){
                    List<String> locationsArray = new ArrayList<>();
                    for(ParseObject obj : CentralController.getInstance().userLocations){
                        String locName = obj.getString("name");
                        locationsArray.add(locName);
                    }
                    // The array keeps the order of userLocations, which is what lets the dialog's
                    // which index select the same ParseObject from userLocations below.
                    String[] locationsArrayStrings = locationsArray.toArray(new String[locationsArray.size()]);
                    AlertDialog.Builder dialogB = new AlertDialog.Builder(context);
                    dialogB.setTitle("Seleziona la location alla quale aggiungere l'hashtag " + matchedText)
                            .setItems(locationsArrayStrings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ParseObject selectedLocation = CentralController.getInstance().userLocations.get(which);
                                    // Turns the matched text into the stored form: # and spaces
                                    // are removed, then underscores become spaces, so
                                    // "#Piazza_Duomo" becomes "Piazza Duomo".
                                    String hashtagTextToAdd = matchedText.replace("#", "");
                                    hashtagTextToAdd = hashtagTextToAdd.replace(" ", "");
                                    hashtagTextToAdd = hashtagTextToAdd.replace("_", " ");
                                    // The new tag is appended to a copy of the existing tags and
                                    // the whole list is passed to addAllUnique, which adds only
                                    // values not already present, so tapping the same tag twice
                                    // stores it once. saveInBackground has no callback, so the
                                    // dialog closes without waiting for the save.
                                    JSONArray hashtags = selectedLocation.getJSONArray("hashtags");
                                    if(hashtags == null)
                                        hashtags = new JSONArray();
                                    hashtags.put(hashtagTextToAdd);
                                    ArrayList<String> hashtasArrayList = new ArrayList<>();
                                    if(hashtags != null) {
                                        for (int i = 0; i < hashtags.length(); i++) {
                                            try {
                                                String s = hashtags.getString(i);
                                                hashtasArrayList.add(s);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    selectedLocation.addAllUnique("hashtags", hashtasArrayList);
                                    selectedLocation.saveInBackground();
                                }
                            });
                    dialogB.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { }
                    });
                    AlertDialog alert = dialogB.create();
                    alert.show();
                }else if(autoLinkMode == AutoLinkMode.MODE_PHONE){
                    // A phone tap asks for confirmation first. ACTION_DIAL only opens the dialer
                    // with the number filled in; it places no call and needs no call permission.
                    AlertDialog.Builder dialogB = new AlertDialog.Builder(context);
                    dialogB.setTitle("PeekEasy");
                    dialogB.setMessage("Vuoi chiamare il " + matchedText + " ?");
                    dialogB.setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Spaces are stripped before building the tel: URI, so "333 123 4567"
                            // is dialled as "3331234567".
                            String cleanNumber = matchedText.replace(" ", "");
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", cleanNumber, null));
                            startActivity(intent);
                        }
                    });
                    dialogB.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { }
                    });
                    AlertDialog alert = dialogB.create();
                    alert.show();
                }else if(autoLinkMode == AutoLinkMode.MODE_URL){
                    String cleanWebUrl = matchedText;
                    if(!cleanWebUrl.startsWith("http://") && !cleanWebUrl.startsWith("https://")){
                        cleanWebUrl = "http://" + cleanWebUrl;
                    }
                    cleanWebUrl = cleanWebUrl.replace(" ", "");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(cleanWebUrl));
                    startActivity(browserIntent);
                }
            }
        });
        final Button buttonLike = (Button)findViewById(R.id.buttonlike);
        final Button buttonRepost = (Button)findViewById(R.id.buttonRepost);
        final Button buttonFollow = (Button)findViewById(R.id.buttonPublisherFollow);
        Button buttonShare = (Button)findViewById(R.id.buttonShare);
        Button actionButton = (Button)findViewById(R.id.button_action);
        /*
            INIT OPTIONS BUTTON
         */
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The first option's label depends on whether the profile is in userBlockedUsers,
                // but either label calls blockUser; index 1 calls signalUser.
                boolean isBlocked = CentralController.getInstance().arraylistContainsUser(currentContentUser, CentralController.getInstance().userBlockedUsers);
                String title = isBlocked ?
                        "Sblocca utente" : "Blocca";
                final String[] optionsArray = {
                        title,
                        "Segnala"
                };
                final AlertDialog.Builder dialogB = new AlertDialog.Builder(context);
                dialogB.setTitle("Azioni")
                        .setItems(optionsArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case 0:
                                        CentralController.getInstance().blockUser(currentContentUser);
                                        break;
                                    case 1:
                                        CentralController.getInstance().signalUser(currentContentUser);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                dialogB.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
                AlertDialog alert = dialogB.create();
                alert.show();
            }
        });
        /*
            INIT FOLLOW BUTTON
         */
        boolean isFollowed = CentralController.getInstance().arraylistContainsUser(currentContentUser, CentralController.getInstance().userFollowedUsers);
        // The label is read from userFollowedUsers now and read again right after followUser on
        // each tap, so it shows whatever that list holds once followUser returns.
        String followLabel = isFollowed?"Non seguire pi\u00f9":"Segui";
        buttonFollow.setText(followLabel);
        buttonFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CentralController.getInstance().followUser(currentContentUser);
                String followLabel = CentralController.getInstance().arraylistContainsUser(currentContentUser, CentralController.getInstance().userFollowedUsers)?"Non seguire pi\u00f9":"Segui";
                buttonFollow.setText(followLabel);
            }
        });
        //Disabilito button se user corrente
        if(currentContentUser.getObjectId().equalsIgnoreCase(CentralController.getInstance().currentUser.getObjectId())){
            buttonFollow.setEnabled(false);
            buttonFollow.setAlpha(0.7f);
        }

        /*
            INIT REPOST BUTTON
         */
        ParseQuery<ParseObject> queryRepost = new ParseQuery<ParseObject>("Repost");
        queryRepost.whereEqualTo("userContent", currentContentUser);
        queryRepost.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // A failed count (-1) keeps the last count.
                if(e != null) return;
                userReposts = count;
                buttonRepost.setText(String.valueOf(userReposts));
            }
        });
        // Finds the viewer's reposts of this profile made in the last 24 hours. The button is
        // enabled only when there are none, which allows one repost per rolling 24-hour window.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);//24 ore
        ParseQuery<ParseObject> queryReposts = new ParseQuery<ParseObject>("Repost");
        queryReposts.whereEqualTo("user", CentralController.getInstance().currentUser);
        queryReposts.whereEqualTo("userContent", currentContentUser);
        queryReposts.whereGreaterThanOrEqualTo("createdAt", calendar.getTime());
        queryReposts.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On a query error the button keeps the state it already has, which until this
                // callback runs is the one from the layout.
                if(e == null && objects != null){
                    if(objects.size() == 0){
                        //può fare repost
                        buttonRepost.setEnabled(true);
                        buttonRepost.setAlpha(1.0f);
                    }else{
                        //non può fare repost
                        buttonRepost.setEnabled(false);
                        buttonRepost.setAlpha(0.7f);
                    }
                }
            }
        });
        buttonRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count goes up and the button is disabled before repostUser is called, so the
                // screen updates at once and a second tap cannot fire while the button stays
                // disabled.
                userReposts=userReposts+1;
                buttonRepost.setText(String.valueOf(userReposts));
                buttonRepost.setEnabled(false);
                buttonRepost.setAlpha(0.7f);
                CentralController.getInstance().repostUser(currentContentUser);
            }
        });

        /*
            INIT LIKE BUTTON
         */
        final Drawable imgLikeOn = getResources().getDrawable(R.mipmap.like_button_on);
        final Drawable imgLikeOff = getResources().getDrawable(R.mipmap.like_button);
        // The starting icon comes from the locally held userLikesUsers list, while the number
        // comes from the server count below.
        boolean isLiked = CentralController.getInstance().arraylistContainsUser(currentContentUser, CentralController.getInstance().userLikesUsers);

        if(isLiked)
            buttonLike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOn,null,null,null);
        else
            buttonLike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOff,null,null,null);

        // Counts every Like row that points at this profile; a failed count leaves the label
        // unchanged.
        ParseQuery<ParseObject> queryLike = new ParseQuery<ParseObject>("Like");
        queryLike.whereEqualTo("userContent", currentContentUser);
        queryLike.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if(e != null) return;
                userLikes = count;
                buttonLike.setText(String.valueOf(userLikes));
            }
        });

        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direction is chosen from userLikesUsers before likeUser runs. If the profile
                // is there, the icon turns off and the count drops by one; otherwise the icon
                // turns on and the count rises, so 5 becomes 6.
                if(CentralController.getInstance().arraylistContainsUser(currentContentUser, CentralController.getInstance().userLikesUsers)){
                    buttonLike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOff,null,null,null);
                    userLikes--;
                    buttonLike.setText(String.valueOf(userLikes));
                }
                else{
                    buttonLike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOn,null,null,null);
                    userLikes++;
                    buttonLike.setText(String.valueOf(userLikes));
                }
                CentralController.getInstance().likeUser(currentContentUser);
            }
        });
        /*
            INIT SHARE BUTTON
         */
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Shares a fixed invitation text through the system chooser. createChooser shows
                // the picker even when the user has a default app for text/plain.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                // With this flag the share activity is removed from the task when the task is
                // reset from the launcher, so reopening the app does not land on the share screen.
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                String shareBody = "Scarica anche tu PeekEasy" + " " + "https://share.example/";
                share.putExtra(Intent.EXTRA_TEXT, shareBody);

                startActivity(Intent.createChooser(share, "Condividi!"));
            }
        });
        /*
            INIT LOCATION TEXTVIEW
         */
        TextView contentTxtView = (TextView) findViewById(R.id.contentLocationTextView);
        // A null or empty distance hides the view. The fallback text is still set, but it stays
        // invisible while the view is GONE.
        String distanzaStr = CentralController.userDistanceString(currentContentUser);
        if(distanzaStr == null || distanzaStr.equalsIgnoreCase("")){
            contentTxtView.setVisibility(View.GONE);
            distanzaStr = "Distanza non disponibile";
        }
        contentTxtView.setText(distanzaStr);
        // With no picture file the ImageView keeps whatever the layout gives it; otherwise Glide
        // loads the file's URL in the background.
        ParseFile file = currentContentUser.getParseFile("picture");
        if(file != null) {
            String url = file.getUrl();
            Glide.with(this)
                    .load(url)
                    .into(userImageView);
        }

        String usernameStr = currentContentUser.getString("userUsername");
        String descriptionStr = currentContentUser.getString("description");
        JSONArray hashtagsArray = currentContentUser.getJSONArray("hashtags");
        String hashtagsString;
        if(hashtagsArray != null)
            hashtagsString = CentralController.hashtagString(hashtagsArray);
        else
            hashtagsString = "";

        // Bold and 1.3x size are applied over the whole username, from 0 to its length.
        SpannableString spanString = new SpannableString(usernameStr);
        spanString.setSpan(new StyleSpan(BOLD), 0, usernameStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new RelativeSizeSpan(1.3f),0, usernameStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTxtView.setText(spanString);

        //set attributes
        if(currentContentUser.getString("address") != null){
            descriptionTxtView.setAutoLinkText(currentContentUser.getString("address"));
            descriptionTxtView.append("\n");
        }else{
            descriptionTxtView.setAutoLinkText("");
        }
        if(currentContentUser.getString("telephone") != null) {
            descriptionTxtView.appendAutoLinkText(currentContentUser.getString("telephone"));
            descriptionTxtView.append("\n");
        }
        if(descriptionStr != null){
            descriptionTxtView.appendAutoLinkText(descriptionStr);
            descriptionTxtView.append("\n");
            descriptionTxtView.append("\n");
        }else{
            descriptionTxtView.appendAutoLinkText("Utente di Peekeasy");
            descriptionTxtView.append("\n");
            descriptionTxtView.append("\n");
        }
        descriptionTxtView.appendAutoLinkText(hashtagsString);
        descriptionTxtView.append("\n");
        // setTextSize with a bare float uses scaled pixels, so 15 follows the user's font-size
        // setting.
        descriptionTxtView.setTextSize(15);

        /*
             INIT IF DA INDICAZIONI STRADALI
         */
        directionsButton = (Button)findViewById(R.id.buttonDirections);
        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //show dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Vuoi ottenere le indicazioni stradali per arrivare qui?");
                builder.setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //catch location
                        ParseGeoPoint locationParse = currentContentUser.getParseGeoPoint("location");
                        if(locationParse != null){
                            LatLng locationLatLng = new LatLng(locationParse.getLatitude(), locationParse.getLongitude());
                            // %f formats with the default locale, which may use a comma for
                            // decimals; the comma is replaced so the URI reads, for example,
                            // 45.464211 rather than 45,464211. %f always gives six decimals.
                            String formatNum = String.format("%f",locationLatLng.latitude);
                            formatNum = formatNum.replace(",", ".");
                            String formatNum2 = String.format("%f",locationLatLng.longitude);
                            formatNum2 = formatNum2.replace(",", ".");
                            String url="google.navigation:q="+formatNum+","+formatNum2;
                            Uri navigationUri = Uri.parse(url);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW,navigationUri);
                            // setPackage limits the intent to the Google Maps app instead of
                            // letting any app that handles the URI take it.
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        }
                    }
                });
                builder.setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        /*
            INIT MAP
         */
        mapView = (MapView)findViewById(R.id.mapviewContentAddress);
        // The MapView must receive onCreate with the same bundle before use. getMapAsync calls
        // onMapReady later, after onCreate has finished.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        //contents
        publishedContentsListView = (CustomListView)findViewById(R.id.publishedContentsListView);
        // Row position picks the matching list in the same order as the labels built in
        // reloadUserContents. A non-entity profile has only three rows, so cases 3 to 5 can be
        // reached only for entities.
        publishedContentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                switch (pos){
                    case 0:
                        //reposts
                        CentralController.getInstance().intentContentObjectsArray = userRepostsContents;
                        break;
                    case 1:
                        //eventi
                        CentralController.getInstance().intentContentObjectsArray = userEvents;
                        break;
                    case 2:
                        //articoli
                        CentralController.getInstance().intentContentObjectsArray = userArticles;
                        break;
                    case 3:
                        //prodotti
                        CentralController.getInstance().intentContentObjectsArray = userProducts;
                        break;
                    case 4:
                        //coupon
                        CentralController.getInstance().intentContentObjectsArray = userCoupons;
                        break;
                    case 5:
                        //luoghiPeekEasy
                        CentralController.getInstance().intentContentObjectsArray = userPlaces;
                        break;
                    default:
                        break;
                }
                // The controller field is set even when the chosen list is empty, but the next
                // screen opens only when it holds at least one item.
                if(CentralController.getInstance().intentContentObjectsArray.size() > 0) {
                    Intent intent = new Intent(context, GenericContentActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });
        // Runs after every listener is set. Its results arrive asynchronously and fill the list
        // once both of its queries return.
        reloadUserContents();
        //normal user
        if(!currentContentUser.getBoolean("isEntity")) {
            mapView.setVisibility(View.GONE);
            directionsButton.setVisibility(View.GONE);
        }
    }
    /**
     * Loads this profile's contents newest first and sorts them by type, then loads its reposts,
     * and only then builds the row labels and a new adapter. The repost query is started inside
     * the first callback, so the list appears only after both return. A first-query error shows a
     * toast and builds no list. A second-query error still builds the list, using the repost
     * contents already held.
     */
    public void reloadUserContents(){
        if(currentContentUser == null)
            return;
        final ArrayList<Object> listValue = new ArrayList<>();
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Contents");
        query.addDescendingOrder("createdAt");
        query.whereEqualTo("publisher", currentContentUser);
        query.include("publisher");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(e == null) {
                    if (objects != null) {
                        // Type lists are cleared before refilling so that a repeated reload does
                        // not duplicate items. The repost list is cleared later, in the second
                        // callback.
                        userProducts.clear();
                        userEvents.clear();
                        userArticles.clear();
                        userPlaces.clear();
                        userCoupons.clear();

                        for (ParseObject obj : objects) {
                            String type = obj.getString("type");
                            // Types are matched ignoring case; a content with any other type goes
                            // into none of the lists.
                            if (type.equalsIgnoreCase("events")) {
                                userEvents.add(obj);
                            } else if (type.equalsIgnoreCase("products")) {
                                userProducts.add(obj);
                            } else if (type.equalsIgnoreCase("articles")) {
                                userArticles.add(obj);
                            } else if (type.equalsIgnoreCase("coupons")) {
                                userCoupons.add(obj);
                            } else if (type.equalsIgnoreCase("places")) {
                                userPlaces.add(obj);
                            }
                        }

                        //get all reposts
                        ParseQuery<ParseObject> queryReposts = new ParseQuery<ParseObject>("Repost");
                        queryReposts.addDescendingOrder("createdAt");
                        queryReposts.whereEqualTo("user", currentContentUser);
                        // Only Repost rows that have content are returned, with content and its
                        // publisher fetched too, so the next screen gets content objects with
                        // their publisher already loaded.
                        queryReposts.whereExists("content");
                        queryReposts.include("content");
                        queryReposts.include("content.publisher");
                        queryReposts.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                //repostContents
                                if(e == null && objects != null) {
                                    userRepostsContents.clear();
                                    for (ParseObject obj : objects) {
                                        ParseObject contentObj = obj.getParseObject("content");
                                        // A Repost row whose content pointer comes back null is
                                        // skipped, so the label count can be lower than the number
                                        // of rows returned.
                                        if (contentObj != null)
                                            userRepostsContents.add(contentObj);
                                    }
                                }
                                //listview
                                listValue.add("Repost (" + String.valueOf(userRepostsContents.size()) + ")");
                                listValue.add("Eventi organizzati (" + String.valueOf(userEvents.size()) + ")");
                                listValue.add("Notizie pubblicate (" + String.valueOf(userArticles.size()) + ")");
                                if(currentContentUser.getBoolean("isEntity")) {
                                    listValue.add("Shop di " + currentContentUser.getString("userUsername") + " (" + String.valueOf(userProducts.size()) + ")");
                                    listValue.add("Coupon (" + String.valueOf(userCoupons.size()) + ")");
                                    listValue.add("Luoghi pubblicati (" + String.valueOf(userPlaces.size()) + ")");
                                }

                                // A new adapter is built on each reload; it holds listValue itself
                                // rather than a copy.
                                PublishContentsListAdapter listAdapter = new PublishContentsListAdapter(context, listValue);
                                publishedContentsListView.setAdapter(listAdapter);
                            }
                        });

                    }
                }else{
                    // Only a failure of the first query reaches this toast.
                    CentralController.showErrorToast(context, getString(R.string.errore_connessione));
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        initListeners();
        mMarkersHashMap = new HashMap<Marker, CustomMarker>();

        //my position
        ParseGeoPoint location = currentContentUser.getParseGeoPoint("location");
        if(location != null) {
            // The marker's label is the profile's cityName; this is the name the info window
            // shows.
            mMyMarkersArray.add(new CustomMarker(currentContentUser.getString("cityName"), location, 0));
            // The directions button is shown only when there is a location to route to, and, like
            // the map, only for an entity.
            if(currentContentUser.getBoolean("isEntity"))
                directionsButton.setVisibility(View.VISIBLE);
            LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
            initCamera(pos);

            plotMarkers(mMyMarkersArray);
        }
    }
    //map
    private void initListeners() {
        if (map == null) {
            return;
        }
        map.setOnMarkerClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnMapClickListener(this);
    }
    /**
     * Animates to a north-up, untilted view at zoom 16 on the given point, turns on zoom controls
     * and hides the my-location button. The my-location layer is enabled only when all three
     * permissions are already granted; otherwise a request with code 105 is made.
     */
    private void initCamera(LatLng position) {
        if (map == null) {
            return;
        }
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // Initializes the Maps factories such as CameraUpdateFactory and BitmapDescriptorFactory
        // before they are used here and in plotMarkers.
        MapsInitializer.initialize(this);
        CameraPosition cameraPosition =
                CameraPosition.builder()
                        .target(position)
                        .zoom(16.0f)
                        .bearing(0.0f)
                        .tilt(0.0f)
                        .build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);

        map.getUiSettings().setZoomControlsEnabled(true);

        // ACCESS_WIFI_STATE is required alongside both location permissions before
        // setMyLocationEnabled is called.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }else{
            CurrentLocationManager.requireLocaitonPermission(titleTextView, this, 105);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 105 matches the request made in initCamera. Exactly three results, all granted, are
        // needed to fetch the current location; otherwise a long toast warns that some features
        // may not work. The my-location layer is not turned on here.
        if(requestCode == 105) {
            if (grantResults.length == 3
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                CurrentLocationManager.getCurrentLocations(this, TAG, null);
            }else{
                Toast.makeText(context, "Alcune funzionalit\u00e0 dell'app potrebbero non funzionare correttamente senza questo permesso.\nPuoi cambiare le tue scelte nelle impostazioni del tuo dispositivo", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adds one pin-icon marker per CustomMarker and records it in mMarkersHashMap. The same kind
     * of info window adapter is set again on each pass, so the last one set is the one in use.
     */
    private void plotMarkers(ArrayList<CustomMarker> markers) {
        if(markers.size() > 0) {
            for (CustomMarker myMarker : markers) {
                // Create user marker with custom icon and other options
                double latitude = myMarker.getmLocation().getLatitude();
                double longitude = myMarker.getmLocation().getLongitude();
                LatLng myLatLng = new LatLng(latitude, longitude);
                MarkerOptions markerOption = new MarkerOptions().position(myLatLng);
                markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin));

                Marker currentMarker = map.addMarker(markerOption);
                mMarkersHashMap.put(currentMarker,myMarker);
                //customize InfoView
                map.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
            }
        }
    }

    /**
     * Returns the first address line of the geocoder's first result for the point, or the empty
     * string when the lookup throws IOException.
     */
    private String getAddressFromLatLng(LatLng latLng) {
        Geocoder geocoder = new Geocoder(this);
        String address = "";
        try {
            address = geocoder
                    .getFromLocation(latLng.latitude, latLng.longitude, 1)
                    .get(0).getAddressLine(0);
        } catch (IOException e) {
        }
        return address;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        currentMarker = marker;
        marker.showInfoWindow();
        Log.d("marker", "open/close");
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("currentContentUser", currentContentUser);
    }
    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
    /**
     * Returning null from getInfoWindow keeps the map's default window frame and fills it with the
     * view from getInfoContents.
     */
    public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private LayoutInflater adapterLayoutInflater = LayoutInflater.from(ProfileActivity.this.getApplicationContext());

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Getting view from the layout file infowindow_layout
            View v = adapterLayoutInflater.inflate(R.layout.infowindow_layout, null);
            // Populate the marker info
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            // The title comes from the CustomMarker stored for this marker in plotMarkers, and the
            // details line shows the profile's distance.
            CustomMarker myMarker = mMarkersHashMap.get(marker);
            TextView markerLabel = (TextView)v.findViewById(R.id.marker_label);
            TextView infoLabel = (TextView)v.findViewById(R.id.marker_detailsLabel);
            markerLabel.setText(myMarker.getmName());
            String text = CentralController.contentDistanceString(currentContentUser);
            infoLabel.setText(text);

            return v;
        }
    }

    /**
     * The info window, long-click and map-click handlers are registered in initListeners but take
     * no action.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
    }
    @Override
    public void onMapClick(LatLng latLng) {
    }

    /**
     * Rows show the labels built in reloadUserContents, with an icon chosen by position. The icon
     * order matches the label order, and positions 3 to 5 appear only for entity profiles.
     */
    private class PublishContentsListAdapter extends BaseAdapter {
        private ArrayList<String> objectsList;
        private LayoutInflater layoutInflater;
        private Context context;

        /**
         * Takes the label list as a raw ArrayList and keeps the same object, so the labels must
         * all be Strings for getView's cast to work.
         */
        public PublishContentsListAdapter(Context context, ArrayList rowLabels) {
            objectsList = rowLabels;
            layoutInflater=LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return objectsList.size();
        }

        @Override
        public Object getItem(int position) {
            return objectsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //prendo l'istanza del layout in base all'id dato
            convertView=layoutInflater.inflate(R.layout.publish_content_list_item, null);
            String title =objectsList.get(position) ;
            TextView itemTextView = (TextView) convertView.findViewById(R.id.itemTextView);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.iconImage);
            itemTextView.setText(title);
            // Positions beyond 5 keep the layout's own icon; there are at most six rows.
            switch (position){
                case 0:
                    imageView.setImageDrawable(getResources().getDrawable(R.mipmap.repost_icon_small, null));
                    break;
                case 1:
                    imageView.setImageDrawable(getResources().getDrawable(R.mipmap.eventi_icon, null));
                    break;
                case 2:
                    imageView.setImageDrawable(getResources().getDrawable(R.mipmap.news_icon, null));
                    break;
                case 3:
                    imageView.setImageDrawable(getResources().getDrawable(R.mipmap.prodotti_icon, null));
                    break;
                case 4:
                    imageView.setImageDrawable(getResources().getDrawable(R.mipmap.coupon_icon, null));
                    break;
                case 5:
                    imageView.setImageDrawable(getResources().getDrawable(R.mipmap.luoghi_icon, null));
                    break;
                default:
                    break;
            }

            return convertView;
        }
    }

}
