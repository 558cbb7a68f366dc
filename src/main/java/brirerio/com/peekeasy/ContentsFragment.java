/*
 * Shows the current user's own published contents, newest first, in a pull-to-refresh list.
 * onCreateView wires the list and swipe layout and calls reload, and each swipe calls reload
 * again. reload queries the Contents class for rows whose publisher is the current user, refills
 * the single contentsArray and attaches a new ContentsAdapter in own-content mode with the user
 * action button hidden. Tapping a Contents row passes the object through CentralController and
 * opens ContentDetailsActivity.
 */
package brirerio.com.peekeasy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/*
 * Class that manage the user's posts
 */

public class ContentsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    Context context;
    private ArrayList<ParseObject> contentsArray;
    private ContentsAdapter contentsAdapter;
    private ListView contentListView;
    /**
     * Passed to every adapter this fragment builds, so the publisher button offers delete on the
     * user's own posts.
     */
    private boolean isUserOwnContent = true;
    private SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){

        View rootView = inflater.inflate(R.layout.fragment_contents, container, false);
        // The cast means this fragment expects to be hosted by MainActivity.
        context = (MainActivity) getActivity();
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.colorGreenDark);
        contentListView = (ListView) rootView.findViewById(R.id.contentsListView);
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("ContentValues", "onItemClick: " + position);
                // Positions map straight onto contentsArray because the adapter is built on this
                // same list.
                ParseObject objectTemp = contentsArray.get(position);

                if (objectTemp.getClassName().equalsIgnoreCase("Contents")) {
                    // Only Contents rows open details; the object is handed over through the
                    // controller singleton, not as an intent extra.
                    CentralController.getInstance().intentContentObject = objectTemp;
                    Intent intent = new Intent(context, ContentDetailsActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });
        reload();
        return rootView;
    }

    @Override
    public void onRefresh() {
        reload();
    }

    public void reload() {

        // Created once and then reused, so each reload replaces its rows in place.
        if (contentsArray == null) {
            contentsArray = new ArrayList<>();
        }

        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Contents");
        parseQuery.addDescendingOrder("createdAt");
        parseQuery.whereEqualTo("publisher", CentralController.getInstance().currentUser);
        // Including the publisher lets the adapter read its name and picture without another
        // fetch.
        parseQuery.include("publisher");

        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects != null) {
                        // The list is cleared only after a successful query, so a failed reload
                        // keeps the last rows shown.
                        contentsArray.clear();
                        contentsArray.addAll(objects);
                        if (contentsArray.size() == 0) {
                            CentralController.showErrorToast(context, "Nessun contenuto pubblicato");
                        }
                        swipeLayout.setRefreshing(false);
                        // A new adapter is made each time, with action type 0 so any user rows
                        // would hide their action button.
                        contentsAdapter = new ContentsAdapter(context, contentsArray, isUserOwnContent, 0);
                        contentListView.setAdapter(contentsAdapter);
                    }
                } else {
                    // The host activity is used, as the fragment may be detached by now.
                    Log.e(Application.getContext().getClass().getSimpleName(), e.getMessage());
                    swipeLayout.setRefreshing(false);
                    CentralController.showErrorToast(context, context.getString(R.string.errore_connessione));
                }
            }
        });
    }
}
