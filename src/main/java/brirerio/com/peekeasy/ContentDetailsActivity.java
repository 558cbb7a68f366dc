/*
 * Shows one Parse content object (a coupon, place, event, article or product) and lets the current
 * user act on it: like it, repost it, follow its publisher, add it to the agenda, buy tickets,
 * share the app, open links and get directions. The object reaches onCreate through
 * CentralController.intentContentObject, or through the saved instance state after a re-creation,
 * and is kept in currentContent. onPostResume then fills the views, runs the agenda and repost
 * queries and attaches every click handler. The map loads on its own: getMapAsync later calls
 * onMapReady, which places one pin at the content's location. currentContent, the like and repost
 * counters and the marker map are shared by these callbacks, so onCreate must have set
 * currentContent before any of them runs.
 */
package brirerio.com.peekeasy;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import brirerio.com.peekeasy.autolinktextview.AutoLinkMode;
import brirerio.com.peekeasy.autolinktextview.AutoLinkOnClickListener;
import brirerio.com.peekeasy.autolinktextview.AutoLinkTextView;
import brirerio.com.peekeasy.common.CurrentLocationManager;
import brirerio.com.peekeasy.parentactivity.BaseActivity;

public class ContentDetailsActivity extends BaseActivity implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Holds the simple class name of whatever object Application.getContext() returns, read once
     * when the class is loaded.
     */
    private static String TAG = Application.getContext().getClass().getSimpleName();
    private GoogleMap map;
    private MapView mapView;
    private Marker currentMarker;
    /**
     * Links each Marker added to the map to the CustomMarker it was built from, so the info window
     * adapter can find the label to show; it is created in onMapReady before plotMarkers fills it.
     */
    private HashMap<Marker, CustomMarker> mMarkersHashMap;
    /**
     * Filled in onMapReady with a marker for the content's location when the content has one.
     */
    private ArrayList<CustomMarker> mMyMarkersArray = new ArrayList<>();
    private Location mCurrentLocation;

    private TextView titleTextView;
    private TextView publisherNameTextView;
    private TextView contentDateTextView;
    private TextView contentLocationTextView;
    private AutoLinkTextView autoLinkTextView;
    private TextView contentTitleTextView;
    private ImageView contentTypeImageview;
    private ImageView listItemImage;
    private Button backButton;

    private Button buttonlike;
    private Button buttonRepost;
    private Button buttonPublisherFollow;
    private Button buttonShare;

    private Button buttonBuy;
    private Button buttonAgenda;
    private Button directionsButton;

    private LinearLayout contentOtherButtonsLayout;
    private LinearLayout contentDirectionsButtons;
    private RelativeLayout rlPrice;
    private TextView tvPrice;

    private TextView availabilityTextView;

    /**
     * The Parse object on display; handlers read its fields, and the like and agenda handlers
     * change its "likes" and "availability" counts and save it.
     */
    private ParseObject currentContent;

    /**
     * This activity, kept so anonymous listeners and dialog builders can use it as their Context.
     */
    private ContentDetailsActivity context;

    /**
     * Counts shown on the like and repost buttons, loaded from the object in onPostResume and
     * changed on click before the server confirms anything.
     */
    private int contentLikes = 0;
    private int contentReposts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_details);

        // A re-creation (e.g. a rotation) gets the content back from the state saved below.
        currentContent = savedInstanceState != null ? (ParseObject) savedInstanceState.getParcelable("currentContent") : CentralController.getInstance().intentContentObject;
        // The controller field only hands the object over; clearing it means a later screen cannot
        // pick up this content by mistake, while this activity keeps its own copy in
        // currentContent and in the saved state.
        CentralController.getInstance().intentContentObject = null;
        context = this;

        backButton = (Button) findViewById(R.id.activity_back_button);
        titleTextView = (TextView) findViewById(R.id.navbarTitle);
        publisherNameTextView = (TextView) findViewById(R.id.publisherNameTextView);
        contentDateTextView = (TextView) findViewById(R.id.contentDateTextView);
        listItemImage = (ImageView) findViewById(R.id.listItemImage);

        contentTypeImageview = (ImageView) findViewById(R.id.contentTypeImageview);
        contentOtherButtonsLayout = (LinearLayout) findViewById(R.id.contentOtherButtons);
        rlPrice = (RelativeLayout) findViewById(R.id.rlPrice);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        buttonBuy = (Button) findViewById(R.id.buttonBuy);
        buttonAgenda = (Button) findViewById(R.id.buttonAgenda);

        availabilityTextView = (TextView) findViewById(R.id.availabilityTextView);

        contentTitleTextView = (TextView) findViewById(R.id.listItemTitle);
        autoLinkTextView = (AutoLinkTextView) findViewById(R.id.listItemContent);

        buttonlike = (Button) findViewById(R.id.buttonlike);
        buttonRepost = (Button) findViewById(R.id.buttonRepost);
        buttonPublisherFollow = (Button) findViewById(R.id.buttonPublisherFollow);
        buttonShare = (Button) findViewById(R.id.buttonShare);

        contentDirectionsButtons = (LinearLayout) findViewById(R.id.contentDirectionsButtons);

        contentLocationTextView = (TextView) findViewById(R.id.contentLocationTextView);
        directionsButton = (Button) findViewById(R.id.buttonDirections);
        mapView = (MapView) findViewById(R.id.mapviewContentAddress);

        // A MapView needs each lifecycle call forwarded to it, starting here with the same bundle;
        // getMapAsync returns at once and calls onMapReady when the map is usable.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the object under the key that onCreate reads back after a re-creation.
        outState.putParcelable("currentContent", currentContent);
    }

    /**
     * Runs after every resume, so each time the screen comes back the views are refilled, the
     * queries run again and every listener is set again, replacing the old one.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentDetailsActivity.this.finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        final ParseUser contentPublisher = currentContent.getParseUser("publisher");
        final String itemType = currentContent.getString("type");
        // availability stays -1 when the field is missing; a stored -1 means unlimited, 0 means
        // none left and a positive value is the number left, so 3 shows "3 Ancora disponibili".
        int availability = -1;

        if (currentContent.getNumber("availability") != null) {
            availability = currentContent.getNumber("availability").intValue();

            if(availability == -1) {
                availabilityTextView.setText("Ancora disponibili");
            } else if(availability == 0) {
                availabilityTextView.setText("Non disponibili al momento");
                buttonBuy.setEnabled(false);
                buttonBuy.setAlpha(0.7f);
                buttonAgenda.setEnabled(false);
                buttonAgenda.setAlpha(0.7f);
            } else {
                availabilityTextView.setText(String.valueOf(availability) + " Ancora disponibili");
            }
        } else {
            availabilityTextView.setVisibility(View.GONE);
            buttonBuy.setEnabled(false);
            buttonBuy.setAlpha(0.7f);
            buttonAgenda.setEnabled(false);
            buttonAgenda.setAlpha(0.7f);
        }

        // The buy button only gets a click handler when a tickets URL is stored; otherwise it is
        // shown disabled.
        String ticketsURL = currentContent.getString("ticketsUrl");

        if(ticketsURL != null && availability >= -1) {
            buttonBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String ticketsUrl = currentContent.getString("ticketsUrl");

                    if (ticketsUrl != null) {
                        ticketsUrl = ticketsUrl.replace("\n", "");
                    }
                    if (!ticketsUrl.startsWith("http://") && !ticketsUrl.startsWith("https://"))
                        ticketsUrl = "http://" + ticketsUrl;

                    ticketsUrl = ticketsUrl.replace(" ", "");

                    Intent ticketsIntent = new Intent(Intent.ACTION_VIEW);
                    ticketsIntent.setData(Uri.parse(ticketsUrl));
                    startActivity(ticketsIntent);
                }
            });
        } else {
            buttonBuy.setEnabled(false);
            buttonBuy.setAlpha(0.7f);
        }

        // Counts Agenda rows that link the current user to this content; one or more marks the
        // button "In agenda" and disables it, and none leaves it clickable to create such a row.
        ParseQuery<ParseObject> agendaQuery = new ParseQuery<>("Agenda");
        agendaQuery.whereEqualTo("user", CentralController.getInstance().currentUser);
        agendaQuery.whereEqualTo("content", currentContent);

        agendaQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // A failed count leaves the button without its action until the screen resumes.
                if(e != null) return;
                if(count > 0) {
                    buttonAgenda.setEnabled(false);
                    buttonAgenda.setAlpha(0.7f);
                    buttonAgenda.setText("In agenda");
                } else {
                    buttonAgenda.setText("Metti in agenda");
                    buttonAgenda.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button is disabled before the save starts, and the save is not
                            // awaited, so a second tap cannot add a duplicate row while it is
                            // pending.
                            buttonAgenda.setEnabled(false);
                            buttonAgenda.setAlpha(0.7f);
                            buttonAgenda.setText("In agenda");

                            ParseObject agenda = new ParseObject("Agenda");
                            agenda.put("user", CentralController.getInstance().currentUser);
                            agenda.put("content", currentContent);
                            agenda.saveInBackground();

                            // For coupons, adding to the agenda uses up one unit, so the stored
                            // count goes down by one and the label is refreshed.
                            if (itemType.equalsIgnoreCase("coupons")) {
                                // An unlimited coupon (-1) stays unlimited.
                                if (currentContent.getInt("availability") != -1)
                                    currentContent.increment("availability", -1);
                                currentContent.saveInBackground();

                                // Reads the count after the local decrement: 3 becomes 2 and shows
                                // "2 Ancora disponibili", while 1 becomes 0 and disables both the
                                // buy and agenda buttons.
                                int availability = currentContent.getNumber("availability").intValue();

                                if(availability == -1) {
                                    availabilityTextView.setText("Ancora disponibili");
                                } else if(availability == 0) {
                                    availabilityTextView.setText("Non disponibili al momento");
                                    buttonBuy.setEnabled(false);
                                    buttonBuy.setAlpha(0.7f);
                                    buttonAgenda.setEnabled(false);
                                    buttonAgenda.setAlpha(0.7f);
                                } else {
                                    availabilityTextView.setText(String.valueOf(availability) + " Ancora disponibili");
                                }

                            }
                        }
                    });
                }
            }
        });

        // The text view highlights hashtags, phone numbers, URLs, mentions and custom patterns,
        // and reports taps to the listener below.
        autoLinkTextView.addAutoLinkMode(AutoLinkMode.MODE_HASHTAG, AutoLinkMode.MODE_PHONE, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_MENTION, AutoLinkMode.MODE_CUSTOM);

        autoLinkTextView.setHashtagModeColor(ContextCompat.getColor(this, R.color.colorGreenDark));
        autoLinkTextView.setPhoneModeColor(Color.BLUE);
        autoLinkTextView.setUrlModeColor(Color.BLUE);
        autoLinkTextView.setMentionModeColor(ContextCompat.getColor(this, R.color.colorGreenDark));
        autoLinkTextView.setEmailModeColor(Color.BLUE);

        autoLinkTextView.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                // Line breaks are stripped from the tapped match before any branch uses it.
                matchedText = matchedText.replace("\n", "");
                if (autoLinkMode == AutoLinkMode.MODE_HASHTAG) {
                    // The dialog lists the names in the same order as
                    // CentralController.userLocations, so the index the dialog reports points back
                    // to the same location object.
                    List<String> locationNames = new ArrayList<>();
                    for (ParseObject location : CentralController.getInstance().userLocations) {
                        locationNames.add(location.getString("name"));
                    }

                    String[] nameArray = locationNames.toArray(new String[locationNames.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    final String tappedText = matchedText;

                    builder.setTitle("Seleziona la location alla quale aggiungere l'hashtag " + matchedText)
                            .setItems(nameArray, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    ParseObject location = CentralController.getInstance().userLocations.get(which);

                                    // Turns the tapped hashtag into the stored form: "#" and
                                    // spaces are removed, then underscores become spaces, so
                                    // "#pizza_napoletana" is saved as "pizza napoletana".
                                    String hashtag = tappedText.replace("#", "").replace(" ", "").replace("_", " ");

                                    // The new tag is appended to the location's existing array, or
                                    // to a new empty one if the location has none, and the whole
                                    // list is then passed on.
                                    JSONArray hashtags = location.getJSONArray("hashtags");
                                    if (hashtags == null) {
                                        hashtags = new JSONArray();
                                    }
                                    hashtags.put(hashtag);

                                    ArrayList<String> newHashtags = new ArrayList<>();

                                    if (hashtags != null) {
                                        for (int i=0; i<hashtags.length(); i++) {
                                            try {
                                                newHashtags.add(hashtags.getString(i));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // addAllUnique adds only the entries not already in the
                                    // "hashtags" field, so tapping a hashtag the location already
                                    // has leaves it listed once.
                                    location.addAllUnique("hashtags", newHashtags);
                                    location.saveInBackground();
                                }
                            });

                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else if (autoLinkMode == AutoLinkMode.MODE_PHONE) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("PeekEasy");
                    builder.setMessage("Vuoi chiamare il " + matchedText + " ?");

                    final String tappedText = matchedText;

                    builder.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Spaces are removed from the number, and ACTION_DIAL opens the dialer
                            // with the number filled in without placing the call.
                            String phone = tappedText.replace(" ", "");
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                            startActivity(intent);

                        }
                    });
                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else if (autoLinkMode == AutoLinkMode.MODE_URL) {
                    String websiteUrl = matchedText;
                    if (!websiteUrl.startsWith("http://") && !websiteUrl.startsWith("https://"))
                        websiteUrl = "http://" + websiteUrl;
                    websiteUrl = websiteUrl.replace(" ", "");

                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(websiteUrl));
                    startActivity(webIntent);
                }
            }
        });

        // The follow label depends on whether the publisher is in the controller's list of
        // followed users.
        if (CentralController.getInstance().arraylistContainsUser(contentPublisher, CentralController.getInstance().userFollowedUsers)) {
            buttonPublisherFollow.setText("Non seguire più");
        } else {
            buttonPublisherFollow.setText("Segui");
        }

        buttonPublisherFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After followUser runs, the label is worked out again from the followed-users
                // list, so it shows whatever state followUser leaves behind.
                CentralController.getInstance().followUser(contentPublisher);
                if (CentralController.getInstance().arraylistContainsUser(contentPublisher, CentralController.getInstance().userFollowedUsers)) {
                    buttonPublisherFollow.setText("Non seguire più");
                } else {
                    buttonPublisherFollow.setText("Segui");
                }
            }
        });

        // Users cannot follow themselves: when the publisher's objectId matches the current
        // user's, ignoring case, the follow button is disabled.
        if(contentPublisher.getObjectId().equalsIgnoreCase(CentralController.getInstance().currentUser.getObjectId())) {
            buttonPublisherFollow.setEnabled(false);
            buttonPublisherFollow.setAlpha(0.7f);
        }

        // cal ends up one day before now, so the query below finds this user's reposts of this
        // content from the last 24 hours.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);

        contentReposts = currentContent.getInt("repost");
        buttonRepost.setText(String.valueOf(contentReposts));

        ParseQuery <ParseObject> repostQuery = new ParseQuery<ParseObject>("Repost");
        repostQuery.whereEqualTo("user", CentralController.getInstance().currentUser);
        repostQuery.whereEqualTo("content", currentContent);
        repostQuery.whereGreaterThanOrEqualTo("createdAt", cal.getTime());

        // Any repost in that window disables the button and none enables it, which allows one
        // repost per content per day; a query error is only logged.
        repostQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if(list != null) {
                        if (list.size() == 0) {
                            buttonRepost.setEnabled(true);
                            buttonRepost.setAlpha(1.0f);
                        } else {
                            buttonRepost.setEnabled(false);
                            buttonRepost.setAlpha(0.7f);
                        }
                    }
                } else {
                    Log.e(ContentDetailsActivity.this.getClass().getSimpleName(), e.getMessage());
                }
            }
        });

        buttonRepost.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The count on screen goes up and the button is disabled at once, before
                // repostContent is called.
                contentReposts++;
                buttonRepost.setText(String.valueOf(contentReposts));
                buttonRepost.setEnabled(false);
                buttonRepost.setAlpha(0.7f);

                CentralController.getInstance().repostContent(currentContent);
            }
        });

        // Both like icons are loaded once so each click only swaps which one the button shows.
        final Drawable imgLikeOn = getResources().getDrawable(R.mipmap.like_button_on);
        final Drawable imgLikeOff = getResources().getDrawable(R.mipmap.like_button);

        if (CentralController.getInstance().arraylistContains(currentContent, CentralController.getInstance().userLikesContent)) {
            buttonlike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOn, null, null, null);
        } else {
            buttonlike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOff, null, null, null);
        }

        contentLikes = currentContent.getInt("likes");
        buttonlike.setText(String.valueOf(contentLikes));

        buttonlike.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Liked or not is decided from the controller's userLikesContent list before
                // likeContent is called, and the icon, the local count and the stored "likes"
                // field all move in the same direction.
                if (CentralController.getInstance().arraylistContains(currentContent, CentralController.getInstance().userLikesContent)) {
                    buttonlike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOff, null, null, null);
                    contentLikes--;

                    // Only the number on screen is kept from going below zero; the stored field
                    // still receives the -1 increment.
                    if (contentLikes < 0) {
                        contentLikes = 0;
                    }

                    buttonlike.setText(String.valueOf(contentLikes));
                    currentContent.increment("likes", -1);

                } else {
                    buttonlike.setCompoundDrawablesWithIntrinsicBounds(imgLikeOn, null, null, null);
                    contentLikes++;

                    buttonlike.setText(String.valueOf(contentLikes));
                    currentContent.increment("likes", 1);
                }

                // The object with the changed "likes" field is saved before the controller is told
                // about the like or unlike.
                currentContent.saveInBackground();
                CentralController.getInstance().likeContent(currentContent);
            }
        });

        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a fixed invitation text through the system chooser; no detail of this
                // content is included.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                share.putExtra(Intent.EXTRA_TEXT, "Scarica anche tu PeekEasy" + " " + "https://app.example/");
                startActivity(Intent.createChooser(share, "Condividi!"));
            }
        });

        final String userName = contentPublisher.getString("userUsername");
        publisherNameTextView.setText("@" + userName);
        publisherNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The publisher is handed to ProfileActivity through a controller field, the same
                // way this screen receives its content.
                CentralController.getInstance().intentContentUser = contentPublisher;
                Intent profilePage = new Intent(context, ProfileActivity.class);
                startActivity(profilePage);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        // Date and distance are hidden first; the type checks below show them again for the types
        // that use them.
        contentDateTextView.setVisibility(View.GONE);
        contentLocationTextView.setVisibility(View.GONE);

        String contentDistanceString = CentralController.contentDistanceString(currentContent);

        // The start date is shown as day/month/year and 24-hour time; with no start date the date
        // label gets an empty string.
        Date dStartDate = currentContent.getDate("startDate");
        SimpleDateFormat outputFormat;
        outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALIAN);
        String date = "";
        if(dStartDate != null) {
            date = outputFormat.format(dStartDate);
        }

        // The type string, matched ignoring case, decides which parts are shown; a type outside
        // these five leaves the layout as the code above set it.
        if (itemType.equalsIgnoreCase("coupons")) {
            contentTypeImageview.setBackgroundColor(context.getResources().getColor(R.color.colorCoupon));
            contentDateTextView.setVisibility(View.VISIBLE);
            contentLocationTextView.setVisibility(View.VISIBLE);
            buttonBuy.setVisibility(View.GONE);
            buttonAgenda.setVisibility(View.VISIBLE);
            availabilityTextView.setVisibility(View.VISIBLE);
        } else if (itemType.equalsIgnoreCase("places")) {
            contentTypeImageview.setBackgroundColor(context.getResources().getColor(R.color.colorPlace));
            contentLocationTextView.setVisibility(View.VISIBLE);
            contentOtherButtonsLayout.setVisibility(View.GONE);
        } else if (itemType.equalsIgnoreCase("events")) {
            contentTypeImageview.setBackgroundColor(context.getResources().getColor(R.color.colorEvent));
            contentDateTextView.setVisibility(View.VISIBLE);
            contentLocationTextView.setVisibility(View.VISIBLE);
            // Events get the agenda button enabled even if the availability checks above disabled
            // it; the agenda count callback can still disable it later when the event is already
            // in the agenda.
            buttonAgenda.setEnabled(true);
            buttonAgenda.setAlpha(1.0f);
        } else if (itemType.equalsIgnoreCase("articles")) {
            contentTypeImageview.setBackgroundColor(context.getResources().getColor(R.color.colorArticle));
            contentDirectionsButtons.setVisibility(View.GONE);
            contentOtherButtonsLayout.setVisibility(View.GONE);
        } else if (itemType.equalsIgnoreCase("products")) {
            contentOtherButtonsLayout.setVisibility(View.GONE);
            rlPrice.setVisibility(View.VISIBLE);
            // The price is shown with Java's default double formatting, so 12.5 appears as "12.5
            // €".
            double price = currentContent.getDouble("price");
            tvPrice.setText(price + " €");
        }

        contentLocationTextView.setText(contentDistanceString);
        contentDateTextView.setText(date);

        // Glide loads the picture from the file's URL into the header image; with no picture the
        // image view keeps what the layout gives it.
        ParseFile image = currentContent.getParseFile("picture");
        if (image != null) {
            String imageString = image.getUrl().toString();
            Glide.with(this)
                    .load(imageString)
                    .into(listItemImage);
        }

        String contentTitle = currentContent.getString("name");
        // The HTML description is turned into plain text before Toolkit.checkURL processes it, and
        // the hashtag array is joined into one string by CentralController.hashtagString.
        String contentContent = String.valueOf(Html.fromHtml(currentContent.getString("description")));
        contentContent = Toolkit.checkURL(contentContent);
        JSONArray contentHashtags = currentContent.getJSONArray("hashtags");
        String hashtagsString = CentralController.hashtagString(contentHashtags);

        // Both spans cover the whole title, making it bold and 1.3 times the normal text size.
        SpannableString boldTitle = new SpannableString(contentTitle);
        boldTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, contentTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        boldTitle.setSpan(new RelativeSizeSpan(1.3f), 0, contentTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentTitleTextView.setText(boldTitle);
        // The body is followed by a blank line and then the hashtags, which also go through
        // auto-link processing so they can be tapped.
        autoLinkTextView.setAutoLinkText(contentContent);
        autoLinkTextView.append("\n");
        autoLinkTextView.append("\n");
        autoLinkTextView.appendAutoLinkText(hashtagsString);
        autoLinkTextView.append("\n");
        autoLinkTextView.setTextSize(15f);

        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Vuoi ottenere le indicazioni stradali per arrivare qui?");
                builder.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        ParseGeoPoint geoPoint = currentContent.getParseGeoPoint("location");

                        if (geoPoint != null) {
                            // %f formats with the device locale and six decimals, so in a locale
                            // such as Italian 45.5 becomes "45,500000"; replacing the comma gives
                            // "45.500000", which keeps the comma between latitude and longitude as
                            // the only separator.
                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + (String.format("%f", geoPoint.getLatitude()).replace(",", ".")) + "," + (String.format("%f", geoPoint.getLongitude()).replace(",", ".")));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // Limiting the intent to the maps app's package makes the navigation
                            // URI open there; nothing happens if the content has no location.
                            mapIntent.setPackage("com.google.android.apps.maps");
                            startActivity(mapIntent);
                        }
                    }
                });

                builder.setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Called once the map behind getMapAsync is ready; without a stored location no marker is
     * added and the directions button keeps its layout visibility.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        initListeners();
        mMarkersHashMap = new HashMap<>();

        ParseGeoPoint geoPoint = currentContent.getParseGeoPoint("location");
        if(geoPoint != null) {
            mMyMarkersArray.add(new CustomMarker(currentContent.getString("cityName"), geoPoint, 0));
            directionsButton.setVisibility(View.VISIBLE);
            initCamera(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
            plotMarkers(mMyMarkersArray);
        }
    }

    /**
     * Listeners and callbacks are programmed here
     **/
    private void initListeners() {
        // Nothing can be registered before onMapReady has stored the map.
        if (map == null) {
            return;
        } //exit

        map.setOnMarkerClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnMapClickListener(this);
    }

    /**
     * Centers the camera on the given location and enables the
     * my-location layer if the location permissions are granted
     **/
    private void initCamera(LatLng location) {
        // The camera is moved to zoom level 16, facing north and with no tilt.
        if (map != null) {

            map.getUiSettings().setMyLocationButtonEnabled(false);

            // Initializes the maps library before its factories are used to build the camera
            // update.
            MapsInitializer.initialize(this);

            CameraPosition position = CameraPosition.builder()
                    .target(location)
                    .zoom(16f)
                    .bearing(0.0f)
                    .tilt(0.0f)
                    .build();

            map.animateCamera(CameraUpdateFactory.newCameraPosition(position), null);
            map.setTrafficEnabled(false);

            map.getUiSettings().setZoomControlsEnabled(true);

            // The my-location layer is turned on only when all three permissions are granted;
            // otherwise they are requested with code 105, the code onRequestPermissionsResult
            // checks.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            } else {
                CurrentLocationManager.requireLocaitonPermission(titleTextView, this, 105);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request made from initCamera is handled here; other request codes go to the
        // superclass alone.
        if (requestCode == 105) {

            // All three requested permissions must come back granted for the layer to be enabled;
            // any other result shows the explanatory toast.
            if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted!
                map.setMyLocationEnabled(true);
            } else {
                Toast.makeText(context, "Alcune funzionalità dell'app potrebbero non funzionare correttamente senza questo permesso.\n" + "Puoi cambiare le tue scelte nelle impostazioni del tuo dispositivo", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Adds a pin marker on the map for each given marker
     **/
    private void plotMarkers(ArrayList<CustomMarker> markers) {
        // Each marker is placed with the pin icon and recorded in mMarkersHashMap so
        // getInfoContents can find it later.
        if (markers.size() > 0) {
            for (CustomMarker myMarker : markers) {
                // Create user marker with custom icon and other options
                double lat = myMarker.getmLocation().getLatitude();
                double lng = myMarker.getmLocation().getLongitude();

                MarkerOptions markerOption = new MarkerOptions().position(new LatLng(lat, lng));
                markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin));

                Marker currentMarker = map.addMarker(markerOption);
                mMarkersHashMap.put(currentMarker, myMarker);

                map.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
            }
        }
    }

    /**
     * Returning true marks the event as handled, so the map's default marker behaviour is skipped
     * and the info window is opened here instead.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        currentMarker = marker;
        marker.showInfoWindow();

        Log.d("marker", "open/close");

        return true;
    }

    /**
     * MapView does not follow the activity's lifecycle by itself, so resume, pause, destroy and
     * low-memory calls are each passed on to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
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
     * The listeners registered in initListeners for info-window clicks, long presses and map
     * clicks do nothing.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {}

    @Override
    public void onMapLongClick(LatLng latLng){}

    @Override
    public void onMapClick(LatLng latLng){}

    /**
     * Here is where we set up the custom getInfoContents
     * */
    public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * An inner class so it can read mMarkersHashMap and currentContent from the activity.
         */
        private LayoutInflater layoutInflater;

        public MarkerInfoWindowAdapter(){
            layoutInflater = LayoutInflater.from(getApplicationContext());
        }

        /**
         * Returning null here keeps the map's default window frame and makes it ask
         * getInfoContents for the contents.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            final View popup = layoutInflater.inflate(R.layout.infowindow_layout, null);

            popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // The tapped marker's label is its CustomMarker's name, and the snippet is the same
            // distance text shown on the details screen.
            CustomMarker myMarker = mMarkersHashMap.get(marker);

            TextView tvTitle = (TextView) popup.findViewById(R.id.marker_label);
            TextView tvSnippet = (TextView) popup.findViewById(R.id.marker_detailsLabel);

            tvTitle.setText(myMarker.getmName());
            tvSnippet.setText(CentralController.contentDistanceString(currentContent));

            return popup;
        }
    }

}
