/*
 * Loads the current user's notifications from the Parse "UserNotification" class, filtered by seen
 * flag and by platform "android", and puts the result into the read or to-read adapter held by
 * Application. Both overloads build the same query, show the progress dialog and return at once.
 * All list, adapter and spinner work happens later in the query callback. The first overload also
 * stores the list in Application, while the second only gives the adapter its new list. Callers
 * pass the dialog and swipe container so that either outcome of the query can end the loading UI.
 */
package brirerio.com.peekeasy.notifications;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import brirerio.com.peekeasy.Application;
import brirerio.com.peekeasy.CentralController;
import brirerio.com.peekeasy.model.UserNotification;
import brirerio.com.peekeasy.notifications.adapters.NotificationAdapter;

public class NotificationTools {

    public final static String TAG = NotificationTools.class.getName();

    /**
     * Fetches notifications whose seen flag equals the argument. True fills the read list and
     * adapter; false fills the to-read ones. Once the query answers, failed or not, it also stops
     * the refresh spinner and dismisses the dialog.
     */
    public static void loadNotifications(boolean seen, NotificationAdapter notificationAdapter, ProgressDialog progressDialog, SwipeRefreshLayout swipeContainer) {
        // Show only when not already up, so a reload started while the dialog is open leaves it as
        // it is.
        if (!progressDialog.isShowing())
            progressDialog.show();
        ParseQuery<ParseObject> seenQuery = ParseQuery.getQuery("UserNotification");
        // The receiver must match the user held by CentralController when the query is built; a
        // user set afterwards does not change this query.
        seenQuery.whereEqualTo("receiver", CentralController.getInstance().currentUser);
        seenQuery.whereEqualTo("seen", seen);
        seenQuery.whereEqualTo("platform", "android");
        // A new list per call, so the list handed to Application and the adapter is never the one
        // a later load fills.
        ArrayList<UserNotification> notificationList = new ArrayList<>();
        seenQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                // A null exception means objects holds the matching rows, possibly none, which
                // gives an empty list and no rows shown.
                if (e == null) {
                    Log.e(TAG, "isNotificatinSeen: " + seen);
                    notificationList.clear();
                    for (
                            ParseObject notification : objects) {
                        notificationList.add(new UserNotification("UserNotification", notification));
                    }
                    // The list is stored in Application before the adapter gets it, so both refer
                    // to one object; notifyDataSetChanged then makes the RecyclerView rebind all
                    // rows.
                    if (seen) {
                        Application.setNotificationReadList(notificationList);
                        Application.getNotificationReadAdapter().setUserNotificationList(notificationList);
                        Application.getNotificationReadAdapter().notifyDataSetChanged();
                    } else {
                        Application.setNotificationToReadList(notificationList);
                        Application.getNotificationToReadAdapter().setUserNotificationList(notificationList);
                        Application.getNotificationToReadAdapter().notifyDataSetChanged();
                    }
                    // The spinner and dialog end only after the adapter update, so the loading UI
                    // stays up until the new rows are in place.
                    if (swipeContainer.isRefreshing()) {
                        swipeContainer.setRefreshing(false);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    // On failure the error message is shown as a short toast and no list or
                    // adapter is changed, so the previous rows stay on screen.
                    Toast.makeText(Application.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    swipeContainer.setRefreshing(false);
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Same query and loading UI as the overload above, but Application's stored read and to-read
     * lists are left as they were; only the adapter is given the new list.
     */
    public static void loadNotifications(boolean seen, ProgressDialog progressDialog, SwipeRefreshLayout swipeContainer) {
        if (!progressDialog.isShowing())
            progressDialog.show();
        ParseQuery<ParseObject> seenQuery = ParseQuery.getQuery("UserNotification");
        seenQuery.whereEqualTo("receiver", CentralController.getInstance().currentUser);
        seenQuery.whereEqualTo("seen", seen);
        seenQuery.whereEqualTo("platform", "android");
        ArrayList<UserNotification> notificationList = new ArrayList<>();
        seenQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    Log.e(TAG, "isNotificatinSeen: " + seen);
                    notificationList.clear();
                    for (
                            ParseObject notification : objects) {
                        notificationList.add(new UserNotification("UserNotification", notification));
                    }
                    if (seen) {
                        Application.getNotificationReadAdapter().setUserNotificationList(notificationList);
                        Application.getNotificationReadAdapter().notifyDataSetChanged();
                    } else {
                        Application.getNotificationToReadAdapter().setUserNotificationList(notificationList);
                        Application.getNotificationToReadAdapter().notifyDataSetChanged();
                    }
                    if (swipeContainer.isRefreshing()) {
                        swipeContainer.setRefreshing(false);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    Toast.makeText(Application.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    swipeContainer.setRefreshing(false);
                    progressDialog.dismiss();
                }
            }
        });
    }
}
