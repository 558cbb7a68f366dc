/*
 * Robolectric tests of the profile screen, for the signed-in entity's own profile and for another
 * user's. Rows are seeded on the server and the controller restarted so its caches reload. The own
 * profile is reached from MainActivity's bottom bar. Another user's profile is built by
 * openProfile with that user in CentralController.intentContentUser and recreated once. The tests
 * check the like and repost counts, follow, repost, report and block toggles, and the category
 * list that opens GenericContentActivity. Each server write is awaited by counting rows.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class ProfileTest extends JobTestBase {

    /** The profile, re-created as on a rotation after it took the user handed over. */
    private static ProfileActivity openProfile(ParseUser user) {
        CentralController.getInstance().intentContentUser = user;
        // Recreating after setup checks the profile still has its user after a rotation.
        return Robolectric.buildActivity(ProfileActivity.class).setup().recreate().get();
    }

    /** A repost of a content its publisher then deleted. */
    private static void repostOfDeleted(ParseUser user) throws Exception {
        // Two Repost rows now exist, but the one whose content was deleted must not be counted.
        ParseObject deleted = newContent(user, "articles", "Cancellato", "Arte");
        newRow("Repost", "user", user, "content", deleted);
        deleted.delete();
    }

    private static void assertCategories(ListView categories, String reposts, String events) {
        // The adapter is set after a load, so it is awaited.
        await(() -> categories.getAdapter() != null);
        assertEquals(6, categories.getAdapter().getCount());
        assertEquals(reposts, categories.getAdapter().getItem(0));
        assertEquals(events, categories.getAdapter().getItem(1));
        // Position 1 is the events category, checked above with its count.
        tapRow(categories, 1);
    }

    @Test
    public void myProfileCountsRepostsSharesAndOpensMyCategories() throws Exception {
        ParseUser fan = signUp("Fan", false);
        ParseUser me = loggedIn("Bottega", true);
        me.put("location", new ParseGeoPoint(41.9, 12.5));
        me.save();
        // The fan likes this profile through userContent, which is why the like button shows "1".
        newRow("Like", "user", fan, "userContent", me);
        ParseObject event = newContent(me, "events", "Laboratorio", "Arte");
        newRow("Repost", "user", me, "content", event);
        repostOfDeleted(me);
        restartController();
        MainActivity main = startMain();
        // Waiting for the cached events and reposts makes the category counts below final before
        // the profile opens.
        await(() -> CentralController.getInstance().userEvents.size() == 1 && !CentralController.getInstance().userReposts.isEmpty());
        main.findViewById(R.id.navProfile).performClick();

        Button like = main.findViewById(R.id.buttonlike), repost = main.findViewById(R.id.buttonRepost);
        await(() -> "1".equals(like.getText().toString()) && "0".equals(repost.getText().toString()));
        repost.performClick();
        // The count rises at once; the server row is only awaited next.
        assertEquals("1", repost.getText().toString());
        await(() -> count("Repost", "user", me, "userContent", me) == 1);

        main.findViewById(R.id.buttonShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, started(main).getAction());
        // The single marker comes from the location saved on the profile above.
        assertEquals(1, map(main).markers.size());

        // Two Repost rows exist, but the one pointing at the deleted content is left out, giving
        // "Repost (1)".
        assertCategories(main.findViewById(R.id.publishedContentsListView), "Repost (1)", "Eventi organizzati (1)");
        GenericContentActivity list = follow(main, GenericContentActivity.class);
        assertTrue(shows(list.findViewById(R.id.contentsListView), event));
    }

    @Test
    public void otherProfileFollowsRepostsReportsAndOpensCategories() throws Exception {
        ParseUser shop = signUp("Libreria", true);
        shop.put("hashtags", Arrays.asList("Libri"));
        shop.save();
        ParseObject event = newContent(shop, "events", "Presentazione", "Libri");
        repostOfDeleted(shop);
        ParseUser me = loggedIn("Nico", false);
        // A Location and a Follow row saved without hashtags and without a user.
        ParseObject home = newRow("Locations", "userId", me.getObjectId(), "name", "Casa");
        newRow("Follow", "follower", me);
        restartController();
        // Both rows must still load even with missing fields: one location and one followed user.
        await(() -> CentralController.getInstance().userLocations.size() == 1 && CentralController.getInstance().userFollowedUsers.size() == 1);
        ProfileActivity profile = openProfile(shop);

        Button follow = profile.findViewById(R.id.buttonPublisherFollow);
        follow.performClick();
        await(() -> count("Follow", "follower", me, "user", shop) == 1);
        follow.performClick();
        // Following and unfollowing at once brings the button back to "Segui".
        assertEquals("Segui", follow.getText().toString());
        await(() -> count("Follow", "follower", me, "user", shop) == 0);

        tapLink(profile.findViewById(R.id.listItemContent), "#Libri");
        pick(0);
        // Picking the first option adds the tapped hashtag to the only saved location, read back
        // from the server.
        await(() -> Arrays.asList("Libri").equals(fetch(home).getList("hashtags")));

        Button repost = profile.findViewById(R.id.buttonRepost);
        await(() -> "0".equals(repost.getText().toString()));
        repost.performClick();
        assertEquals("1", repost.getText().toString());
        await(() -> count("Repost", "user", me, "userContent", shop) == 1);

        profile.findViewById(R.id.button_action).performClick();
        pick(1);
        // Option 1 of the action menu reports the user as a BadContent row.
        await(() -> count("BadContent", "user", me, "signaledUser", shop) == 1);

        // The shop's only Repost row points at deleted content, so it shows "Repost (0)".
        assertCategories(profile.findViewById(R.id.publishedContentsListView), "Repost (0)", "Eventi organizzati (1)");
        GenericContentActivity list = follow(profile, GenericContentActivity.class);
        assertTrue(shows(list.findViewById(R.id.contentsListView), event));
    }

    @Test
    public void blockTogglesBothWays() throws Exception {
        ParseUser other = signUp("Disturbatore", false);
        ParseUser me = loggedIn("Vera", false);
        ProfileActivity profile = openProfile(other);

        profile.findViewById(R.id.button_action).performClick();
        assertEquals("Blocca", dialog().getListView().getAdapter().getItem(0));
        pick(0);
        // The cache changes at once; the server row follows asynchronously and is awaited.
        assertTrue(CentralController.getInstance().isUserBlocked(other));
        await(() -> count("LockedUsers", "user", me, "lockedUser", other) == 1);

        profile.findViewById(R.id.button_action).performClick();
        // The first menu entry now offers unblocking, so the same position undoes the block.
        assertEquals("Sblocca utente", dialog().getListView().getAdapter().getItem(0));
        pick(0);
        assertFalse(CentralController.getInstance().isUserBlocked(other));
        await(() -> count("LockedUsers", "user", me, "lockedUser", other) == 0);
    }
}
