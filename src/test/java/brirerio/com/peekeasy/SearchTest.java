/*
 * Drives SearchActivity through Robolectric, with data set up through JobTestBase helpers: a
 * contents search, a switch to users, likes on user rows, taps that open details and profiles, and
 * a replay from recent searches after the controller restarts. Each test builds its data with
 * unique keys, types into the search field, clicks the search button, and waits with await for the
 * results before asserting. Search history and the content or user handed to the next screen are
 * read from the CentralController singleton.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class SearchTest extends JobTestBase {

    /**
     * Fills the query field and clicks the button, the same path a user takes; results arrive
     * later, so callers wait for them with await.
     */
    private static void search(SearchActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.searchEditText)).setText(text);
        screen.findViewById(R.id.buttonSearch).performClick();
    }

    // The name is capitalised, so only the lowercase searchString matches the lowercased input.
    @Test
    public void searchFindsContentsAndUsersAndKeepsTheSearch() throws Exception {
        // The unique key goes into every name and query, so rows left by other runs can't match
        // the expected ones.
        String key = unique(), words = "sagra del tartufo " + key;
        ParseUser chef = signUp("Chef" + key, true);
        // Both usernames start with the same chef-plus-key text, so one users search must return
        // both rows.
        ParseUser famous = signUp("Chef" + key + "Stellato", true);
        // Starting at 20 likes lets the later like-then-unlike check prove that the row counts
        // back to exactly this value.
        famous.put("likes", 20);
        famous.save();
        ParseObject content = newContent(chef, "events", "Sagra del Tartufo " + key, "Cucina");
        // The searcher is a separate user, so the Like rows counted below link it to the liked
        // users.
        ParseUser me = loggedIn("Bianca", false);
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_search);
        SearchActivity screen = follow(main, SearchActivity.class);
        ListView list = screen.findViewById(R.id.contentsListView);

        search(screen, words);
        await(() -> shows(list, content));
        // Each history entry joins the search type and the query text with a pipe.
        assertEquals("contents|" + words, CentralController.getInstance().searchHistoryList.get(0));
        tapRow(list, rowOf(list, content));
        assertEquals(ContentDetailsActivity.class.getName(), started(screen).getComponent().getClassName());
        assertEquals(content.getObjectId(), CentralController.getInstance().intentContentObject.getObjectId());

        // Switching to users empties the list before any users search is run, so the adapter count
        // is zero.
        screen.findViewById(R.id.usersButton).performClick();
        assertEquals(0, list.getAdapter().getCount());
        search(screen, "chef" + key);
        await(() -> shows(list, chef) && shows(list, famous));
        // A user row's like goes through the incrementUserKey cloud function and counts from its
        // own user, whichever row was drawn last.
        Button like = row(list, chef).findViewById(R.id.buttonlike);
        // Drawing the other row after taking chef's button is what puts the counting rule in the
        // comment above to the test.
        row(list, famous);
        like.performClick();
        // Chef started with no likes, so one tap shows 1 at once; the server-side count and Like
        // row are awaited next.
        assertEquals("1", like.getText().toString());
        await(() -> fetch(chef).getInt("likes") == 1 && count("Like", "user", me, "userContent", chef) == 1);
        // A like and then an unlike on one row count on from what the row shows.
        Button famousLike = row(list, famous).findViewById(R.id.buttonlike);
        famousLike.performClick();
        await(() -> count("Like", "user", me, "userContent", famous) == 1);
        // The second tap undoes the first, so the label returns to the starting 20 and the Like
        // rows for this pair drop back to zero.
        famousLike.performClick();
        assertEquals("20", famousLike.getText().toString());
        await(() -> fetch(famous).getInt("likes") == 20 && count("Like", "user", me, "userContent", famous) == 0);
        tapRow(list, rowOf(list, chef));
        assertEquals(ProfileActivity.class.getName(), started(screen).getComponent().getClassName());
        assertEquals(chef.getObjectId(), CentralController.getInstance().intentContentUser.getObjectId());

        // The replay after restartController checks that the saved search outlives the
        // controller's in-memory state.
        restartController();
        shadowOf(main).clickMenuItem(R.id.menu_recent_searches);
        // Picking the entry reopens SearchActivity, which reruns the saved contents search without
        // any typing.
        pick(1);
        SearchActivity again = follow(main, SearchActivity.class);
        ListView results = again.findViewById(R.id.contentsListView);
        await(() -> shows(results, content));
    }

    @Test
    public void emptySearchDoesNothing() throws Exception {
        loggedIn("Franco", false);
        // Built directly, without MainActivity, since only the blank-query path is checked.
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A copy taken before the search, so the later assert can compare the live list against
        // it.
        ArrayList<String> history = new ArrayList<>(CentralController.getInstance().searchHistoryList);
        search(screen, "");
        // settle lets queued work run, so a late adapter or history entry would show up before the
        // asserts.
        settle();
        // A null adapter means no query was run for the blank text.
        assertNull(((ListView) screen.findViewById(R.id.contentsListView)).getAdapter());
        assertEquals(history, CentralController.getInstance().searchHistoryList);
    }
}
