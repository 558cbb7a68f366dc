/*
 * Shows the agenda of the signed-in user as a list of saved items, newest first. On every resume
 * and every swipe-down, reload queries the "Agenda" rows that point to the current user and gets
 * the linked content and its publisher in the same request. Each row's content is put into
 * contentsArray, and a new ContentsAdapter is built over it. A tap on an item hands that object to
 * CentralController and opens the profile screen for a user or the details screen for a content.
 */
package brirerio.com.peekeasy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import brirerio.com.peekeasy.parentactivity.BaseActivity;

public class AgendaActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    AgendaActivity context;
    private Button backButton;

    //swipe per aggiornare
    private SwipeRefreshLayout swipeLayout;

    //array e adapter con la listview
    private ListView contentListView;
    /**
     * Filled by reload and read by the click listener, so the tapped position always refers to the
     * list the adapter shows.
     */
    private ArrayList<ParseObject> contentsArray;
    private ContentsAdapter contentsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);

        this.context = this;

        backButton = (Button) findViewById((R.id.activity_back_button));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        //inizializzo lo swipe per ricaricare la lista se opportuno
        swipeLayout = findViewById(R.id.swipe_container);
        // The activity itself is the refresh listener, so a swipe runs the same reload as
        // onResume.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.colorGreenDark);

        //inizializzo la listview e l'adapter
        contentListView = (ListView) findViewById(R.id.contentsListView);
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Log.d("ContentValues", "onItemClick: " + i);

                // i is the row position; it matches contentsArray because the adapter is built
                // over that same list.
                final ParseObject content = contentsArray.get(i);

                // The list can hold users as well as contents, so the Parse class name decides
                // which screen opens; rows of any other class do nothing.
                if(content.getClassName().equalsIgnoreCase("_User"))
                {
                    // Parse returns "_User" rows as ParseUser, so the cast holds; the object goes
                    // through CentralController instead of the Intent.
                    CentralController.getInstance().intentContentUser = (ParseUser) contentsArray.get(i);
                    Intent intent = new Intent(context, ProfileActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
                else if(content.getClassName().equalsIgnoreCase("Contents")){

                    CentralController.getInstance().intentContentObject = content;

                    Intent intent = new Intent(context, ContentDetailsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                }
            }

        });

    }

    @Override
    public void onRefresh() {
        //chaiamta ogni volta refresca la view
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume keeps the list current after items are added or removed in
        // other screens.
        reload();
    }

    private void reload() {

        // The list is created once and then cleared and refilled, so the listener and the adapter
        // keep working on the same list.
        if (contentsArray == null) {
            contentsArray = new ArrayList<>();
        }

        ParseQuery query = new ParseQuery("Agenda");
        // Only agenda rows owned by the signed-in user are returned.
        query.whereEqualTo("user", CentralController.getInstance().currentUser);
        // The include lines make the query return the full content and its publisher instead of
        // bare pointers, so the adapter can show them without more requests.
        query.include("content");
        query.include("content.publisher");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {

                if (e == null) {
                    if (list != null) {
                        contentsArray.clear();
                        for (ParseObject tempContent : list) {

                            //recupero dentro il content veriamente salvato
                            ParseObject foundContent = (ParseObject) tempContent.get("content");

                            // A content deleted by its publisher leaves its Agenda row behind.
                            if (foundContent != null)
                                contentsArray.add(foundContent);
                        }
                        // An empty result still reaches setAdapter below, so rows from an earlier
                        // load disappear while the toast explains the empty list.
                        if (contentsArray.size() == 0) {
                            CentralController.showErrorToast(context, context.getString(R.string.EMPTT_LIST_locked));

                        } else {
                            //ordino i contenuti dal più recente
                            Collections.sort(contentsArray, new Comparator<ParseObject>() {
                                public int compare(ParseObject obj1, ParseObject obj2) {

                                    // Newest first: if obj1 was created after obj2 the result is
                                    // -1, so obj1 comes first; equal dates keep their order.
                                    if (obj1.getCreatedAt().equals(obj2.getCreatedAt())) {
                                        return 0;
                                    } else if (obj1.getCreatedAt().after(obj2.getCreatedAt())) {
                                        return -1;
                                    } else {
                                        return 1;
                                    }
                                }
                            });
                        }

                        // The refresh spinner is stopped whether the list is empty or not.
                        swipeLayout.setRefreshing(false);

                        contentsAdapter = new ContentsAdapter(context, contentsArray, false, 0);
                        contentListView.setAdapter(contentsAdapter);

                    }

                } else {
                    // On a failed query the spinner stops and the previous list stays on screen.
                    Log.e(AgendaActivity.this.getClass().getSimpleName(), e.getMessage());
                    swipeLayout.setRefreshing(false);

                    CentralController.showErrorToast(context, getString(R.string.errore_connessione));
                }

            }
        });
    }

}
