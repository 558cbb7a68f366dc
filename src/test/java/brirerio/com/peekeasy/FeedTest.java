/*
 * Drives the main feed against the Parse server through Robolectric. Each test signs up
 * publishers, places their contents at a random point or one degree north of it, logs a user in
 * and starts MainActivity. It then waits until the feed's ListView shows or hides given rows. The
 * first test walks the menu choices and a refresh, the second sets type, Location and hashtag
 * filters in FiltersActivity, and the third reads the distance text of two rows. Contents are
 * moved with movedTo before MainActivity starts, so the first load already sees their places.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;

import java.util.Map;

public class FeedTest extends JobTestBase {

    // The server orders a feed near a Location by distance: each test has a place of its own.
    private final double latitude = 100 * Math.random() - 50, longitude = 300 * Math.random() - 150;

    /**
     * Puts the content at the test's point, shifted north by latitudeOffset degrees, and saves it
     * so the server's distance query sees the new place. An offset of 1 puts it about 111 km away,
     * outside the 5000-meter Locations these tests create; with the point's latitude in [-50, 50),
     * the shifted value stays a valid latitude.
     */
    private ParseObject movedTo(ParseObject content, double latitudeOffset) throws Exception {
        content.put("location", new ParseGeoPoint(latitude + latitudeOffset, longitude));
        content.save();
        return content;
    }

    /** Taps the filter row labelled `label`. */
    private static void tap(ListView rows, String label) {
        // Each row is drawn fresh from the adapter to read its itemTextView. Rows lacking that
        // view give null and are skipped.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView text = rows.getAdapter().getView(i, null, rows).findViewById(R.id.itemTextView);
            if (text != null && label.equals(text.getText().toString())) {
                tapRow(rows, i);
                return;
            }
        }
        // Reached only when no row carries the label; the failure message names it.
        fail(label);
    }

    @Test
    public void feedFollowsTheMenuChoicesRefreshesAndOpensAContent() throws Exception {
        // A fresh hashtag per run keeps contents left on the shared server by earlier runs from
        // matching this Location's hashtag.
        String tag = "Feed" + unique();
        ParseUser bar = signUp("Bar Feed", true);
        // followed carries the run's tag at the point, unfollowed another tag at the point, and
        // far the run's tag one degree north. byPerson is an article by a user signed up with
        // false, which the default feed leaves out.
        ParseObject followed = movedTo(newContent(bar, "events", "Concerto", tag), 0);
        ParseObject unfollowed = movedTo(newContent(bar, "events", "Mercato", "Altro" + unique()), 0);
        ParseObject far = movedTo(newContent(bar, "events", "Fiera", tag), 1);
        ParseUser person = signUp("Luca", false);
        ParseObject byPerson = movedTo(newContent(person, "articles", "Diario", tag), 0);
        ParseUser me = loggedIn("Anna", false);
        // My only Location: the test point, a 5000-meter range and the run's tag. The controller
        // is restarted after it is saved, and the wait below checks that it holds exactly this one
        // Location.
        newLocation(me, "Vicino", latitude, longitude, 5000, tag);
        restartController();

        MainActivity main = startMain();
        ListView feed = main.findViewById(R.id.contentsListView);
        // far is shown at first, so the default feed is not bounded by the Location's 5000-meter
        // range; the wait covers the server round trip.
        await(() -> CentralController.getInstance().userLocations.size() == 1 && shows(feed, far));
        assertTrue(shows(feed, followed) && shows(feed, unfollowed) && !shows(feed, byPerson));

        // Choosing item 1 of the feed-location dialog limits the feed to that Location's range,
        // which drops far but keeps both contents at the point.
        shadowOf(main).clickMenuItem(R.id.menu_feed_location);
        pick(1);
        await(() -> !shows(feed, far));
        assertTrue(shows(feed, followed) && shows(feed, unfollowed));

        // Following only: unfollowed, which lacks the Location's hashtag, goes, while followed
        // stays.
        shadowOf(main).clickMenuItem(R.id.menu_in_follow);
        await(() -> !shows(feed, unfollowed));
        assertTrue(shows(feed, followed));

        // This choice makes the feed show byPerson and drop the bar's followed content.
        shadowOf(main).clickMenuItem(R.id.menu_feed_entities);
        await(() -> shows(feed, byPerson));
        assertFalse(shows(feed, followed));

        // A content saved after the feed loaded appears only once onRefresh runs the query again.
        ParseObject fresh = movedTo(newContent(person, "articles", "Nuovo post", tag), 0);
        ((LocationContentFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        await(() -> shows(feed, fresh));
        // Tapping its row starts ContentDetailsActivity and leaves the tapped object in the
        // controller's intentContentObject.
        tapRow(feed, rowOf(feed, fresh));
        assertEquals(ContentDetailsActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals(fresh.getObjectId(), CentralController.getInstance().intentContentObject.getObjectId());

        // Once my Locations replace the feed, the menu's reload leaves the feed's old list alone.
        Object shown = feed.getAdapter();
        main.findViewById(R.id.navLocations).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_feed_entities);
        settle();
        // assertSame checks identity, so any new adapter set on the hidden feed list fails here,
        // even one holding the same rows.
        assertSame(shown, feed.getAdapter());
    }

    // The filters' type, location and hashtag rules together; reset and apply show everything again.
    @Test
    public void filtersNarrowTheFeedByTypeLocationAndHashtag() throws Exception {
        // Two run-unique tags that the Location follows both, so only the filter's hashtag row can
        // hide otherTag.
        String tag = "Filtro" + unique(), other = "Altro" + unique();
        ParseUser bar = signUp("Bar Filtri", true);
        ParseObject event = movedTo(newContent(bar, "events", "Concerto", tag), 0);
        ParseObject coupon = movedTo(newContent(bar, "coupons", "Sconto", tag), 0);
        ParseObject otherTag = movedTo(newContent(bar, "events", "Mostra", other), 0);
        ParseObject far = movedTo(newContent(bar, "events", "Fiera", tag), 1);
        ParseUser me = loggedIn("Sara", false);
        newLocation(me, "Vicino", latitude, longitude, 5000, tag, other);
        restartController();

        MainActivity main = startMain();
        ListView feed = main.findViewById(R.id.contentsListView);
        await(() -> CentralController.getInstance().userLocations.size() == 1 && shows(feed, far));
        shadowOf(main).clickMenuItem(R.id.menu_filters);
        FiltersActivity filters = follow(main, FiltersActivity.class);
        ListView rows = filters.findViewById(R.id.listView);
        // Type Eventi, Location Vicino and the run's tag together; once applied, event is the only
        // content matching all three.
        tap(rows, "Eventi");
        tap(rows, "Vicino");
        tap(rows, tag);
        filters.findViewById(R.id.buttonFilter).performClick();
        assertTrue(filters.isFinishing());
        await(() -> !shows(feed, coupon) && !shows(feed, otherTag) && !shows(feed, far));
        assertTrue(shows(feed, event));

        shadowOf(main).clickMenuItem(R.id.menu_filters);
        filters = follow(main, FiltersActivity.class);
        filters.findViewById(R.id.activity_back_button).performClick();
        // After activity_back_button, this buttonFilter brings all four contents back, coupon,
        // otherTag and far included.
        filters.findViewById(R.id.buttonFilter).performClick();
        await(() -> shows(feed, coupon) && shows(feed, otherTag) && shows(feed, far));

        // The feed's Location, as its menu sets it, saved without hashtags: the filters offer none.
        CentralController.getInstance().currentParseLocation = newRow("Locations", "userId", me.getObjectId(), "name", "Spoglia");
        shadowOf(main).clickMenuItem(R.id.menu_filters);
        filters = follow(main, FiltersActivity.class);
        rows = filters.findViewById(R.id.listView);
        // With no hashtags on the Location, the last adapter item is the hashtag section's header
        // map, whose Header key holds the title, not a hashtag row.
        assertEquals("Filtra per hashtag", ((Map<?, ?>) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1)).get("Header"));
    }

    // From the current location: the city alone at distance 0, "city (x.xKm)" otherwise.
    @Test
    public void distanceTextOfTheFeedRows() throws Exception {
        ParseUser bar = signUp("Bar Distanza", true);
        ParseObject here = movedTo(newContent(bar, "events", "Qui", "Distanze"), 0);
        ParseObject north = movedTo(newContent(bar, "places", "A nord", "Distanze"), 1);
        loggedIn("Elena", false);
        // The device position is set to the test point: here is then at distance 0 and north one
        // degree of latitude away, about 111.2 km.
        CentralController.getInstance().setCurrentUserLocation(new LatLng(latitude, longitude));

        MainActivity main = startMain();
        ListView feed = main.findViewById(R.id.contentsListView);
        await(() -> shows(feed, here) && shows(feed, north));
        // At distance 0 the text is the city followed by a space, with no distance in brackets.
        assertEquals("Roma ", ((TextView) row(feed, here).findViewById(R.id.contentLocationTextView)).getText().toString());
        assertEquals("Roma (111.2Km)", ((TextView) row(feed, north).findViewById(R.id.contentLocationTextView)).getText().toString());
    }
}
