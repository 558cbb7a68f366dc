package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The host's parts the editors need (camera, typed place, picked date) and dialog taps. */
public abstract class EditorTestBase extends AppTestBase {

    protected static final String FILL_ALL = "Assicurati di aver compilato tutti i campi";

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Idles the main looper once (shown dialogs, committed fragments). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    protected static void item(int position) {
        dialog().getListView().performItemClick(null, position, position);
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The camera app answers a thumbnail, as the system delivers it to the editor. */
    protected static void takePicture(Activity editor) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(editor, R.id.contentImageLayout);
        Intent camera = shadowOf(editor).getNextStartedActivity();
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, result);
    }

    /** Types a place into the Places field and confirms it; the device's geocoder answers. */
    protected static void typePlace(FragmentActivity editor, String line, String city, double lat, double lng) {
        TestGeocoder.addresses.add(address(line, city, lat, lng));
        EditText field = (EditText) editor.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment).requireView();
        field.setText(line);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps the checkbox of the hashtag's row, as the list shows it. */
    protected static void tick(HashtagSelectionContainerActivity screen, String name) {
        tick(screen, name, R.id.checkedImage);
    }

    /** Taps the given view (checkbox or bell) of the hashtag's row. */
    protected static void tick(HashtagSelectionContainerActivity screen, String name, int view) {
        ExpandableListView list = screen.findViewById(R.id.hashtagExplandableList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++)
            for (int child = 0; child < adapter.getChildrenCount(group); child++)
                if (name.equals(adapter.getChild(group, child)))
                    adapter.getChildView(group, child, false, null, list).findViewById(view).performClick();
    }

    /** The given hashtags ticked on the editor's hashtag screen, then back to the editor. */
    protected static void pickHashtags(ActivityController<? extends Activity> editor, String... names) {
        tap(editor.get(), R.id.buttonHashtags);
        HashtagSelectionContainerActivity screen = Robolectric.buildActivity(HashtagSelectionContainerActivity.class,
                shadowOf(editor.get()).getNextStartedActivity()).setup().get();
        await(() -> !CentralController.getInstance().allHashtags.isEmpty());
        tap(screen, R.id.hashtagsButton);
        for (String name : names)
            tick(screen, name);
        tap(screen, R.id.activity_back_button);
        editor.pause().resume();
    }

    /**
     * An entity's editor offers the paid notification after saving, its "submitting" loader closed;
     * "none" (preselected) closes the editor.
     */
    protected static void notifyNobody(Activity editor) {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing());
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        button(DialogInterface.BUTTON_POSITIVE);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    protected static ParseObject published(ParseUser publisher, String type) throws ParseException {
        return ParseQuery.getQuery("Contents").whereEqualTo("publisher", publisher).whereEqualTo("type", type).getFirst();
    }

    /** Picks a day in the date dialog, then the time dialog's OK. */
    protected static void pickDate(Activity editor, int buttonId, int year, int month, int day) {
        tap(editor, buttonId);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
