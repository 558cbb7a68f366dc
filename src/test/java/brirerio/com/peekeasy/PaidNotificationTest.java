/*
 * Robolectric tests of the paid notification an entity is offered after publishing. published()
 * prepares an entity with one follower and a new article, then opens the choice dialog on the
 * editor directly. credit() gives the entity points, choose() picks a target in the choice dialog
 * and answer() waits for each following dialog by its text and presses one of its buttons. Results
 * are read back from the server: UserNotification rows by sender and the balance from the
 * getUserBalanceById cloud function.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import brirerio.com.peekeasy.model.Transaction;

/** The paid notification an entity may send after publishing (purchaseshandlers.AddModifyContentActivity). */
public class PaidNotificationTest extends AppTestBase {

    /**
     * Positions of the targets in the choice dialog's list, passed as both position and id when
     * clicked.
     */
    private static final int FOLLOWERS = 1, NONE = 4;

    private ParseUser follower;
    private ParseUser sender;
    private ParseObject content;
    private AddModifyNewsActivity editor;

    /** An entity with one follower publishes; the editor then offers the notification, as after its save. */
    private void published() throws Exception {
        follower = signUp("Paolo", false);
        ParseUser.logOut();
        sender = loggedIn("Enoteca Verdi", true);
        ParseObject follow = new ParseObject("Follow");
        follow.put("user", sender);
        follow.put("follower", follower);
        follow.save();
        content = newContent(sender, "articles", "Degustazione", "Vino");
        editor = Robolectric.buildActivity(AddModifyNewsActivity.class).setup().get();
        editor.contentId = content.getObjectId();
        // contentId is set by hand because the editor is not saved here, so the notification still
        // points at the published article.
        editor.showNotificationChoices();
    }

    /**
     * The pack is saved with its points and then emptied; the first test shows its points still
     * count, since 4.99 + 9.99 shows as credit 14.98.
     */
    static void credit(ParseUser user, double points) throws Exception {
        Transaction pack = new Transaction();
        pack.setUserId(user);
        pack.setTxType("inapp");
        pack.setPlatform("android");
        pack.setPoints(points);
        pack.save();
        pack.setPoints(0.0); // consumed: the app empties the pack, its credit stays
        pack.save();
    }

    private static void choose(int target) {
        // Idling the looper lets the dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, target, target);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String message(Dialog dialog) {
        // An absent dialog or message view gives "", so the polling predicate never throws.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** Waits for the dialog saying text, then presses its button. */
    private static void answer(String text, int button) {
        // Polls because each dialog appears only after the previous server call answers.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message(ShadowDialog.getLatestDialog()).contains(text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private int sent() throws Exception {
        return ParseQuery.getQuery("UserNotification").whereEqualTo("sender", sender).count();
    }

    private double balance() throws Exception {
        // The balance is computed by the cloud function for the android platform; total_balance
        // may come back as any Number type.
        Map<String, Object> result = ParseCloud.callFunction("getUserBalanceById", Map.of("userId", sender.getObjectId(), "platform", "android"));
        return ((Number) result.get("total_balance")).doubleValue();
    }

    @Test
    public void followersAreNotifiedAndTheCostIsCharged() throws Exception {
        published();
        credit(sender, 4.99);
        credit(sender, 9.99);
        choose(FOLLOWERS);
        // One follower at 0.05 per message gives a total of 1 × 0.05 = 0.05 against 14.98 of
        // credit.
        answer("Credito disponibile: 14.98\nCosto per messaggio: 0.05\nDestinatari: 1\nCosto totale: 0.05", DialogInterface.BUTTON_POSITIVE);
        answer(editor.getString(R.string.notificatin_flow_show_notification_billing_proceed_confirmition), DialogInterface.BUTTON_POSITIVE);
        await(editor::isFinishing);

        List<ParseObject> rows = ParseQuery.getQuery("UserNotification").whereEqualTo("sender", sender).find();
        assertEquals(1, rows.size());
        assertEquals(follower.getObjectId(), rows.get(0).getParseUser("receiver").getObjectId());
        assertEquals(content.getObjectId(), rows.get(0).getString("contentId"));
        // 14.98 − 0.05 = 14.93; the tolerance absorbs floating-point rounding.
        assertEquals(14.93, balance(), 1e-9);
    }

    @Test
    public void notEnoughCreditThenJustEnoughThenNone() throws Exception {
        published();
        choose(FOLLOWERS);
        // With no credit at all, the not-enough dialog appears and its positive button only
        // dismisses it.
        answer(editor.getString(R.string.notificatin_flow_show_notification_billing_not_enough), DialogInterface.BUTTON_POSITIVE);

        // 0.05 exactly covers one recipient, so the preview appears and is declined, then the
        // confirmation is declined too.
        credit(sender, 0.05);
        choose(FOLLOWERS);
        answer(editor.getString(R.string.notificatin_flow_show_notification_billing_proceed_preview), DialogInterface.BUTTON_NEGATIVE);
        answer(editor.getString(R.string.notificatin_flow_confirmition_message), DialogInterface.BUTTON_NEGATIVE);

        // Choosing no notification and confirming finishes the editor without sending anything,
        // leaving the 0.05 untouched.
        choose(NONE);
        answer(editor.getString(R.string.notificatin_flow_confirmition_message), DialogInterface.BUTTON_POSITIVE);
        await(editor::isFinishing);
        assertEquals(0, sent());
        assertEquals(0.05, balance(), 1e-9);
    }
}
