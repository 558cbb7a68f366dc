/*
 * Robolectric tests for the notification centre and the incoming-push handling. The centre shows
 * two pager pages of NotificationListFragment, split by the seen flag, each with a RecyclerView
 * that page() and row() reach once laid out. Tapping a row opens ContentDetailsActivity with the
 * notification's content and marks an unseen row seen on the server, so a refresh moves it to the
 * read page. The failure cases check that the progress dialog closes, a toast is shown and the
 * centre still works after the activity is recreated. The push test sends the Parse receive
 * broadcast and inspects the posted notifications, the launched activity and the local
 * rebroadcast.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import brirerio.com.peekeasy.model.UserNotification;
import brirerio.com.peekeasy.notifications.NotificationListFragment;

public class NotificationCenterTest extends AppTestBase {

    /** A row as notifyContent writes it. */
    private static UserNotification notification(ParseUser sender, ParseUser receiver, ParseObject content, boolean seen) throws Exception {
        // The row is saved before returning so the centre's queries find it; seen decides which of
        // the two pages lists it.
        UserNotification n = new UserNotification("UserNotification", sender, receiver, true, seen, content.getString("name"),
                content.getString("description"), "android", 0.05, "FOLLOWERS", sender.getString("userUsername"), content.getObjectId());
        n.save();
        return n;
    }

    /** The row at position, once the list has been laid out. */
    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null until the RecyclerView has laid out its
        // children, so an exact 1080×1920 measure and layout is forced first; a position that does
        // not fit in that height would still give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Pages are created by the pager asynchronously, so this polls until a page with the wanted
     * seen flag has a view; the one-slot array lets the lambda hand the result out, and the cast
     * assumes every child fragment is a NotificationListFragment.
     */
    private static NotificationListFragment page(MainActivity main, boolean seen) {
        Fragment centre = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        NotificationListFragment[] found = new NotificationListFragment[1];
        await(() -> {
            for (Fragment page : centre.getChildFragmentManager().getFragments())
                if (((NotificationListFragment) page).seen == seen && page.getView() != null)
                    found[0] = (NotificationListFragment) page;
            return found[0] != null;
        });
        return found[0];
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.notification_title)).getText().toString();
    }

    @Test
    public void centreListsReadAndToReadAndOpensTheContent() throws Exception {
        ParseUser sender = signUp("Libreria Sole", true);
        ParseObject old = newContent(sender, "events", "Presentazione libro");
        ParseObject fresh = newContent(sender, "articles", "Nuovi arrivi");
        // The sender logs out so that the receiver can log in and own the session the centre
        // queries with.
        ParseUser.logOut();
        ParseUser me = loggedIn("Anna", false);
        notification(sender, me, old, true);
        UserNotification unread = notification(sender, me, fresh, false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navNotifications).performClick();
        NotificationListFragment readPage = page(main, true);
        RecyclerView read = readPage.getView().findViewById(R.id.notificatins_List);
        RecyclerView toRead = page(main, false).getView().findViewById(R.id.notificatins_List);
        // Each page must hold exactly its one row: old on the read page, fresh on the to-read
        // page.
        await(() -> read.getAdapter().getItemCount() == 1 && toRead.getAdapter().getItemCount() == 1);

        row(read, 0).performClick();
        assertEquals(ContentDetailsActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
        assertEquals(old.getObjectId(), CentralController.getInstance().intentContentObject.getObjectId());

        ((ViewGroup) main.findViewById(R.id.buttonGroup_notifications)).getChildAt(1).performClick();
        // The second button of the group switches the pager to index 1, the to-read page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager_notifications)).getCurrentItem());
        View row = row(toRead, 0);
        assertEquals("Nuovi arrivi", title(row));
        row.performClick();
        awaitStarted(main);
        assertEquals(fresh.getObjectId(), CentralController.getInstance().intentContentObject.getObjectId());
        // Marking as seen happens on the server after the tap, so the flag is polled; the checked
        // exception is wrapped because the predicate cannot throw it.
        await(() -> {
            try {
                return ParseQuery.getQuery("UserNotification").get(unread.getObjectId()).getBoolean("seen");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        readPage.onRefresh();
        // The refresh now finds two read rows: the one tapped above was marked seen and joins the
        // older one.
        await(() -> read.getAdapter().getItemCount() == 2);
    }

    @Test
    public void failedLoadsCloseTheDialogAndTheCentreSurvivesRecreation() throws Exception {
        ParseUser sender = signUp("Cinema Luce", true);
        ParseObject gone = newContent(sender, "events", "Prima visione");
        // Deleting the content before writing the notification makes opening it fail.
        gone.delete();
        ParseUser.logOut();
        ParseUser me = loggedIn("Marco", false);
        notification(sender, me, gone, true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.navNotifications).performClick();
        RecyclerView read = page(controller.get(), true).getView().findViewById(R.id.notificatins_List);
        await(() -> read.getAdapter().getItemCount() == 1);
        row(read, 0).performClick(); // its content was deleted
        await(() -> controller.get().getString(R.string.notification_chronology_error_message).equals(ShadowToast.getTextOfLatestToast()));
        // The failed load must close its progress dialog, not only show the error toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Recreation drops the fragments, so the centre is reopened and its page looked up again
        // before the second failure.
        controller.recreate();
        controller.get().findViewById(R.id.navNotifications).performClick();
        NotificationListFragment page = page(controller.get(), true);
        endSession();
        page.onClick(true);
        // String.valueOf turns a missing toast into "null", so the poll keeps going without a
        // NullPointerException.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_notification_container)).isRefreshing());
    }

    @Test
    public void pushPostsNotificationsLaunchesAndBroadcasts() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> broadcasts = new ArrayList<>();
        // A local receiver on the same action records what the app rebroadcasts through
        // LocalBroadcastManager, taking its "data" extra.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("com.parse.push.intent.RECEIVE"));

        // The broadcast is addressed to the app's own package so its push receiver gets it; the
        // JSON carries customdata, alert, launch and broadcast values.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Channel", "News")
                .putExtra("com.parse.Data", "{\"customdata\":\"offerta\",\"alert\":\"Nuovo evento\",\"launch\":\"apri\",\"broadcast\":\"aggiorna\"}"));
        // Idling the main looper delivers the broadcast before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Set<String> titles = new HashSet<>();
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            // Each posted notification's channel must exist on the manager.
            assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
            titles.add(posted.extras.getString(Notification.EXTRA_TITLE));
        }
        // Collected as a set, so the two expected titles match in any order.
        assertEquals(Set.of("Notification: offerta", "Peekeasy"), titles);
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        // The launch value reaches MainActivity as its "data" extra, and the broadcast value is
        // relayed once.
        assertEquals("apri", launched.getStringExtra("data"));
        assertEquals(List.of("aggiorna"), broadcasts);
    }
}
