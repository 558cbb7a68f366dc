/*
 * Shows the current user's blocked users in a pull-to-refresh list. Every resume and every swipe
 * runs reload, which asks CentralController to refresh its blocked users, copies them into a fresh
 * adapter and stops the spinner. Tapping a row puts the chosen ParseObject into a
 * CentralController field, then opens either a profile or a content-details screen, depending on
 * the object's class.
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

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

public class BlockedUsersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * contentsArray backs the adapter and is indexed by the click handler; blockedObjectsArray is
     * filled with the same users.
     */
    private ContentsAdapter contentsAdapter;
    private ListView contentListView;
    private ArrayList<ParseObject> contentsArray;
    private ArrayList<ParseObject> blockedObjectsArray;
    Context context;


    private SwipeRefreshLayout swipeLayout;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {


        // Get the view from fragment_blocked_users.xml
        View view = inflater.inflate(R.layout.fragment_blocked_users, container, false);

        // The cast throws a ClassCastException if this fragment is hosted by any activity other
        // than MainActivity.
        context = (MainActivity)getActivity();

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.colorGreenDark);

      contentListView = (ListView)view.findViewById(R.id.contentsListView);

        // position indexes contentsArray directly, which works because the adapter is built from
        // that same list.
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("ContentValues", "onItemClick: " + position);

                //get an object from the list which is connected to the parse db and can be manipulated
                ParseObject object = contentsArray.get(position);
                // "_User" is the Parse user class; the chosen object is handed over through
                // CentralController rather than through Intent extras.
                if (object.getClassName().equalsIgnoreCase("_User")) {
                    CentralController.getInstance().intentContentUser = (ParseUser) object;
                    Intent i = new Intent(context, ProfileActivity.class);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                } else if (object.getClassName().equalsIgnoreCase("Contents")) {
                    CentralController.getInstance().intentContentObject = object;
                    Intent i = new Intent(context, ContentDetailsActivity.class);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                }
            }
        });


        return view;
    }

    private void reload() {


        // The lists are created on the first reload and cleared on later ones, so the same objects
        // are reused.
        if(null == contentsArray) {
            contentsArray = new ArrayList<ParseObject>();

        }else{
            contentsArray.clear();
        }
        if(null == blockedObjectsArray) {
            blockedObjectsArray = new ArrayList<ParseObject>();

        }else{
            blockedObjectsArray.clear();
        }

        CentralController controller = CentralController.getInstance();

        controller.reloadBlockedUsers();

        // Reads userBlockedUsers straight after reloadBlockedUsers returns, copying each user into
        // both lists.
        for (ParseUser obj:controller.userBlockedUsers) {

            contentsArray.add( obj);
            blockedObjectsArray.add( obj);

        }

        // The empty-list toast appears on every reload, so it shows on each resume as well as on
        // each swipe.
        if(contentsArray.size() == 0){
            CentralController.showErrorToast(context,context.getString(R.string.EMPTT_LIST_locked));
        }

        // The spinner is stopped whether or not the list is empty.
        swipeLayout.setRefreshing(false);

        //create the adapter with blocked users
        contentsAdapter = new ContentsAdapter(context, contentsArray, false, 1);
        // A new adapter is set on each reload, replacing the previous one.
        contentListView.setAdapter(contentsAdapter);

    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloading on resume means returning from ProfileActivity or ContentDetailsActivity shows
        // a refreshed list.
        reload();


    }

    @Override
    public void onRefresh() {

        reload();
    }


}
