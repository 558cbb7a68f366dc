/*
 * Shows the current user's saved Parse Locations, each row with picture, name, radius in km and
 * hashtags. A tap opens the location for editing; a long press deletes it after confirmation.
 * reload queries by the current user's objectId in the background. After each successful load or
 * delete it asks CentralController to reload user locations, so shared state follows this list.
 * contentsArray is the one list behind the adapter, the click handlers and the delete callback,
 * and row positions index it directly.
 */
package brirerio.com.peekeasy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set from the host activity through a MainActivity cast, so hosting this fragment in any
     * other activity throws ClassCastException.
     */
    Context context;
    private LocationsAdapter contentsAdapter;
    private ArrayList<ParseObject> contentsArray;
    private ListView contentListView;
    private TextView noContentsLabel;
    private SwipeRefreshLayout swipeLayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_locations, container, false);
        context = (MainActivity)getActivity();

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.colorGreenDark);
        contentListView = (ListView) rootView.findViewById(R.id.contentsListView);
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("ContentValues", "onItemClick: " + i);
                ParseObject obj = contentsArray.get(i);
                // The chosen location reaches the edit screen through CentralController, set
                // before the activity starts.
                CentralController.getInstance().intentContentObject = obj;
                Intent detailsIntent = new Intent(context, AddModifyLocationPlaceActivity.class);
                detailsIntent.putExtra("shouldShowNotifications", true);
                startActivity(detailsIntent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        contentListView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(
                            AdapterView<?> arg0, View v, int pos, long arg3) {
                        // Only the positive button deletes; the negative one just closes the
                        // dialog.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setMessage("Sei sicuro di voler cancellare la location?");
                        dialog.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the position captured from the long-pressed row when the
                                // dialog was built.
                                ParseObject objectToDelete = contentsArray.get(pos);
                                // deleteAllInBackground hands a refused delete on to the callback;
                                // this library's deleteInBackground does not.
                                ParseObject.deleteAllInBackground(Collections.singletonList(objectToDelete), new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            CentralController.showErrorToast(context, context.getString(R.string.errore_connessione));
                                            return;
                                        }
                                        // The row is removed locally only after the server reports
                                        // success; on error the list is left as it was.
                                        contentsArray.remove(pos);
                                        contentsAdapter.notifyDataSetChanged();
                                        // Keeps CentralController's copy of the user's locations
                                        // in step with the deletion.
                                        CentralController.getInstance().reloadUserLocations();
                                    }
                                });
                            }
                        });
                        dialog.setNegativeButton("No, ci ho ripensato", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialog.create().show();
                        // Returning true consumes the long press, so the tap handler does not also
                        // fire.
                        return true;
                    }
                }
        );

        // onResume reloads again right after this on first display, because it follows
        // onCreateView.
        reload();

        return rootView;
    }

    @Override
    public void onRefresh() {
        reload();
    }
    @Override
    public void onResume() {
        super.onResume();
        reload();

    }

    private void reload() {

        if(contentsArray == null)
            contentsArray = new ArrayList<>();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Locations");
        // Requires CentralController.currentUser to be set before this fragment loads.
        query.whereEqualTo("userId",
                CentralController.getInstance().currentUser.getObjectId());

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects != null) {
                        contentsArray.clear();
                        contentsArray.addAll(objects);
                        // An empty result still installs an adapter after the toast, so the list
                        // shows empty.
                        if(contentsArray.size() == 0) {
                            CentralController.showErrorToast(context, "Nessuna location trovata");
                        }

                        swipeLayout.setRefreshing(false);
                        contentsAdapter = new LocationsAdapter(context, contentsArray);
                        contentListView.setAdapter(contentsAdapter);

                        // Reload user locations
                        CentralController.getInstance().reloadUserLocations();
                    }
                } else {
                    swipeLayout.setRefreshing(false);
                    CentralController.showErrorToast(context, context.getString(R.string.errore_connessione));
                }
            }
        });
    }


    /**
     * Single-layout adapter over the ArrayList it is given. Because it keeps that same instance,
     * removing from contentsArray and calling notifyDataSetChanged updates the rows.
     */
    private class LocationsAdapter extends BaseAdapter {
        private ArrayList<ParseObject> objectsList;
        private LayoutInflater layoutInflater;
        private Context context;
        private static final int TYPE_LOCATION = 0;
        private static final int TYPE_MAX_COUNT = TYPE_LOCATION + 1;

        public LocationsAdapter(Context context, ArrayList<ParseObject> list) {
            objectsList = list;
            layoutInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return objectsList.size();
        }

        @Override
        public ParseObject getItem(int i) {
            return objectsList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View rootView, ViewGroup viewGroup) {

            int type = getItemViewType(i);

            // A new row view is inflated on each call rather than taking the passed-in one.
            rootView = layoutInflater.inflate(R.layout.location_list_item, null);

            ParseObject object = getItem(i);
            ImageView rowPicture = rootView.findViewById(R.id.listItemImage);
            TextView rowDescription = rootView.findViewById(R.id.listItemContent);

            ParseFile file = object.getParseFile("picture");
            // Glide loads the picture asynchronously, and only when a file is set.
            if(file != null){
                String url = file.getUrl().toString();
                Glide.with(context).load(url).into(rowPicture);
            }

            String locationText = "";
            if(object.getString("name") != null) {
                locationText = object.getString("name") + " ";
            }

            // The radius suffix appears only when a geo point is stored. Example: name "Casa" with
            // range 1500 gives "Casa (1.5Km)". String.format uses the default locale, so an
            // Italian locale shows "1,5".
            if(object.getParseGeoPoint("location") != null) {
                locationText += "(";
                locationText += String.format("%.1f", (object.getNumber("range").doubleValue() / 1000));
                locationText += "Km";
                locationText += ")";
            }

            String hashTagsText = CentralController.hashtagString(object.getJSONArray("hashtags"));

            // Name and radius go on the first line, hashtags on the second.
            rowDescription.setText(locationText);
            rowDescription.append("\n");
            rowDescription.append(hashTagsText);

            return rootView;
        }

        @Override
        public int getViewTypeCount() {
            // One view type, matching the constant returned by getItemViewType.
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_LOCATION;
        }
    }
}
