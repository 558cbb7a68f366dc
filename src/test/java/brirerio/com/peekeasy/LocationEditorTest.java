/*
 * Runs the two-step Locations editor on Robolectric. The place step takes a name and a geocoded
 * place, and its save opens the range step, which sets the range on a SeekBar, draws it as a
 * circle on the map, picks hashtags and saves the row to Parse. The first test creates a Location
 * from the main menu, then reopens it from my Locations to rename it. The second saves over a row
 * the user may only read, then checks a range step re-created with nothing to edit and a destroyed
 * place step. rangeStep needs a place step already filled in or opened on an existing row.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseACL;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class LocationEditorTest extends EditorTestBase {

    /** The place step, saved: it opens the range step with the same Locations object. */
    private static ActivityController<AddModifyLocationRangeActivity> rangeStep(AddModifyLocationPlaceActivity place) {
        // The range step is built from the intent the place step's save started. The looper is
        // then idled so work posted during setup runs before the test reads the screen.
        tap(place, R.id.buttonSave);
        ActivityController<AddModifyLocationRangeActivity> range = Robolectric.buildActivity(AddModifyLocationRangeActivity.class,
                shadowOf(place).getNextStartedActivity()).setup();
        idle();
        return range;
    }

    private static GoogleMap map(AddModifyLocationRangeActivity range) {
        // The callback fills the array only when the looper runs, so the idle below comes before
        // the map is read.
        GoogleMap[] map = {null};
        ((SupportMapFragment) range.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    @Test
    public void newLocationThenEditIt() throws Exception {
        ParseUser user = loggedIn("Marta", false);
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(start).clickMenuItem(R.id.menu_new_location);
        Intent open = started(start);
        AddModifyLocationPlaceActivity place = Robolectric.buildActivity(AddModifyLocationPlaceActivity.class, open).setup().get();
        type(place, R.id.nameTextField, "Casa");
        // The test geocoder is primed with this address and these coordinates, which the saved row
        // is checked against below.
        typePlace(place, "Via Nazionale 10, Roma", "Roma", 41.9, 12.49);
        ActivityController<AddModifyLocationRangeActivity> controller = rangeStep(place);
        AddModifyLocationRangeActivity range = controller.get();
        SeekBar seekBar = range.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // The listener is driven by hand around setProgress, as a drag would do. Progress 4000
        // shows as 5.0Km and a 5000-meter circle, so here bar and meters differ by 1000.
        seekBar.setProgress(4000);
        drag.onStopTrackingTouch(seekBar);
        assertEquals("Area di riferimento: 5.0Km", ((TextView) range.findViewById(R.id.locationRange)).getText().toString());
        assertEquals(5000, map(range).circles.get(0).getRadius(), 0);
        // pickHashtags pauses and resumes the range step; the saved row below holds both picks in
        // order.
        pickHashtags(controller, "Calcio", "Ciclismo");
        tap(range, R.id.buttonSave);
        // Both steps close after a successful save.
        await(() -> range.isFinishing() && place.isFinishing());

        ParseObject row = ParseQuery.getQuery("Locations").whereEqualTo("userId", user.getObjectId()).getFirst();
        assertEquals("Casa", row.getString("name"));
        assertEquals("Via Nazionale 10, Roma", row.getString("address"));
        assertEquals(41.9, row.getParseGeoPoint("location").getLatitude(), 1e-6);
        assertEquals(5000, row.getInt("range"));
        assertEquals(Arrays.asList("Calcio", "Ciclismo"), row.getList("hashtags"));
        // The row gets a picture file though the test took no photo.
        assertNotNull(row.getParseFile("picture"));

        // Opened again from my Locations: the stored range is shown on the bar and drawn.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.navLocations);
        ListView mine = main.findViewById(R.id.contentsListView);
        await(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        // Tapping the only row opens the place step on that row.
        mine.performItemClick(null, 0, 0);
        AddModifyLocationPlaceActivity again = Robolectric.buildActivity(AddModifyLocationPlaceActivity.class, started(main)).setup().get();
        type(again, R.id.nameTextField, "Casa mia");
        AddModifyLocationRangeActivity edit = rangeStep(again).get();
        // The stored 5000 meters comes back as progress 4000, the reverse of the mapping above.
        assertEquals(4000, ((SeekBar) edit.findViewById(R.id.seekBar)).getProgress());
        assertEquals(5000, map(edit).circles.get(0).getRadius(), 0);
        tap(edit, R.id.buttonSave);
        await(edit::isFinishing);
        // Fetched by its objectId, the same row now carries the new name.
        assertEquals("Casa mia", ParseQuery.getQuery("Locations").get(row.getObjectId()).getString("name"));
    }

    // A location the server keeps read-only: the refused save is told and the range step stays.
    @Test
    public void editRefusedByTheServer() throws Exception {
        ParseUser user = loggedIn("Bruno", false);
        ParseObject locked = new ParseObject("Locations");
        locked.put("userId", user.getObjectId());
        locked.put("name", "Ufficio");
        locked.put("location", new ParseGeoPoint(41.9, 12.49));
        locked.put("range", 2000);
        locked.put("hashtags", Arrays.asList("Calcio"));
        // Public read access only: the logged-in user can fetch the row, but the server refuses an
        // update from them.
        ParseACL readOnly = new ParseACL();
        readOnly.setPublicReadAccess(true);
        locked.setACL(readOnly);
        locked.save();
        // The place step, built with no intent, edits the object left in intentContentObject.
        CentralController.getInstance().intentContentObject = locked;
        ActivityController<AddModifyLocationPlaceActivity> place = Robolectric.buildActivity(AddModifyLocationPlaceActivity.class).setup();
        ActivityController<AddModifyLocationRangeActivity> range = rangeStep(place.get());
        tap(range.get(), R.id.buttonSave);
        await(() -> "Si è verificato un errore durante il salvataggio".equals(toast()));
        // After the refused save the range step stays open.
        assertFalse(range.get().isFinishing());

        // Re-created after the process ended, with nothing to edit: back to the place step.
        restartController();
        // Only create runs, then the looper idles. With the controller restarted there is no
        // Location to edit, and the step finishes itself.
        AddModifyLocationRangeActivity again = Robolectric.buildActivity(AddModifyLocationRangeActivity.class).create().get();
        idle();
        assertTrue(again.isFinishing());

        // The place step, once destroyed, no longer takes the range step's events.
        place.pause().stop().destroy();
        // The same local broadcast the range step sends once a Location is saved. A place step
        // still registered would finish on it.
        LocalBroadcastManager.getInstance(place.get()).sendBroadcast(new Intent("internalEvent").putExtra("message", "locationSaved"));
        idle();
        assertFalse(place.get().isFinishing());
    }
}
