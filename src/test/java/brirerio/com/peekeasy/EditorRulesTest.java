/*
 * Checks what the editors and the hashtag screen refuse and accept. The tests drive the screens
 * with taps, dialog choices and typed text, then read toasts, the controller's selected hashtags
 * and the installation's push channels. Tests that need the hashtag list first wait until the
 * controller has loaded it, since ticks made earlier would find no rows.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class EditorRulesTest extends EditorTestBase {

    /**
     * The toast expected when a save is attempted after the terms were declined.
     */
    private static final String ACCEPT_TERMS = "Per proseguire devi accettare i termini e le condizioni del servizio";

    /** Every editor refuses an empty form with its message and stays open. */
    @Test
    public void everyEditorRequiresItsFields() throws Exception {
        loggedIn("Elena", true);
        CentralController.getInstance().intentContentObject = new ParseObject("Locations");
        List<Class<? extends Activity>> editors = Arrays.asList(AddModifyEventActivity.class, AddModifyNewsActivity.class,
                AddModifyProductActivity.class, AddModifyCouponActivity.class, AddModifyPlaceActivity.class,
                AddModifyLocationPlaceActivity.class, AddModifyLocationRangeActivity.class);
        for (Class<? extends Activity> editorClass : editors) {
            Activity editor = Robolectric.buildActivity(editorClass).setup().get();
            idle();
            // Cleared so the toast read next comes from this editor's save, not from setup or an
            // earlier editor.
            ShadowToast.reset();
            tap(editor, R.id.buttonSave);
            // The editor's class name is the assertion message, so a failure names the editor that
            // did not refuse.
            assertEquals(editorClass.getSimpleName(), FILL_ALL, toast());
            assertFalse(editor.isFinishing());
        }
    }

    /** Sign-up: a missing field, then terms dismissed with "Annulla", are refused; both editors. */
    @Test
    public void signUpNeedsAllFieldsAndAcceptedTerms() {
        for (Class<? extends Activity> editorClass : Arrays.asList(AddModifyUserActivity.class, AddModifyEntityActivity.class)) {
            Activity editor = Robolectric.buildActivity(editorClass).setup().get();
            for (int id : new int[]{R.id.nameTextField, R.id.surnameTextField, R.id.usernameTextField, R.id.login_email, R.id.login_password})
                type(editor, id, "x");
            // Five typed fields are not enough: both editors still lack their own extra fields, so
            // the save is refused for missing fields.
            tap(editor, R.id.buttonSave);
            assertEquals(FILL_ALL, toast());
            if (editor instanceof AddModifyUserActivity) {
                pickDate(editor, R.id.buttonBirth, 1999, 0, 1);
                tap(editor, R.id.buttonSex);
                item(0);
            } else {
                type(editor, R.id.descriptionTextField, "x");
                type(editor, R.id.pivaTextField, "x");
                tap(editor, R.id.buttonType);
                item(1);
                typePlace((AddModifyEntityActivity) editor, "Via Roma 1, Torino", "Torino", 45.07, 7.68);
            }
            tap(editor, R.id.buttonAcceptTerms);
            // The negative button declines the terms. All fields are now filled, so the next save
            // is refused for the terms alone.
            button(DialogInterface.BUTTON_NEGATIVE);
            tap(editor, R.id.buttonSave);
            assertEquals(ACCEPT_TERMS, toast());
        }
    }

    @Test
    public void atMostFiveHashtagsExceptForALocation() throws Exception {
        String[] six = {"Musica", "Arte", "Cinema", "Teatro", "Moda", "Pizza"};
        // Runs once as a content screen and once as the user's own location.
        for (boolean myLocation : new boolean[]{false, true}) {
            CentralController.getInstance().selectedHashtags.clear();
            Intent open = new Intent().putExtra("content", true).putExtra("myLocation", myLocation);
            HashtagSelectionContainerActivity screen = Robolectric.buildActivity(HashtagSelectionContainerActivity.class, open).setup().get();
            await(() -> !CentralController.getInstance().allHashtags.isEmpty());
            tap(screen, R.id.hashtagsButton);
            for (String name : six)
                tick(screen, name);
            // Six ticks are made, but the sixth is refused except for a location, which gives 5 or
            // 6.
            assertEquals(myLocation ? 6 : 5, CentralController.getInstance().selectedHashtags.size());
        }
        // The limit message comes from the content run, the only run that reached the limit.
        assertEquals("Puoi selezionare 5 hashtag in totale", toast());
    }

    @Test
    public void couponAvailabilityIsOpenOrANumber() {
        AddModifyCouponActivity editor = Robolectric.buildActivity(AddModifyCouponActivity.class).setup().get();
        tap(editor, R.id.buttonValidity);
        item(0);
        // Item 0 stores -1 and shows the open label, while item 8 stores 1000.
        assertEquals(-1, editor.currentContent.getInt("availability"));
        assertEquals("Aperto a tutti", ((Button) editor.findViewById(R.id.buttonValidity)).getText().toString());
        tap(editor, R.id.buttonValidity);
        item(8);
        assertEquals(1000, editor.currentContent.getInt("availability"));
    }

    /**
     * An empty brand, or one already among the hashtags (any case), is refused; a new one is saved,
     * ticked, subscribed and counted, as are the hashtags of an earlier opening.
     */
    @Test
    public void addingABrandChecksForDuplicates() throws Exception {
        loggedIn("Marchio", true);
        Intent open = new Intent().putExtra("content", true).putExtra("addBrand", true);
        HashtagSelectionContainerActivity screen = Robolectric.buildActivity(HashtagSelectionContainerActivity.class, open).setup().get();
        await(() -> !CentralController.getInstance().allHashtags.isEmpty());
        tap(screen, R.id.brandsButton);
        ExpandableListView list = screen.findViewById(R.id.hashtagExplandableList);

        addBrand(list, "");
        assertEquals("Inserisci il nome del brand", toast());
        // The lower-case name is refused as already present, which shows that the duplicate check
        // ignores case.
        addBrand(list, "pastificiorossi");
        assertEquals("Questo hashtag esiste già", toast());
        // A random suffix keeps the brand new on every run against the same server.
        String brand = "Brand" + UUID.randomUUID().toString().substring(0, 6);
        addBrand(list, brand);
        await(() -> CentralController.getInstance().selectedHashtags.contains(brand));
        ParseObject saved = ParseQuery.getQuery("Hashtag").whereEqualTo("name", brand).include("category").getFirst();
        // A new brand is saved under the Brand category.
        assertEquals("Brand", saved.getParseObject("category").getString("name"));
        await(() -> subscribed(brand));
        tap(screen, R.id.hashtagsButton);
        for (String name : new String[]{"Musica", "Arte", "Cinema", "Teatro", "Moda"})
            tick(screen, name);
        // With the brand already selected, only four of these five ticks are taken, which keeps
        // the total at 5.
        assertEquals(5, CentralController.getInstance().selectedHashtags.size());
        HashtagSelectionContainerActivity again = Robolectric.buildActivity(HashtagSelectionContainerActivity.class, open).setup().get();
        tap(again, R.id.hashtagsButton);
        tick(again, "Pizza");
        // A new opening starts from the five hashtags already selected, so the extra tick is
        // refused.
        assertEquals(5, CentralController.getInstance().selectedHashtags.size());
    }

    /** A selected hashtag's bell turned off and on keeps it selected once: unticking clears it. */
    @Test
    public void theBellDoesNotSelectTwice() {
        Intent open = new Intent().putExtra("myLocation", true).putExtra("shouldShowNotifications", true);
        HashtagSelectionContainerActivity screen = Robolectric.buildActivity(HashtagSelectionContainerActivity.class, open).setup().get();
        await(() -> !CentralController.getInstance().allHashtags.isEmpty());
        tap(screen, R.id.hashtagsButton);
        tick(screen, "Gelato");
        await(() -> subscribed("Gelato"));
        // The bell unsubscribes the channel without unselecting the hashtag, and a second tap
        // resubscribes it.
        tick(screen, "Gelato", R.id.notificationImage);
        await(() -> !subscribed("Gelato"));
        tick(screen, "Gelato", R.id.notificationImage);
        await(() -> subscribed("Gelato"));
        tick(screen, "Gelato");
        // A single untick empties the selection, which shows that the bell added no second entry.
        assertTrue(CentralController.getInstance().selectedHashtags.isEmpty());
    }

    private static boolean subscribed(String channel) {
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        // A null channel list means the installation has no channels yet, which counts as not
        // subscribed.
        return channels != null && channels.contains(channel);
    }

    private static void addBrand(ExpandableListView list, String name) {
        // Child 0 of group 0 is taken as the add-brand row. A child view is built only so its text
        // can be clicked.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.itemTextView).performClick();
        idle();
        // The dialog's text field is found by walking its view tree.
        editText(dialog().getWindow().getDecorView()).setText(name);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private static EditText editText(View view) {
        // Depth first: returns the first EditText found, or null if the tree has none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
