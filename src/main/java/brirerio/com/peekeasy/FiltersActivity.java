/*
 * Lets the user pick content-type, location and hashtag filters, storing every choice in the
 * shared CentralController singleton rather than in the activity. onCreate builds a flat list of
 * single-key maps (section headers plus selectable rows) that both the item-click listener and
 * FiltersAdapter index by position. A tap toggles or sets a filter in the controller and calls
 * notifyDataSetChanged, and getView then redraws each checkmark by reading the controller again.
 * The filter button sets shouldFilterContents from the three filters, broadcasts a reload request
 * and closes the screen.
 */
package brirerio.com.peekeasy;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

import brirerio.com.peekeasy.parentactivity.BaseActivity;

public class FiltersActivity extends BaseActivity {

    /**
     * One map per row; its only key ("Header", "ContentType", "Location" or "Hashtag") decides the
     * row kind. The adapter receives this same list, so a list position indexes both.
     */
    private ArrayList<HashMap<String, Object>> contentsArray;
    private FiltersAdapter listAdapter;
    ListView filtersListView;
    private Button backButton;
    private Button filterButton;
    FiltersActivity context;
    /**
     * Loaded once in onCreate and shared by every row that getView builds.
     */
    Drawable imgChecked;
    Drawable imgUnchecked;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);
        context = this;

        imgChecked = getResources().getDrawable(R.mipmap.checkbox_on);
        imgUnchecked = context.getResources().getDrawable(R.mipmap.checkbox);

        // back button: clears all filters
        backButton = (Button) findViewById(R.id.activity_back_button);
        // Resets through the controller and redraws the checkmarks in place; unlike the filter
        // button, this neither broadcasts nor finishes.
        backButton.setOnClickListener(v -> {

            CentralController.getInstance().resetFilters();

            // The adapter is only assigned at the end of onCreate, hence the null check.
            if (listAdapter!=null) {
                listAdapter.notifyDataSetChanged();
            }

        });


        // filter button
        filterButton = (Button) findViewById(R.id.buttonFilter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Filtering is on as soon as any one filter is set; for example, a single selected
                // hashtag with no types and no location gives true.
                if ((CentralController.getInstance().filteredHashtags.size() == 0) &&
                        (CentralController.getInstance().filteredContentTypes.size() == 0) &&
                        (CentralController.getInstance().filteredLocation == null) ) {
                    CentralController.getInstance().shouldFilterContents = false;
                } else  {
                    CentralController.getInstance().shouldFilterContents = true;
                }

                // Sent before finish() so a local receiver listening for "internalEventInFollow"
                // can rebuild its contents using the flags just stored in the controller.
                Intent intent = new Intent("internalEventInFollow");
                intent.putExtra("message", "reloadContents");
                LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);

                finish();
            }
        });


        // build the filter list
        filtersListView = (ListView)findViewById(R.id.listView);
        // Row order: type header, five type rows, the location section if any, hashtag header,
        // then hashtags.
        contentsArray = new ArrayList<>();

        // 1 tipo contenuto
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Header","Filtra per tipologia");
        contentsArray.add(map);

        // articoli
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        map2.put("ContentType","Articoli");
        contentsArray.add(map2);

        // coupon
        HashMap<String, Object> map3 = new HashMap<String, Object>();
        map3.put("ContentType","Coupon");
        contentsArray.add(map3);

        // eventi
        HashMap<String, Object> map4 = new HashMap<String, Object>();
        map4.put("ContentType","Eventi");
        contentsArray.add(map4);

        // prodotti
        HashMap<String, Object> map5 = new HashMap<String, Object>();
        map5.put("ContentType","Prodotti");
        contentsArray.add(map5);

        // luoghi
        HashMap<String, Object> map6 = new HashMap<String, Object>();
        map6.put("ContentType","Luoghi");
        contentsArray.add(map6);


        // 2 location
        HashMap<String, Object> map7 = new HashMap<String, Object>();
        map7.put("Header","Filtra per location");

        // The location header is added only when there is at least one location. The hashtag
        // header below is always added, even when no hashtag rows follow.
        if (CentralController.getInstance().userLocations.size() > 0 ) {
                contentsArray.add(map7);
            for (ParseObject row : CentralController.getInstance().userLocations) {
                HashMap<String, Object> mapLocations = new HashMap<String, Object>();
                mapLocations.put("Location", row);
                contentsArray.add(mapLocations);
            }
        }

        // 3 hashtag
        HashMap<String, Object> map8 = new HashMap<String, Object>();
        map8.put("Header","Filtra per hashtag");
        contentsArray.add(map8);

        // With a current location set, only that location's "hashtags" array is offered; otherwise
        // the union of all locations' hashtags is offered.
        if (CentralController.getInstance().currentParseLocation != null) {

            // se ho selezionata una location
            JSONArray jsonArray = CentralController.getInstance().currentParseLocation.getJSONArray("hashtags");

            // A location saved without hashtags offers none.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {

                // An unreadable entry is logged and skipped, and the loop continues with the
                // remaining ones.
                try {
                    String currentHashtag = jsonArray.getString(i);
                    HashMap<String, Object> mapHash = new HashMap<String, Object>();
                    mapHash.put("Hashtag", currentHashtag);
                    contentsArray.add(mapHash);

                } catch (JSONException e) {
 Log.e(this.getClass().getSimpleName(), e.getMessage());                   e.printStackTrace();
                }
            }

        } else {

            // altrimenti li prendo tutti

            HashSet<String> set = new HashSet<String>(CentralController.getInstance().allLocationsHashtags);
            // The HashSet drops exact duplicates (case-sensitive) and has no fixed iteration
            // order, so hashtag rows may appear in any order.
            for (String currentString : set) {
                HashMap<String, Object> mapHash = new HashMap<String, Object>();
                mapHash.put("Hashtag", currentString);
                contentsArray.add(mapHash);
            }
        }

        // The adapter holds this same list, so the positions used by the click listener and by
        // getView agree.
        listAdapter = new FiltersActivity.FiltersAdapter(context, contentsArray );
        filtersListView.setAdapter(listAdapter);
        filtersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // Header rows carry none of the three keys checked below, so tapping one changes
                // nothing.
                HashMap<String, Object> currentDict = contentsArray.get(pos);

                if (currentDict.get("ContentType") != null) {

                    // 1 content type

                    String contentTypeSingular = (String)currentDict.get("ContentType");
                    // Maps the Italian label to the stored type key; this must match the mapping
                    // in getView or the checkmark will not follow the tap. An unknown label yields
                    // "".
                    String type = "";
                    if (contentTypeSingular.equalsIgnoreCase("Articoli")) {
                        type = "articles";
                    } else if (contentTypeSingular.equalsIgnoreCase("Eventi")) {
                        type = "events";
                    } else if (contentTypeSingular.equalsIgnoreCase("Prodotti")) {
                        type = "products";
                    } else if (contentTypeSingular.equalsIgnoreCase("Luoghi")) {
                        type = "places";
                    } else if (contentTypeSingular.equalsIgnoreCase("Coupon")){
                        type = "coupons";
                    }

                    // Toggle: pos2 ends as the index of the last case-insensitive match. For
                    // example, tapping "Eventi" with an empty list adds "events"; tapping it again
                    // finds index 0 and removes it.
                    int pos2 = -1;
                    for (int i=0; i<CentralController.getInstance().filteredContentTypes.size(); i++ ) {
                        if (CentralController.getInstance().filteredContentTypes.get(i).equalsIgnoreCase(type)) {
                            pos2 = i;
                        }
                    }

                    if (pos2 == -1) {
                        CentralController.getInstance().filteredContentTypes.add(type);
                    } else {
                        CentralController.getInstance().filteredContentTypes.remove(pos2);
                    }
                    listAdapter.notifyDataSetChanged();

                } else if (currentDict.get("Location") != null ) {

                    // 2 location
                    ParseObject location = (ParseObject) currentDict.get("Location");
                    // Replaces any earlier location, so only one location filter exists at a time;
                    // tapping the selected location again leaves it selected.
                    CentralController.getInstance().filteredLocation = location;
                    listAdapter.notifyDataSetChanged();

                } else if (currentDict.get("Hashtag") != null ) {

                    // 3 hashtag

                    String hashtag = (String)currentDict.get("Hashtag");

                    // Same toggle as for types, ignoring case: with "Food" stored, tapping a
                    // "food" row removes it.
                    int pos2 = -1;
                    for (int i=0; i<CentralController.getInstance().filteredHashtags.size(); i++ ) {
                        if (CentralController.getInstance().filteredHashtags.get(i).equalsIgnoreCase(hashtag)){
                            pos2 = i;
                        }
                    }

                    if (pos2 == -1) {
                        CentralController.getInstance().filteredHashtags.add(hashtag);
                    } else {
                        CentralController.getInstance().filteredHashtags.remove(pos2);
                    }
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Renders the four row kinds. Every checkmark is derived from the controller at draw time, so
     * notifyDataSetChanged is all a state change needs.
     */
    class FiltersAdapter extends BaseAdapter {

        /**
         * ListView requires getItemViewType to return values from 0 to getViewTypeCount()-1, so
         * these stay contiguous and TYPE_MAX_COUNT (4) must stay one past the largest.
         */
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_LOCATION = 1;
        private static final int TYPE_HASHTAG = 2;
        private static final int TYPE_CONTENT_TYPE = 3;
        private static final int TYPE_MAX_COUNT = TYPE_CONTENT_TYPE + 1;

        private LayoutInflater layoutInflater;
        private ArrayList<HashMap<String, Object>> contentsArray;
        private Context context;

        public FiltersAdapter(Context context, ArrayList<HashMap<String, Object>> contentsArray) {
            this.contentsArray = contentsArray;
            this.layoutInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {

            // Keys are tested in a fixed order, and each row map holds exactly one of them.
            HashMap<String, Object> currentDict = contentsArray.get(position);

            if (currentDict.get("Header") != null) {
                return TYPE_HEADER;
            } else if (currentDict.get("Location") != null) {
                return TYPE_LOCATION;
            } else if (currentDict.get("Hashtag") != null) {
                return TYPE_HASHTAG;
            } else if (currentDict.get("ContentType") != null) {
                return TYPE_CONTENT_TYPE;
            } else {
                return -1 ;
            }
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }


        @Override
        public int getCount() {
            return contentsArray.size();
        }

        @Override
        public Object getItem(int position) {
            return this.contentsArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, matching how the click listener indexes
            // contentsArray.
            return position;
        }


        /**
         * Inflates a fresh view on every call instead of reusing convertView, so no checkmark or
         * text can carry over from a recycled row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String textTitle;
            TextView itemTextView;
            TextView mainTextView;
            ImageView selectedImageView;

            int rowType = getItemViewType(position);

            switch (rowType) {

                case TYPE_HEADER:

                    convertView = layoutInflater.inflate(R.layout.item_list_section_header, null);

                    textTitle  = (String) contentsArray.get(position).get("Header");
                    mainTextView  = (TextView) convertView.findViewById(R.id.mainTextView);
                    mainTextView.setText(textTitle);
                    break;
                case TYPE_LOCATION:

                    convertView = layoutInflater.inflate(R.layout.filters_list_item, null);
                    ParseObject location  = (ParseObject) contentsArray.get(position).get("Location");
                     itemTextView  = (TextView) convertView.findViewById(R.id.itemTextView);
                     selectedImageView = (ImageView) convertView.findViewById(R.id.checkedImage);
                    itemTextView.setText(location.getString("name"));
                    // Starts unchecked and switches to checked only when this row is the selected
                    // location.
                    selectedImageView.setImageDrawable(imgUnchecked);

                    // Compares objectIds ignoring case rather than object references, so a
                    // different ParseObject instance for the same location still shows as checked.
                    if ((CentralController.getInstance().filteredLocation != null) && (CentralController.getInstance().filteredLocation.getObjectId().equalsIgnoreCase(location.getObjectId())) ) {
                        selectedImageView.setImageDrawable(imgChecked);
                    }

                    break;
                case TYPE_CONTENT_TYPE:

                    convertView = layoutInflater.inflate(R.layout.filters_list_item, null);
                    String contentType  = (String) contentsArray.get(position).get("ContentType");
                    itemTextView  = (TextView) convertView.findViewById(R.id.itemTextView);
                    selectedImageView = (ImageView) convertView.findViewById(R.id.checkedImage);
                    itemTextView.setText(contentType);

                    // Same label-to-key mapping as the click listener; both must change together.
                    String type = "";
                    if (contentType.equalsIgnoreCase("Articoli")) {
                        type = "articles";
                    } else if (contentType.equalsIgnoreCase("Eventi")) {
                        type = "events";
                    } else if (contentType.equalsIgnoreCase("Prodotti")) {
                        type = "products";
                    } else if (contentType.equalsIgnoreCase("Luoghi")) {
                        type = "places";
                    } else if (contentType.equalsIgnoreCase("Coupon")){
                        type = "coupons";
                    }

Log.d("AA", "filteredHsh: " + CentralController.getInstance().filteredContentTypes);

                    // Checked when the type key appears anywhere in filteredContentTypes, ignoring
                    // case.
                    int pos2 = -1;
                    for (int i=0; i<CentralController.getInstance().filteredContentTypes.size(); i++ ) {
                        if (CentralController.getInstance().filteredContentTypes.get(i).equalsIgnoreCase(type)) {
                            pos2 = i;
                        }
                    }

                    if (pos2 !=-1) {
                        selectedImageView.setImageDrawable(imgChecked);
                    } else {
                        selectedImageView.setImageDrawable(imgUnchecked);
                    }

                    break;
                case TYPE_HASHTAG:

                    convertView = layoutInflater.inflate(R.layout.filters_list_item, null);
                    String hashtagTitle  = (String) contentsArray.get(position).get("Hashtag");
                    itemTextView  = (TextView) convertView.findViewById(R.id.itemTextView);
                    selectedImageView = (ImageView) convertView.findViewById(R.id.checkedImage);
                    itemTextView.setText(hashtagTitle);

Log.d(this.getClass().getSimpleName(), "filteredHsh: " + CentralController.getInstance().filteredHashtags);

                    // Same case-insensitive lookup the click listener uses to toggle, so the
                    // checkmark matches the stored hashtags.
                    int pos = -1;
                    for (int i=0; i<CentralController.getInstance().filteredHashtags.size(); i++ ) {
                        if (CentralController.getInstance().filteredHashtags.get(i).equalsIgnoreCase(hashtagTitle)){
                           pos = i;
                        }
                    }

                    if (pos !=-1) {
                        selectedImageView.setImageDrawable(imgChecked);
                    } else {
                        selectedImageView.setImageDrawable(imgUnchecked);
                    }

                    break;
            }

            return convertView;
        }
    }
}
