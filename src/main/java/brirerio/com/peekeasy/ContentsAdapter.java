/*
 * Turns a mixed list of Parse objects into list rows: user records get a user card with like,
 * repost, share and an optional action button, content records get a post card with publisher
 * actions, priority colouring, a one-day repost check, likes and share, and any other class gets a
 * toast and an empty view. getItemViewType picks the branch from the object's Parse class name.
 * getView then builds the row and wires click handlers that call the CentralController singleton,
 * change the shared objectsList and call notifyDataSetChanged. The like and repost counters are
 * fields shared by all rows.
 */
package brirerio.com.peekeasy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 * Adapter for contents
 */

public class ContentsAdapter extends BaseAdapter{

    /**
     * Optional callback run after any choice in a publisher's action menu; while it is null the
     * call is skipped.
     */
    public ClickListener clickListener;
    /**
     * View type codes from getItemViewType; TYPE_MAX_COUNT is one past the highest code, so 3,
     * which is what getViewTypeCount reports to the ListView.
     */
    private final static int TYPE_USER = 0;
    private final static int TYPE_CONTENT = 1;
    private final static int TYPE_UNKNOWN = 2;
    private final static int TYPE_MAX_COUNT = TYPE_UNKNOWN + 1;
    /**
     * Held by reference, not copied, so rows removed by the action and delete handlers also leave
     * the caller's list, and positions index straight into it.
     */
    private ArrayList<ParseObject> objectsList;
    private LayoutInflater layoutInflater;
    private Context context;

    /**
     * These counters are shared by every row rather than kept per row. The handlers reload them
     * from the row's ParseObject, or the user like handler from its row's shown count, before
     * changing them.
     */
    private int contentLikes = 0;
    private int contentReposts = 0;
    /**
     * When true and the content's publisher is the current user, the publisher button asks to
     * delete the content instead of showing the action menu.
     */
    private boolean isUserOwnContent = false;
    /**
     * 0 hides the action button on user rows; 1 and 2 show it and choose the confirmation text and
     * the CentralController call; any other value shows a button whose dialog has an empty message
     * and whose yes only refreshes.
     */
    private int actionTypeUser = 0;

    /**
     * Keeps the caller's list and flags; one inflater is made from the context and reused for
     * every row.
     */
    public ContentsAdapter(Context context, ArrayList<ParseObject> objectsList, boolean isUserOwnContent, int actionTypeUser) {
        this.objectsList= objectsList;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.isUserOwnContent = isUserOwnContent;
        this.actionTypeUser = actionTypeUser;
    }

    @Override
    public int getItemViewType(int position) {
        ParseObject object = objectsList.get(position);
        // Class names are compared ignoring case; "_User" is the class Parse uses for ParseUser
        // records, which is what the cast in the user branch of getView relies on.
        if (object.getClassName().equalsIgnoreCase("_User")) {
            return TYPE_USER;
        } else if (object.getClassName().equalsIgnoreCase("Contents")){
            return TYPE_CONTENT;
        } else {
            return TYPE_UNKNOWN;
        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return objectsList.size();
    }

    @Override
    public ParseObject getItem(int position) {
        return objectsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it shifts when an earlier row is removed.
        return position;
    }

    /**
     * A fresh row is inflated on every call and the recycled view is not reused, so no state
     * carries over between rows. Unknown classes only show a toast and return the recycled view as
     * passed in, or an empty view when there is none.
     */
    @Override
    public View getView(final int position, View itemView, final ViewGroup parent) {

        View convertView = null;

        // The type decides which layout is inflated and which set of handlers is wired below.
        final int type = getItemViewType(position);

        switch (type) {
            case TYPE_USER: {
                /*
                 * VIEW DI TIPO UTENTE
                 */
                itemView = layoutInflater.inflate(R.layout.user_list_item, null);
                // The cast holds because TYPE_USER is returned only for the _User class.
                final ParseUser user = (ParseUser) objectsList.get(position);
                TextView distanceTextView = itemView.findViewById(R.id.contentLocationTextView);
                ImageView contentImage = itemView.findViewById(R.id.listItemImage);
                final ImageView typeImage = itemView.findViewById(R.id.contentTypeImageview);
                TextView contentTextView = itemView.findViewById(R.id.listItemContent);
                final Button likeButtonUser = itemView.findViewById(R.id.buttonlike);
                final Button repostButtonUser = itemView.findViewById(R.id.buttonRepost);
                Button shareButtonUser = itemView.findViewById(R.id.buttonShare);
                Button buttonAction = itemView.findViewById(R.id.button_action);

                // User rows always get the user colour on the type strip; content rows choose
                // theirs from the content type further down.
                typeImage.setBackgroundColor(context.getResources().getColor(R.color.colorUser));

                // With no picture the image view keeps whatever the layout gives it.
                ParseFile pictureFile = user.getParseFile("picture");
                if (pictureFile != null) {
                    String pictureUrl = pictureFile.getUrl().toString();
                    Glide.with(context).load(pictureUrl).into(contentImage);
                }

                String userUsername = user.getString("userUsername");
                String userDescription = user.getString("description");
                // The distance text is built by CentralController from the user record.
                String distanceString = CentralController.userDistanceString(user);
                distanceTextView.setText(distanceString);

                final Drawable imgLikeON = context.getResources().getDrawable(R.mipmap.like_button_on);
                final Drawable imgLikeOFF = context.getResources().getDrawable(R.mipmap.like_button);
                // The icon comes from whether the user is in the controller's userLikesUsers list,
                // not from the count shown.
                if (CentralController.getInstance().arraylistContainsUser(user, CentralController.getInstance().userLikesUsers)) {
                    likeButtonUser.setCompoundDrawablesWithIntrinsicBounds(imgLikeON, null, null, null);
                } else {
                    likeButtonUser.setCompoundDrawablesWithIntrinsicBounds(imgLikeOFF, null, null, null);
                }

                contentTextView.setText(userUsername);
                contentTextView.append("\n");
                if (userDescription != null) {
                    contentTextView.append(userDescription);
                }

                // The shared field is loaded here only to show the count; the click handler
                // reloads it because another row may have changed it since.
                contentReposts = user.getInt("repost");
                repostButtonUser.setText(String.valueOf(contentReposts));
                repostButtonUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reloaded from the user object, not the button, so each tap shows the
                        // stored count plus one, e.g. stored 4 shows 5; the button is then
                        // disabled so this row cannot add again until it is rebuilt.
                        contentReposts = user.getInt("repost");
                        ++contentReposts;
                        repostButtonUser.setText(String.valueOf(contentReposts));
                        repostButtonUser.setEnabled(false);
                        repostButtonUser.setAlpha(0.7f);
                        // The stored "repost" key is raised by one through the controller, then
                        // repostUser is called with the same user.
                        CentralController.getInstance().incrementUserKey(user.getObjectId(), "repost", 1);
                        CentralController.getInstance().repostUser(user);
                    }
                });

                contentLikes = user.getInt("likes");
                likeButtonUser.setText(String.valueOf(contentLikes));
                likeButtonUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Likes toggle: the same button likes if isUserLiked is false and unlikes
                        // otherwise. likeUser is called in both cases. The count goes on from the
                        // one this row shows, as the user's own "likes" changes only on the server.
                        contentLikes = Integer.parseInt(likeButtonUser.getText().toString());
                        // isUserLiked is asked before likeUser, so it gives the state before this
                        // tap. Example: the button shows 3 and the user is not liked, so it shows
                        // 4 and sends +1; a later tap once liked shows 3 and sends -1.
                        if(!CentralController.getInstance().isUserLiked(user)) {
                            ++contentLikes;
                            likeButtonUser.setText(String.valueOf(contentLikes));
                            CentralController.getInstance().incrementUserKey(user.getObjectId(), "likes", 1);
                            likeButtonUser.setCompoundDrawablesWithIntrinsicBounds(imgLikeON, null, null, null);
                        } else {
                            --contentLikes;
                            // The clamp only changes the number shown; the -1 is still sent to the
                            // server.
                            if (contentLikes < 0) {
                                contentLikes = 0;
                            }
                            likeButtonUser.setText(String.valueOf(contentLikes));
                            CentralController.getInstance().incrementUserKey(user.getObjectId(), "likes", -1);
                            likeButtonUser.setCompoundDrawablesWithIntrinsicBounds(imgLikeOFF, null, null, null);
                        }
                        CentralController.getInstance().likeUser(user);
                    }
                });

                shareButtonUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The same plain-text share is used in both row types;
                        // FLAG_ACTIVITY_NEW_DOCUMENT lets the chosen target open as its own
                        // recents entry.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Scarica anche tu PeekEasy" + " " + "https://www.download.example/");
                        // Started from the adapter's context, which is whatever the constructor
                        // received.
                        context.startActivity(Intent.createChooser(sendIntent, "Condividi!"));
                    }
                });

                // Visibility is set explicitly either way, as each row is freshly inflated.
                if (actionTypeUser == 0) {
                    buttonAction.setVisibility(View.GONE);
                } else {
                    buttonAction.setVisibility(View.VISIBLE);
                }
                // Kept so the dialog listener below, an anonymous inner class where "this" means
                // the listener, can reach the adapter.
                final ContentsAdapter adpt = this;
                buttonAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String message = "";

                        // The message text depends only on the mode; for any mode other than 1 or
                        // 2 it stays empty.
                        switch (actionTypeUser) {
                            case 1:
                                message = "Sei sicuro di voler sbloccare l'utente?";
                                break;
                            case 2:
                                message = "Sei sicuro di non voler piú seguire questo ente?";
                                break;
                            default:
                                break;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(message)
                                .setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        String resultString = "";

                                        // Modes 1 and 2 remove the row at the position this view
                                        // was built for, then fall through to the refresh below.
                                        switch (actionTypeUser) {
                                            case 1:
                                                CentralController.getInstance().blockUser(user);
                                                resultString = context.getString(R.string.EMPTT_LIST_locked);
                                                objectsList.remove(position);
                                                break;
                                            case 2:
                                                CentralController.getInstance().followUser(user);
                                                resultString = context.getString(R.string.EMPTT_LIST_followed);
                                                objectsList.remove(position);
                                                break;
                                            default:
                                                // DO NOTHING
                                                Log.e(context.getClass().getSimpleName(), "DO NOTHING");
                                                break;
                                        }

                                        // Refreshes the list so the removed row disappears and the
                                        // remaining rows are rebuilt at their new positions.
                                        adpt.notifyDataSetChanged();

                                        // The toast shows the mode's empty-list text only once the
                                        // list is empty; in the default mode resultString is still
                                        // empty.
                                        if (objectsList.size() == 0) {
                                            CentralController.showErrorToast(context, resultString);
                                        }
                                    }
                                })
                                .setNegativeButton("No, ci ho ripensato", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        // Create the AlertDialog object and show it
                        builder.create().show();
                    }
                });
                convertView = itemView;
                break;
            }

            case TYPE_CONTENT:
                /*
                 * VIEW DI TIPO CONTENUTO
                 */
                itemView = layoutInflater.inflate(R.layout.content_list_item, null);
                final ParseObject content = objectsList.get(position);

                if (content != null) {

                    LinearLayout postContainer = itemView.findViewById(R.id.post_container);

                    // Priority 0 and any value outside 0 to 6 give the light grey background; the
                    // pairs 1 and 4, 2 and 5, and 3 and 6 share one colour each.
                    int priority = content.getInt("priority");
                    switch (priority) {
                        case 0:
                            postContainer.setBackgroundColor(context.getResources().getColor(R.color.colorLightGrayViewBackground));
                            break;
                        case 1:
                        case 4:
                            postContainer.setBackgroundColor(context.getResources().getColor(R.color.colorGreenLight));
                            break;
                        case 2:
                        case 5:
                            postContainer.setBackgroundColor(context.getResources().getColor(R.color.colorGreenDeepDark));
                            break;
                        case 3:
                        case 6:
                            postContainer.setBackgroundColor(context.getResources().getColor(R.color.peekeasyLightBlue));
                            break;
                        default:
                            postContainer.setBackgroundColor(context.getResources().getColor(R.color.colorLightGrayViewBackground));
                            break;
                    }

                    // The publisher's fields are read below without fetching it, which relies on
                    // the query that built the list including "publisher", as
                    // ContentsFragment.reload does.
                    final ParseUser contentPublisher = content.getParseUser("publisher");
                    String contentType = content.getString("type");

                    final CircleImageView publisherImage = itemView.findViewById(R.id.publisherImage);
                    TextView publisherNameTextView = itemView.findViewById(R.id.publisherNameTextView);
                    Button publisherButton = itemView.findViewById(R.id.buttonPublisherFollow);
                    TextView distanceTextView = itemView.findViewById(R.id.contentLocationTextView);
                    TextView startDateTextView = itemView.findViewById(R.id.contentDateTextView);

                    ImageView contentImage = itemView.findViewById(R.id.listItemImage);
                    final ImageView typeImage = itemView.findViewById(R.id.contentTypeImageview);
                    TextView contentTextView = itemView.findViewById(R.id.listItemContent);
                    final Button likeButton = itemView.findViewById(R.id.buttonlike);
                    final Button repostButton = itemView.findViewById(R.id.buttonRepost);
                    Button shareButton = itemView.findViewById(R.id.buttonShare);


                    publisherButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Delete is offered only when both hold: the publisher is the current
                            // user and the adapter was built for the user's own contents;
                            // otherwise the follow, block and report menu is shown.
                            if (contentPublisher.getObjectId().equalsIgnoreCase(CentralController.getInstance().currentUser.getObjectId()) && isUserOwnContent) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("Sei sicuro di voler cancellare il contenuto?");
                                builder.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The row is removed from the list when the delete
                                        // succeeds; a failed delete keeps it and says so.
                                        // deleteAllInBackground hands the failure on; this
                                        // library's deleteInBackground does not.
                                        ParseObject.deleteAllInBackground(Collections.singletonList(content), new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e != null) {
                                                    CentralController.showErrorToast(context, context.getString(R.string.errore_connessione));
                                                    return;
                                                }
                                                objectsList.remove(position);
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                });
                                builder.setNegativeButton("No, ci ho ripensato", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                                // Create the AlertDialog object and show it
                                builder.create().show();

                            } else {

                                // Labels for the first two entries flip with the current follow
                                // and block state, but their indexes stay fixed.
                                String[] options = new String[3];

                                boolean isUserBlocked = CentralController.getInstance().isUserBlocked(contentPublisher);
                                boolean isUserFollowed = CentralController.getInstance().arraylistContainsUser(contentPublisher, CentralController.getInstance().userFollowedUsers);

                                options[0] = (isUserFollowed) ? "Non seguire più" : "Segui";
                                options[1] = (isUserBlocked) ? "Sblocca utente" : "Blocca";
                                options[2] = "Segnala";

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                builder.setTitle("Azioni").setItems(options, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the index into options, so 0, 1 and 2 map to
                                        // the same controller calls whichever label was shown.
                                        switch (which) {
                                            case 0:
                                                // FOLLOWING
                                                CentralController.getInstance().followUser(contentPublisher);
                                                break;
                                            case 1:
                                                // BLOCK
                                                CentralController.getInstance().blockUser(contentPublisher);
                                                break;
                                            case 2:
                                                // REPORT
                                                CentralController.getInstance().signalUser(contentPublisher);
                                                break;
                                        }

                                        // Runs after each of the three choices, always passing
                                        // true.
                                        if (clickListener != null) {
                                            clickListener.onClick(true);
                                        }
                                    }
                                });
                                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                // Create the AlertDialog object and show it
                                builder.create().show();

                            }
                        }
                    });

                    // Shows the stored repost count; whether the button is usable is decided by
                    // the query below.
                    contentReposts = content.getInt("repost");
                    repostButton.setText(String.valueOf(contentReposts));

                    // Reposts of this content by the current user in the last day

                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_MONTH, -1);

                    // Finds Repost records by the current user for this content created since that
                    // bound.
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Repost");
                    query.whereEqualTo("user", CentralController.getInstance().currentUser);
                    query.whereEqualTo("content", content);
                    query.whereGreaterThanOrEqualTo("createdAt", cal.getTime());

                    // The answer arrives after getView has returned and sets the button of the row
                    // built here; until then the button keeps its layout default, and on an error
                    // or a null list it is left unchanged.
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if (e == null) {
                                if (objects != null) {
                                    if (objects.size() == 0) {
                                        repostButton.setEnabled(true);
                                        repostButton.setAlpha(1.0f);
                                    } else {
                                        repostButton.setEnabled(false);
                                        repostButton.setAlpha(0.7f);
                                    }
                                }
                            } else {
                                Log.e(context.getClass().getSimpleName(), "No Repost found");
                            }
                        }
                    });

                    repostButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only the shown number, the button state and the controller's
                            // repostContent are touched here; this handler does not change the
                            // content's "repost" key itself.
                            contentReposts = content.getInt("repost");
                            ++contentReposts;
                            repostButton.setText(String.valueOf(contentReposts));
                            repostButton.setEnabled(false);
                            repostButton.setAlpha(0.7f);
                            CentralController.getInstance().repostContent(content);
                        }
                    });

                    final Drawable imgLikeON = context.getResources().getDrawable(R.mipmap.like_button_on);
                    final Drawable imgLikeOFF = context.getResources().getDrawable(R.mipmap.like_button);

                    // check if the content is liked or not
                    if (CentralController.getInstance().arraylistContains(content, CentralController.getInstance().userLikesContent)) {
                        likeButton.setCompoundDrawablesWithIntrinsicBounds(imgLikeON, null, null, null);
                    } else {
                        likeButton.setCompoundDrawablesWithIntrinsicBounds(imgLikeOFF, null, null, null);
                    }

                    contentLikes = content.getInt("likes");
                    likeButton.setText(String.valueOf(contentLikes));
                    likeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // ParseObject.increment below also changes the local value, so the
                            // next tap reads the updated count. Example: 7 likes and not yet liked
                            // shows 8 and sends +1.
                            contentLikes = content.getInt("likes");
                            // check if the post is liked, if true, dislike it, else like it

                            if (CentralController.getInstance().arraylistContains(content, CentralController.getInstance().userLikesContent)) {

                                likeButton.setCompoundDrawablesWithIntrinsicBounds(imgLikeOFF, null, null, null);

                                --contentLikes;
                                // The clamp only affects the number shown; increment still applies
                                // -1.
                                if (contentLikes < 0) {
                                    contentLikes = 0;
                                }

                                likeButton.setText(String.valueOf(contentLikes));
                                content.increment("likes", -1);

                            } else {

                                likeButton.setCompoundDrawablesWithIntrinsicBounds(imgLikeON, null, null, null);

                                ++contentLikes;
                                likeButton.setText(String.valueOf(contentLikes));
                                content.increment("likes", 1);
                            }

                            // Saved in the background with no callback, then likeContent is called
                            // with the same object.
                            content.saveInBackground();
                            CentralController.getInstance().likeContent(content);
                        }
                    });

                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Scarica anche tu PeekEasy" + " " + "https://www.download.example/");
                            context.startActivity(Intent.createChooser(sendIntent, "Condividi!"));
                        }
                    });


                    // Loaded into the round publisher image; with no picture the layout's default
                    // stays.
                    ParseFile pictureFile = contentPublisher.getParseFile("picture");
                    if (pictureFile != null) {
                        String pictureUrl = pictureFile.getUrl().toString();
                        Glide.with(context).load(pictureUrl).into(publisherImage);
                    }
                    publisherNameTextView.setText(contentPublisher.getString("userUsername"));

                    String distanceString = CentralController.contentDistanceString(content);
                    Date startDate = content.getDate("startDate");
                    // Day/month/year then 24-hour time; a missing start date shows an empty
                    // string.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALIAN);
                    String formattedDate = (startDate != null) ? dateFormat.format(startDate) : "";

                    // Only the date and distance fields are switched visible here; articles and
                    // unknown types keep the layout's visibility, and a null type also leaves the
                    // type strip colour unset.
                    if (contentType != null) {
                        if (contentType.equalsIgnoreCase("coupons")) {
                            typeImage.setBackgroundColor(context.getResources().getColor(R.color.colorCoupon));
                            startDateTextView.setVisibility(View.VISIBLE);
                            distanceTextView.setVisibility(View.VISIBLE);
                        } else if (contentType.equalsIgnoreCase("places")) {
                            typeImage.setBackgroundColor(context.getResources().getColor(R.color.colorPlace));
                            distanceTextView.setVisibility(View.VISIBLE);
                        } else if (contentType.equalsIgnoreCase("events")) {
                            typeImage.setBackgroundColor(context.getResources().getColor(R.color.colorEvent));
                            startDateTextView.setVisibility(View.VISIBLE);
                            distanceTextView.setVisibility(View.VISIBLE);
                        } else if (contentType.equalsIgnoreCase("articles")) {
                            typeImage.setBackgroundColor(context.getResources().getColor(R.color.colorArticle));
                        }
                    }

                    distanceTextView.setText(distanceString);
                    startDateTextView.setText(formattedDate);

                    // The variable is reused for the content's own picture, shown in the main
                    // image.
                    pictureFile = content.getParseFile("picture");
                    if (pictureFile != null) {
                        String pictureUrl = pictureFile.getUrl();
                        Glide.with(context).load(pictureUrl).into(contentImage);
                    }

                    String contentName = content.getString("name");
                    String contentDescription = content.getString("description");
                    String contentDescriptionFormatted = contentDescription;
                    // Descriptions over 100 characters are cut to the first 100, given "..." and
                    // passed through Html.fromHtml then turned back into a plain string, so their
                    // markup is dropped; shorter ones are shown as stored. A 150 character
                    // description becomes 100 characters plus "...".
                    if (contentDescription.length() > 100) {
                        contentDescription = contentDescription.substring(0, 100);
                        contentDescriptionFormatted = String.valueOf(Html.fromHtml(contentDescription.concat("...")));
                    }
                    // The hashtag array is turned into display text by CentralController.
                    JSONArray hashtags = content.getJSONArray("hashtags");
                    String hashtagsString = CentralController.hashtagString(hashtags);

                    // The name is bold and 1.3 times the text size over its whole length.
                    SpannableString sbName = new SpannableString(contentName);
                    sbName.setSpan(new StyleSpan(Typeface.BOLD), 0, contentName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sbName.setSpan(new RelativeSizeSpan(1.3f), 0, contentName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    contentTextView.setText(sbName);
                    contentTextView.append("\n");
                    contentTextView.append(contentDescriptionFormatted);
                    contentTextView.append("\n");
                    contentTextView.append("\n");

                    // The hashtag line is coloured over its whole length and follows a blank line
                    // after the description.
                    SpannableString sbHashtag = new SpannableString(hashtagsString);
                    sbHashtag.setSpan(new ForegroundColorSpan(ContextCompat.getColor( context, R.color.colorGreenDark)), 0, hashtagsString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    contentTextView.append(sbHashtag);
                    contentTextView.append("\n");
                    // setTextSize with a plain number uses scaled pixels, so this is 14sp.
                    contentTextView.setTextSize(14);
                }
                convertView = itemView;
                break;

            case TYPE_UNKNOWN:
                CentralController.showErrorToast(context, "ERRORE CLASSE CONTENUTO");
                // Returns the recycled view when there is one, otherwise an empty view, so getView
                // never returns null for this type.
                convertView = (itemView != null) ? itemView : new View(context);
                break;
        }
        return convertView;
    }
}
