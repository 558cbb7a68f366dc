/*
 * Walks through registration and profile editing end to end. registerAs opens RegisterActivity
 * from MainActivity's menu and picks the person or entity row, fillIdentity types the shared
 * fields, and signedUp accepts the terms and saves. signedUp then checks that both screens finish,
 * the user is logged in and the feed is shown, and it reads the stored row back from the server
 * for the field checks. Other tests open the editor from the edit-profile menu item, and check
 * that refused saves keep the editor open and leave the current user with no unsent changes.
 * registerAs must run before signedUp, which reads the register and start fields it sets.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class SignUpTest extends EditorTestBase {

    /**
     * Set by registerAs and read by signedUp, which waits for this screen to finish as well.
     */
    private RegisterActivity register;
    /**
     * Kept as a controller so that signedUp can pause and resume MainActivity after the sign-up.
     */
    private ActivityController<MainActivity> start;

    /** MainActivity's menu, then the account type row. */
    private Intent registerAs(int row) {
        // Row 0 leads to the person editor and row 1 to the entity editor, as the two sign-up
        // tests use them; the returned intent is the one the row tap started.
        start = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(start.get()).clickMenuItem(R.id.menu_register);
        register = Robolectric.buildActivity(RegisterActivity.class, started(start.get())).setup().get();
        ((ListView) register.findViewById(R.id.publishedContentsListView)).performItemClick(null, row, row);
        return shadowOf(register).getNextStartedActivity();
    }

    private static String fillIdentity(Activity editor, String name) {
        String email = name.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        type(editor, R.id.nameTextField, name);
        type(editor, R.id.surnameTextField, "Verdi");
        // The username is the name plus V, so Anna becomes AnnaV, which the person test reads
        // back.
        type(editor, R.id.usernameTextField, name + "V");
        type(editor, R.id.login_email, email);
        type(editor, R.id.login_password, PASSWORD);
        return email;
    }

    private ParseUser signedUp(Activity editor, String email) throws Exception {
        tap(editor, R.id.buttonAcceptTerms);
        // The terms dialog is confirmed with its positive button before the save tap.
        button(DialogInterface.BUTTON_POSITIVE);
        tap(editor, R.id.buttonSave);
        // Both the editor and the register screen must finish, which shows the flow returned to
        // MainActivity.
        await(() -> editor.isFinishing() && register.isFinishing());
        assertTrue(CentralController.getInstance().isLogged);
        start.pause().resume(); // back on MainActivity, which shows the feed
        assertTrue(start.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LocationContentFragment);
        // The row is fetched fresh from the server rather than taken from the cached current user,
        // so the asserts see what was actually saved.
        return ParseUser.getQuery().get(CentralController.getInstance().currentUser.getObjectId());
    }

    @Test
    public void signUpAsPerson() throws Exception {
        AddModifyUserActivity editor = Robolectric.buildActivity(AddModifyUserActivity.class, registerAs(0)).setup().get();
        String email = fillIdentity(editor, "Anna");
        // Only the year is asserted below, where it is stored as birthYear.
        pickDate(editor, R.id.buttonBirth, 1990, 4, 12);
        tap(editor, R.id.buttonSex);
        // Item 1 of the sex chooser is stored as F.
        item(1);
        takePicture(editor);

        ParseUser row = signedUp(editor, email);
        assertEquals("AnnaV", row.getString("userUsername"));
        // searchUsername holds the username in lowercase, so AnnaV is stored as annav.
        assertEquals("annav", row.getString("searchUsername"));
        assertEquals(email, row.getUsername());
        assertEquals(1990, row.getInt("birthYear"));
        assertEquals("F", row.getString("sex"));
        assertFalse(row.getBoolean("isEntity"));
        assertFalse(row.getBoolean("marketing"));
        assertNotNull(row.getParseFile("picture"));
    }

    @Test
    public void signUpAsEntityWithAPlaceAndNoPhoto() throws Exception {
        AddModifyEntityActivity editor = Robolectric.buildActivity(AddModifyEntityActivity.class, registerAs(1)).setup().get();
        String email = fillIdentity(editor, "Trattoria");
        type(editor, R.id.descriptionTextField, "Cucina tipica");
        type(editor, R.id.pivaTextField, "01234567890");
        tap(editor, R.id.buttonType);
        // Item 0 of the type chooser is stored as its label text, asserted below.
        item(0);
        typePlace(editor, "Via Roma 1, Torino", "Torino", 45.07, 7.68);

        ParseUser row = signedUp(editor, email);
        assertTrue(row.getBoolean("isEntity"));
        assertEquals("Impresa locale o luogo", row.getString("type"));
        assertEquals("01234567890", row.getString("piva"));
        assertEquals("Via Roma 1, Torino", row.getString("address"));
        assertEquals("Torino", row.getString("cityName"));
        // Latitude is a double, so it is compared within a 1e-6 tolerance.
        assertEquals(45.07, row.getParseGeoPoint("location").getLatitude(), 1e-6);
        // No photo was taken, so the picture field stays unset.
        assertNull(row.getParseFile("picture"));
    }

    /** The menu entry opens the editor that fits the user; saving keeps the untouched fields. */
    @Test
    public void editProfileFromTheMenu() throws Exception {
        ParseUser person = loggedIn("Luca", false);
        person.put("birthYear", 1985);
        person.put("sex", "M");
        // birthYear and sex are filled beforehand, so the profile is complete and only the surname
        // changes in the edit.
        person.save();
        AddModifyUserActivity userEditor = Robolectric.buildActivity(AddModifyUserActivity.class, editProfile()).setup().get();
        // The title confirms that the editor opened for editing rather than for sign-up.
        assertEquals("Modifica Profilo", ((TextView) userEditor.findViewById(R.id.navbarTitle)).getText().toString());
        type(userEditor, R.id.surnameTextField, "Neri");
        tap(userEditor, R.id.buttonSave);
        await(userEditor::isFinishing);
        assertEquals("Neri", ParseUser.getQuery().get(person.getObjectId()).getString("surname"));

        // Logging out first keeps the person's session from carrying over into the entity sign-up.
        ParseUser.logOut();
        ParseUser entity = signUp("Bottega", true);
        entity.put("surname", "Bianchi");
        entity.put("type", "Marchio o prodotto");
        entity.put("description", "Ceramiche");
        entity.put("piva", "09876543210");
        entity.put("address", "Via Po 2, Torino");
        entity.put("cityName", "Torino");
        entity.put("location", new ParseGeoPoint(45.06, 7.69));
        entity.save();
        // restartController is called so the controller sees the entity now signed in before the
        // menu is used.
        restartController();
        AddModifyEntityActivity entityEditor = Robolectric.buildActivity(AddModifyEntityActivity.class, editProfile()).setup().get();
        type(entityEditor, R.id.descriptionTextField, "Ceramiche dipinte");
        tap(entityEditor, R.id.buttonSave);
        await(entityEditor::isFinishing);
        ParseUser row = ParseUser.getQuery().get(entity.getObjectId());
        assertEquals("Ceramiche dipinte", row.getString("description"));
        // The address was never touched in the editor, so this checks that untouched fields
        // survive the save.
        assertEquals("Via Po 2, Torino", row.getString("address"));
    }

    /** A save the server refuses (an email already taken) is reported and the editor stays open. */
    @Test
    public void aRefusedSaveIsReported() throws Exception {
        // The email of an existing account, which the new sign-up below must be refused for.
        String taken = signUp("Gino", false).getEmail();
        ParseUser.logOut();
        restartController();
        // Built with no intent while logged out, so it acts as a fresh sign-up editor.
        AddModifyUserActivity editor = Robolectric.buildActivity(AddModifyUserActivity.class).setup().get();
        fillIdentity(editor, "Gino");
        type(editor, R.id.login_email, taken);
        pickDate(editor, R.id.buttonBirth, 1990, 4, 12);
        tap(editor, R.id.buttonSex);
        item(0);
        takePicture(editor);
        tap(editor, R.id.buttonAcceptTerms);
        button(DialogInterface.BUTTON_POSITIVE);
        refused(editor); // sign-up with a picture

        ParseUser person = loggedIn("Rita", false);
        person.put("birthYear", 1985);
        person.put("sex", "F");
        person.put("surname", "Neri");
        person.save();
        // Built while a user is logged in, the same activity now edits the current user instead of
        // signing up.
        editor = Robolectric.buildActivity(AddModifyUserActivity.class).setup().get();
        type(editor, R.id.login_email, taken);
        refused(editor); // edit, no new picture
        takePicture(editor);
        refused(editor); // edit, new picture
        // The shared user keeps none of the refused values, which each later save pointing to it
        // (a like, a follow, a content) would send again.
        assertFalse(CentralController.getInstance().currentUser.isDirty());
    }

    /**
     * Clears toasts first, so the asserted text comes from this save; waits for the loading dialog
     * to close, then expects the error toast and an editor still open.
     */
    private static void refused(AddModifyUserActivity editor) {
        ShadowToast.reset();
        tap(editor, R.id.buttonSave);
        await(() -> !editor.loadingDialog.isShowing());
        assertEquals("Si è verificato un errore durante la pubblicazione", toast());
        assertFalse(editor.isFinishing());
    }

    /**
     * Builds a MainActivity and returns the intent its edit-profile menu item started, so the
     * caller can build the editor from it.
     */
    private static Intent editProfile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_edit_profile);
        return started(main);
    }
}
