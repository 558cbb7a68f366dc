/*
 * Robolectric tests for the signed-in user's list screens: own contents, own locations, blocked
 * users, the agenda and the entities near the current location. Each test seeds Parse rows with
 * the base-class helpers and starts MainActivity. It then opens a list from the menu or the bottom
 * bar and polls with await until the asynchronously loaded rows appear. Taps are checked by the
 * activity started and by the object left in CentralController's intentContentObject or
 * intentContentUser field. Deletes are confirmed with yes() and checked on both the adapter and
 * the server count. The failure cases call endSession first and expect the connection-error toast.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MyListsTest extends JobTestBase {

    /**
     * Finds the row view bound to object, then reads the text of its child with the given id; the
     * cast assumes that child is a TextView.
     */
    private static String rowText(ListView list, ParseObject object, int id) {
        return ((TextView) row(list, object).findViewById(id)).getText().toString();
    }

    /**
     * The caller passes the handed-over object because contents and users travel through different
     * CentralController fields; matching is by objectId, since the screen may hold a different
     * instance of the same row.
     */
    private static void assertOpens(MainActivity main, Class<?> screen, ParseObject object, ParseObject handedOver) {
        assertEquals(screen.getName(), started(main).getComponent().getClassName());
        assertEquals(object.getObjectId(), handedOver.getObjectId());
    }

    @Test
    public void myContentsOpenAndDelete() throws Exception {
        ParseUser me = loggedIn("Galleria", true);
        ParseObject kept = newContent(me, "events", "Mostra", "Arte");
        ParseObject deleted = newContent(me, "articles", "Recensione", "Arte");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_my_contents);
        ListView list = main.findViewById(R.id.contentsListView);
        // The list loads in the background, so asserting right after the menu click would race the
        // query.
        await(() -> shows(list, kept) && shows(list, deleted));

        tapRow(list, rowOf(list, kept));
        assertOpens(main, ContentDetailsActivity.class, kept, CentralController.getInstance().intentContentObject);
        // Deletion here goes through the row's buttonPublisherFollow view and a confirmation;
        // waiting on both the row and the server count shows the list and the server row go
        // together.
        row(list, deleted).findViewById(R.id.buttonPublisherFollow).performClick();
        yes();
        await(() -> !shows(list, deleted));
        assertEquals(0, count("Contents", "objectId", deleted.getObjectId()));

        // Once the session has ended on the server, a refused delete keeps its row and a refused
        // refresh stops its spinner, and each says so, also when the list was left meanwhile.
        String error = main.getString(R.string.errore_connessione);
        endSession();
        row(list, kept).findViewById(R.id.buttonPublisherFollow).performClick();
        yes();
        // The delete fails asynchronously, so the toast is awaited; checking the row afterwards
        // shows it was not removed ahead of the server's answer.
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(list, kept));
        // Clearing the latest toast keeps the next await from matching the delete's old error
        // message.
        ShadowToast.reset();
        ContentsFragment mine = (ContentsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        SwipeRefreshLayout swipe = mine.getView().findViewById(R.id.swipe_container);
        // Turning the spinner on by hand stands in for the swipe, so the assertion below can tell
        // that the failure path switched it off.
        swipe.setRefreshing(true);
        mine.onRefresh();
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
        ShadowToast.reset();
        // The second refresh is left running while the menu replaces the fragment; the awaited
        // toast shows the failing callback still reports after its fragment is gone.
        mine.onRefresh();
        shadowOf(main).clickMenuItem(R.id.menu_blocked_users);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myLocationsOpenAndDelete() throws Exception {
        ParseUser me = loggedIn("Tommaso", false);
        // Radius 2500 with one hashtag; the expected row text below shows it as "(2.5Km)" followed
        // by "#Musica" on a new line.
        ParseObject home = newLocation(me, "Casa", 41.9, 12.5, 2500, "Musica");
        ParseObject work = newLocation(me, "Lavoro", 41.8, 12.4, 1000);
        MainActivity main = startMain();
        main.findViewById(R.id.navLocations).performClick();
        ListView list = main.findViewById(R.id.contentsListView);
        await(() -> shows(list, home) && shows(list, work));
        assertEquals("Casa (2.5Km)\n#Musica", rowText(list, home, R.id.listItemContent));

        tapRow(list, rowOf(list, home));
        Intent edit = started(main);
        assertEquals(AddModifyLocationPlaceActivity.class.getName(), edit.getComponent().getClassName());
        // Opening an existing location starts the editor with shouldShowNotifications set to true.
        assertTrue(edit.getBooleanExtra("shouldShowNotifications", false));
        assertEquals(home.getObjectId(), CentralController.getInstance().intentContentObject.getObjectId());

        // Long press deletes locations; the listener is called directly with a null view and id 0,
        // so only the position identifies the row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, work), 0);
        yes();
        // Both the adapter and CentralController's cached userLocations must drop the row, from
        // two entries to one.
        await(() -> !shows(list, work) && CentralController.getInstance().userLocations.size() == 1);
        assertEquals(0, count("Locations", "objectId", work.getObjectId()));

        // Once the session has ended on the server, a refused delete keeps its row and says so.
        endSession();
        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, home), 0);
        yes();
        await(() -> main.getString(R.string.errore_connessione).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(list, home));
    }

    // With the session ended elsewhere, a refresh fails: the spinner stops, also when the list was left meanwhile.
    @Test
    public void myLocationsRefreshFails() throws Exception {
        loggedIn("Irene", false);
        MainActivity main = startMain();
        main.findViewById(R.id.navLocations).performClick();
        LocationsFragment mine = (LocationsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // Letting the first loads finish before the session ends makes the refresh the only
        // failing call.
        settle();
        endSession();
        ShadowToast.reset();
        swipe.setRefreshing(true);
        mine.onRefresh();
        // Exactly one toast, so a failed refresh reports once.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(main.getString(R.string.errore_connessione), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());

        mine.onRefresh();
        main.findViewById(R.id.navFeed).performClick();
        await(() -> ShadowToast.shownToastCount() == 3); // the left list's error and the feed's
    }

    @Test
    public void blockedUsersOpenAndUnblock() throws Exception {
        ParseUser other = signUp("Molesto", false);
        ParseUser me = loggedIn("Rita", false);
        newRow("LockedUsers", "user", me, "lockedUser", other);
        // Rebuilding the controller makes it reload the blocked users from the server, including
        // the row just written.
        restartController();
        MainActivity main = startMain();
        await(() -> CentralController.getInstance().userBlockedUsers.size() == 1);
        shadowOf(main).clickMenuItem(R.id.menu_blocked_users);
        ListView list = main.findViewById(R.id.contentsListView);
        // No await here: the list is built from CentralController's cache, already filled above.
        assertTrue(shows(list, other));

        tapRow(list, 0);
        assertOpens(main, ProfileActivity.class, other, CentralController.getInstance().intentContentUser);
        row(list, other).findViewById(R.id.button_action).performClick();
        yes();
        // The row goes at once and the empty-list toast shows before the server delete, which is
        // only awaited afterwards.
        assertFalse(shows(list, other));
        assertEquals(main.getString(R.string.EMPTT_LIST_locked), ShadowToast.getTextOfLatestToast());
        await(() -> count("LockedUsers", "user", me, "lockedUser", other) == 0);
    }

    @Test
    public void agendaListsSavedContentsNewestFirst() throws Exception {
        ParseUser cinema = signUp("Cinema", true);
        ParseObject older = newContent(cinema, "events", "Film", "Cinema");
        ParseObject newer = newContent(cinema, "events", "Rassegna", "Cinema");
        ParseObject deleted = newContent(cinema, "events", "Annullato", "Cinema");
        ParseUser me = loggedIn("Dario", false);
        newRow("Agenda", "user", me, "content", older);
        newRow("Agenda", "user", me, "content", newer);
        newRow("Agenda", "user", me, "content", deleted);
        // The agenda row stays on the server while its content is gone, so the list must skip it:
        // three agenda rows give an adapter count of 2.
        deleted.delete(); // by its publisher, after it was put in the agenda
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_agenda);
        AgendaActivity agenda = follow(main, AgendaActivity.class);
        ListView list = agenda.findViewById(R.id.contentsListView);
        await(() -> shows(list, older) && shows(list, newer));
        // newer was created and added after older, so newest first puts it at position 0.
        assertEquals(0, rowOf(list, newer));
        assertEquals(2, list.getAdapter().getCount());

        tapRow(list, 0);
        assertEquals(ContentDetailsActivity.class.getName(), started(agenda).getComponent().getClassName());
        assertEquals(newer.getObjectId(), CentralController.getInstance().intentContentObject.getObjectId());
    }

    // Nearest first, each with its distance ("city (x.xKm)") from the current location.
    @Test
    public void entitiesNearMeNearestFirst() throws Exception {
        // Latitude falls in [-50, 50) and longitude in [-150, 150), so the points one and two
        // degrees further north stay valid and the test does not hinge on a fixed place.
        double latitude = 100 * Math.random() - 50, longitude = 300 * Math.random() - 150;
        ParseUser near = signUp("Vicino", true);
        near.put("location", new ParseGeoPoint(latitude + 1, longitude));
        // Only the near user gets a city; far is used just for the ordering.
        near.put("city", "Nordia");
        near.save();
        ParseUser far = signUp("Lontano", true);
        far.put("location", new ParseGeoPoint(latitude + 2, longitude));
        far.save();
        loggedIn("Ugo", false);
        // Set before MainActivity starts so the distances are measured from this point.
        CentralController.getInstance().setCurrentUserLocation(new LatLng(latitude, longitude));
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_entities);
        LocalizeMeActivity entities = follow(main, LocalizeMeActivity.class);
        ListView list = entities.findViewById(R.id.contentsListView);
        await(() -> shows(list, near) && shows(list, far));
        assertTrue(rowOf(list, near) < rowOf(list, far));
        // One degree of latitude along a meridian is 6371 km × π / 180 ≈ 111.19 km whatever the
        // start, shown with one decimal as "111.2Km".
        assertEquals("Nordia (111.2Km)", rowText(list, near, R.id.contentLocationTextView));

        tapRow(list, rowOf(list, near));
        assertEquals(ProfileActivity.class.getName(), started(entities).getComponent().getClassName());
        assertEquals(near.getObjectId(), CentralController.getInstance().intentContentUser.getObjectId());
    }
}
