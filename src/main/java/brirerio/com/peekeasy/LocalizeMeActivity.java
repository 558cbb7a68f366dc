/*
 * Shows nearby users flagged as entities in a pull-to-refresh list, nearest first, and opens the
 * profile or content details for a tapped row. reload queries Parse in the background around
 * CentralController's current location. Its callback refills the same list the click handler
 * reads, then rebuilds the adapter. A tapped object is handed to the next screen through
 * CentralController's intentContent fields, which are set before the activity starts.
 */
package brirerio.com.peekeasy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import brirerio.com.peekeasy.parentactivity.BaseActivity;

public class LocalizeMeActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener{
    
    private ContentsAdapter contentsAdapter;
    /**
     * Created once by reload and then reused. Each successful callback clears and refills it, and
     * the click handler indexes it by row position.
     */
    private ArrayList<ParseObject> contentsArray;
    private ListView contentListView;
    private TextView noContentsLabel;
    private Button backButton;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Holds this activity so inner listeners can use it as a Context and call
     * overridePendingTransition on it.
     */
    LocalizeMeActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localize_me);

        context = this;

        backButton = (Button)findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Slide-right animation paired with leaving this screen.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.colorGreenDark);
        contentListView = (ListView) findViewById(R.id.contentsListView);
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("ContentValues", "onItemClick: " + i);
                // Row position maps straight to a contentsArray index because the adapter is built
                // over this list.
                ParseObject obj = contentsArray.get(i);

                // Rows are routed by Parse class name; a row of any other class does nothing on
                // tap.
                if(obj.getClassName().equalsIgnoreCase("_User")) {
                    CentralController.getInstance().intentContentUser = (ParseUser) obj;
                    Intent detailsIntent = new Intent(context, ProfileActivity.class);
                    startActivity(detailsIntent);
                    context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else if(obj.getClassName().equalsIgnoreCase("Contents")) {
                    CentralController.getInstance().intentContentObject = obj;
                    Intent detailsIntent = new Intent(context, ContentDetailsActivity.class);
                    startActivity(detailsIntent);
                    context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });

        // First load; after this, loads come only from swipe refresh.
        reload();


    }

    @Override
    public void onRefresh() {
        reload();
    }

    private void reload() {

        if(contentsArray == null)
            contentsArray = new ArrayList<>();

        // Only users whose isEntity is true. whereNear on "location" makes Parse return them
        // ordered nearest first.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
        query.whereEqualTo("isEntity", true);

        // The position is read when the query is built, so CentralController must already hold a
        // location.
        ParseGeoPoint geoPoint = new ParseGeoPoint(
                CentralController.getInstance().getCurrentUserLocation().latitude,
                CentralController.getInstance().getCurrentUserLocation().longitude);
        query.whereNear("location", geoPoint);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if(objects != null) {
                        // The list is replaced, not appended. An empty result still installs an
                        // adapter, so the list shows empty after the toast.
                        contentsArray.clear();
                        contentsArray.addAll(objects);
                        if(contentsArray.size() == 0) {
                            CentralController.showErrorToast(context, "Nessun ente trovato nelle vicinanze");
                        }

                        swipeLayout.setRefreshing(false);
                        contentsAdapter = new ContentsAdapter(context, contentsArray, false, 0);
                        contentListView.setAdapter(contentsAdapter);
                    }
                } else {
                    // On failure the previous rows stay in place and only the spinner stops.
                    swipeLayout.setRefreshing(false);
                    CentralController.showErrorToast(context, getString(R.string.errore_connessione));
                }
            }
        });

    }
}
