package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

public class PublishTest extends EditorTestBase {

    @Test
    public void publishAnEventFromTheBottomBar() throws Exception {
        ParseUser user = loggedIn("Paolo", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.navPublish);
        NewContentActivity chooser = Robolectric.buildActivity(NewContentActivity.class, started(main)).setup().get();
        ListView rows = chooser.findViewById(R.id.publishedContentsListView);
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        Intent opened = shadowOf(chooser).getNextStartedActivity();
        ActivityController<AddModifyEventActivity> controller = Robolectric.buildActivity(AddModifyEventActivity.class, opened).setup();
        AddModifyEventActivity editor = controller.get();
        takePicture(editor);
        type(editor, R.id.nameTextField, "Jazz Night");
        type(editor, R.id.descriptionTextField, "Concerto, www.jazz.example");
        pickDate(editor, R.id.buttonStartDate, 2030, 5, 1);
        pickDate(editor, R.id.buttonEndDate, 2030, 5, 2);
        typePlace(editor, "Piazza Navona, Roma", "Roma", 41.899, 12.473);
        pickHashtags(controller, "Musica", "Vino");
        tap(editor, R.id.buttonSave);
        await(editor::isFinishing);
        shadowOf(chooser).receiveResult(opened, shadowOf(editor).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());

        ParseObject event = published(user, "events");
        assertEquals("Jazz Night", event.getString("name"));
        assertEquals("Concerto, http://www.jazz.example", event.getString("description"));
        assertEquals("Piazza Navona, Roma", event.getString("address"));
        assertEquals("Roma", event.getString("cityName"));
        assertEquals(12.473, event.getParseGeoPoint("location").getLongitude(), 1e-6);
        assertEquals(0, event.getInt("priority"));
        assertEquals("jazz night musica vino ", event.getString("searchString"));
        assertEquals(Arrays.asList("Musica", "Vino"), event.getList("hashtags"));
        assertEquals(-1, event.getInt("availability"));
        assertTrue(event.getBoolean("free")); // as the untouched checkbox shows
        Calendar start = Calendar.getInstance();
        start.setTime(event.getDate("startDate"));
        assertEquals(2030, start.get(Calendar.YEAR));
        assertNotNull(event.getParseFile("picture"));
    }

    /** An entity's extra rows; the product is placed with "localize me", the others typed. */
    @Test
    public void publishProductNewsAndPlaceAsEntity() throws Exception {
        ParseUser entity = loggedIn("Forno", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.494);
        here.setLongitude(11.343);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Address street = address("Via Garibaldi 12, Bologna", "Bologna", 44.494, 11.343);
        street.setThoroughfare("Via Garibaldi");
        street.setSubThoroughfare("12");
        TestGeocoder.addresses.add(street);

        NewContentActivity chooser = Robolectric.buildActivity(NewContentActivity.class).setup().get();
        ListView rows = chooser.findViewById(R.id.publishedContentsListView);
        assertEquals(5, rows.getAdapter().getCount());
        String[] types = {"products", "articles", "places"};
        int[] positions = {2, 1, 4};
        for (int i = 0; i < types.length; i++) {
            rows.performItemClick(null, positions[i], positions[i]);
            Intent opened = shadowOf(chooser).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(opened.getComponent().getClassName()), opened).setup();
            Activity editor = controller.get();
            takePicture(editor);
            type(editor, R.id.nameTextField, "Pane " + i);
            type(editor, R.id.descriptionTextField, "Lievito madre");
            if (i == 0) {
                type(editor, R.id.priceTextField, "3,5");
                tap(editor, R.id.buttonLocalizeMe);
            } else {
                typePlace((FragmentActivity) editor, "Via Garibaldi 12, Bologna", "Bologna", 44.494, 11.343);
            }
            pickHashtags(controller, "Pizza");
            tap(editor, R.id.buttonSave);
            notifyNobody(editor);
        }

        ParseObject product = published(entity, "products");
        assertEquals(3.5, product.getDouble("price"), 1e-6);
        assertEquals("12, Via Garibaldi - Bologna", product.getString("address"));
        assertEquals("Bologna", product.getString("cityName"));
        assertEquals("Pane 1", published(entity, "articles").getString("name"));
        assertEquals("pane 2 pizza ", published(entity, "places").getString("searchString"));
    }

    /** A content the server refuses (PostgreSQL takes no NUL in a text) is told; the editor stays. */
    @Test
    public void aRefusedSaveIsTold() throws Exception {
        loggedIn("Rifiuto", true);
        for (Class<? extends FragmentActivity> editorClass : Arrays.asList(AddModifyNewsActivity.class,
                AddModifyProductActivity.class, AddModifyPlaceActivity.class, AddModifyCouponActivity.class)) {
            ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(editorClass).setup();
            FragmentActivity editor = controller.get();
            if (!(editor instanceof AddModifyNewsActivity))
                takePicture(editor); // its upload succeeds
            type(editor, R.id.nameTextField, "Pane\u0000");
            type(editor, R.id.descriptionTextField, "Lievito madre");
            if (editor instanceof AddModifyProductActivity)
                type(editor, R.id.priceTextField, "3");
            if (editor instanceof AddModifyCouponActivity) {
                pickDate(editor, R.id.buttonStartDate, 2030, 0, 7);
                pickDate(editor, R.id.buttonEndDate, 2030, 0, 28);
            }
            typePlace(editor, "Via Garibaldi 12, Bologna", "Bologna", 44.494, 11.343);
            pickHashtags(controller, "Pizza");
            ShadowToast.reset();
            tap(editor, R.id.buttonSave);
            await(() -> toast() != null);
            assertFalse(editor.isFinishing());
        }
    }

    @Test
    public void publishACouponOfMyEvent() throws Exception {
        ParseUser entity = loggedIn("Cinema Odeon", true);
        ParseObject event = newContent(entity, "events", "Prima visione", "Cinema");
        ParseFile poster = new ParseFile("poster.jpg", new byte[]{1, 2, 3});
        poster.save();
        event.put("picture", poster);
        event.save();
        restartController();
        await(() -> !CentralController.getInstance().userEvents.isEmpty());

        ActivityController<AddModifyCouponActivity> controller = Robolectric.buildActivity(AddModifyCouponActivity.class).setup();
        AddModifyCouponActivity editor = controller.get();
        tap(editor, R.id.buttonSelectEvent);
        item(0);
        type(editor, R.id.nameTextField, "Due per uno");
        type(editor, R.id.descriptionTextField, "Il martedì");
        pickDate(editor, R.id.buttonStartDate, 2030, 0, 7);
        pickDate(editor, R.id.buttonEndDate, 2030, 0, 28);
        typePlace(editor, "Via Roma 5, Milano", "Milano", 45.46, 9.19);
        tap(editor, R.id.buttonValidity);
        item(4);
        pickHashtags(controller, "Cinema");
        tap(editor, R.id.buttonSave);
        notifyNobody(editor);

        ParseObject coupon = published(entity, "coupons");
        assertEquals(event.getObjectId(), coupon.getParseObject("couponEvent").getObjectId());
        assertEquals(poster.getName(), coupon.getParseFile("picture").getName());
        assertEquals(50, coupon.getInt("availability"));

        // The next coupon starts with no event chosen.
        Robolectric.buildActivity(AddModifyCouponActivity.class).setup();
        assertNull(CentralController.getInstance().selectedUserEvent);
    }
}
