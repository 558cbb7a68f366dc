/*
 * Lists Parse Contents posts, newest first, near a place chosen in the menu or in
 * CentralController's filters. Only posts whose publisher is not blocked and whose entity flag
 * matches entititesPosts are kept. reload runs on resume, on swipe, on a click reported by the
 * adapter through ClickListener, and on a local "internalEventInFollow" broadcast whose message is
 * "infollowChanged" or "reloadContents". The query's constraints come from shared
 * CentralController state. A tapped Contents row is stored in CentralController before its details
 * screen opens.
 */
package brirerio.com.peekeasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LocationContentFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, ClickListener {

    Context context;
    private ContentsAdapter contentsAdapter;
    private ArrayList<ParseObject> contentsArray;
    private ListView contentListView;
    private TextView noContentsLabel;
    /**
     * Place whose geo point, range and hashtags narrow the query, unless a filtered location
     * overrides it; null means no distance limit.
     */
    public ParseObject locationObject;
    private SwipeRefreshLayout swipeLayout;
    /**
     * True keeps posts from entity publishers, false keeps posts from all other publishers.
     */
    public boolean entititesPosts = true;
    private ProgressBar progress;

    public void setLocation(ParseObject object) {
        locationObject = object;
    }

    /**
     * Listens only between registration in onCreateView and removal in onDestroyView.
     */
    private BroadcastReceiver localNotificationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            if(message.equalsIgnoreCase("infollowChanged") || message.equalsIgnoreCase("reloadContents"))
                reload();

            Log.d("receiver", "Got message: " + message);
        }
    };



    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_location_content, container, false);

        // Host activity, used to register the receiver and later to unregister it from the same
        // LocalBroadcastManager.
        context = getActivity();
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(localNotificationsReceiver,
                        new IntentFilter("internalEventInFollow"));

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.colorGreenDark);
        contentListView = (ListView) rootView.findViewById(R.id.contentsListView);
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("ContentValues", "onItemClick: " + i);
                ParseObject obj = contentsArray.get(i);

                // User rows fall through with no action.
                if(obj.getClassName().equalsIgnoreCase("_User")) {

                } else {
                    if(obj.getClassName().equalsIgnoreCase("Contents")) {
                        CentralController.getInstance().intentContentObject = obj;
                        Intent detailsIntent = new Intent(context, ContentDetailsActivity.class);
                        startActivity(detailsIntent);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the super call, pairing the registration made in onCreateView.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localNotificationsReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also covers the first display, since onResume follows view creation.
        reload();
    }

    @Override
    public void onRefresh() {
        reload();
    }

    public void reload() {
        if(contentsArray == null)
            contentsArray = new ArrayList<>();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Contents");
        // Fetches each post's publisher with it so the callback can read isEntity and check
        // blocking without another query.
        query.include("publisher");
        // createdAt is the main order; priority only orders posts created at the same moment.
        query.addDescendingOrder("createdAt");
        query.addDescendingOrder("priority");
        // A location chosen in the filters takes the place of the menu's one.
        ParseObject locationObject = CentralController.getInstance().shouldFilterContents && CentralController.getInstance().filteredLocation != null ? CentralController.getInstance().filteredLocation : this.locationObject;
        if(locationObject != null) {
            // range is stored in meters: 2500 becomes a 2.5 km radius around the location's geo
            // point.
            double kilometers = locationObject.getNumber("range").doubleValue() / 1000;
            query.whereWithinKilometers("location", locationObject.getParseGeoPoint("location"), kilometers);

            if(CentralController.getInstance().inFollowActivated) {
                // With following on, the query is limited to this location's own hashtags.
                JSONArray array = locationObject.getJSONArray("hashtags");
                ArrayList<String> hashTagsList = new ArrayList<>();
                if(array != null) {
                    for(int i = 0; i < array.length(); i++)
                    {
                        try {
                            hashTagsList.add(array.getString(i));
                        } catch (JSONException e) {
                            Log.e(getContext().getClass().getSimpleName(), e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

                // When the location has no hashtags array, an empty list is passed.
                query.whereContainedIn("hashtags", hashTagsList);
            }
        } else {
            if(CentralController.getInstance().inFollowActivated) {
                // With no location, following narrows posts by the hashtag list CentralController
                // keeps for all locations.
                query.whereContainedIn("hashtags", CentralController.getInstance().allLocationsHashtags);
            }
        }

        if(CentralController.getInstance().shouldFilterContents) {
            // Each filter list is applied only when non-empty; an empty list adds no constraint.
            if(CentralController.getInstance().filteredContentTypes.size() > 0) {
                query.whereContainedIn("type", CentralController.getInstance().filteredContentTypes);
            }

            if(CentralController.getInstance().filteredHashtags.size() > 0) {
                query.whereContainedIn("hashtags", CentralController.getInstance().filteredHashtags);
            }
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects != null) {
                        contentsArray.clear();
                        // Example: with entititesPosts true, a post from an unblocked publisher
                        // whose isEntity is false or absent (getBoolean reads a missing key as
                        // false) is dropped. Posts with no publisher are always dropped.
                        for(ParseObject object : objects) {
                            ParseUser pubisher = object.getParseUser("publisher");
                            if(pubisher != null) {
                                boolean isEntit = pubisher.getBoolean("isEntity");
                                if(!CentralController.getInstance().isUserBlocked(pubisher) && (entititesPosts == isEntit))
                                {
                                    contentsArray.add(object);
                                }
                            }
                        }

                        swipeLayout.setRefreshing(false);
                        // A new adapter is built on every load, with this fragment as its click
                        // listener so adapter clicks reach onClick.
                        contentsAdapter = new ContentsAdapter(context, contentsArray, false ,0);
                        contentsAdapter.clickListener = LocationContentFragment.this;
                        contentListView.setAdapter(contentsAdapter);
                    }
                } else {
                    swipeLayout.setRefreshing(false);
                    CentralController.showErrorToast(context, context.getString(R.string.errore_connessione));
                }
            }
        });
    }

    @Override
    public void onClick(Boolean inFollowOn) {

        swipeLayout.setRefreshing(true);
        reload();
    }
}
