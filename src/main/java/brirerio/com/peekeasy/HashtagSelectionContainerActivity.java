/*
 * Lets the user pick hashtags from three tabbed views of data held by CentralController: recently
 * used hashtags, brand hashtags, and hashtags of every other category, all shown in one expandable
 * list. Each tab button sets one of three view flags and calls prepareAndShowData, which rebuilds
 * the group titles and child lists and installs a fresh inner adapter. Ticking a row appends the
 * name to the shared CentralController.selectedHashtags list and subscribes to a Parse push
 * channel of the same name. Unticking removes the name and unsubscribes. hashtagCounter caps
 * selections at five unless the myLocation extra is set. In brand mode with the addBrand extra, a
 * leading row opens a dialog that saves a new brand hashtag to Parse and rebuilds the list.
 */
package brirerio.com.peekeasy;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HashtagSelectionContainerActivity extends AppCompatActivity {

    private Button backButton;
    private Button recentsButton;
    private Button hashtagsButton;
    private Button brandsButton;
    ExpandableListView listView;
    /**
     * Holds the activity itself, used as the Context for resources and for the adapter.
     */
    HashtagSelectionContainerActivity context;

    /**
     * Replaced by a new adapter on every prepareAndShowData call; the existing one is never
     * updated in place.
     */
    ExpandableListAdapter listAdapter;
    /**
     * Four icons loaded once in onCreate and shared by every child row; rows swap each image
     * between its On and Off drawable.
     */
    Drawable imgSelectedOn;
    Drawable imgSelectedOff;
    Drawable imgNotificationOn;
    Drawable imgNotificationOff;
    /**
     * Child position written by the adapter's setSelection. It lives on the activity, so it starts
     * at 0 and keeps its value across adapter rebuilds.
     */
    private int newItem;
    /**
     * Set from the intent extra; when false, every row hides its bell icon.
     */
    private boolean shouldShowNotifications=false;

    /**
     * Tab flags. Each tab handler sets exactly one of them true before rebuilding, and
     * prepareAndShowData adds groups for whichever flags are set.
     */
    boolean showRecentHashtags = true;
    boolean showHashtags = false;
    boolean showBrands = false;
    /**
     * Count checked against the five-hashtag cap. It is raised on capped adds and on brand saves,
     * and lowered on deselect but never below zero.
     */
    private int hashtagCounter = 0;
    /**
     * Index of the group last expanded, starting at 0, so the expand listener can collapse it when
     * another group opens.
     */
    private int previousSelectedGroup;

    /**
     * Options read from intent extras: addBrand adds the new-brand row in the brand tab, and
     * myLocation lifts the selection cap.
     */
    boolean addBrand = false;
    boolean content = false;
    boolean myLocation = false;
    /**
     * Group titles of the list currently shown; reassigned on each rebuild and handed to the
     * adapter.
     */
    List<String> expandableListTitle;
    HashMap<String, List<String>> expandableListDetail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag_selection_container);

        context = this;

        // The counter starts from the hashtags already selected, so the cap counts them too.
        hashtagCounter = CentralController.getInstance().selectedHashtags.size();
        // Asks CentralController to refresh its hashtag data before the first list is built from
        // allHashtags and hashtagCategories.
        CentralController.getInstance().reloadHashtags();
        Log.d("===",String.valueOf(CentralController.getInstance().selectedHashtags.size()));

        imgSelectedOn = context.getResources().getDrawable(R.mipmap.checkbox_on);
        imgSelectedOff = context.getResources().getDrawable(R.mipmap.checkbox);
        imgNotificationOn = context.getResources().getDrawable(R.mipmap.notifica_on);
        imgNotificationOff = context.getResources().getDrawable(R.mipmap.notifica_off);

        //prendere i valori che mi interessano
        Bundle b = getIntent().getExtras();
        // Without extras, every option keeps its default of false, the same value getBoolean
        // returns for a missing key.
        if(b != null) {
            shouldShowNotifications = b.getBoolean("shouldShowNotifications");
            addBrand = b.getBoolean("addBrand");
            content = b.getBoolean("content");
            myLocation = b.getBoolean("myLocation");
        }

        backButton = (Button) findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Applies the slide-right animation as the activity closes.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        listView = (ExpandableListView)findViewById(R.id.hashtagExplandableList);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                Log.d("expand","onChildClick posizione:"+childPosition+" del gruppo:"+groupPosition);
                return false;
            }
        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                Log.d("expand","onGroupClick del gruppo:"+groupPosition);
                return false;
            }
        });
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                Log.d("expand","onGroupexpand del gruppo:"+groupPosition);
                // Keeps at most one group open: expanding group 2 while group 0 is open collapses
                // group 0 and records 2. The field survives rebuilds, so after a tab switch it may
                // hold a group index from the previous list.
                if (groupPosition != previousSelectedGroup )
                    listView.collapseGroup(previousSelectedGroup);
                previousSelectedGroup=groupPosition;
            }
        });

        recentsButton = (Button) findViewById(R.id.recentsButton);
        brandsButton = (Button) findViewById(R.id.brandsButton);
        hashtagsButton = (Button) findViewById(R.id.hashtagsButton);
        // The three tab handlers differ only in which flag is true and which button gets the
        // selected bottom-border drawable; each one rebuilds with no new hashtag.
        recentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecentHashtags = true;
                showHashtags = false;
                showBrands = false;
                recentsButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border_selected));
                hashtagsButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
                brandsButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
                prepareAndShowData("");
            }
        });
        brandsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecentHashtags = false;
                showHashtags = false;
                showBrands = true;
                recentsButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
                hashtagsButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
                brandsButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border_selected));
                prepareAndShowData("");
            }
        });
        hashtagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecentHashtags = false;
                showHashtags = true;
                showBrands = false;
                recentsButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
                hashtagsButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border_selected));
                brandsButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
                prepareAndShowData("");
            }
        });
        // Opens on the recents tab, and the flags are set to match before the first build.
        showRecentHashtags = true;
        showHashtags = false;
        showBrands = false;
        prepareAndShowData("");
    }

    /**
     * Rebuilds the list from scratch for the active tab. An empty newHashtag means a plain
     * rebuild; a non-empty one is added to the brand list before sorting and also sets newItem
     * through setSelection. The local map shadows the field of the same name, so only
     * expandableListTitle is stored on the activity.
     */
    private void prepareAndShowData(String newHashtag){

        HashMap<String, List<String>> expandableListDetail = new HashMap<String, List<String>>();

        expandableListTitle = new ArrayList<String>();

        // Brand tab: only categories whose name equals Brand, ignoring case, become groups. A
        // hashtag belongs to a category when the objectId of its category pointer matches.
        if (showBrands) {
            for (ParseObject parseObject : CentralController.getInstance().hashtagCategories) {
                String categoryName = parseObject.getString("name");
                if (categoryName.equalsIgnoreCase("Brand")) {
                    List<String> brandList = new ArrayList<String>();
                    List<String> brandListOrdered = new ArrayList<String>();
                    // The action row is added before the sorted names, so it stays at position 0,
                    // which getChildView relies on to attach the add-brand dialog.
                    if(addBrand)
                        brandList.add("Aggiungi nuovo brand");
                    for (ParseObject hashtag : CentralController.getInstance().allHashtags) {
                        if (hashtag.getParseObject("category").getObjectId().equalsIgnoreCase(parseObject.getObjectId())) {
                            brandListOrdered.add(hashtag.getString("name"));
                        }
                    }

                    if(!newHashtag.isEmpty())
                        brandListOrdered.add(newHashtag);

                    // Case-insensitive sort: nike, Adidas, Puma becomes Adidas, nike, Puma.
                    Collections.sort(brandListOrdered, String::compareToIgnoreCase);
                    brandList.addAll(brandListOrdered);

                    expandableListDetail.put(categoryName, brandList);
                    expandableListTitle.add(parseObject.getString("name"));
                }
            }
        }

        if (showRecentHashtags) {
                    // The adapter receives CentralController's own recents list object; no copy is
                    // made here.
                    expandableListDetail.put("Hashtag recenti", CentralController.getInstance().recentHashtagsList);
                    expandableListTitle.add("Hashtag recenti");
        }

        if (showHashtags) {
            // Hashtags tab: every category except Brand gets its own group, in hashtagCategories
            // order, including categories that have no hashtags.
            for (ParseObject parseObject : CentralController.getInstance().hashtagCategories) {
                String categoryName = parseObject.getString("name");
                if (!categoryName.equalsIgnoreCase("Brand")) {
                    List<String> hashtagList = new ArrayList<String>();
                    for (ParseObject hashtag : CentralController.getInstance().allHashtags) {
                        if (hashtag.getParseObject("category").getObjectId().equalsIgnoreCase(parseObject.getObjectId())) {
                            hashtagList.add(hashtag.getString("name"));
                        }
                    }
                    expandableListDetail.put(categoryName, hashtagList);
                    expandableListTitle.add(parseObject.getString("name"));
                }
            }
        }

        listAdapter = new ExpandableListAdapter(HashtagSelectionContainerActivity.this, expandableListTitle, expandableListDetail);

        //nel caso in cui stessi aggiungendo un nuovo hashtag, voglio che sia selezionato.
        if(!newHashtag.isEmpty()) {
            // getChildrenCount(0) - 1 is the last position in the first group; for a group of five
            // children it stores 4 in newItem. This runs before setAdapter because it only reads
            // the adapter's own data.
            listAdapter.setSelection(listAdapter.getChildrenCount(0) - 1);
        }

        listView.setAdapter(listAdapter);

        try {
            // espande il primo gruppo; fallisce se la lista non ha gruppi
            listView.expandGroup(0,true);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Supplies groups and children from the title list and map given to it. Every view is inflated
     * fresh, and each child row wires its own click listeners, which update the activity's shared
     * selection state and counter.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> expandableListTitle;
        private HashMap<String, List<String>> expandableListDetail;


        //costruttore
        public ExpandableListAdapter(Context context, List<String> expandableListTitle,
                                     HashMap<String, List<String>> expandableListDetail) {
            this.context = context;
            this.expandableListTitle = expandableListTitle;
            this.expandableListDetail = expandableListDetail;
        }

        /**
         * Finds the child list by the group's title, so each title must be a key in the map.
         */
        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            /**
             expandableListTitle- la lista con i titoli dei padri
             expandableListDetail- mappa con i padri in chiave e i figli in lista
             **/
            return this.expandableListDetail.get(this.expandableListTitle.get(groupPosition))
                    .get(childPosititon);
        }

        /**
         * Ids are plain positions and hasStableIds returns false, so an id does not follow a
         * hashtag across rebuilds.
         */
        @Override
        public long getChildId(int groupPosition,int childPosition) {

            return childPosition;
        }

        /**
         * Builds one hashtag row with a checkbox, a bell and styled text. The row's listeners
         * capture its own image views and text, so a click updates only that row's icons.
         */
        @Override
        public View getChildView(int groupPosition,final int childPosition,boolean isLastChild,View convertView, ViewGroup parent) {

            final String expandedListText = (String) getChild(groupPosition, childPosition);
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new layout is inflated on every call; convertView is not reused.
            convertView = layoutInflater.inflate(R.layout.structure_list_item, null);
            TextView expandedListTextView = (TextView) convertView.findViewById(R.id.itemTextView);
            ImageView checkBoxImageView = (ImageView)convertView.findViewById(R.id.checkedImage);
            ImageView notificationImageView = (ImageView)convertView.findViewById(R.id.notificationImage);

            if (newItem == childPosition)
                checkBoxImageView.setImageDrawable(imgSelectedOn);

            if(shouldShowNotifications == false){
                notificationImageView.setVisibility(View.GONE);
            }

            // Both icons follow selectedHashtags here, matched ignoring case; the bell's own click
            // handler checks the installation's channels instead.
            int indexSelected = hashtagIsSelected(expandedListText);
            if(indexSelected!=-1){
                checkBoxImageView.setImageDrawable(imgSelectedOn);
                notificationImageView.setImageDrawable(imgNotificationOn);
            }else{
                checkBoxImageView.setImageDrawable(imgSelectedOff);
                notificationImageView.setImageDrawable(imgNotificationOff);
            }

            // In the brand tab with addBrand set, position 0 is the Aggiungi nuovo brand row. Its
            // checkbox is hidden but keeps its space (INVISIBLE), and tapping its text opens the
            // dialog.
            if (addBrand && showBrands && childPosition==0){
                checkBoxImageView.setVisibility(View.INVISIBLE);
                expandedListTextView.setOnClickListener(v -> {

                        Log.e("Brand click :", "Show dialog");
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle(context.getResources().getString(R.string.app_name));
                        alert.setMessage("Aggiungi un nuovo brand:");

                        // Set an EditText view to get user input
                        final EditText input = new EditText(context);
                        input.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));

                        alert.setView(input);

                        alert.setPositiveButton("Salva", (dialog, whichButton) -> {
                            String value = input.getText().toString();

                            // Names of all known hashtags in every category, lowercased so the
                            // duplicate check ignores case: typing NIKE is rejected when nike
                            // already exists.
                            ArrayList<String> lowerCaseNames = new ArrayList<>();

                            for (ParseObject hashtag: CentralController.getInstance().allHashtags) {
                                lowerCaseNames.add(hashtag.getString("name").toLowerCase());
                            }

                            // The checks run in order: blank input (spaces alone count as blank),
                            // then an existing name, then the save.
                            if(value.trim().isEmpty()){
                                CentralController.showErrorToast(context, "Inserisci il nome del brand");
                            } else if(lowerCaseNames.contains(value.toLowerCase())){
                                CentralController.showErrorToast(context, "Questo hashtag esiste già");
                            } else {
                                ParseObject brandCategory = null;
                                // If several categories are named Brand, the last one in the list
                                // is used.
                                for (ParseObject category: CentralController.getInstance().hashtagCategories) {
                                    if(category.getString("name").equalsIgnoreCase("Brand")) {
                                        brandCategory = category;
                                    }
                                }

                                Log.e("Brand save", value);

                                if (brandCategory!=null) {
                                    final ParseObject hash = new ParseObject("Hashtag");
                                    hash.put("name", value);
                                    hash.put("category",brandCategory);
                                    // On success the new name is selected, counted and subscribed
                                    // like any other, and passed to prepareAndShowData, which
                                    // inserts it into the brand list itself. allHashtags is
                                    // reloaded only afterwards, so the rebuild cannot rely on it.
                                    hash.saveInBackground(e -> {
                                        if(e == null) {
                                            hashtagCounter++;
                                            addHashtag(checkBoxImageView, notificationImageView, value);
                                            prepareAndShowData(value);
                                            CentralController.getInstance().reloadHashtags();
                                            CentralController.showSuccessToast(context, "Hashtag nuovo è ora disponibile");
                                        } else {
                                            CentralController.showErrorToast(context, e.getLocalizedMessage());
                                        }
                                    });
                                } else {
                                    CentralController.showErrorToast(context, "Cannot save a brand");
                                }

                            }


                        });

                        alert.setNegativeButton("Annulla", (dialog, whichButton) -> {
                            // Closes the dialog without saving anything.
                            dialog.cancel();
                        });

                        alert.show();


                });
            }

            // Toggles selection. Removal uses the index from hashtagIsSelected, so an entry that
            // differs only in case is removed too. Under myLocation an add skips both the cap and
            // the counter; otherwise, with five already counted, a sixth tap shows the error and
            // changes nothing.
            checkBoxImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("ContentValues", "onClick: clicked " + expandedListText);
                    int indexSelected = hashtagIsSelected(expandedListText);
                    if(indexSelected!=-1){
                        // The guard stops the counter going below zero, for example when removing
                        // a tag that was added in myLocation mode and never counted.
                        if(hashtagCounter>0) {
                            hashtagCounter--;
                        }
                        checkBoxImageView.setImageDrawable(imgSelectedOff);
                        CentralController.getInstance().selectedHashtags.remove(indexSelected);
                        //check del campanellino 2
                        ParsePush.unsubscribeInBackground(expandedListText);
                        notificationImageView.setImageDrawable(imgNotificationOff);
                    }else{
                        if(myLocation) {
                            addHashtag(checkBoxImageView, notificationImageView, expandedListText);
                        }else  if(hashtagCounter<5) {
                            hashtagCounter++;
                            addHashtag(checkBoxImageView, notificationImageView, expandedListText);
                        } else {
                            CentralController.showErrorToast(context, "Puoi selezionare 5 hashtag in totale");
                        }
                    }



                }
            });

            // Notification state is read from the installation's channels, not from
            // selectedHashtags. Subscribing also marks the row selected and appends the tag to
            // selectedHashtags unless it is already there.
            notificationImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("ContentValues", "onClick: clicked " + expandedListText);
                    if(hashtagIsNotification(expandedListText)!=-1){
                        ParsePush.unsubscribeInBackground(expandedListText);
                        notificationImageView.setImageDrawable(imgNotificationOff);
                    }else{
                        ParsePush.subscribeInBackground(expandedListText);
                        notificationImageView.setImageDrawable(imgNotificationOn);
                        checkBoxImageView.setImageDrawable(imgSelectedOn);
                        if(hashtagIsSelected(expandedListText)==-1)
                            CentralController.getInstance().selectedHashtags.add(expandedListText);
                    }
                }
            });

            // The first child of every group is shown in bold, including the add-brand row when it
            // is present.
            SpannableString ss =  new SpannableString(expandedListText);
            if(childPosition==0){
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, expandedListText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            expandedListTextView.setText(ss);

            return convertView;
        }

        /**
         * Marks a row selected, appends the name to selectedHashtags and subscribes to the push
         * channel named after the hashtag. It appends without its own duplicate check; the
         * checkbox handler calls it only after hashtagIsSelected returned -1.
         */
        private void addHashtag(ImageView checkBoxImageView, ImageView notificationImageView, String expandedListText) {
            checkBoxImageView.setImageDrawable(imgSelectedOn);
            CentralController.getInstance().selectedHashtags.add(expandedListText);
            ParsePush.subscribeInBackground(expandedListText);
            notificationImageView.setImageDrawable(imgNotificationOn);
        }

        //partendo dal parent e vedendo quanti childs ha
        @Override
        public int getChildrenCount(int groupPosition) {
            // Uses the same title-to-list lookup as getChild; every title added in
            // prepareAndShowData also gets a list in the map.
            return this.expandableListDetail.get(this.expandableListTitle.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.expandableListTitle.get(groupPosition);
        }
        @Override
        public int getGroupCount() {
            return this.expandableListTitle.size();
        }

        @Override
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        /**
         * Inflates a fresh header on each call and shows the title in bold; isExpanded does not
         * change the styling.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {

            String listTitle = (String) getGroup(groupPosition);
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.structure_list_group, null);
            TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
            listTitleTextView.setTypeface(null, Typeface.BOLD);
            listTitleTextView.setText(listTitle);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
        /**
         * Children are not selectable, so taps on a row act through the click listeners set on its
         * views in getChildView.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Returns the index of the last entry equal to hashtagName ignoring case, or -1 if there
         * is none. For example, selectedHashtags [Food, food] with FOOD gives 1.
         */
        private int hashtagIsSelected(String hashtagName){
            int index = -1;
            for(int i = 0; i<CentralController.getInstance().selectedHashtags.size(); i++){
                if(CentralController.getInstance().selectedHashtags.get(i).equalsIgnoreCase(hashtagName)){
                    index = i;
                }
            }
            return index;
        }

        /**
         * Matches the same way as hashtagIsSelected, but over the current Parse installation's
         * channels list. A missing installation or channels list counts as not subscribed.
         */
        private int hashtagIsNotification(String hashtagName){

            ParseInstallation installation = ParseInstallation.getCurrentInstallation();

            if (installation == null)
                return -1;

            List<String> channels = installation.getList("channels");

            if (channels == null)
                return -1;

            int index = -1;
            for(int i = 0; i<channels.size(); i++){
                if(channels.get(i).equalsIgnoreCase(hashtagName)){
                    index = i;
                }
            }
            return index;
        }

        /**
         * Writes the activity's newItem field, which getChildView compares with each child's
         * position in every group.
         */
        public void setSelection(int position) {
            newItem = position;
        }
    }
}
