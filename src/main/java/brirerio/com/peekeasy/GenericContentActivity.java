/*
 * Shows a ready-made list of Parse objects handed over through the CentralController singleton,
 * with no fetching of its own. A tap on a row whose class is "Contents" puts that object back in
 * the controller and opens ContentDetailsActivity. Pull-to-refresh and the first load both run
 * reload(), which only rebinds the same list to a new adapter.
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

import com.parse.ParseObject;

import java.util.ArrayList;

import brirerio.com.peekeasy.parentactivity.BaseActivity;

public class GenericContentActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{


    private ArrayList<ParseObject> contentsArray;
    private ContentsAdapter contentsAdapter;
    private ListView contentListView;
    private TextView titleTextView;
    private TextView noContentsLabel;
    private Button backButton;
    private SwipeRefreshLayout swipeLayout;
    GenericContentActivity context;
    private boolean isUserOwnContent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_content);

        isUserOwnContent = getIntent().getBooleanExtra("INTENT_IS_USER_OWN_CONTENT", false);
        // Taken by reference from the controller, so it may be null; reload() substitutes an empty
        // list in that case.
        contentsArray =  CentralController.getInstance().intentContentObjectsArray;

        // Clears the single-object handoff slot; the click listener fills it again before opening
        // a detail screen.
        CentralController.getInstance().intentContentObject = null;
        context = this;

        // back button
        backButton = (Button) findViewById(R.id.activity_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        // title label
        titleTextView = (TextView) findViewById(R.id.navbarTitle);


        // swipe refresh
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.colorGreenDark);

        contentListView = (ListView) findViewById(R.id.contentsListView);
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id){

                Log.d("ContentValues", "onItemClick: "+pos);
                ParseObject parseObj = contentsArray.get(pos);

                // Rows are routed by Parse class name, ignoring case; rows of any other class do
                // nothing.
                if (parseObj.getClassName().equalsIgnoreCase("_User")) {
                    // user rows open nothing

                } else if (parseObj.getClassName().equalsIgnoreCase("Contents")) {

                    // gérér contenu
                    CentralController.getInstance().intentContentObject = parseObj;
                    // The detail screen receives its object through intentContentObject, set just
                    // above, not through intent extras, so that assignment must come before
                    // startActivity.
                    Intent intent = new Intent(context, ContentDetailsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    // does nothing
                }
            }
        });
        reload();
    }

    @Override
    public void onRefresh() {
        reload();
    }

    /**
     * Performs no network request: it stops the refresh spinner and binds a new adapter to the
     * same list, so a swipe only redraws the rows.
     */
    private void reload() {

        // Replaces a null list with an empty one so that both the adapter and the click listener
        // work with a list that exists.
        if (contentsArray  == null) {
            contentsArray = new ArrayList<>();
        }

        swipeLayout.setRefreshing(false);
        contentsAdapter = new ContentsAdapter(context, contentsArray, isUserOwnContent, 0);
        contentListView.setAdapter(contentsAdapter);

    }


}
