/*
 * Holds one process-wide store of the signed-in Parse user's session state: the cached content,
 * reposts, locations, likes, follows and blocks, the hashtag catalogue, search and filter choices,
 * and the objects handed between screens. The constructor reads the current user and fires the
 * first loads. Each reload method starts a background Parse query, and its callback later replaces
 * the matching cached list, so readers see old or empty lists until results arrive. Toggle methods
 * such as like, follow and block change the local list at once and then write to Parse. Recent
 * searches and hashtags are saved to SharedPreferences joined with "+". Static helpers build
 * toasts, dialogs, distance and hashtag text, MD5 hex and small conversions.
 */
package brirerio.com.peekeasy;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every caller shares the single instance from getInstance, so all public lists are shared mutable
 * state. Background callbacks clear and refill them, and screens read them directly.
 */
public class CentralController {
    /**
     * Set from ParseUser.getCurrentUser at construction and nulled by logout. Most reload methods
     * return early while it is null.
     */
    public ParseUser currentUser;
    public String currentUserSubscriton = "";

    /**
     * Only logout in this class touches this field, setting it to null.
     */
    public ParseObject currentParseLocation;
    /**
     * Part of the content filter state, along with shouldFilterContents and the filtered lists.
     * resetFilters sets it back to null.
     */
    public ParseObject filteredLocation;

    /**
     * This list and the next four are filled by reloadUserContents from the "type" column of the
     * user's Contents rows.
     */
    public ArrayList<ParseObject> userProducts = new ArrayList<>();
    public ArrayList<ParseObject> userEvents = new ArrayList<>();
    public ArrayList<ParseObject> userArticles = new ArrayList<>();
    public ArrayList<ParseObject> userCoupons = new ArrayList<>();
    public ArrayList<ParseObject> userPlaces = new ArrayList<>();
    /**
     * Holds the reposted content objects, not the Repost rows. repostContent appends here at once,
     * before its save completes.
     */
    public ArrayList<ParseObject> userReposts = new ArrayList<>();
    /**
     * Filled by reloadUserLikes from Like rows that carry "content", and changed locally by
     * likeContent.
     */
    public ArrayList<ParseObject> userLikesContent = new ArrayList<>();
    /**
     * Filled by reloadUserLikes from Like rows that carry "userContent" but no "content", and
     * toggled by likeUser.
     */
    public ArrayList<ParseUser> userLikesUsers = new ArrayList<>();
    public ArrayList<ParseUser> userFollowedUsers = new ArrayList<>();
    public ArrayList<ParseUser> userBlockedUsers = new ArrayList<>();
    /**
     * Rows of the Locations class whose "userId" string equals the current user's objectId.
     */
    public ArrayList<ParseObject> userLocations = new ArrayList<ParseObject>();
    /**
     * Flat list of every location's hashtags, rebuilt together with userLocations, so duplicates
     * are possible.
     */
    public ArrayList<String> allLocationsHashtags = new ArrayList<>();

    /**
     * Set to true only in the constructor when a cached user exists, and to false by logout.
     */
    public boolean isLogged;
    /**
     * Hashtags whose category is the HashtagCategories row with order 1. reloadHashtags fills it.
     */
    public ArrayList<ParseObject> themesHashtags = new ArrayList<>();
    /**
     * Entries are "type|text" strings with the newest first, loaded from and saved to preferences.
     */
    public ArrayList<String> searchHistoryList = new ArrayList<>();
    /**
     * Newest-first list that updateRecentHashtags fills from selectedHashtags.
     */
    public ArrayList<String> recentHashtagsList = new ArrayList<>();

    /**
     * This field and the four below are not read or written elsewhere in this class. Other screens
     * set and read them to pass objects between each other.
     */
    public ParseObject selectedUserEvent;
    public ParseObject selectedUserProduct;
    public ArrayList<ParseObject> intentContentObjectsArray;
    public ParseObject intentContentObject;
    public ParseUser intentContentUser;

    /**
     * This flag is not read or written elsewhere in this class.
     */
    public boolean inFollowActivated = false;
    /**
     * Collected elsewhere and drained by updateRecentHashtags, which moves new entries into
     * recentHashtagsList and then clears it.
     */
    public ArrayList<String> selectedHashtags = new ArrayList<>();

    /**
     * resetFilters sets it back to false and replaces the two filter lists below with new empty
     * ones.
     */
    public boolean shouldFilterContents = false;
    public ArrayList<String> filteredHashtags = new ArrayList<>();
    public ArrayList<String> filteredContentTypes = new ArrayList<>();
    /**
     * Static, but assigned in the private constructor. Anything that reads it, such as
     * searchHistoryListInit, depends on the singleton having been built first.
     */
    private static SharedPreferences preferences;

    /**
     * Rows of HashtagCategories in ascending "order", refilled by the first query in
     * reloadHashtags.
     */
    public ArrayList<ParseObject> hashtagCategories = new ArrayList<>();
    /**
     * Every Hashtag row that has a "category" pointer, refilled by the second query in
     * reloadHashtags.
     */
    public ArrayList<ParseObject> allHashtags= new ArrayList<>();

    /**
     * Built eagerly when the class loads, so Application.getContext() must already return a
     * context at that moment or the constructor fails.
     */
    private static CentralController ourInstance = new CentralController();

    /**
     * Always returns the eagerly built instance, with no lazy creation or locking.
     */
    public static CentralController getInstance() {
        return ourInstance;
    }




    /**
     * Starts at (0, 0) so the distance helpers never find it null. Until setCurrentUserLocation is
     * called, distances are measured from that point.
     */
    private LatLng currentUserLocation;


    /**
     * Order matters here. preferences must be set before searchHistoryListInit reads it, and
     * currentUser must be read before refreshUserInformations, whose queries filter on it.
     */
    private CentralController() {
        preferences = Application.getContext().
                getSharedPreferences("brirerio.com.peekeasy", Context.MODE_PRIVATE);

        Application.getContext().getResources();
        currentUserLocation = new LatLng(0, 0);

        // A user cached by the Parse SDK from an earlier session counts as logged in, with no
        // network check.
        currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            isLogged = true;
            refreshUserInformations();
        }
        // Hashtags load whether or not a user is signed in.
        reloadHashtags();

        searchHistoryListInit();

    }

    /**
     * No validation. Any LatLng is stored and later used by contentDistanceString and
     * userDistanceString.
     */
    public void setCurrentUserLocation(LatLng latLng) {
        currentUserLocation = latLng;
    }

    public LatLng getCurrentUserLocation() {
        return currentUserLocation;

    }

    /**
     * Returns the part of currentUser.toString() after the first "@". If there is no "@", indexOf
     * gives -1, so substring(0) returns the whole string. Throws NullPointerException when no user
     * is signed in.
     */
    public String getUserIDStr(){
       String user = currentUser.toString();
       return user.substring(user.indexOf("@")+1);


    }


    /**
     * Replaces searchHistoryList with a new list rather than clearing it, so references held to
     * the old list keep the old entries.
     */
    public void searchHistoryListInit(){
        String recentSearches = CentralController.preferences.getString("searchHistoryList", "");

        Log.d("ContentValues", "searchHistoryListInit: "+ recentSearches);

        // split() takes a regex, so "+" has to be escaped. Entries must never contain "+", because
        // it is also the separator written by updateRecentSearches. An empty stored value gives
        // no entry, not one empty entry.
        List<String> searchHistoryListTemp = recentSearches.isEmpty() ? new ArrayList<String>() : Arrays.asList(recentSearches.split("\\+"));

        Log.d("ContentValues", "searchHistoryListInit: "+ searchHistoryListTemp.size());


        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and
        // updateRecentSearches must clear and re-add entries.
        searchHistoryList = new ArrayList<>();
        searchHistoryList.addAll(searchHistoryListTemp);

    }

    /**
     * Runs two chained background queries. The category query must finish first because it finds
     * the id of the category with order 1, and the hashtag query's callback uses that id to fill
     * themesHashtags.
     */
    public  void reloadHashtags(){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("HashtagCategories");
        query.addAscendingOrder("order");

        // At most 1000 categories are requested, and the hashtag query below asks for at most
        // 10000 rows.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects != null) {
                        // Both lists are cleared in this first callback, but themesHashtags is
                        // only refilled when the second query succeeds. If that query fails,
                        // themesHashtags stays empty.
                        hashtagCategories.clear();
                        themesHashtags.clear();
                        // Stays "" when no category has order 1. No real objectId would then
                        // match, and themesHashtags stays empty.
                        String categoryID = "";
                        for (ParseObject object : objects) {
                            hashtagCategories.add(object);

                            // The loop keeps going after a match, so if several categories have
                            // order 1, the last one in the list wins.
                            if(object.getNumber("order").intValue() == 1)
                                categoryID = object.getObjectId();
                        }

                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Hashtag");
                        query.addAscendingOrder("order");

                        query.setLimit(10000);

                        // Including "category" fetches the pointed-to category with each hashtag,
                        // so getObjectId below works without another request.
                        query.include("category");

                        // Copied into a final local so the inner anonymous callback can capture
                        // it.
                        final String macroCategoryID = categoryID;

                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (e == null) {
                                    if (objects != null) {
                                        allHashtags.clear();
                                        for (ParseObject object : objects) {
                                            ParseObject category = object.getParseObject("category");

                                            // A hashtag without a category is left out of both
                                            // allHashtags and themesHashtags.
                                            if(category != null){
                                                if(category.getObjectId().equalsIgnoreCase(macroCategoryID))
                                                    themesHashtags.add(object);

                                                allHashtags.add(object);
                                            }
                                        }
                                    }
                                } else {
                                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
                                }
                            }
                        });
                    }
                } else {
                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
                }
            }
        });
    }
    /**
     * Starts five independent background loads. No ordering holds between their completions, and
     * each one updates only its own lists.
     */
    public void refreshUserInformations()
    {
        reloadUserContents();
        reloadUserLocations();
        reloadUserLikes();
        reloadUserFollows();
        reloadBlockedUsers();
    }

    /**
     * Returns the list at once, while it is still empty. The callback fills the same list object
     * later, so a caller only sees the rows after the query has finished. The query filters on
     * txType "inapp" only, not on the current user.
     */
    private List<ParseObject> getPurchasesCreditsFromParse()
    {
        final List<ParseObject> purchasesFromParseList = new ArrayList<ParseObject>();

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Transaction");
        query.whereEqualTo("txType", "inapp");

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    if (objects != null)
                    {
                        purchasesFromParseList.clear();
                        purchasesFromParseList.addAll(objects);
                    }
                } else {
                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
                    Log.e("CreditsFromParse", Application.getContext().getString(R.string.errore_connessione));
                }
            }
        });

        return purchasesFromParseList;
    }
    /**
     * Fires two queries in parallel: the user's own Contents rows, sorted by type, and the content
     * the user has reposted. Each one replaces its lists only on success.
     */
    public void reloadUserContents()
    {

        if (currentUser == null) return;

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Contents");
        query.addDescendingOrder("createdAt");
        query.whereEqualTo("publisher", currentUser);

        query.include("publisher");
        query.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    if(objects != null) {
                        // Only these five lists are cleared. userReposts is managed by the second
                        // query below.
                        userProducts.clear();
                        userEvents.clear();
                        userArticles.clear();
                        userPlaces.clear();
                        userCoupons.clear();

                        for (ParseObject object : objects) {
                            String type = object.getString("type");

                            if (type != null) {
                                // Matching ignores case. A row with any other type, or with no
                                // type, is not added to any list.
                                if (type.equalsIgnoreCase("events"))
                                    userEvents.add(object);
                                else if (type.equalsIgnoreCase("products"))
                                    userProducts.add(object);
                                else if (type.equalsIgnoreCase("articles"))
                                    userArticles.add(object);
                                else if (type.equalsIgnoreCase("coupons"))
                                    userCoupons.add(object);
                                else if (type.equalsIgnoreCase("places"))
                                    userPlaces.add(object);
                            }
                        }
                    }
                } else {
                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
                }
            }
        });

        // Repost rows that point to a user (userContent) instead of content are excluded by
        // whereExists("content"). Including "content.publisher" also fetches each content's
        // publisher.
        ParseQuery<ParseObject> repostQuery = ParseQuery.getQuery("Repost");
        repostQuery.addDescendingOrder("createdAt");
        repostQuery.whereEqualTo("user", currentUser);
        repostQuery.whereExists("content");
        repostQuery.include("content");
        repostQuery.include("content.publisher");
        repostQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects != null) {
                        userReposts.clear();
                        for (ParseObject object : objects) {
                            // The list keeps the newest first, because the query sorts by
                            // createdAt in descending order.
                            ParseObject content = object.getParseObject("content");
                            if (content != null)
                                userReposts.add(content);
                        }
                    }
                }else
                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
            }
        });
    }

    /**
     * The null checks recreate the lists if something else has set them to null. The callback then
     * refills both lists in place.
     */
    public  void reloadUserLocations()
    {
        if(currentUser == null) return;
        if(userLocations == null) userLocations = new ArrayList<>();
        if(allLocationsHashtags == null) allLocationsHashtags = new ArrayList<>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Locations");
        // Matches the plain objectId string in "userId", not a pointer to the user as the other
        // queries use.
        query.whereEqualTo("userId", currentUser.getObjectId());
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects != null) {

                        userLocations.clear();
                        userLocations.addAll(objects);
                        allLocationsHashtags.clear();
                        for (ParseObject object : userLocations) {
                            // A Locations row without a "hashtags" array adds none. Hashtags
                            // shared by several locations appear once per location.
                            JSONArray hashtags = object.getJSONArray("hashtags");

                            // A bad element logs and is skipped, and the loop goes on with the
                            // next index.
                            for(int i = 0; hashtags != null && i < hashtags.length(); i++){
                                try {
                                    String hashtag = hashtags.getString(i);
                                    allLocationsHashtags.add(hashtag);
                                }
                                catch (JSONException jEx) {
                                    Log.e(Application.getContext().getClass().getSimpleName()+ " - Hashtags", jEx.getMessage());
                                    jEx.printStackTrace();
                                }
                            }
                        }
                    }
                } else
                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
            }
        });

    }

    /**
     * Unlike the follow and block reloads, both lists are cleared before the query starts. They
     * stay empty until the callback adds rows, and stay empty if the query fails.
     */
    public  void reloadUserLikes(){
        if(currentUser == null) return;

        if(userLikesContent == null) userLikesContent = new ArrayList<>();
        else userLikesContent.clear();

        if(userLikesUsers == null) userLikesUsers = new ArrayList<>();
        else userLikesUsers.clear();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Like");
        query.whereEqualTo("user", currentUser);
        query.include("content");
        query.include("userContent");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects != null) {
                        for (ParseObject object : objects) {
                            // A Like row with both pointers counts only as a content like. A row
                            // with neither pointer is ignored.
                            if(object.get("content") != null) {
                                ParseObject contentObject = (ParseObject) object.get("content");
                                userLikesContent.add(contentObject);
                            }
                            else if(object.get("userContent") != null) {
                                ParseUser userObject = (ParseUser) object.get("userContent");
                                userLikesUsers.add(userObject);
                            }
                        }
                    }
                } else
                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
            }
        });
    }

    /**
     * The list is cleared and refilled only inside a successful callback, so a failed query leaves
     * the previous entries in place.
     */
    public  void reloadUserFollows()
    {
        if(currentUser == null) return;

        if(userFollowedUsers == null) userFollowedUsers = new ArrayList<>();

        ParseQuery query = ParseQuery.getQuery("Follow");
        query.whereEqualTo("follower", currentUser);

        query.include("user");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects != null) {
                        userFollowedUsers.clear();
                        for (ParseObject object : objects) {
                            // If a Follow row has no "user", a null is added.
                            // arraylistContainsUser and getUserIndex skip null entries.
                            ParseUser user = (ParseUser) object.get("user");
                            userFollowedUsers.add(user);
                        }
                    }
                } else
                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
            }
        });

    }

    /**
     * Same pattern as reloadUserFollows, but it reads LockedUsers rows owned by the current user
     * and collects their "lockedUser" pointers.
     */
    public void reloadBlockedUsers()
    {
        if(currentUser == null) return;

        if(userBlockedUsers == null) userBlockedUsers = new ArrayList<>();

        ParseQuery query = ParseQuery.getQuery("LockedUsers");
        query.whereEqualTo("user", currentUser);
        query.include("lockedUser");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects != null) {
                        userBlockedUsers.clear();
                        for (ParseObject object : objects) {
                            ParseUser user = (ParseUser)object.get("lockedUser");
                            userBlockedUsers.add(user);
                        }
                    }
                } else
                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
            }
        });

    }

    /**
     * Runs one _User query per input user by objectId. Results are appended to listToAdd in
     * whatever order the queries finish, not in the order of listIn, and listToAdd is not cleared
     * first.
     */
    private void getUsersData(ArrayList<ParseUser> listIn, final ArrayList<ParseUser> listToAdd)
    {
        for (final ParseUser tempUser : listIn) {
            ParseQuery query = ParseQuery.getQuery("_User");
            query.whereEqualTo("objectId", tempUser.getObjectId());
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        if(objects != null) {
                            // Errors are silently ignored, so a failed lookup just leaves that
                            // user out.
                            for (ParseObject user : objects)
                                listToAdd.add((ParseUser) user);
                        }
                    }
                }
            });
        }
    }
    /**
     * Checks only the local cache, matching by objectId and ignoring case. The result depends on
     * reloadBlockedUsers having finished.
     */
    public boolean isUserBlocked(ParseUser pickedUser)
    {
        return arraylistContainsUser(pickedUser, userBlockedUsers);
    }

    public boolean isUserLiked(ParseUser pickedUser)
    {
        return arraylistContainsUser(pickedUser, userLikesUsers);
    }

    /**
     * Acts as a toggle: an already blocked user is unblocked, and any other user is blocked.
     */
    public void blockUser(ParseUser pickedUser)
    {
        if(arraylistContainsUser(pickedUser,userBlockedUsers))
        {
            unlockUser(pickedUser);
        }
        else
        {
            ParseObject lockedUser = new ParseObject("LockedUsers");
            lockedUser.put("user", currentUser);
            lockedUser.put("lockedUser", pickedUser);
            lockedUser.saveInBackground();

            // The local list is updated at once, without waiting for the save, so isUserBlocked is
            // true right away.
            userBlockedUsers.add(pickedUser);
        }
    }

    /**
     * Expects pickedUser to be in userBlockedUsers. If not, getUserIndex returns -1 and remove(-1)
     * throws IndexOutOfBoundsException. The local entry is removed before the server rows are
     * looked up, and put back if they can't be deleted.
     */
    public void unlockUser(ParseUser pickedUser)
    {
        // unlockUser's precondition holds when it is called from blockUser, which checks the list
        // first. Direct callers must check too.
        int index = getUserIndex(pickedUser,userBlockedUsers);
        userBlockedUsers.remove(index);   //rimuovere da array

        //rimuovere parse object registrazione lock
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LockedUsers");
        query.whereEqualTo("user", currentUser);
        query.whereEqualTo("lockedUser", pickedUser);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects != null) {
                        try {

                            // This is a blocking delete, run inside the background callback. An
                            // empty result list deletes nothing and leaves the local removal in
                            // place.
                            ParseObject.deleteAll(objects);
                        } catch (ParseException e1) {
                            Log.e(Application.getContext().getClass().getSimpleName(), e1.getMessage());
                            e1.printStackTrace();
                            // The block stays on the server, so it stays here too.
                            userBlockedUsers.add(pickedUser);
                            showErrorToast(Application.getContext(), Application.getContext().getString(R.string.errore_connessione));
                        }
                    }
                } else {
                    Log.d(Application.getContext().getClass().getSimpleName(), "blockUser() *** No Parse Object found");
                    userBlockedUsers.add(pickedUser);
                    showErrorToast(Application.getContext(), Application.getContext().getString(R.string.errore_connessione));
                }
            }
        });


    }

    /**
     * signalUser and signalContent both create a BadContent row owned by the current user. They
     * differ only in which pointer is set, "signaledUser" or "signaledContent". Nothing is cached
     * locally, and no duplicate check is made.
     */
    public void signalUser(ParseUser signaledUser) {
        ParseObject badUser = new ParseObject("BadContent");
        badUser.put("user", currentUser);
        badUser.put("signaledUser", signaledUser);
        badUser.saveInBackground();
    }

    public void signalContent(ParseObject signaledContent) {
        ParseObject badContent = new ParseObject("BadContent");
        badContent.put("user", currentUser);
        badContent.put("signaledContent", signaledContent);
        badContent.saveInBackground();
    }

    /**
     * Creates at most one user repost per day. A new Repost row is saved only when the current
     * user has none pointing to this user with createdAt inside the last 24 hours.
     */
    public void repostUser(final ParseUser user) {
        final Calendar cal = Calendar.getInstance();
        // DATE minus one keeps the time of day. Called at 10:00, the window starts at 10:00 the
        // day before, so a repost made then at 11:00 blocks a new one, and one made at 09:00 does
        // not.
        cal.add(Calendar.DATE, -1);


        ParseQuery<ParseObject> repostQuery = ParseQuery.getQuery("Repost");

        repostQuery.whereEqualTo("user", currentUser);
        repostQuery.whereEqualTo("userContent", user);
        repostQuery.whereGreaterThanOrEqualTo("createdAt", cal.getTime());

        repostQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects != null) {
                        // Nothing is added to userReposts here, because that list holds only
                        // reposted content.
                        if(objects.size()== 0) {
                            ParseObject repost = new ParseObject("Repost");
                            repost.put("user", currentUser);
                            repost.put("userContent", user);
                            repost.saveInBackground();
                        }
                    }
                } else
                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
            }
        });
    }

    /**
     * Unlike repostUser, there is no duplicate or time check. Each call saves a new Repost row and
     * adds the content to userReposts again.
     */
    public void repostContent(ParseObject content) {
        ParseObject repost = new ParseObject("Repost");
        repost.put("user", currentUser);
        repost.put("content", content);
        repost.saveInBackground();

        // Bumps the content's own "repost" counter. This second save runs on its own, separate
        // from the Repost row save above.
        content.increment("repost");
        content.saveInBackground();

        userReposts.add(content);
    }

    /**
     * Acts as a toggle on userLikesUsers, the same way blockUser does, but it does the delete
     * inline.
     */
    public void likeUser(final ParseUser pickedUser)
    {
        //se è due volte il piu fatto allora cancella
        if(arraylistContainsUser(pickedUser,userLikesUsers))
        {
            // The membership check above ignores case while getUserIndex compares exactly, so the
            // two agree only when the stored ids match exactly.
            int index = getUserIndex(pickedUser,userLikesUsers);
            userLikesUsers.remove(index);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Like");
            query.whereEqualTo("user", currentUser);
            query.whereEqualTo("userContent", pickedUser);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        if (objects != null) {
                            try {
                                // If the lookup or the delete fails, this only logs. The local
                                // removal is not undone, unlike in unfollowUser and unlockUser.
                                ParseObject.deleteAll(objects);
                            } catch (ParseException e1) {
                                Log.e(Application.getContext().getClass().getSimpleName(), e1.getMessage());
                                e1.printStackTrace();
                            }
                        }
                    } else {
                        Log.d(Application.getContext().getClass().getSimpleName(), "likeUser() *** No Parse Object found");
                    }
                }
            });
        }
        else
        {
            // The local add happens right after starting the save, so isUserLiked turns true
            // before the server has the row.
            ParseObject like = new ParseObject("Like");
            like.put("user", currentUser);
            like.put("userContent", pickedUser);
            like.saveInBackground();
            userLikesUsers.add(pickedUser);
        }
    }

    /**
     * Acts as a toggle on userLikesContent. Both arraylistContains and the index search below
     * match objectIds ignoring case.
     */
    public void likeContent(final ParseObject content) {
        if(arraylistContains(content, userLikesContent))
        {
            int index = -1;
            // The loop does not stop at a match, so the last matching position is removed. Any
            // earlier duplicates stay.
            for(int i = 0; i < userLikesContent.size(); i++) {
                if (userLikesContent.get(i).getObjectId().equalsIgnoreCase(content.getObjectId()))
                    index = i;
            }

            // The guard makes this safe even if the list changed since the contains check.
            if(index != -1)
                userLikesContent.remove(index);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Like");
            query.whereEqualTo("user", currentUser);
            query.whereEqualTo("content", content);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        if (objects != null) {
                            try {
                                ParseObject.deleteAll(objects);
                            } catch (ParseException e1) {
                                Log.e(Application.getContext().getClass().getSimpleName(), e1.getMessage());
                                e1.printStackTrace();
                            }
                        }
                    } else {
                        Log.d(Application.getContext().getClass().getSimpleName(), "likeContent() *** No Parse Object found");
                    }
                }
            });
        }
        else
        {
            // The content is added locally before the save starts. A failed save is not rolled
            // back.
            userLikesContent.add(content);
            ParseObject like = new ParseObject("Like");
            like.put("user", currentUser);
            like.put("content", content);
            like.saveInBackground();
        }
    }

    /**
     * Compares objectIds ignoring case and stops at the first match. content's id is read on each
     * pass, so content needs an objectId whenever the list is non-empty.
     */
    public boolean arraylistContains(ParseObject content, ArrayList<ParseObject> list)
    {
        boolean result = false;

        for(ParseObject tempContent : list) {
            if(content.getObjectId().equalsIgnoreCase( tempContent.getObjectId() )) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Like arraylistContains, but it skips null entries, which the follow and block reloads can
     * add.
     */
    public boolean arraylistContainsUser(ParseUser user, ArrayList<ParseUser> list)
    {
        boolean result = false;

        for(ParseObject listedUser : list) {
            // The null check is on the listed entry only. user itself must be non-null and have an
            // objectId.
            if(listedUser != null && user.getObjectId().equalsIgnoreCase( listedUser.getObjectId() )) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the first exact (case-sensitive) id match, or -1 when the user is absent. Logs every
     * comparison. Null entries are skipped, as in arraylistContainsUser.
     */
    private int getUserIndex(ParseUser user, ArrayList<ParseUser> list)
    {
        int result = -1;

        for(int i = 0; i < list.size(); i++) {
            if (list.get(i) == null) continue;
            Log.d("UseID",user.getObjectId()+" - "+list.get(i).getObjectId());
            if(user.getObjectId().equals(list.get(i).getObjectId())) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Acts as a toggle: following an already followed user unfollows them. The add happens before
     * the save finishes.
     */
    public void followUser(final ParseUser pickedUser)
    {
        //se è due volte il piu fatto allora cancella
        if(arraylistContainsUser(pickedUser,userFollowedUsers))
        {
            unfollowUser(pickedUser);
        }
        else
        {
            ParseObject follow = new ParseObject("Follow");
            follow.put("follower", currentUser);
            follow.put("user", pickedUser);
            follow.saveInBackground();
            userFollowedUsers.add(pickedUser);
        }
    }

    /**
     * Same precondition as unlockUser: pickedUser must be in userFollowedUsers, or remove(-1)
     * throws. As there, the entry is put back if the server rows can't be deleted.
     */
    public void unfollowUser(final ParseUser pickedUser)
    {
        int index = getUserIndex(pickedUser,userFollowedUsers);
        userFollowedUsers.remove(index);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Follow");
        query.whereEqualTo("follower", currentUser);
        query.whereEqualTo("user", pickedUser);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects != null) {
                        try {
                            ParseObject.deleteAll(objects);
                        } catch (ParseException e1) {
                            Log.e(Application.getContext().getClass().getSimpleName(), e1.getMessage());
                            e1.printStackTrace();
                            // The follow stays on the server, so it stays here too.
                            userFollowedUsers.add(pickedUser);
                            showErrorToast(Application.getContext(), Application.getContext().getString(R.string.errore_connessione));
                        }
                    }
                } else {
                    Log.d(Application.getContext().getClass().getSimpleName(), "followUser() *** No Parse Object found");
                    userFollowedUsers.add(pickedUser);
                    showErrorToast(Application.getContext(), Application.getContext().getString(R.string.errore_connessione));
                }
            }
        });
    }

    /**
     * Assigns new lists instead of clearing the old ones, so any screen still holding the old
     * filter lists keeps their contents.
     */
    public void resetFilters() {
        shouldFilterContents = false;
        filteredHashtags = new ArrayList<>();
        filteredLocation = null;
        filteredContentTypes = new ArrayList<>();
    }

    /**
     * Only new entries change anything. A repeat search (matched ignoring case) is neither moved
     * to the front nor saved again.
     */
    public void updateRecentSearches(String searchText, String searchType) {
        // Stored as "type|text", for example the text "pizza" searched among "contents" gives
        // "contents|pizza".
        String recentItem = searchType+"|"+searchText;

        int index = searchHistoryIsPresent(recentItem);

        // A new item is put at the front by building a fresh list and copying it back into the
        // same searchHistoryList object. The list has no size limit.
        if(index == -1){
            ArrayList<String> tempHashtags = new ArrayList<>();
            tempHashtags.add(recentItem);
            tempHashtags.addAll(searchHistoryList);

            searchHistoryList.clear();
            searchHistoryList.addAll(tempHashtags);

            final SharedPreferences.Editor editor = preferences.edit();
            // Joined with "+", the separator searchHistoryListInit splits on. For ["users|b",
            // "contents|a"] the stored value is "users|b+contents|a".
            editor.putString("searchHistoryList", TextUtils.join("+", searchHistoryList));
            // commit() writes synchronously on the calling thread, and it runs once per new
            // search.
            editor.commit();        }
    }

    /**
     * Each selected hashtag that is new is put at the front, so selecting [x, y] when both are new
     * gives [y, x, ...older]. Preferences are written once per new hashtag. selectedHashtags is
     * emptied afterwards, even for entries that were skipped.
     */
    public void updateRecentHashtags() {
        for (String hashtag : selectedHashtags){
            // Duplicates are found ignoring case, so "Food" is skipped when "food" is already
            // listed.
            int index = hashtagIsPresent(hashtag);
            if(index != -1)
                continue;


            ArrayList<String> tempHashtags = new ArrayList<>();
            tempHashtags.add(hashtag);
            tempHashtags.addAll(recentHashtagsList);

            recentHashtagsList.clear();
            recentHashtagsList.addAll(tempHashtags);

            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString("recentHashtagsList", TextUtils.join("+", recentHashtagsList));
            editor.commit();
        }
        selectedHashtags.clear();
    }

    /**
     * Returns the last matching index, or -1. Callers only test it against -1.
     */
    private int hashtagIsPresent(String hashtag) {
        int index = - 1;
        for (int i = 0; i <  recentHashtagsList.size(); i++){
            String tempHashtag = recentHashtagsList.get(i);
            if(tempHashtag.equalsIgnoreCase(hashtag))
                index = i;
        }
        return index;
    }

    /**
     * Same scan as hashtagIsPresent, over searchHistoryList. It compares the whole "type|text"
     * string, ignoring case.
     */
    private int searchHistoryIsPresent(String recentItem) {
        int index = - 1;
        for (int i = 0; i <  searchHistoryList.size(); i++){
            String tempItem = searchHistoryList.get(i);
            if(tempItem.equalsIgnoreCase(recentItem))
                index = i;
        }
        return index;
    }

    /**
     * Sends the three values to the "incrementUserKey" cloud function in the background. No
     * callback is passed, so the result and any error are dropped.
     */
    public  void incrementUserKey(String userID, String key, int incrementValue)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userID);
        params.put("key", key);
        params.put("value",incrementValue);

        // Nothing here checks key or userID. What gets incremented depends entirely on the server
        // function.
        ParseCloud.callFunctionInBackground("incrementUserKey", params);
    }


    /**
     * A null message, an empty one, or the literal text "null" in any case falls back to the
     * string resource verificato_errore_connessione. The toast is long and centred.
     */
    public static void showSuccessToast(Context context,String message)
    {

        String finalMessage = "";
        // The fallback text comes from the application context, while the toast itself uses the
        // context that was passed in.
        if(message == null || message.equalsIgnoreCase("") || message.equalsIgnoreCase("null") )
            finalMessage = Application.getContext().getResources().getString(R.string.verificato_errore_connessione);
        else
            finalMessage = message;
        Toast ourToast = Toast.makeText(context, finalMessage, Toast.LENGTH_LONG);
        ourToast.setGravity(Gravity.CENTER, 0, 0);
        ourToast.show();

    }

    /**
     * Built the same way as showSuccessToast, with the same fallback text, gravity and duration.
     */
    public static void showErrorToast(Context context,String message)
    {
        String finalMessage = "";
        if(message == null || message.equalsIgnoreCase("") || message.equalsIgnoreCase("null") )
            finalMessage = Application.getContext().getResources().getString(R.string.verificato_errore_connessione);
        else
            finalMessage = message;
        Toast ourToast = Toast.makeText(context, finalMessage, Toast.LENGTH_LONG);
        ourToast.setGravity(Gravity.CENTER, 0, 0);
        ourToast.show();
    }

    /**
     * Pattern day/month/two-digit year, with two digits for each part. A new instance is made on
     * each call, so callers never share one SimpleDateFormat, which is not thread-safe.
     */
    public static SimpleDateFormat getDateFormat()
    {
        return new SimpleDateFormat("dd/MM/yy");

    }


    /**
     * Always false, whatever the state.
     */
    public boolean shouldPresentWelcomeView(){
        return false;
    }

    /**
     * Resets only these fields. Likes, follows, blocks, articles, coupons, places, the hashtag
     * lists and search history keep their contents until they are next reloaded or overwritten.
     */
    public void logout(){
        isLogged = false;
        currentUser = null;
        currentParseLocation = null;
        userProducts.clear();
        userEvents.clear();
        intentContentObject = null;
        intentContentUser = null;
        selectedHashtags.clear();
        userLocations.clear();

        userReposts.clear();
    }



    public void saveUserData(){

    }

    /**
     * min is inclusive and max is exclusive: min 3 and max 7 call nextInt(4), giving 0 to 3, so
     * the result is 3 to 6. max must be greater than min, or nextInt throws
     * IllegalArgumentException.
     */
    public static int randomNumberBetween(int min, int max){
        Random rand = new Random();
        return rand.nextInt(max-min)+min;
    }


    /**
     * Returns the MD5 digest as lowercase hex, two characters per byte, so 32 characters for the
     * 16-byte digest. Returns null if the algorithm is unavailable.
     */
    public static String newMD5(String text) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            // getBytes() with no argument uses the platform default charset, so the same text
            // hashes the same only when that charset is the same.
            byte[] array = md.digest(text.getBytes());

            int stringMax = array.length * 2;

            StringBuilder hexString = new StringBuilder(stringMax);

            // The masks work on the signed byte after it is widened to int. For the byte 0xAB
            // (-85), (0xFFFFFFAB & 0xF0) >> 4 is 10, giving 'a', and & 0x0F is 11, giving 'b'.
            // Each byte therefore always yields exactly two digits, including a leading zero.
            for (byte b : array)
                hexString.append(Character.forDigit((b & 0xF0) >> 4, 16)).append(Character.forDigit((b & 0x0F), 16));

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Copies the list in iteration order. Auto-unboxing throws NullPointerException on a null
     * element, and an empty list gives an empty array.
     */
    public static  boolean[] toPrimitiveArray(final List<Boolean> booleanList) {
        final boolean[] primitives = new boolean[booleanList.size()];
        int index = 0;
        for (Boolean object : booleanList) {
            primitives[index++] = object;
        }
        return primitives;
    }


    /**
     * "abc" gives "ab". An empty string throws StringIndexOutOfBoundsException, because the end
     * index would be -1.
     */
    public static String removeLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }
    /**
     * Builds a dialog with no title, a transparent background and the progress_spinner layout as
     * its content. It is returned without being shown, so the caller must call show() and later
     * dismiss().
     */
    public static Dialog LoadingSpinner(Context ctx)
    {
        Dialog alertDialog = new Dialog(ctx, android.R.style.Theme_Black);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View loadingSpinner = inflater.inflate(R.layout.progress_spinner, null);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This must come after requestWindowFeature, which Dialog accepts only before content is
        // set. The transparent background lets the spinner float over the screen.
        alertDialog.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
        alertDialog.setContentView(loadingSpinner);

        return alertDialog;
    }
    /**
     * Same as the overload above, but always built on the application context instead of a
     * caller-supplied one.
     */
    public static Dialog LoadingSpinner()
    {
        Context ctx = Application.getContext();
        Dialog alertDialog = new Dialog(ctx, android.R.style.Theme_Black);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View loadingSpinner = inflater.inflate(R.layout.progress_spinner, null);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
        alertDialog.setContentView(loadingSpinner);

        return alertDialog;
    }

    /**
     * Joins the entries as "#tag" separated by spaces. Empty entries, and entries whose read
     * throws JSONException, are skipped: ["a", "", "b"] gives "#a #b". No array gives "".
     */
    public static String hashtagString(JSONArray jsonArray){

        String hashtagString = "";
        // The null check sits in the loop condition, so a null array skips the loop and returns
        // "".
        for(int i = 0; jsonArray != null && i < jsonArray.length(); i++ ) {
            String hashtag = "";
            try {
                hashtag = jsonArray.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An element whose getString throws keeps the initial "", so it is skipped here as
            // well.
            if (hashtag.equalsIgnoreCase(""))
                continue;
            hashtagString += "#" + hashtag;

            // The space depends on the index, not on whether a later entry is written. A skipped
            // last entry therefore leaves a trailing space: ["a", ""] gives "#a ".
            if (i < jsonArray.length() - 1)
                hashtagString += " ";
        }


        return hashtagString;
    }


    /**
     * Builds "cityName (distanceKm)" for an object with a "location" geopoint. A null object or a
     * missing location gives "". The distance is measured from the singleton's
     * currentUserLocation.
     */
    public static String contentDistanceString(ParseObject object)
    {
        String distanceString = "";
        if( object != null)
        {
            ParseGeoPoint location = object.getParseGeoPoint("location");

            if(location != null)
            {
                // Without a cityName, only the distance part appears, for example "(3.2Km)".
                if( object.getString("cityName") != null ) {
                    distanceString += object.getString("cityName");
                    distanceString += " ";
                }

                Log.d(Application.getContext().getClass().getSimpleName(), "====> currentUserLocation: " + getInstance().currentUserLocation.latitude + ", " + getInstance().currentUserLocation.longitude);

                // Uses the (0, 0) default if no location has been set, which gives large
                // distances.
                double distance = location.distanceInKilometersTo(new ParseGeoPoint(getInstance().currentUserLocation.latitude, getInstance().currentUserLocation.longitude ) );

                // A distance of exactly 0 (the same point) prints no distance part. With a city
                // name, only "name " with a trailing space is returned.
                if( distance > 0 ) {
                    distanceString += "(";
                    // Rounded to one decimal place in the default locale: cityName "Centro" at
                    // 12.34 km gives "Centro (12.3Km)". Some locales print a comma as the
                    // separator.
                    distanceString += String.format("%.1f", distance);
                    distanceString += "Km";
                    distanceString += ")";
                }
            }
        }


        return distanceString;

    }
    /**
     * Same format as contentDistanceString, but it takes the place name from the "city" field and
     * logs the object's name and location.
     */
    public static String userDistanceString(ParseObject object)
    {
        String distanceString = "";
        if( object != null)
        {
            ParseGeoPoint location = object.getParseGeoPoint("location");

            if(location != null)
            {
                // This try only guards the logging of "name", so a failure there cannot stop the
                // distance text from being built.
                try {
                    Log.e("location 1 :",object.getString("name"));
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

                Log.e("location test :",location.toString());

                if( object.getString("city") != null ) {
                    distanceString += object.getString("city");
                    distanceString += " ";
                }

                // Measured from the shared currentUserLocation, with the same zero-distance and
                // rounding rules as contentDistanceString.
                double distance = location.distanceInKilometersTo(new ParseGeoPoint(getInstance().currentUserLocation.latitude, getInstance().currentUserLocation.longitude ) );

                if( distance > 0 ) {
                    distanceString += "(";
                    distanceString += String.format("%.1f", distance);
                    distanceString += "Km";
                    distanceString += ")";
                }
            }else
                Log.e("location test :","null");
        }


        return distanceString;

    }
    /**
     * Resolves a drawable by its resource name, without an extension, in this app's package.
     */
    public static Drawable getDrawable(String name)
    {
        Context ctx = Application.getContext();


        Log.d("ContentValues", "getDrawable: "+name);

        // getIdentifier returns 0 when no drawable has that name.
        int resourceId = ctx.getResources().getIdentifier(name, "drawable", Application.getContext().getPackageName() );

        // Resources.getDrawable throws Resources.NotFoundException for id 0, so an unknown name
        // fails here instead of returning null.
        return ctx.getResources().getDrawable(resourceId);

    }
}
