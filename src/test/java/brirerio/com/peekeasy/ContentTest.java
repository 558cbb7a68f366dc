/*
 * Drives a content's actions end to end against the local servers, from a feed row, the details
 * screen and the publisher's profile. Each test signs up a publisher, saves its contents, logs a
 * second user in, starts the main screen and waits until the feed lists the contents before
 * tapping. Most taps are checked twice: first on labels that change at once, then on server rows
 * and counters, which arrive later through the main looper that await keeps polling. Some tests
 * then call settle and check again, so a second, unwanted change would show.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ContentTest extends JobTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Blocks until every given content has a row in the feed, or fails by await's timeout. With no
     * contents it returns after one pass.
     */
    private static ListView feedShowing(MainActivity main, ParseObject... contents) {
        ListView feed = main.findViewById(R.id.contentsListView);
        await(() -> {
            for (ParseObject content : contents)
                if (!shows(feed, content))
                    return false;
            return true;
        });
        return feed;
    }

    /**
     * Taps the content's row and follows the screen it starts, expecting the details activity.
     */
    private static ContentDetailsActivity openDetails(MainActivity main, ListView feed, ParseObject content) {
        tapRow(feed, rowOf(feed, content));
        return follow(main, ContentDetailsActivity.class);
    }

    /** "Metti in agenda", once the screen has counted the agenda rows. */
    private static void putInAgenda(ContentDetailsActivity details) {
        View agenda = details.findViewById(R.id.buttonAgenda);
        // A click sent before a listener exists would be lost, so this waits until the screen has
        // set one.
        await(agenda::hasOnClickListeners);
        agenda.performClick();
    }

    @Test
    public void rowRepostsSharesAndActsOnThePublisher() throws Exception {
        // The publisher signs up first so the content can point at it. loggedIn then replaces the
        // session with the viewer and restarts the controller.
        ParseUser bar = signUp("Bar Righe", true);
        ParseObject content = newContent(bar, "events", "Degustazione", "Vino");
        ParseUser me = loggedIn("Paolo", false);
        MainActivity main = startMain();
        ListView feed = feedShowing(main, content);
        View row = row(feed, content);

        Button repost = row.findViewById(R.id.buttonRepost);
        repost.performClick();
        // The counter and the disabled state change before any server answer.
        assertEquals("1", repost.getText().toString());
        assertFalse(repost.isEnabled());
        await(() -> count("Repost", "user", me, "content", content) == 1 && fetch(content).getInt("repost") == 1);
        // settle lets late answers arrive, and the repeated check shows the counter went up once,
        // not twice.
        settle();
        assertEquals(1, fetch(content).getInt("repost"));

        row.findViewById(R.id.buttonShare).performClick();
        // Sharing starts a chooser that wraps a send intent, not the send intent itself.
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        View publisher = row.findViewById(R.id.buttonPublisherFollow);
        publisher.performClick();
        // The publisher button opens a list. As the awaited rows show, item 0 follows, item 2
        // reports and item 1 locks.
        pick(0);
        await(() -> count("Follow", "follower", me, "user", bar) == 1);
        publisher.performClick();
        pick(2);
        await(() -> count("BadContent", "user", me, "signaledUser", bar) == 1);
        publisher.performClick();
        pick(1);
        // Locking the publisher also takes its content out of the feed.
        await(() -> count("LockedUsers", "user", me, "lockedUser", bar) == 1 && !shows(feed, content));
    }

    @Test
    public void detailsShowTheEventAndActOnIt() throws Exception {
        ParseUser bar = signUp("Teatro", true);
        ParseObject event = newContent(bar, "events", "Prima", "Prosa");
        // The description holds a phone number and a web address without a scheme, which the test
        // later taps as links.
        event.put("description", "Info 06 1234567 o www.teatro.it");
        event.put("startDate", new GregorianCalendar(2031, Calendar.JUNE, 15, 21, 30).getTime());
        event.put("ticketsUrl", "www.biglietti.it/prima 1");
        // An availability of -1 means no limit and is shown as the bare label with no number.
        event.put("availability", -1);
        event.save();
        ParseUser me = loggedIn("Chiara", false);
        ParseObject home = newLocation(me, "Casa", 41.9, 12.5, 2000);
        // Restarted so the controller loads the location just saved; the await below checks that
        // exactly one is present.
        restartController();
        MainActivity main = startMain();
        ListView feed = feedShowing(main, event);
        await(() -> CentralController.getInstance().userLocations.size() == 1);
        tapRow(feed, rowOf(feed, event));
        // Re-created, as on a rotation, after the screen took the content the feed handed over.
        ContentDetailsActivity details = Robolectric.buildActivity(ContentDetailsActivity.class, started(main)).setup().recreate().get();

        assertEquals("Prima", text(details, R.id.listItemTitle));
        assertEquals("@Teatro", text(details, R.id.publisherNameTextView));
        // The start date is shown day/month/year with a 24-hour time.
        assertEquals("15/06/2031 21:30", text(details, R.id.contentDateTextView));
        assertEquals("Ancora disponibili", text(details, R.id.availabilityTextView));
        LatLng pin = map(details).markers.get(0).getPosition();
        assertEquals(41.9, pin.latitude, 1e-9);
        assertEquals(12.5, pin.longitude, 1e-9);

        details.findViewById(R.id.buttonBuy).performClick();
        // The stored tickets address gains an http scheme and loses its space before it is opened.
        assertEquals("http://www.biglietti.it/prima1", started(details).getDataString());

        putInAgenda(details);
        await(() -> count("Agenda", "user", me, "content", event) == 1);

        details.findViewById(R.id.buttonRepost).performClick();
        await(() -> count("Repost", "user", me, "content", event) == 1 && fetch(event).getInt("repost") == 1);
        settle();
        assertEquals(1, fetch(event).getInt("repost"));

        details.findViewById(R.id.buttonPublisherFollow).performClick();
        assertEquals("Non seguire più", text(details, R.id.buttonPublisherFollow));
        await(() -> count("Follow", "follower", me, "user", bar) == 1);

        TextView description = details.findViewById(R.id.listItemContent);
        tapLink(description, "#Prosa");
        pick(0);
        // Choosing item 0 after tapping the hashtag adds it to the user's location hashtags.
        await(() -> fetch(home).getList("hashtags").contains("Prosa"));
        tapLink(description, "06 1234567");
        yes();
        Intent dial = started(details);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only the digits are dialled: the space in the description's number is dropped.
        assertEquals("tel:061234567", dial.getDataString());
        tapLink(description, "http://www.teatro.it");
        assertEquals("http://www.teatro.it", started(details).getDataString());

        details.findViewById(R.id.buttonDirections).performClick();
        yes();
        Intent directions = started(details);
        // Directions use the content's point with six decimals, addressed to the maps package.
        assertEquals("google.navigation:q=41.900000,12.500000", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());

        details.findViewById(R.id.publisherNameTextView).performClick();
        assertEquals(ProfileActivity.class.getName(), started(details).getComponent().getClassName());
        // The controller holds the publisher that the profile screen is opened for.
        assertEquals(bar.getObjectId(), CentralController.getInstance().intentContentUser.getObjectId());
    }

    @Test
    public void couponAgendaLowersAvailabilityAndProductShowsPrice() throws Exception {
        ParseUser shop = signUp("Negozio", true);
        ParseObject coupon = newContent(shop, "coupons", "Sconto", "Moda");
        coupon.put("availability", 3);
        coupon.save();
        ParseObject unlimited = newContent(shop, "coupons", "Omaggio", "Moda");
        unlimited.put("availability", -1);
        unlimited.save();
        ParseObject product = newContent(shop, "products", "Borsa", "Moda");
        product.put("price", 12.5);
        product.save();
        ParseUser me = loggedIn("Irene", false);
        MainActivity main = startMain();
        ListView feed = feedShowing(main, coupon, unlimited, product);

        ContentDetailsActivity details = openDetails(main, feed, coupon);
        assertEquals("3 Ancora disponibili", text(details, R.id.availabilityTextView));
        putInAgenda(details);
        // Putting a numbered coupon in the agenda lowers the shown count from 3 to 2 at once; the
        // stored value follows later.
        assertEquals("2 Ancora disponibili", text(details, R.id.availabilityTextView));
        await(() -> count("Agenda", "user", me, "content", coupon) == 1 && fetch(coupon).getInt("availability") == 2);

        details = openDetails(main, feed, unlimited);
        putInAgenda(details);
        assertEquals("Ancora disponibili", text(details, R.id.availabilityTextView));
        await(() -> count("Agenda", "user", me, "content", unlimited) == 1);
        // An unlimited coupon keeps -1, so it is not decremented.
        assertEquals(-1, fetch(unlimited).getInt("availability"));

        details = openDetails(main, feed, product);
        // The price is shown unchanged as 12.5, followed by a euro sign.
        assertEquals("12.5 €", text(details, R.id.tvPrice));
    }

    // Each tap flips the Like row and the counter: in a feed row, in the details, in a profile.
    @Test
    public void likeTogglesBothWays() throws Exception {
        ParseUser bar = signUp("Bar Like", true);
        ParseObject content = newContent(bar, "events", "Aperitivo", "Musica");
        ParseUser me = loggedIn("Marta", false);
        MainActivity main = startMain();
        ListView feed = feedShowing(main, content);

        Button like = row(feed, content).findViewById(R.id.buttonlike);
        like.performClick();
        assertEquals("1", like.getText().toString());
        await(() -> count("Like", "user", me, "content", content) == 1 && fetch(content).getInt("likes") == 1);
        like.performClick();
        assertEquals("0", like.getText().toString());
        await(() -> count("Like", "user", me, "content", content) == 0 && fetch(content).getInt("likes") == 0);

        ContentDetailsActivity details = openDetails(main, feed, content);
        Button detailsLike = details.findViewById(R.id.buttonlike);
        detailsLike.performClick();
        assertEquals("1", detailsLike.getText().toString());
        await(() -> count("Like", "user", me, "content", content) == 1 && fetch(content).getInt("likes") == 1);
        detailsLike.performClick();
        assertEquals("0", detailsLike.getText().toString());
        await(() -> count("Like", "user", me, "content", content) == 0 && fetch(content).getInt("likes") == 0);

        details.findViewById(R.id.publisherNameTextView).performClick();
        ProfileActivity profile = follow(details, ProfileActivity.class);
        Button profileLike = profile.findViewById(R.id.buttonlike);
        // Waits for the profile's counter to show 0 before tapping, so the tap starts from a known
        // state.
        await(() -> "0".equals(profileLike.getText().toString()));
        profileLike.performClick();
        assertEquals("1", profileLike.getText().toString());
        // From a profile, the Like row points at the publisher through userContent instead of at a
        // content.
        await(() -> count("Like", "user", me, "userContent", bar) == 1);
        profileLike.performClick();
        assertEquals("0", profileLike.getText().toString());
        await(() -> count("Like", "user", me, "userContent", bar) == 0);
    }

    // A repost of mine in the last 24 hours disables the repost button of that content or profile.
    @Test
    public void repostOncePerDay() throws Exception {
        ParseUser bar = signUp("Bar Repost", true);
        ParseObject reposted = newContent(bar, "events", "Festa", "Musica");
        ParseObject fresh = newContent(bar, "events", "Cena", "Cucina");
        ParseUser me = loggedIn("Giorgio", false);
        // Rows saved before the screen starts act as reposts made within the last day, one for the
        // content and one for the publisher.
        newRow("Repost", "user", me, "content", reposted);
        newRow("Repost", "user", me, "userContent", bar);
        MainActivity main = startMain();
        ListView feed = feedShowing(main, reposted, fresh);

        Button again = row(feed, reposted).findViewById(R.id.buttonRepost);
        Button first = row(feed, fresh).findViewById(R.id.buttonRepost);
        await(() -> !again.isEnabled());
        // settle gives the other row time to be disabled by mistake before the check that it stays
        // enabled.
        settle();
        assertTrue(first.isEnabled());

        ContentDetailsActivity details = openDetails(main, feed, reposted);
        await(() -> !details.findViewById(R.id.buttonRepost).isEnabled());

        details.findViewById(R.id.publisherNameTextView).performClick();
        ProfileActivity profile = follow(details, ProfileActivity.class);
        await(() -> !profile.findViewById(R.id.buttonRepost).isEnabled());
        // The profile's count of 1 comes from the userContent repost row saved above.
        assertEquals("1", text(profile, R.id.buttonRepost));
    }
}
