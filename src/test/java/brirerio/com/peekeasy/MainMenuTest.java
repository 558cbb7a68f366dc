/*
 * Checks where MainActivity's bottom bar and options menu lead, for a logged-in user and for a
 * guest. Fragment choices are read from fragment_container through shown, and activity launches
 * from the intent the activity started last. The logged-in test also covers recent searches, the
 * purchase item type that the credits and plan screens set, and logout. The guest test expects
 * each gated item to start LoginActivity with no fragment shown.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import brirerio.com.peekeasy.notifications.NotificationCenterFragment;
import brirerio.com.peekeasy.subscriptions.ListProductsFragment;
import brirerio.com.peekeasy.subscriptions.SubscriptionStateActivity;
import brirerio.com.peekeasy.subscriptions.SubscritionManagementActivity;
import brirerio.com.peekeasy.tutorial.Tutorial;

public class MainMenuTest extends AppTestBase {

    /**
     * Set by each test before the helpers run; shown and assertSentToLogIn read it.
     */
    private MainActivity main;

    private Class<?> shown() {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // null when no fragment sits in the container, which assertSentToLogIn expects for a
        // guest.
        return shown == null ? null : shown.getClass();
    }

    private void assertSentToLogIn() {
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertNull(shown());
    }

    @Test
    public void barAndMenuOpenTheirScreens() throws Exception {
        loggedIn("Sara", false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.navLocations).performClick();
        assertEquals(LocationsFragment.class, shown());
        main.findViewById(R.id.navNotifications).performClick();
        assertEquals(NotificationCenterFragment.class, shown());
        main.findViewById(R.id.navProfile).performClick();
        assertEquals(ProfileFragment.class, shown());
        main.findViewById(R.id.navFeed).performClick();
        assertEquals(LocationContentFragment.class, shown());
        main.findViewById(R.id.navPublish).performClick();
        // Publish starts a separate activity instead of swapping the fragment.
        assertEquals(NewContentActivity.class.getName(), started(main).getComponent().getClassName());

        // menu and screens are parallel arrays: item i must start screens[i], so both change
        // together.
        int[] menu = {R.id.menu_search, R.id.menu_filters, R.id.menu_agenda, R.id.menu_entities, R.id.menu_subscription_state,
                R.id.menu_manage_subscriptions, R.id.menu_edit_profile, R.id.menu_tutorial};
        Class<?>[] screens = {SearchActivity.class, FiltersActivity.class, AgendaActivity.class, LocalizeMeActivity.class,
                SubscriptionStateActivity.class, SubscritionManagementActivity.class, AddModifyUserActivity.class, Tutorial.class};
        for (int i = 0; i < menu.length; i++) {
            shadowOf(main).clickMenuItem(menu[i]);
            assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
        }

        // A search for pizza under contents. Tapping it hands SearchActivity the pair as
        // "contents|pizza" in the searchElements extra.
        CentralController.getInstance().updateRecentSearches("pizza", "contents");
        shadowOf(main).clickMenuItem(R.id.menu_recent_searches);
        ListView searches = dialog().getListView();
        assertEquals(1, searches.getCount()); // the empty entry of a new history is left out
        searches.performItemClick(null, 0, 0);
        Intent search = started(main);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("contents|pizza", search.getStringExtra("searchElements"));

        shadowOf(main).clickMenuItem(R.id.menu_my_contents);
        assertEquals(ContentsFragment.class, shown());
        shadowOf(main).clickMenuItem(R.id.menu_blocked_users);
        assertEquals(BlockedUsersFragment.class, shown());
        shadowOf(main).clickMenuItem(R.id.menu_credits);
        assertEquals(ListProductsFragment.class, shown());
        // Credits sets the purchase item type to one-time purchases (INAPP).
        assertEquals(BillingClient.SkuType.INAPP, Application.getPurchaseItemType());

        // The subscription state's way back to the plans.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("INTENT_KEY_GO_TO_FRAGMENT", 2));
        // Going-to-fragment extra 2 switches the purchase item type to subscriptions (SUBS).
        assertEquals(BillingClient.SkuType.SUBS, Application.getPurchaseItemType());

        // Logged out is a guest: the user's screen goes and the feed asks to log in.
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        assertTrue(!CentralController.getInstance().isLogged);
        assertSentToLogIn();
    }

    // The screens that show contents or users, like the user's own, need a user.
    @Test
    public void guestIsSentToLogIn() {
        // No loggedIn call, so MainActivity starts as a guest and its setup already sends the
        // guest to log in.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSentToLogIn();
        // Each bar item, the feed included, sends the guest to LoginActivity and leaves the
        // container empty.
        for (int bar : new int[]{R.id.navFeed, R.id.navLocations, R.id.navNotifications, R.id.navProfile}) {
            main.findViewById(bar).performClick();
            assertSentToLogIn();
        }
        // Menu items that need a user; register, checked after the loop, opens its own screen
        // instead.
        int[] menu = {R.id.menu_search, R.id.menu_recent_searches, R.id.menu_filters, R.id.menu_feed_location, R.id.menu_new_location,
                R.id.menu_agenda, R.id.menu_entities, R.id.menu_my_contents, R.id.menu_blocked_users, R.id.menu_subscriptions,
                R.id.menu_credits, R.id.menu_subscription_state};
        for (int item : menu) {
            shadowOf(main).clickMenuItem(item);
            assertSentToLogIn();
        }
        shadowOf(main).clickMenuItem(R.id.menu_register);
        assertEquals(RegisterActivity.class.getName(), started(main).getComponent().getClassName());
    }
}
