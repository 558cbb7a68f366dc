/*
 * Tests buying credit packs and plans, the subscription state and balance pages, and the rules
 * that turn a store purchase into a Transaction. buy opens a product from the list and taps the
 * purchase button, and nothing is paid until FakeStore.grant is called. After the grant the
 * activity finishes and a Transaction row is saved for the user. transactions queries those rows,
 * and balanceShown opens the state page's balance tab to read the remaining credit. The last test
 * calls Transaction and GenericPurchasesUpdatedListener directly, to check points parsed from the
 * price text and that only an OK billing answer reaches handlePurchase.
 */
package brirerio.com.peekeasy;

import static brirerio.com.peekeasy.NotificationCenterTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.FakeStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import brirerio.com.peekeasy.model.Transaction;
import brirerio.com.peekeasy.purchaseshandlers.GenericPurchasesUpdatedListener;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;
import brirerio.com.peekeasy.subscriptions.ListProductsFragment;
import brirerio.com.peekeasy.subscriptions.PurchaseActivity;
import brirerio.com.peekeasy.subscriptions.SubscriptionStateActivity;
import brirerio.com.peekeasy.subscriptions.SubscritionManagementActivity;

/** Plans and credit packs (billing stand-in: nothing is bought unless the test grants it), state and balance. */
public class SubscriptionsTest extends AppTestBase {

    /**
     * Reads a TextView's text from a row or a whole screen, so the asserts compare plain strings.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the product at position from the list and taps Acquista, which the store answers unpaid. */
    private static PurchaseActivity buy(MainActivity main, int position) {
        // row is NotificationCenterTest's helper, used here for RecyclerView rows.
        row(main.findViewById(R.id.SubscritionsList), position).performClick();
        Intent next = awaitStarted(main);
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, next).setup().get();
        ViewGroup screen = (ViewGroup) purchase.findViewById(R.id.item_description).getParent();
        // The last child of the description's parent is tapped as the purchase button, so this
        // depends on the layout order.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        // settle lets the unpaid answer be handled; the activity must still be open afterwards.
        settle();
        assertFalse(purchase.isFinishing());
        return purchase;
    }

    private static List<ParseObject> transactions(ParseUser user) {
        try {
            // userId holds a pointer to the user, so the query matches on the ParseUser itself.
            return ParseQuery.getQuery("Transaction").whereEqualTo("userId", user).find();
        } catch (ParseException e) {
            // Rethrown unchecked, so callers, lambdas included, don't have to handle
            // ParseException.
            throw new RuntimeException(e);
        }
    }

    /** The state page's balance tab, opened from MainActivity's menu. */
    private static SubscriptionStateActivity balanceShown(MainActivity main, String balance) {
        shadowOf(main).clickMenuItem(R.id.menu_subscription_state);
        SubscriptionStateActivity state = Robolectric.buildActivity(SubscriptionStateActivity.class, awaitStarted(main)).setup().get();
        // settle lets the page load before the group's second button, the balance tab, is tapped.
        settle();
        ((ViewGroup) state.findViewById(R.id.buttonGroup_roundSelectedButton)).getChildAt(1).performClick();
        TextView label = state.findViewById(R.id.balance_label);
        // The label stays empty until the balance arrives, so any text means it has loaded.
        await(() -> label.length() > 0);
        assertEquals(balance, label.getText().toString());
        return state;
    }

    @Test
    public void creditPacksAreBoughtOnlyWhenTheStoreGrants() throws Exception {
        ParseUser me = loggedIn("Bottega", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five packs in the store inventory give five rows in the list.
        assertEquals(5, Application.getCrediPackInventory().size());
        shadowOf(main).clickMenuItem(R.id.menu_credits);
        RecyclerView list = main.findViewById(R.id.SubscritionsList);
        assertEquals(5, list.getAdapter().getItemCount());
        // The name keeps a trailing space, exactly as the row shows it.
        assertEquals("Pacchetto crediti 1 ", text(row(list, 0), R.id.submition_name));
        assertEquals("4,99 €", text(row(list, 0), R.id.item_price));
        assertEquals("99,99 €", text(row(list, 4), R.id.item_price));

        PurchaseActivity purchase = buy(main, 1);
        // Position 1 is the second pack, priced 9,99 €, which is pack_2, granted next.
        assertEquals("9,99 €", text(purchase.getWindow().getDecorView(), R.id.item_price));
        // No Transaction is saved while the purchase is unpaid.
        assertTrue(transactions(me).isEmpty());

        FakeStore.grant("pack_2");
        await(purchase::isFinishing);
        List<ParseObject> saved = transactions(me);
        assertEquals(1, saved.size());
        assertEquals("inapp", saved.get(0).getString("txType"));
        assertEquals("pack_2", saved.get(0).getString("productId"));
        purchase = buy(main, 0);
        FakeStore.grant("pack_1");
        await(purchase::isFinishing);
        // After pack_1, no in-app purchase is left unconsumed in the store.
        assertTrue(Application.getBillingClient().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());

        // Each consumed pack's Transaction (found by its order id) is emptied; the credit stays.
        await(() -> transactions(me).size() == 2 && transactions(me).stream().allMatch(t -> t.getDouble("points") == 0));
        assertEquals(main.getString(R.string.subscription_success_message), ShadowToast.getTextOfLatestToast());
        // The balance is the two pack prices added: 9,99 € plus 4,99 € gives 14,98 €.
        balanceShown(main, "Credito residuo: 14,98 €");
    }

    @Test
    public void stateShowsNoPlanAndTheBalanceAndLeadsToPacksAndManagement() throws Exception {
        ParseUser me = loggedIn("Sartoria", true);
        // Puts 4,99 € of credit on the account without any purchase.
        PaidNotificationTest.credit(me, 4.99);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SubscriptionStateActivity state = balanceShown(main, "Credito residuo: 4,99 €");
        assertEquals(state.getString(R.string.subscription_state_type_none), text(state.getWindow().getDecorView(), R.id.submition_type_label));
        ProgressBar bar = state.findViewById(R.id.progressBar);
        // With no plan, the bar reads full at 5 of 5.
        assertEquals(5, bar.getMax());
        assertEquals(5, bar.getProgress());

        state.findViewById(R.id.credit_buy_new_btn).performClick();
        Intent packs = awaitStarted(state);
        // Extra 1 opens MainActivity on the product list in credits mode, as the fragment and
        // presentation text below show.
        assertEquals(1, packs.getIntExtra("INTENT_KEY_GO_TO_FRAGMENT", 0));
        MainActivity back = Robolectric.buildActivity(MainActivity.class, packs).setup().get();
        assertTrue(back.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ListProductsFragment);
        assertEquals(state.getString(R.string.credits_purchase_presentation), text(back.getWindow().getDecorView(), R.id.presentation_text));

        shadowOf(main).clickMenuItem(R.id.menu_manage_subscriptions);
        SubscritionManagementActivity manage = Robolectric.buildActivity(SubscritionManagementActivity.class, awaitStarted(main)).setup().get();
        WebView web = manage.findViewById(R.id.webView);
        // The management screen loads the store's subscriptions page in its WebView.
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void grantedPlanIsShownGivesThePriorityAndLeadsToPlans() throws Exception {
        ParseUser me = loggedIn("Palestra", true);
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start.get();
        shadowOf(main).clickMenuItem(R.id.menu_subscriptions);
        // Row 1 of the plans list is the annual Pro plan bought below.
        assertEquals("Pro annuale ", text(row(main.findViewById(R.id.SubscritionsList), 1), R.id.submition_name));
        PurchaseActivity purchase = buy(main, 1);
        FakeStore.grant("pro_annual");
        await(purchase::isFinishing);
        // The getUserSubscription cloud function returns this user's saved plan Transaction for
        // the android platform.
        Transaction plan = ParseCloud.callFunction("getUserSubscription", Map.of("userId", me.getObjectId(), "platform", "android"));
        assertEquals("pro_annual", plan.getProductId());

        // After pause and resume, MainActivity starts the state page, whose intent is awaited
        // next.
        start.pause().resume();
        SubscriptionStateActivity state = Robolectric.buildActivity(SubscriptionStateActivity.class, awaitStarted(main)).setup().get();
        await(() -> state.findViewById(R.id.submition_type) != null && text(state.getWindow().getDecorView(), R.id.submition_type).equals("Piano Pro"));
        assertEquals("99,99 €", text(state.getWindow().getDecorView(), R.id.submition_cost));
        // The granted pro_annual plan has priority 5.
        assertEquals(5, PurchaseHandlerTools.getCurentSubscritionPriority());
        state.findViewById(R.id.subscription_state_cancel_btn).performClick();
        assertEquals(Intent.ACTION_VIEW, awaitStarted(state).getAction()); // the Play page, opened last
        MainActivity back = Robolectric.buildActivity(MainActivity.class, started(state)).setup().get();
        assertEquals(state.getString(R.string.subscription_purchase_presentation), text(back.getWindow().getDecorView(), R.id.presentation_text));

        String[] plans = {"business_annual", "plus_annual", "light_monthly", "medium_annual", "large_monthly", ""};
        // Paired by index with plans: e.g. light_monthly is 1 and plus_annual 6, while an empty
        // plan id gives 0.
        int[] priorities = {4, 6, 1, 2, 3, 0};
        for (int i = 0; i < plans.length; i++) {
            // Setting the controller field directly checks the mapping without buying each plan.
            CentralController.getInstance().currentUserSubscriton = plans[i];
            assertEquals(plans[i], priorities[i], PurchaseHandlerTools.getCurentSubscritionPriority());
        }

        // A plan the store's list no longer holds shows as none.
        Application.getSubscritionInventory().removeIf(sku -> sku.getSku().equals("pro_annual"));
        // Built with no intent after pro_annual is removed from the inventory, so the saved plan
        // no longer matches any listed product.
        SubscriptionStateActivity withdrawn = Robolectric.buildActivity(SubscriptionStateActivity.class).setup().get();
        await(() -> withdrawn.findViewById(R.id.submition_type_label) != null);
        assertEquals(state.getString(R.string.subscription_state_type_none), text(withdrawn.getWindow().getDecorView(), R.id.submition_type_label));
    }

    @Test
    public void creditPointsComeFromThePriceAndANotOkAnswerBuysNothing() throws Exception {
        loggedIn("Fioraio", true);
        // A Purchase made from JSON with only productId and purchaseToken is enough to build a
        // Transaction.
        Purchase pack = new Purchase("{\"productId\":\"pack_3\",\"purchaseToken\":\"t\"}");
        // Each pair is the store's price text and the expected points: the decimal comma becomes a
        // dot and the euro sign is dropped, so 19,99 € gives 19.99 and 100 € gives 100.
        for (String[] price : new String[][]{{"4,99 €", "4.99"}, {"19,99 €", "19.99"}, {"100 €", "100"}})
            assertEquals(Double.parseDouble(price[1]), new Transaction(pack, "inapp", new SkuDetails("{\"price\":\"" + price[0] + "\"}")).getPoints(), 1e-9);

        List<Purchase> handled = new ArrayList<>();
        // handlePurchase is overridden only to record which purchases reach it.
        GenericPurchasesUpdatedListener listener = new GenericPurchasesUpdatedListener() {
            @Override
            public void handlePurchase(Purchase purchase) {
                handled.add(purchase);
            }
        };
        // BillingResult's int constructor isn't public, so reflection builds answers with a chosen
        // response code.
        Constructor<BillingResult> answer = BillingResult.class.getDeclaredConstructor(int.class);
        answer.setAccessible(true);
        // A USER_CANCELED answer passes nothing on to handlePurchase.
        listener.onPurchasesUpdated(answer.newInstance(BillingClient.BillingResponseCode.USER_CANCELED), List.of(pack));
        assertTrue(handled.isEmpty());
        listener.onPurchasesUpdated(answer.newInstance(BillingClient.BillingResponseCode.OK), List.of(pack));
        assertEquals(List.of(pack), handled);
    }
}
