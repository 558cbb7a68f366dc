/*
 * Helpers shared by the job tests: starting MainActivity and following the intent an activity
 * started last, finding a ParseObject's row in a ListView, tapping dialog items, buttons and
 * links, waiting for a GoogleMap, and reading or writing Parse rows straight on the server. List
 * helpers compare objectIds rather than instances, so rows the screen fetched match objects the
 * test saved. count and fetch turn a ParseException into a RuntimeException so callers need no
 * throws clause, while newLocation and newRow declare it.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.UUID;

/** What the job tests share: screens, list rows, dialogs and server checks. */
public abstract class JobTestBase extends AppTestBase {

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The activity `from` started last must be `next`; it is started with that intent. */
    protected static <T extends Activity> T follow(Activity from, Class<T> next) {
        // The class check fails the test when the last started activity is another screen.
        Intent intent = started(from);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume with that intent, so the new screen gets the extras
        // the real launch carried.
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    protected static String unique() {
        // The first 8 characters of a random UUID, enough to keep names and hashtags of separate
        // runs apart on a shared server.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    protected static int rowOf(ListView list, ParseObject object) {
        // A null adapter counts as zero rows, so polling helpers may call this before the first
        // load. Every item is cast to ParseObject, so lists holding other items don't fit here.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (object.getObjectId().equals(((ParseObject) list.getAdapter().getItem(i)).getObjectId()))
                return i;
        }
        // -1 means not shown. row passes it to getView unchecked, so call row only once shows is
        // true.
        return -1;
    }

    protected static boolean shows(ListView list, ParseObject object) {
        return rowOf(list, object) >= 0;
    }

    /** The row as the list's adapter draws it. */
    protected static View row(ListView list, ParseObject object) {
        return list.getAdapter().getView(rowOf(list, object), null, list);
    }

    protected static void tapRow(ListView list, int position) {
        // The view is null and the position doubles as id, enough for listeners that read only the
        // position.
        list.performItemClick(null, position, position);
    }

    /** Picks an item of the dialog just shown. */
    protected static void pick(int which) {
        // which is the list position in the dialog that dialog() returns.
        tapRow(dialog().getListView(), which);
    }

    protected static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the link showing `text` in an AutoLinkTextView. */
    protected static void tapLink(TextView view, String text) {
        Spanned spanned = (Spanned) view.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            // Compares exactly the characters the span covers with text and clicks the first
            // match.
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(view);
                return;
            }
        }
        throw new AssertionError("no link " + text);
    }

    protected static GoogleMap map(Activity activity) {
        // A one-element array lets the lambda store the map, since a lambda may only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapviewContentAddress)).getMapAsync(m -> map[0] = m);
        // getMapAsync answers later, so this polls until the callback has run.
        await(() -> map[0] != null);
        return map[0];
    }

    /** Rows of `className` whose keys equal the given values (key, value, key, value...). */
    protected static int count(String className, Object... keysAndValues) {
        // Arguments are read two at a time, e.g. count("Locations", "userId", id, "name", "Casa")
        // counts rows matching both. An odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        for (int i = 0; i < keysAndValues.length; i += 2)
            query.whereEqualTo((String) keysAndValues[i], keysAndValues[i + 1]);
        try {
            return query.count();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    protected static ParseObject fetch(ParseObject object) {
        try {
            // Reads the row anew from the server by class and objectId, so the result carries
            // changes the app saved rather than the test's local copy.
            return ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /** A Locations row as the location editors save it (range in meters). */
    protected static ParseObject newLocation(ParseUser user, String name, double latitude, double longitude, int range, String... hashtags) throws ParseException {
        ParseObject location = new ParseObject("Locations");
        location.put("userId", user.getObjectId());
        location.put("name", name);
        location.put("location", new ParseGeoPoint(latitude, longitude));
        // e.g. 5000 for the 5 km areas the feed tests use.
        location.put("range", range);
        // Kept in the order given; with no hashtags the key holds an empty list.
        location.put("hashtags", Arrays.asList(hashtags));
        location.save();
        return location;
    }

    protected static ParseObject newRow(String className, Object... keysAndValues) throws ParseException {
        ParseObject row = new ParseObject(className);
        for (int i = 0; i < keysAndValues.length; i += 2)
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        row.save();
        return row;
    }
}
