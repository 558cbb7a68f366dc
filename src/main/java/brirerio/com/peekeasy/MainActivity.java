package brirerio.com.peekeasy;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.location.LocationServices;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

import brirerio.com.peekeasy.common.CurrentLocationManager;
import brirerio.com.peekeasy.notifications.NotificationCenterFragment;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;
import brirerio.com.peekeasy.subscriptions.ListProductsFragment;
import brirerio.com.peekeasy.subscriptions.SubscriptionStateActivity;
import brirerio.com.peekeasy.subscriptions.SubscritionManagementActivity;
import brirerio.com.peekeasy.tutorial.Tutorial;

/**
 * Home screen: the bottom bar switches the app's fragments, the menu opens the other screens and
 * sets what the feed shows (location, entities or users, in follow).
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getCanonicalName();
    private static final int REQUEST_LOCATION_PERMISSION = 105;

    private final LocationContentFragment feedFragment = new LocationContentFragment();
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The inventories are queried once the store is connected.
        PurchaseHandlerTools.startStoreConnection(Application.getBillingClient());

        findViewById(R.id.navFeed).setOnClickListener(v -> showUserFragment(feedFragment));
        findViewById(R.id.navLocations).setOnClickListener(v -> showUserFragment(new LocationsFragment()));
        findViewById(R.id.navPublish).setOnClickListener(v -> startActivity(new Intent(this, NewContentActivity.class)));
        findViewById(R.id.navNotifications).setOnClickListener(v -> showUserFragment(new NotificationCenterFragment(this)));
        findViewById(R.id.navProfile).setOnClickListener(v -> showUserFragment(new ProfileFragment()));

        showUserFragment(feedFragment);
        handleIntent(getIntent());

        // Distances are measured from the device location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            CurrentLocationManager.getCurrentLocations(this, TAG, LocationServices.getFusedLocationProviderClient(this));
        } else {
            CurrentLocationManager.requireLocaitonPermission(findViewById(R.id.fragment_container), this, REQUEST_LOCATION_PERMISSION);
        }
    }

    // A guest who logged in or signed up comes back here: the feed shows.
    @Override
    protected void onResume() {
        super.onResume();
        if (currentFragment == null && CentralController.getInstance().isLogged)
            showFragment(feedFragment);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    // INTENT_KEY_GO_TO_FRAGMENT: 1 opens the credit packs, 2 the subscription plans. A push's
    // "data" opens the notification centre.
    private void handleIntent(Intent intent) {
        int goTo = intent.getIntExtra("INTENT_KEY_GO_TO_FRAGMENT", 0);
        if (goTo == 1) {
            showProducts(BillingClient.SkuType.INAPP);
        } else if (goTo == 2) {
            showProducts(BillingClient.SkuType.SUBS);
        } else if (intent.getStringExtra("data") != null) {
            showUserFragment(new NotificationCenterFragment(this));
        }
    }

    private void showFragment(Fragment fragment) {
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
    }

    // A screen that needs a user (all but the tutorial and the store's page) sends a guest to log in.
    private boolean requireUser() {
        if (!CentralController.getInstance().isLogged) {
            startActivity(new Intent(this, LoginActivity.class));
            return false;
        }
        return true;
    }

    private void showUserFragment(Fragment fragment) {
        if (requireUser())
            showFragment(fragment);
    }

    private void startUserActivity(Class<?> activityClass) {
        if (requireUser())
            startActivity(new Intent(this, activityClass));
    }

    private void showProducts(String type) {
        Application.setPurchaseItemType(type);
        showUserFragment(new ListProductsFragment());
    }

    private void reloadFeed(String message) {
        Intent intent = new Intent("internalEventInFollow");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean logged = CentralController.getInstance().isLogged;
        menu.findItem(R.id.menu_login).setVisible(!logged);
        menu.findItem(R.id.menu_register).setVisible(!logged);
        menu.findItem(R.id.menu_logout).setVisible(logged);
        menu.findItem(R.id.menu_edit_profile).setVisible(logged);
        menu.findItem(R.id.menu_feed_entities).setChecked(feedFragment.entititesPosts);
        menu.findItem(R.id.menu_in_follow).setChecked(CentralController.getInstance().inFollowActivated);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CentralController controller = CentralController.getInstance();
        switch (item.getItemId()) {
            case R.id.menu_search:
                startUserActivity(SearchActivity.class);
                return true;
            case R.id.menu_recent_searches:
                showRecentSearches();
                return true;
            case R.id.menu_filters:
                startUserActivity(FiltersActivity.class);
                return true;
            case R.id.menu_feed_location:
                chooseFeedLocation();
                return true;
            case R.id.menu_feed_entities:
                feedFragment.entititesPosts = !feedFragment.entititesPosts;
                reloadFeed("reloadContents");
                return true;
            case R.id.menu_in_follow:
                controller.inFollowActivated = !controller.inFollowActivated;
                reloadFeed("infollowChanged");
                return true;
            case R.id.menu_new_location:
                if (requireUser()) {
                    // The editor edits CentralController.intentContentObject when one is set.
                    controller.intentContentObject = null;
                    startActivity(new Intent(this, AddModifyLocationPlaceActivity.class).putExtra("shouldShowNotifications", true));
                }
                return true;
            case R.id.menu_agenda:
                startUserActivity(AgendaActivity.class);
                return true;
            case R.id.menu_entities:
                startUserActivity(LocalizeMeActivity.class);
                return true;
            case R.id.menu_my_contents:
                showUserFragment(new ContentsFragment());
                return true;
            case R.id.menu_blocked_users:
                showUserFragment(new BlockedUsersFragment());
                return true;
            case R.id.menu_subscriptions:
                showProducts(BillingClient.SkuType.SUBS);
                return true;
            case R.id.menu_credits:
                showProducts(BillingClient.SkuType.INAPP);
                return true;
            case R.id.menu_subscription_state:
                startUserActivity(SubscriptionStateActivity.class);
                return true;
            case R.id.menu_manage_subscriptions:
                startActivity(new Intent(this, SubscritionManagementActivity.class));
                return true;
            case R.id.menu_edit_profile:
                startUserActivity(controller.currentUser.getBoolean("isEntity") ? AddModifyEntityActivity.class : AddModifyUserActivity.class);
                return true;
            case R.id.menu_tutorial:
                Intent tutorial = new Intent(this, Tutorial.class);
                tutorial.putExtra("TUTORIAL_INTENT_KEY_IS_FROM_MENU", true);
                startActivity(tutorial);
                return true;
            case R.id.menu_login:
                startActivity(new Intent(this, LoginActivity.class));
                return true;
            case R.id.menu_register:
                startActivity(new Intent(this, RegisterActivity.class));
                return true;
            case R.id.menu_logout:
                // Logged out is a guest: no screen of the user stays, the feed's location is
                // forgotten and the feed asks to log in.
                ParseUser.logOut();
                controller.logout();
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commitNow();
                currentFragment = null;
                feedFragment.setLocation(null);
                requireUser();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Entries are stored as "type|text"; only such entries are shown.
    private void showRecentSearches() {
        if (!requireUser())
            return;
        final ArrayList<String> searches = new ArrayList<>();
        for (String search : CentralController.getInstance().searchHistoryList) {
            if (search.contains("|"))
                searches.add(search);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_recent_searches)
                .setItems(searches.toArray(new String[0]), (dialog, which) -> {
                    Intent intent = new Intent(this, SearchActivity.class);
                    intent.putExtra("searchElements", searches.get(which));
                    startActivity(intent);
                })
                .show();
    }

    // The feed shows the contents near one of my Locations, or everywhere; FiltersActivity offers
    // the hashtags of the same Location.
    private void chooseFeedLocation() {
        if (!requireUser())
            return;
        final ArrayList<ParseObject> locations = CentralController.getInstance().userLocations;
        String[] names = new String[locations.size() + 1];
        names[0] = getString(R.string.feed_location_everywhere);
        for (int i = 0; i < locations.size(); i++)
            names[i + 1] = locations.get(i).getString("name");
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_feed_location)
                .setItems(names, (DialogInterface dialog, int which) -> {
                    ParseObject location = which == 0 ? null : locations.get(which - 1);
                    feedFragment.setLocation(location);
                    CentralController.getInstance().currentParseLocation = location;
                    reloadFeed("reloadContents");
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                CurrentLocationManager.getCurrentLocations(this, TAG, LocationServices.getFusedLocationProviderClient(this));
            if (currentFragment != null)
                currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
