/*
 * Shows one page of notifications, read or to-read, in a swipe-to-refresh list. newInstance stores
 * a section number, and setArguments turns it into the seen flag, which picks the app-wide adapter
 * and list. Resume, swipe and onClick reload through NotificationTools into the app-wide current
 * adapter. Tapping an item marks a to-read notification as seen on the server. It then fetches
 * that item's Contents object and opens ContentDetailsActivity.
 */
package brirerio.com.peekeasy.notifications;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import brirerio.com.peekeasy.Application;
import brirerio.com.peekeasy.CentralController;
import brirerio.com.peekeasy.ClickListener;
import brirerio.com.peekeasy.ContentDetailsActivity;
import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.Toolkit;
import brirerio.com.peekeasy.model.UserNotification;
import brirerio.com.peekeasy.notifications.adapters.NotificationAdapter;

public class NotificationListFragment extends Fragment implements  SwipeRefreshLayout.OnRefreshListener, ClickListener {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Static and set in onCreate from the application context's class name.
     */
    private static String TAG;

    /**
     * Held per page, so they go with it and keep no old activity alive.
     */
    private RecyclerView mNotificationsRecycleView;
    private NotificationAdapter mNotificationAdapter;
    private ProgressDialog mDialog;
    private SwipeRefreshLayout swipeLayout;
    private Context context;
    /**
     * The parent's segment listener also sets this flag through setNotificatinState.
     */
    public boolean seen= true; //1=letti; 0=da leggere


    /**
     * Section 0 gives the read page, and any other number gives the to-read page, through
     * setArguments.
     */
    public static NotificationListFragment newInstance(int sectionNumber) {
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void setNotificatinState(boolean state){
        this.seen=state;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the application context, so TAG names that class, not the hosting activity.
        context = Application.getContext();
        this.TAG=context.getClass().getCanonicalName();
        // The loader dialog uses the fragment's own context and is shown while a tapped item's
        // content loads.
        mDialog = Toolkit.loaderDiaog(getContext());
    }

    /**
     * Overridden so seen follows the section as soon as arguments arrive, before onCreateView
     * picks an adapter. args must not be null. A bundle without a section number reads as 0, which
     * gives a read page.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (getArguments().getInt(ARG_SECTION_NUMBER) == 0) {
            this.seen = true;
        } else {
            this.seen = false;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_chronology_list, container, false);

        swipeLayout = rootView.findViewById(R.id.swipe_notification_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.colorGreenDark);


        mNotificationsRecycleView = rootView.findViewById(R.id.notificatins_List);
        mNotificationsRecycleView.setLayoutManager(new LinearLayoutManager (getActivity()));
        // The adapter is chosen by seen when the view is built. A later setNotificatinState does
        // not swap it until the view is created again.
        if(seen) {
            mNotificationAdapter = Application.getNotificationReadAdapter();
        }else {
            mNotificationAdapter = Application.getNotificationToReadAdapter();
        }

        mNotificationAdapter.setOnItemClickListener(new NotificationAdapter.ClickListener(){
            @Override
            public void onItemClick(int position, View v) {
                Log.e(TAG,"seen "+ seen);
                Log.e(TAG,"READ Click! " + position);
                // The position is resolved against this page's list, as loading last filled it.
                // An out-of-range position throws and is only logged.
                List<UserNotification> currList= seen ? Application.getNotificationReadList() : Application.getNotificationToReadList();
                // A missing or empty list ignores the tap.
                if (currList!=null && currList.size()>0) {
                    try {
                        UserNotification notification = currList.get(position);
                        // Only to-read taps update the server. Navigation starts for both pages
                        // without waiting for that update.
                        if(!seen) {
                            updateNotificationState(notification);
                        }
                        retreveContentAndGo(notification.getContentId());
                    } catch (Exception e) {
                        Log.e(getActivity().getLocalClassName(), e.getMessage());
                    }
                }
            }
        });
        mNotificationsRecycleView.setAdapter(mNotificationAdapter);

        return rootView;
    }

    /**
     * The adapter is app-wide and outlives this page: it lets go of the page's listener and list
     * view, which hold the activity. onCreateView sets both again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mNotificationAdapter.setOnItemClickListener(null);
        mNotificationsRecycleView.setAdapter(null);
    }

    @Override
    public void onRefresh() {
        // Reloads the section given by seen into the current adapter chosen by the parent's
        // segment listener. It hands the dialog and swipe layout to NotificationTools.
        NotificationTools.loadNotifications(seen, Application.getCurrNotificationAdapter(),mDialog,swipeLayout);

    }

    @Override
    public void onClick(Boolean getFromServer) {
        // Turns the spinner on first, since unlike a swipe nothing else has shown it.
        swipeLayout.setRefreshing(true);
        NotificationTools.loadNotifications(seen, Application.getCurrNotificationAdapter(),mDialog,swipeLayout);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Every return to this page reloads its notifications.
        NotificationTools.loadNotifications(seen, Application.getCurrNotificationAdapter(),mDialog,swipeLayout);

    }

    /**
     * Shows the loader, then queries Contents by objectId with publisher included, so the details
     * screen gets the publisher in the same fetch.
     */
    private void retreveContentAndGo(String contentId) {
        mDialog.show();
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Contents");
        query.whereEqualTo("objectId",contentId);
        query.include("publisher");
        query.findInBackground( new FindCallback<ParseObject>(){
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e==null){
                    // Exactly one match is needed. Zero or several matches show the not-found
                    // message.
                    if(objects!=null && objects.size()==1){
                        ParseObject contentParseObject = objects.get(0);
                        if(contentParseObject.getClassName().equalsIgnoreCase("Contents")){
                            // The fetched object is handed over through the singleton field,
                            // because the Intent carries no extras.
                            CentralController.getInstance().intentContentObject =contentParseObject;
                            Intent i  = new Intent(getContext(), ContentDetailsActivity.class);
                            startActivity(i);
                            mDialog.dismiss();
                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                         }
                    }else{
                        mDialog.dismiss();
                        CentralController.showErrorToast(getContext(),getString(R.string.notification_chronology_error_message));
                    }
                }else{
                    // Any query error dismisses the loader and shows the connection message.
                    mDialog.dismiss();
                    CentralController.showErrorToast(getContext(),getString(R.string.errore_connessione));
                }
            }
        });
    }

    /**
     * Checks the local copy's seen flag, then fetches the object by id and sets seen on the
     * fetched copy before saving. The local item keeps seen false until the list reloads.
     */
    private void updateNotificationState(UserNotification notification){
         if (!notification.isSeen()) {

             Log.e(TAG,"UserNotification ObjectId" + notification.getObjectId());

             ParseQuery query= ParseQuery.getQuery("UserNotification");
             query.getInBackground(notification.getObjectId(), new GetCallback<ParseObject>() {
                 @Override
                 public void done(ParseObject object, ParseException e) {
                     if(e== null){
                         object.put("seen", true);
                         object.saveInBackground();
                     } else {
                         // A fetch error shows the Parse message as a short toast using the
                         // application context.
                         Toast.makeText(Application.getContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
                     }
                 }
             });
        }
    }

}
