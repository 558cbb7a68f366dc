/*
 * Searches the Parse backend for either contents or users, depending on which of two tab buttons
 * is selected. All results go into one shared list, and tapping a row opens a profile or the
 * content details. Each search replaces the list and rebuilds the adapter from its callback, and
 * the typed text is recorded as a recent search. A "searchElements" extra of the form "type|text"
 * preselects the tab, fills the search field and runs the search straight away.
 */
package brirerio.com.peekeasy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brirerio.com.peekeasy.parentactivity.BaseActivity;

public class SearchActivity extends BaseActivity {


    private Button backButton;
    SearchActivity context;
    private ListView contentListView;
    private ContentsAdapter contentsAdapter;
    /**
     * The single result list for both modes. Row clicks index into it, so it must always match
     * what the current adapter shows.
     */
    private ArrayList<ParseObject> contentsArray;
    private Button search;
    private EditText searchEditText;

    private Button searchContentButton;
    private Button searchUserButton;

    /**
     * These two flags are always set as opposites, and reload reads only searchContents.
     */
    boolean searchContents = true;
    boolean searchUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        context = this;


        backButton = (Button) findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });


        // Always null at this point on a fresh activity, so this creates the list before any
        // listener uses it.
        if (contentsArray == null) {
            contentsArray = new ArrayList<ParseObject>();
        }


        searchContentButton = (Button) findViewById(R.id.contentsButton);
        searchUserButton = (Button) findViewById(R.id.usersButton);

        // Switching tabs clears the old results and shows an empty list. It does not rerun the
        // search, so the user must press search again.
        searchContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchUser = false;
                searchContents = true;
                searchContentButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border_selected));
                searchUserButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
                contentsArray.clear();

                contentsAdapter = new ContentsAdapter(context, contentsArray, false, 0);
                contentListView.setAdapter(contentsAdapter);
            }
        });

        searchUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchUser = true;
                searchContents = false;
                searchContentButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
                searchUserButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border_selected));

                contentsArray.clear();
                contentsAdapter = new ContentsAdapter(context, contentsArray, false, 0);
                contentListView.setAdapter(contentsAdapter);
            }
        });

        // The contents tab is the default selection.
        searchContentButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border_selected));
        searchUserButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
        searchUser = false;
        searchContents = true;

        // Assigned before the extras block below, which needs the list view to install its
        // adapter.
        contentListView = (ListView) findViewById(R.id.contentsListView);

        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("ContentValues", "onItemClick: " + position);

                // Row positions line up with contentsArray because every adapter is built from
                // that same list. A "_User" row is handed to ProfileActivity and a "Contents" row
                // to ContentDetailsActivity, both through the CentralController singleton rather
                // than through intent extras. Any other class does nothing.
                ParseObject contentObject = contentsArray.get(position);

                if(contentObject.getClassName().equalsIgnoreCase("_User")) {
                    CentralController.getInstance().intentContentUser = (ParseUser) contentObject;
                    Intent intent = new Intent(context, ProfileActivity.class);
                    startActivity(intent);
                    overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
                } else if(contentObject.getClassName().equalsIgnoreCase("Contents")) {

                    CentralController.getInstance().intentContentObject = contentObject;
                    Intent intent = new Intent(context, ContentDetailsActivity.class);
                    startActivity(intent);
                    overridePendingTransition( R.anim.push_left_in, R.anim.push_left_out );
                }

            }
        });

        search = (Button)findViewById(R.id.buttonSearch);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first so the results are not covered.
                BaseActivity.hideKeyboard(context);
                reload();
            }
        });

        searchEditText = (EditText)findViewById(R.id.searchEditText);

        // The string is split on a literal '|', escaped because split takes a regex. For
        // "users|mario", type is "users" and text is "mario", and anything after a second '|' is
        // ignored. The string must have text after the '|': with "users" or "users|", split leaves
        // a single element and get(1) throws.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            String searchString = extras.getString("searchElements");
            if(searchString!=null) {
                List<String> searchElements = Arrays.asList(searchString.split("\\|"));

                String type = searchElements.get(0);
                String text = searchElements.get(1);

                searchEditText.setText(text);

                // An unknown type leaves the default contents tab selected, and the search still
                // runs below.
                if(type.equalsIgnoreCase("contents")) {

                    searchUser = false;
                    searchContents = true;
                    searchContentButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border_selected));
                    searchUserButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
                    contentsArray.clear();

                    contentsAdapter = new ContentsAdapter(this, contentsArray, false, 0);
                    contentListView.setAdapter(contentsAdapter);

                } else if(type.equalsIgnoreCase("users")) {
                    searchUser = true;
                    searchContents = false;
                    searchContentButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border));
                    searchUserButton.setBackground(getResources().getDrawable(R.drawable.button_bottom_border_selected));

                    contentsArray.clear();
                    contentsAdapter = new ContentsAdapter(this, contentsArray, false, 0);
                    contentListView.setAdapter(contentsAdapter);
                }

                // Runs the search at once with the prefilled text. Nothing is fetched if that text
                // is empty.
                reload();
            }
        }

    }



    /**
     * Tell the contentList to reload the list of contents that it
     * owns from the server.
     */
    public void reload() {

        if (contentsArray == null) {
            contentsArray = new ArrayList<ParseObject>();
        }

        // With an empty field, nothing is queried, the list stays as it is, and no recent search
        // is recorded.
        if (searchEditText.getText().toString().isEmpty()) {
            return;
        }

        if (searchContents) {
            // Matches contents whose searchString or name contains the lowercased input, combined
            // with an OR query.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Contents");
            // whereContains is case-sensitive, so the lowercased input matches only lowercase
            // stored text.
            query.whereContains("searchString", searchEditText.getText().toString().toLowerCase());

            ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Contents");
            query2.whereContains("name", searchEditText.getText().toString().toLowerCase());

            List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
            queries.add(query);
            queries.add(query2);

            ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);

            // Fetches each content's publisher along with it, and orders the results newest first.
            mainQuery.include("publisher");
            mainQuery.addDescendingOrder("createdAt");

            // On success the whole list is replaced and the adapter rebuilt. On error a toast is
            // shown and the previous results stay on screen.
            mainQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(final List<ParseObject> contentsList, ParseException e) {
                    if (e == null) {
                        if (contentsList != null) {
                            contentsArray.clear();
                            contentsArray.addAll(contentsList);

                            contentsAdapter = new ContentsAdapter(context, contentsArray, false, 0);
                            contentListView.setAdapter(contentsAdapter);
                        }
                    } else {
                        CentralController.showErrorToast(context, getString(R.string.errore_connessione));
                    }
                }
            });
            // Recorded as soon as the query is sent, whatever its outcome, with the text in its
            // original case.
            CentralController.getInstance().updateRecentSearches(searchEditText.getText().toString(),"contents");
        } else {

            // Lowercased once and reused by all three user queries.
            String searchText = searchEditText.getText().toString().toLowerCase();

            // Matches users whose searchUsername, userUsername or name contains the text. Unlike
            // the contents search, no order is set.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
            query.whereContains("searchUsername", searchText);

            ParseQuery<ParseObject> query2 = ParseQuery.getQuery("_User");
            query2.whereContains("userUsername", searchText);

            ParseQuery<ParseObject> query3 = ParseQuery.getQuery("_User");
            query3.whereContains("name", searchText);

            List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
            queries.add(query);
            queries.add(query2);
            queries.add(query3);

            ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);

            // Handled the same way as the contents callback: the list is replaced on success, and
            // the old results stay with a toast on error.
            mainQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(final List<ParseObject> usersList, ParseException e) {
                    if (e == null) {
                        if (usersList != null) {
                            contentsArray.clear();
                            contentsArray.addAll(usersList);

                            contentsAdapter = new ContentsAdapter(context, contentsArray, false, 0);
                            contentListView.setAdapter(contentsAdapter);
                        }
                    } else {
                        CentralController.showErrorToast(context, getString(R.string.errore_connessione));
                    }
                }
            });
            // Recorded with the "users" type as soon as the query is sent, whatever its outcome.
            CentralController.getInstance().updateRecentSearches(searchEditText.getText().toString(),"users");
        }
    }
}
