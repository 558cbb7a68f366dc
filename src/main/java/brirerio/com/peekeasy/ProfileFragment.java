/*
 * Shows one user's profile: picture, name, distance, a text block of address, phone, description
 * and hashtags with tappable links, buttons for like, repost, follow, share and directions, a map
 * pin at the user's location, and a list counting each kind of content the user has published. The
 * profile user and the lists the screen reads (followed and liked users, reposts, events,
 * articles, products, coupons, places, locations) come from the CentralController singleton, and
 * taps go back through it. onCreateView wires the views and starts background Parse queries whose
 * results later fill the like and repost counts and the repost button state. onMapReady arrives
 * afterwards and places the pin and the camera, while onResume fills the text views and rebuilds
 * the list each time the screen comes back. The embedded MapView works only because the fragment
 * forwards its lifecycle calls to it.
 */
package brirerio.com.peekeasy;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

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
import brirerio.com.peekeasy.subscriptions.SubscriptionStateActivity;

/**
 * The fragment is its own map ready callback and its own listener for marker, info window, map tap
 * and long tap events; initListeners registers it once the map exists.
 */
public class ProfileFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener,GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * The tag is the simple class name of the object returned by Application.getContext(), not the
     * name of this fragment; it is handed to CurrentLocationManager.getCurrentLocations after
     * location permission is granted.
     */
    private static String TAG = Application.getContext().getClass().getSimpleName();
    private ImageView listItemImage;
    private TextView titleTextView,contentTitleTextView,contentLocationTextView;
    private AutoLinkTextView autoLinkTextView;
    Button directionsButton;
    /**
     * The profile being shown, taken once from the controller in onCreateView and read by every
     * handler afterwards; reloadUserContents returns early while it is null.
     */
    private ParseUser currentContentUser;

    /**
     * The host activity, cast in onCreateView, so hosting this fragment in any other activity
     * fails with a ClassCastException; it serves as the context for dialogs, intents and the list
     * transition animation.
     */
    MainActivity context;

    MapView mapView;
    /**
     * Null until onMapReady runs; initListeners and initCamera check for that, while plotMarkers
     * relies on being called only from onMapReady after the assignment.
     */
    GoogleMap map;

    /**
     * Links each marker placed on the map to the CustomMarker it came from, so the info window
     * adapter can find the label for a tapped pin; onMapReady replaces it with an empty map each
     * time.
     */
    private HashMap<Marker, CustomMarker> mMarkersHashMap;
    /**
     * Markers waiting to be drawn; onMapReady clears it before its only add, so it holds at most
     * the profile location.
     */
    private ArrayList<CustomMarker> mMyMarkersArray = new ArrayList<CustomMarker>();
    /**
     * Set to the last tapped marker by onMarkerClick.
     */
    private Marker currentMarker;

    CustomListView publishedContentsListView;

    /**
     * Counters shown on the like and repost buttons: first filled from server counts, then moved
     * by one on each tap, so a server count of 5 followed by a like tap shows 6.
     */
    private int userLikes = 0;
    private int userReposts = 0;

    /**
     * Builds the profile screen from the layout, wires every button and the list, starts the count
     * queries and the map setup, and hides the map for non entity users.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Getting current ParseUser from Central Controller
        currentContentUser = CentralController.getInstance().currentUser;

        // Must run before the listeners below, since the dialogs, intents and adapter they create
        // all use this activity.
        context = (MainActivity) getActivity();

        // ## Links view with code ##
        // ## NavBar ##
        titleTextView = (TextView) view.findViewById(R.id.navbarTitle);

        // ## UI elements ##
        listItemImage = (ImageView) view.findViewById(R.id.listItemImage);
        contentTitleTextView = (TextView) view.findViewById(R.id.listItemTitle);
        autoLinkTextView = (AutoLinkTextView) view.findViewById(R.id.listItemContent);

        // ## Buttons ##
        final Button buttonlike = (Button) view.findViewById(R.id.buttonlike);
        final Button buttonRepost = (Button) view.findViewById(R.id.buttonRepost);
        // The buttons are final so the anonymous listeners and query callbacks below can change
        // their text and state.
        final Button buttonFollow = (Button) view.findViewById(R.id.buttonPublisherFollow);


        // Check if current user follows user content
        buttonFollow.setText(CentralController.getInstance().arraylistContainsUser(currentContentUser, CentralController.getInstance().userFollowedUsers) ? "Non seguire più" : "Segui");
        // True when the profile's objectId matches, ignoring case, that of the controller's
        // current user; the follow button then manages the subscription instead of following.
        final boolean finalIsCurrentUser = currentContentUser.getObjectId().equalsIgnoreCase(CentralController.getInstance().currentUser.getObjectId());

        buttonFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On one's own profile the button opens the subscription screen and follows
                // nobody.
                if ( finalIsCurrentUser ) {
                    Intent activityIntent = new Intent(context, SubscriptionStateActivity.class);
                    startActivity(activityIntent);
                } else {
                    // After followUser the label is read again from userFollowedUsers, so it shows
                    // whatever the controller's list holds after the call rather than assuming a
                    // toggle.
                    CentralController.getInstance().followUser(currentContentUser);
                    if (CentralController.getInstance().arraylistContainsUser(currentContentUser, CentralController.getInstance().userFollowedUsers)) {
                        buttonFollow.setText("Non seguire più");
                    } else {
                        buttonFollow.setText("Segui");
                    }
                }
            }
        });

        // Check if user is current user in order to differentiate follow btn from "manage your subscription" btn
        if ( finalIsCurrentUser ) {
            // Other profiles keep the follow label set above.
            buttonFollow.setText(getString(R.string.subscription_profile_btn_label));
        }

        // Set user repost count on repost btn

        final ParseQuery repostCountQuery = ParseQuery.getQuery("Repost");
        // Counts every Repost row whose userContent is this profile, whoever made it.
        repostCountQuery.whereEqualTo("userContent", currentContentUser);
        // The count arrives after onCreateView has returned and overwrites userReposts, so a
        // repost tapped before it arrives is replaced by the server value.
        repostCountQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // A failed count (-1) keeps the last count.
                if (e != null) return;
                userReposts = count;
                buttonRepost.setText(String.valueOf(userReposts));
            }
        });

        // Disable repost btn if current user already reposted this user in the last day
        Calendar dateOneDayAgo = Calendar.getInstance();
        // The window starts exactly 24 hours of calendar time back: a query made at 10:00 on one
        // day looks at reposts created since 10:00 the day before.
        dateOneDayAgo.add(Calendar.DATE, -1);
        final ParseQuery userRepostQuery = ParseQuery.getQuery("Repost");
        userRepostQuery.whereEqualTo("user", CentralController.getInstance().currentUser);
        userRepostQuery.whereEqualTo("userContent", currentContentUser);
        // Together with the two equality filters this finds only reposts by the current user of
        // this profile inside that window.
        userRepostQuery.whereGreaterThanOrEqualTo("createdAt", dateOneDayAgo.getTime());

        userRepostQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // On an error or a null list the button keeps the state it has from the layout.
                if (e == null && list != null) {
                    // No repost in the window enables the button at full opacity; one or more
                    // disable it and dim it to 0.7.
                    if (list.size() == 0) {
                        buttonRepost.setEnabled(true);
                        buttonRepost.setAlpha(1f);
                    } else {
                        buttonRepost.setEnabled(false);
                        buttonRepost.setAlpha(0.7f);
                    }
                }
            }
        });


        // A repost updates the screen first and then calls the controller, so the count rises and
        // the button dims without waiting for the server.
        buttonRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userReposts += 1;
                buttonRepost.setText(String.valueOf(userReposts));
                // Once tapped, the button stays disabled for the rest of this view, matching the
                // one repost per day check above.
                buttonRepost.setEnabled(false);
                buttonRepost.setAlpha(0.7f);
                CentralController.getInstance().repostUser(currentContentUser);
            }
        });

        // Store Drawables assets for differentiate between 'like' on and off
        final Drawable imgLikeOn = getResources().getDrawable(R.mipmap.like_button_on);
        // Both icons are loaded once here and swapped on the like button as its state changes.
        final Drawable imgLikeOff = getResources().getDrawable(R.mipmap.like_button);

        // Set like btn state differentiating from like status of user
        if (CentralController.getInstance().arraylistContainsUser(currentContentUser, CentralController.getInstance().userLikesUsers)) {
            // The initial icon comes from whether the controller's userLikesUsers list already
            // holds this profile.
            buttonlike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOn, null, null, null);
        } else {
            buttonlike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOff, null, null, null);
        }

        // Counts every Like row pointing at this profile; the result replaces userLikes when it
        // arrives.
        final ParseQuery likeCountQuery = ParseQuery.getQuery("Like");
        likeCountQuery.whereEqualTo("userContent", currentContentUser);
        likeCountQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // As with reposts, this overwrites any like or unlike tapped before the count
                // arrived, and a failed count keeps the last count.
                if (e != null) return;
                userLikes = count;
                buttonlike.setText(String.valueOf(userLikes));
            }
        });

        // A like tap reads the controller list before calling likeUser and moves the screen the
        // opposite way: a liked profile with 4 likes shows the off icon and 3, an unliked one with
        // 4 shows the on icon and 5.
        buttonlike.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (CentralController.getInstance().arraylistContainsUser(currentContentUser, CentralController.getInstance().userLikesUsers)) {
                    buttonlike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOff, null, null, null);
                    userLikes -= 1;
                    buttonlike.setText(String.valueOf(userLikes));
                } else {
                    buttonlike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOn, null, null, null);
                    userLikes += 1;
                    buttonlike.setText(String.valueOf(userLikes));
                }
                // The next tap reads userLikesUsers again, so the direction of the next change
                // depends on what likeUser leaves in that list.
                CentralController.getInstance().likeUser(currentContentUser);

                // Send to back end the like set on user content
            }
        });

        // Sharing sends a fixed text with the app download link, the same for every profile.
        Button buttonShare = (Button) view.findViewById(R.id.buttonShare);

        buttonShare.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v) {
                        // Share app download link
                        String message = "Scarica anche tu PeekEasy" + " " + "https://app-download.example/";

                        // A plain text send intent wrapped in a chooser, so the user picks the
                        // receiving app on each share.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        // Put the data that will be shared into the intent.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                        // Create the chooser
                        startActivity(Intent.createChooser(sendIntent, "Condividi!"));
                    }
                }
        );

        // Links TextView locations to code
        contentLocationTextView = (TextView) view.findViewById(R.id.contentLocationTextView);

        // Directions ask for confirmation first and then hand the profile's stored location to the
        // maps app for navigation.
        directionsButton = (Button) view.findViewById(R.id.buttonDirections);
        // The button is hidden for non entity users in onCreateView and shown by onMapReady only
        // for an entity with a location.
        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Vuoi ottenere le indicazioni stradali per arrivare qui?");
                builder.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The location is read when the dialog is confirmed, not when the screen
                        // was built.
                        ParseGeoPoint destionationLocation = currentContentUser.getParseGeoPoint("location");
                        // Without a stored location, confirming does nothing.
                        if (destionationLocation != null) {
                            // %f gives six decimals in the default locale, which may use a comma;
                            // in Italian 45.464211 formats as 45,464211, and the replace turns it
                            // back into 45.464211 so the commas left in the query only separate
                            // latitude from longitude.
                            Uri gmmIntentUri = Uri.parse("google.navigation:q="+String.format("%f", destionationLocation.getLatitude()).replace(",", ".")+","+String.format("%f", destionationLocation.getLongitude()).replace(",", "."));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // The intent is addressed to the maps app's package, so no other app
                            // is offered to handle it.
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        }
                    }
                });

                // The negative button only closes the dialog, which AlertDialog does by default.
                builder.setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                // A new dialog is built and shown on every tap of the directions button.
                builder.create().show();

            }
        });

        // Links map to code
        mapView = (MapView) view.findViewById(R.id.mapviewContentAddress);
        // Setup map
        mapView.onCreate(savedInstanceState);
        // onMapReady is called later, after onCreateView has returned. MapView also needs every
        // lifecycle call forwarded, as done in onResume, onPause, onDestroyView and onLowMemory.
        mapView.getMapAsync(this);

        // Rows are listed in a fixed order: reposts, events, articles, then for entities only
        // shop, coupons and places; the click switch here, the labels in reloadUserContents and
        // the icons in getView must keep that order together.
        publishedContentsListView = (CustomListView) view.findViewById(R.id.publishedContentsListView);
        // A tap picks the controller list that matches the row and opens the generic content
        // screen if that list has items.
        publishedContentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switch profile content data according to list item number and pass it to next intent
                switch (position) {
                    // Position 0 is always the reposts row; positions 3 to 5 exist only in an
                    // entity's list, so a non entity never reaches them.
                    case 0:
                        // Repost
                        CentralController.getInstance().intentContentObjectsArray = CentralController.getInstance().userReposts;
                        break;
                    case 1:
                        // Eventi
                        CentralController.getInstance().intentContentObjectsArray = CentralController.getInstance().userEvents;
                        break;
                    case 2:
                        // Notizie
                        CentralController.getInstance().intentContentObjectsArray = CentralController.getInstance().userArticles;
                        break;
                    case 3:
                        // Shop di <nome>
                        CentralController.getInstance().intentContentObjectsArray = CentralController.getInstance().userProducts;
                        break;
                    case 4:
                        // Coupon
                        // userCoupons is an array to be filled with coupon of user
                        CentralController.getInstance().intentContentObjectsArray = CentralController.getInstance().userCoupons;
                        break;
                    case 5:
                        // Luoghi
                        CentralController.getInstance().intentContentObjectsArray = CentralController.getInstance().userPlaces;
                        break;
                }

                // If array intent is not empty, launch intent
                if ( CentralController.getInstance().intentContentObjectsArray.size() > 0 ) {
                    // Launch new activity that shows the chosen kind of objects filtered by user
                    Intent activityIntent = new Intent(context, GenericContentActivity.class);
                    // Adding flag that will set new intent as an 'owned user content intent'
                    activityIntent.putExtra("INTENT_IS_USER_OWN_CONTENT", true);
                    // The chosen items reach the new activity through the controller's
                    // intentContentObjectsArray, not through intent extras; the extra only marks
                    // the content as the user's own.
                    startActivity(activityIntent);

                    // Overriding animation transition (push left)
                    context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });

        // Builds the list once with the counts the controller holds now; onResume builds it again
        // on every return.
        reloadUserContents();


        // Check if current user is entity and, in case, show his map
        if ( !(currentContentUser.getBoolean("isEntity")) ) {
            // Hide map
            mapView.setVisibility(View.GONE);
            // onMapReady leaves it hidden.
            directionsButton.setVisibility(View.GONE);
        }

        // At this point the picture and text are still empty; loadUserData fills them in onResume.
        return view;
    }

    /**
     * Fills the picture, distance, bold username and the auto link text block from the profile
     * user; called from onResume, so it runs again on every return to the screen.
     */
    private void loadUserData() {
        // User image
        ParseFile userPicture = currentContentUser.getParseFile("picture");
        // Without a stored picture the image view keeps whatever the layout gives it.
        if (userPicture != null) {
            String urlImage = userPicture.getUrl();
            // Glide is tied to this fragment, so the download follows the fragment's lifecycle.
            Glide.with(ProfileFragment.this).load(urlImage).into(listItemImage);
        }

        // Set up text attributes
        // Location
        String contentLocation = CentralController.userDistanceString(currentContentUser);
        // A null or empty distance hides the location view; the placeholder text is still written
        // into it.
        if ((contentLocation == null) || contentLocation.equalsIgnoreCase("")) {
            contentLocationTextView.setVisibility(View.GONE);
            contentLocation = "Distanza non disponibile";
        }
        contentLocationTextView.setText(contentLocation );

        // Content title
        String contentTitle = currentContentUser.getString("userUsername");
        // Both spans run from 0 to the username's length, so the whole name is bold and 1.3 times
        // the base text size.
        SpannableString contentTitleSpannable= new SpannableString(contentTitle);
        contentTitleSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, contentTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentTitleSpannable.setSpan(new RelativeSizeSpan(1.3f), 0, contentTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentTitleTextView.setText(contentTitleSpannable);

        // Only text added with setAutoLinkText or appendAutoLinkText is matched against these
        // modes.
        autoLinkTextView.addAutoLinkMode(AutoLinkMode.MODE_HASHTAG,
                AutoLinkMode.MODE_PHONE,
                AutoLinkMode.MODE_URL,
                AutoLinkMode.MODE_MENTION,
                AutoLinkMode.MODE_CUSTOM
        );

        // Hashtags and mentions use the app's dark green; phone numbers and URLs are blue.
        autoLinkTextView.setHashtagModeColor(ContextCompat.getColor(context, R.color.colorGreenDark));
        autoLinkTextView.setPhoneModeColor(Color.BLUE);
        autoLinkTextView.setUrlModeColor(Color.BLUE);
        autoLinkTextView.setMentionModeColor(ContextCompat.getColor(context, R.color.colorGreenDark));
        autoLinkTextView.setEmailModeColor(Color.BLUE);

        // Hashtag taps offer to attach the tag to one of the user's locations, phone taps offer to
        // open the dialer, URL taps open a viewer; mention and custom matches have no branch and
        // do nothing.
        autoLinkTextView.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, final String matchedText) {
                if (autoLinkMode == AutoLinkMode.MODE_HASHTAG) {
                    // Names are collected in the same order as userLocations, so the index a
                    // dialog row reports maps straight back to its location.
                    List locationNames = new ArrayList();
                    for (int k = 0; k < CentralController.getInstance().userLocations.size(); k++) {
                        String locationName = CentralController.getInstance().userLocations.get(k).getString("name");
                        locationNames.add(locationName);
                    }
                    // An empty userLocations gives a dialog with only the title and the cancel
                    // button.
                    String[] locationNamesArray = (String[]) locationNames.toArray (new String[locationNames.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // 2. Chain together various setter methods to set the dialog characteristics
                    builder.setTitle("Seleziona la location alla quale aggiungere l'hashtag " + matchedText).setItems(locationNamesArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            ParseObject selectedObject = CentralController.getInstance().userLocations.get(which);
                            // The tag is normalised before saving: the hash sign and any spaces
                            // are removed, then underscores become spaces, so #happy_hour is
                            // stored as happy hour.
                            String hashtagToSet = matchedText.replace("#", "");
                            hashtagToSet = hashtagToSet.replace(" ", "");
                            hashtagToSet = hashtagToSet.replace("_", " ");
                            // A location that has never had hashtags returns null and starts from
                            // an empty array; the new tag is then appended.
                            JSONArray locationHastags = selectedObject.getJSONArray("hashtags");
                            // Location without hashtags yet
                            if (locationHastags == null) {
                                locationHastags = new JSONArray();
                            }
                            locationHastags.put(hashtagToSet);

                            // Every entry is copied into a plain list for the Parse call; an entry
                            // that cannot be read as a string is skipped after printing its stack
                            // trace.
                            ArrayList locationHashetagsArray = new ArrayList();

                            if (locationHastags != null) {
                                for (int k = 0; k < locationHastags.length(); k++) {
                                    try {
                                        locationHashetagsArray.add (locationHastags.getString(k));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // addAllUnique adds only the values not already in the location's
                            // hashtags array.
                            selectedObject.addAllUnique("hashtags", locationHashetagsArray);

                            // The save runs in the background with no callback, so this code
                            // learns nothing about whether it succeeded.
                            selectedObject.saveInBackground();

                        }
                    });

                    // Cancel only closes the dialog.
                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

// 3. Get the AlertDialog from create()
                    AlertDialog dialog = builder.create();

                    dialog.show();
                } else if (autoLinkMode == AutoLinkMode.MODE_PHONE) {
                    // Show dialog and Call to received phone number
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // 2. Chain together various setter methods to set the dialog characteristics
                    builder.setTitle("PeekEasy")
                            .setMessage("Vuoi chiamare il " + matchedText + " ?");

                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user, so no call permission is needed.
                    builder.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent callIntent = new Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.fromParts("tel", matchedText, null)
                            );
                            startActivity(callIntent);
                        }
                    });

                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

// 3. Get the AlertDialog from create()
                    AlertDialog dialog = builder.create();

                    dialog.show();
                } else if (autoLinkMode == AutoLinkMode.MODE_URL) {
                    // The matched text is used as the URI as it stands.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(matchedText));
                    startActivity(browserIntent);
                }
            }
        });

        // Content description
        String contentDescription = currentContentUser.getString("description");

        // Content hashtags
        JSONArray localHashtags = currentContentUser.getJSONArray("hashtags");
        // Stays empty when the profile has no hashtags, so an empty line is appended at the end.
        String contenteHashtagsString = "";
        if (localHashtags != null) {
            contenteHashtagsString = CentralController.hashtagString(localHashtags);
        }

        // Add content address
        if (currentContentUser.getString("address") != null) {
            // setAutoLinkText replaces the whole text, which is why each onResume starts from the
            // address, or an empty string, instead of stacking a second copy below the first.
            autoLinkTextView.setAutoLinkText(currentContentUser.getString("address"));
            autoLinkTextView.append("\n");
        } else {
            autoLinkTextView.setAutoLinkText("");
        }

        // Add phone number
        if (currentContentUser.getString("telephone") != null) {
            // A missing phone number leaves no line for it; the block then goes address,
            // description, blank line, hashtags.
            autoLinkTextView.appendAutoLinkText(currentContentUser.getString("telephone"));
            autoLinkTextView.append("\n");
        }

        // Add content description
        // Check if description is present, otherwise add default set
        if (contentDescription != null) {
            // The description, or the default text when there is none, is followed by an empty
            // line that separates it from the hashtags.
            autoLinkTextView.appendAutoLinkText(contentDescription);
            autoLinkTextView.append("\n");
            autoLinkTextView.append("\n");
        } else {
            autoLinkTextView.appendAutoLinkText("Utente di Peekeasy");
            autoLinkTextView.append("\n");
            autoLinkTextView.append("\n");
        }

        // Add content hashtags
        autoLinkTextView.appendAutoLinkText(contenteHashtagsString);
        autoLinkTextView.append("\n");

        // Plain TextView sizes are in scaled pixels, so 15 follows the user's font scale setting.
        autoLinkTextView.setTextSize(15);
    }

    /**
     * Rebuilds the list rows with counts from the controller's lists: three rows for every user,
     * six for an entity, so 2 reposts show as Repost (2).
     */
    public void reloadUserContents() {
        // Handling current ParseUser not defined
        if (currentContentUser == null) {
            return;
        }

        // Create an array of attributes for the list view to show

        ArrayList rowLabels = new ArrayList();
        rowLabels.add("Repost (" + String.valueOf(CentralController.getInstance().userReposts.size()) + ")");
        rowLabels.add("Eventi organizzati (" + String.valueOf(CentralController.getInstance().userEvents.size()) + ")");
        rowLabels.add("Notizie pubblicate (" + String.valueOf(CentralController.getInstance().userArticles.size()) + ")");

        // Publish object filter by entity
        if (currentContentUser.getBoolean("isEntity")) {
            // The shop row carries the profile's username, as in Shop di followed by the name and
            // the product count.
            rowLabels.add("Shop di " + currentContentUser.getString("userUsername") + " (" + String.valueOf(CentralController.getInstance().userProducts.size()) + ")");
            rowLabels.add("Coupon (" + String.valueOf(CentralController.getInstance().userCoupons.size()) + ")");
            rowLabels.add("Luoghi pubblicati (" + String.valueOf(CentralController.getInstance().userPlaces.size()) + ")");
        }

        // Create the adapter that will return a view for each item
        PublishContentsListAdapter adapter = new PublishContentsListAdapter (context, rowLabels);

        // Put the combined list in the view
        publishedContentsListView.setAdapter(adapter);
    }

    /**
     * Called by the MapView once the map is ready, after onCreateView has returned; it registers
     * the listeners and, when the profile has a location, pins it and moves the camera there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Listeners go on first so the pin placed below already reports its taps to this fragment.
        initListeners();

        // A new lookup per map, so markers of a map from an earlier view are not kept.
        mMarkersHashMap = new HashMap<Marker, CustomMarker>();
        // Adding pin of profile location
        ParseGeoPoint contentAddressLocation = currentContentUser.getParseGeoPoint("location");
        // Without a location no pin is placed, the camera stays where the map starts and the
        // directions button is not made visible here.
        if (contentAddressLocation != null) {
            // The list is refilled here, as a new view gets a new map. plotMarkers draws every
            // entry in the list each time.
            mMyMarkersArray.clear();
            mMyMarkersArray.add(new CustomMarker(currentContentUser.getString("cityName"), contentAddressLocation, 0));
            // Like the map, the directions button is only for an entity.
            if (currentContentUser.getBoolean("isEntity"))
                directionsButton.setVisibility(View.VISIBLE);
        }
        // Center camera on profile location and plot its marker
        if (contentAddressLocation != null) {
            // The camera moves before the pin is drawn; both happen only when a location exists.
            initCamera(new LatLng(contentAddressLocation.getLatitude(), contentAddressLocation.getLongitude()));
            plotMarkers(mMyMarkersArray);
        }
    }

    /**
     * Registers this fragment for the four map events; before onMapReady the map is null and
     * nothing is registered.
     */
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
     * Moves the camera to the given point, north up and flat, at zoom 16, turns on zoom controls
     * and shows the device location layer if permission allows, otherwise asks for it.
     */
    private void initCamera( LatLng location ) {
        if (map != null) {
            map.getUiSettings().setMyLocationButtonEnabled(false);
            // MapsInitializer is run before the camera update objects are built.
            MapsInitializer.initialize(context);
            CameraPosition position = CameraPosition.builder()
                    .target(location)
                    .zoom( 16f )
                    .bearing( 0.0f )
                    .tilt( 0.0f )
                    .build();

            // The animation has no completion callback, so nothing waits for it to end.
            map.animateCamera(CameraUpdateFactory
                    .newCameraPosition(position),null);

            map.setTrafficEnabled(false);

            map.getUiSettings().setZoomControlsEnabled(true);

            // The location layer is turned on only when all three permissions are granted; any one
            // missing leads to a permission request.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            } else {
                // Request code 105 is the one onRequestPermissionsResult checks.
                CurrentLocationManager.requireLocaitonPermission( titleTextView, context, 105 );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only code 105, the one used in initCamera, is handled; any other code passes through
            // untouched.
            case 105: {
                // The request asks for three permissions; fine location, the first, decides.
                // Anything else shows the toast, including the empty array from a cancelled request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant this asks CurrentLocationManager for the current locations.
                    CurrentLocationManager.getCurrentLocations(context, TAG, null);
                } else {
                    Toast.makeText(context, "Alcune funzionalità dell'app potrebbero non funzionare correttamente senza questo permesso. Puoi cambiare le tue scelte nelle impostazioni del tuo dispositivo", Toast.LENGTH_LONG).show();
                }

                break;
            }
        }
    }

    /**
     * Adds one pin with the app's pin icon per CustomMarker and records it in mMarkersHashMap;
     * with the one entry list built in onMapReady this gives one pin and one lookup entry.
     */
    private void plotMarkers(ArrayList<CustomMarker> markers) {
        if(markers.size() > 0)
        {
            for (CustomMarker myMarker : markers)
            {
                // Create user marker with custom icon and other options
                double lat = myMarker.getmLocation().getLatitude();
                double lng = myMarker.getmLocation().getLongitude();
                MarkerOptions markerOption = new MarkerOptions().position(new LatLng(lat, lng));
                markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin));
                // This local variable shadows the currentMarker field, which only onMarkerClick
                // sets.
                Marker currentMarker = map.addMarker(markerOption);

                mMarkersHashMap.put(currentMarker, myMarker);

                // The info window adapter is set once per marker; the last one set is the one the
                // map uses.
                map.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
            }

        }
    }

    /**
     * Returning true tells the map the tap is handled, so the map skips its own default of showing
     * the window and moving the camera; the window is shown by hand above.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Set current marker
        currentMarker = marker;

        // Show window info
        marker.showInfoWindow();

        Log.d("marker", "open/close");
        return true;
    }

    /**
     * These handlers are required by the listener interfaces; taps on the info window and short or
     * long taps on the map do nothing.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public void onMapClick(LatLng latLng) {
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
    }

    /**
     * Feeds the published contents list: one row per label, each with the icon for its position.
     */
    private class PublishContentsListAdapter extends BaseAdapter {

        private ArrayList<String> objectsList;
        private LayoutInflater layoutInflater;
        private Context context;

        /**
         * The label list is kept by reference; reloadUserContents builds a new one for each
         * adapter.
         */
        public PublishContentsListAdapter(Context context, ArrayList rowLabels) {

            // Cache the LayoutInflate to avoid asking for a new one each time.
            objectsList = rowLabels;

            layoutInflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * @return The number of items in the
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
            return objectsList.size();
        }

        /**
         * Since the data comes from an array, just returning the index is
         * sufficient to get at the data. If we were using a more complex data
         * structure, we would return whatever object represents one row in the
         * list.
         *
         * @see android.widget.Adapter#getItem(int)
         */
        public Object getItem(int position) {
            // Returns the row's label string itself, not its index.
            return objectsList.get(position);
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int position) {
            // Positions double as ids, which holds because each adapter gets a fixed list.
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Ask the layout inflater to inflate the view
            View v = layoutInflater.inflate(R.layout.publish_content_list_item, null);

            // Each call inflates a new row from the layout and fills its label from the list.
            String item = objectsList.get(position);
            TextView itemTextView = (TextView) v.findViewById(R.id.itemTextView);
            ImageView itemIconImageView = (ImageView) v.findViewById(R.id.iconImage);
            itemTextView.setText(item);

            // Switch icon for items
            switch (position) {
                // Icons follow the same fixed order as the labels and the click switch; a position
                // beyond 5 keeps the layout's icon.
                case 0:
                    // Repost
                    itemIconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.repost_icon_small, null));
                    break;
                case 1:
                    // Eventi
                    itemIconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.eventi_icon, null));
                    break;
                case 2:
                    // Notizie
                    itemIconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.news_icon, null));
                    break;
                case 3:
                    // Shop di <nome>
                    itemIconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.prodotti_icon, null));
                    break;
                case 4:
                    // Coupon
                    itemIconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.coupon_icon, null));
                    break;
                case 5:
                    // Luoghi
                    itemIconImageView.setImageDrawable(getResources().getDrawable(R.mipmap.luoghi_icon, null));
                    break;
            }

            return v;
        }
    }

    /**
     * Builds the pin's info window; returning null from getInfoWindow keeps the map's standard
     * frame and puts the view from getInfoContents inside it.
     */
    public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        private LayoutInflater layoutInflater;

        public MarkerInfoWindowAdapter()
        {
            // The inflater comes from the host activity, which onCreateView sets before any marker
            // can be plotted.
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getInfoWindow(Marker marker)
        {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker)
        {
            // A new view is inflated each time the window is shown.
            View v  = layoutInflater.inflate(R.layout.infowindow_layout, null);

            // Avoid taping on modal popover and show the recyclerview content
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                }
            });

            // The lookup relies on plotMarkers having stored this marker; a marker missing from
            // the map returns null.
            CustomMarker myMarker = mMarkersHashMap.get(marker);

            // Links to code info window element
            TextView markerName = (TextView) v.findViewById(R.id.marker_label);
            TextView markerDetails = (TextView) v.findViewById(R.id.marker_detailsLabel);

            // Set marker details
            markerName.setText(myMarker.getmName());
            // The details line shows the profile user's distance from the controller, not anything
            // stored in the CustomMarker.
            String contentDistance = CentralController.contentDistanceString(currentContentUser);
            markerDetails.setText(contentDistance);

            return v;
        }
    }

    /**
     * The MapView is resumed first, then text and list are rebuilt so counts changed on other
     * screens show up on return.
     */
    @Override
    public void onResume() {
        // Update user content on coming back to this fragment
        mapView.onResume();
        loadUserData();
        reloadUserContents();

        super.onResume();
    }

    @Override
    public void onPause() {
        // The MapView is paused after the fragment, mirroring the order in onResume.
        super.onPause();

        // Disconnect map service
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView belongs to the view built in onCreateView, so it is destroyed with that view
        // rather than with the fragment.
        super.onDestroyView();

        // Disconnect map service of the view made in onCreateView
        mapView.onDestroy();
    }

    /**
     * Low memory is forwarded so the MapView can free its own caches.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

}
