package brirerio.com.peekeasy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Tests run the app in Robolectric against the local servers (stubs/servers.sh). Each test starts
 * with a new CentralController, as a new process would, and logs out at the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestGeocoder.class)
public abstract class AppTestBase {

    protected static final String PASSWORD = "password1";

    static {
        // As on a device, Retrofit answers on the main thread: it checks once for the Dalvik VM.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @Before
    public void newProcessState() throws Exception {
        TestGeocoder.addresses.clear();
        restartController();
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /** A new CentralController picks up the session user, as at the app's start. */
    protected static CentralController restartController() throws Exception {
        Constructor<CentralController> constructor = CentralController.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = CentralController.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        return CentralController.getInstance();
    }

    /** Signs up a new user as AddModifyUserActivity does (username = email); the session stays. */
    protected static ParseUser signUp(String name, boolean entity) throws ParseException {
        String email = name.toLowerCase(Locale.ROOT) + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.put("name", name);
        user.put("userUsername", name);
        user.put("searchUsername", name.toLowerCase(Locale.ROOT));
        user.put("isEntity", entity);
        user.signUp();
        return user;
    }

    /** Signs up and starts the app's state with that user logged in. */
    protected static ParseUser loggedIn(String name, boolean entity) throws Exception {
        ParseUser user = signUp(name, entity);
        restartController();
        return user;
    }

    /** A Contents row with the fields the editors write, near Rome's centre. */
    protected static ParseObject newContent(ParseUser publisher, String type, String name, String... hashtags) throws ParseException {
        ParseObject content = new ParseObject("Contents");
        content.put("type", type);
        content.put("name", name);
        content.put("description", "Descrizione di " + name);
        content.put("location", new ParseGeoPoint(41.9, 12.5));
        content.put("address", "Via del Corso 1, Roma");
        content.put("cityName", "Roma");
        content.put("priority", 0);
        content.put("searchString", (name + " " + String.join(" ", hashtags) + " ").toLowerCase(Locale.ROOT));
        content.put("hashtags", Arrays.asList(hashtags));
        content.put("publisher", publisher);
        content.save();
        return content;
    }

    /** Ends the session on the server, as when it ends elsewhere: the server refuses what the app asks next. */
    protected static void endSession() throws ParseException {
        ParseQuery.getQuery(ParseSession.class).getFirst().delete();
    }

    /** The next screen started, past the screens' permission requests. */
    protected static Intent started(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** The next screen started, once it is. */
    protected static Intent awaitStarted(Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = started(activity)) != null);
        return next[0];
    }

    protected static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds (the server's answers arrive there). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Lets pending answers arrive for a while. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() >= end);
    }

    protected static Address address(String line, String city, double latitude, double longitude) {
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, line);
        address.setLocality(city);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }
}
