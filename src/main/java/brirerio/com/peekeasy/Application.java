/*
 * Sets up the app's process-wide services when the process starts: the Parse backend with its
 * model subclasses, a push channel, Facebook login, shared preferences, a Play Billing client and
 * a Places client. It also holds static state that screens share through getters and setters. For
 * a purchase, a screen stores the item, its SKU type and itself here; the billing listener then
 * acknowledges the purchase, saves a Transaction to Parse and closes that screen with RESULT_OK.
 * Every static is null until onCreate has run, and the getters return the stored objects
 * themselves, so changes made by a caller are seen by every other caller.
 */
package brirerio.com.peekeasy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.FacebookSdk;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.parse.facebook.ParseFacebookUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brirerio.com.peekeasy.model.Transaction;
import brirerio.com.peekeasy.model.UserNotification;
import brirerio.com.peekeasy.notifications.adapters.NotificationAdapter;
import brirerio.com.peekeasy.purchaseshandlers.GenericPurchasesUpdatedListener;
import brirerio.com.peekeasy.purchaseshandlers.PurchaseHandlerTools;

public class Application extends android.app.Application {

    /**
     * Holds the application context rather than an activity, so keeping it in a static does not
     * tie any screen to it.
     */
    private static Context mContext;// this makes it easier to access throughout anywhere in app

    private static SharedPreferences preferences;

    /**
     * The product ids in the subscription list and the credit-pack list below are filled in
     * onCreate.
     */
    private static List<String> subscritionsSkuList; //we need to tell the manager the keys of the products we pushed to the playstore
    private static List<String> creditsSkuList; //we need to tell the manager the keys of the products we pushed to the playstore
    /**
     * The acknowledge callback reads this to build the Transaction, so it must be set before the
     * purchase completes.
     */
    private static SkuDetails currItemToPurchase;
    /**
     * Holds a BillingClient.SkuType value; when it equals INAPP, the purchase is handled as a
     * credit pack after saving.
     */
    private static String purchaseItemType;
    private static Activity currActivity; //this is needed to close the activity automatically when the purchase is successful
    /**
     * The save callback sets this to true whether or not the save succeeded.
     */
    private static Boolean isPurchaseDone;

    /**
     * Starts empty, and only the appending setters add to it.
     */
    private static List<SkuDetails> subscritionInventory;
    private static List<SkuDetails> crediPackInventory;
    /**
     * Read and to-read notifications each have a list and their own adapter; the setters replace
     * the list objects, while these adapters are never replaced.
     */
    private static List<UserNotification> notificationsREADList;
    private static NotificationAdapter notificationReadAdapter;
    private static List<UserNotification> notificationsTOREADList;
    private static NotificationAdapter notificationToReadAdapter;
    private static List<UserNotification> currNotificationsList;
    private static NotificationAdapter currNotificationAdapter;

    // this variable reference to an helper tool that manages in app purchase
    private static BillingClient billingClient;
    /**
     * This field initializer runs before onCreate, but billingClient is only used when a purchase
     * arrives, and by then onCreate has assigned it.
     */
    private GenericPurchasesUpdatedListener genericPurchasesUpdatedListener = new GenericPurchasesUpdatedListener() {

        @Override
        public void handlePurchase(final Purchase purchase) {
            // Pending purchases and purchases that are already acknowledged fall through and are
            // ignored here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        try {
                            // the purchase is acknowledged, so it can be registered in the parse server
                            Transaction t = new Transaction(purchase, purchaseItemType, currItemToPurchase);
                            t.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        CentralController.showSuccessToast(mContext, mContext.getString(R.string.subscription_success_message));
                                        // Only one-time credit packs reach setCreditPackConsumed,
                                        // and only after the Transaction is saved without error;
                                        // subscriptions are left as they are.
                                        if (purchaseItemType.equals(BillingClient.SkuType.INAPP)) {
                                            PurchaseHandlerTools.setCreditPackConsumed(purchase);
                                        }
                                    } else {
                                        Log.e("HandlePurchase done", e.getMessage());
                                    }
                                    // This runs after both a successful and a failed save, so the
                                    // buying activity is always finished with RESULT_OK once the
                                    // save completes.
                                    isPurchaseDone = true;
                                    Intent intent = new Intent();
                                    currActivity.setResult(Activity.RESULT_OK, intent);
                                    currActivity.finish();
                                    currActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                                }
                            });

                        } catch (Exception e) {
                            CentralController.showErrorToast(mContext, mContext.getString(R.string.subscription_failure_message));
                            Log.e("HandlePurchase", e.getMessage());
                        }
                    }
                });
            }
        }
    };


    // client and fields used for Google Places lookups
    private static PlacesClient placesClient;
    private static List<Place.Field> placeFields;


    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();

        // Register your parse models
        ParseObject.registerSubclass(Transaction.class);
        // Parse requires subclasses to be registered before Parse.initialize is called, so this
        // must stay above it.
        ParseObject.registerSubclass(UserNotification.class);

        // The test-mode branch uses fixed values, so the system-property overrides below do not
        // apply to it.
        if(Globals.TestMode) {
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId("YOUR_TEST_PARSE_APP_ID") // should correspond to Application Id env variable
                    .clientKey("YOUR_TEST_PARSE_CLIENT_KEY")  // should correspond to Client key env variable
                    .server("https://parseapi.back4app.com/").build());
        }else{
            // Each production setting can be overridden by a JVM system property and otherwise
            // falls back to the BuildConfig constant; maxRetries(0) means a failed request is not
            // retried.
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .maxRetries(0)
                    .applicationId(System.getProperty("peekeasy.parseAppId", BuildConfig.PARSE_APP_ID)) // should correspond to Application Id env variable
                    .clientKey(System.getProperty("peekeasy.parseClientKey", BuildConfig.PARSE_CLIENT_KEY))  // should correspond to Client key env variable
                    .server(System.getProperty("peekeasy.parseServerUrl", BuildConfig.PARSE_SERVER_URL)).build());
        }

        // this variable reference to an helper tool that manages in app purchase
        billingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(genericPurchasesUpdatedListener).build();

        // push notification stuff
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The installation is saved in the background, so this method does not wait for it and
        // never sees whether the save failed.
        installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
        List<String> channels = new ArrayList<String>();
        channels.add("News");
        // The same "News" channel is both stored on the installation and subscribed to just below.
        installation.put("channels", channels);
        installation.saveInBackground();

        // Verbose logging applies to every Parse call made after this point.
        Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
        // The subscription result is only logged, and startup carries on either way.
        ParsePush.subscribeInBackground("News", new SaveCallback() {
            @Override
            public void done(com.parse.ParseException e) {
                if (e == null) {
                    Log.e("log", "A: successfully subscribed to the broadcast channel.");
                } else {
                    Log.e("log", "B: failed to subscribe for push", e);
                }
            }
        });

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // ParseFacebookUtils builds on the Facebook SDK, so the SDK is initialized first.
        FacebookSdk.sdkInitialize(getApplicationContext());
        ParseFacebookUtils.initialize(this);

        // The preferences file is private to this app.
        preferences = getSharedPreferences("brirerio.com.peekeasy", Context.MODE_PRIVATE);

        CentralController.getInstance(); //this will automatically trigger the central controller initializer and any stufff needed for the first time

        // These ids are the subscription products the billing code can query.
        subscritionsSkuList = new ArrayList<>();
        subscritionsSkuList.add("business_annual");
        subscritionsSkuList.add("pro_annual");
        subscritionsSkuList.add("plus_annual");
        subscritionsSkuList.add("light_annual");
        subscritionsSkuList.add("medium_annual");
        subscritionsSkuList.add("large_annual");
        subscritionsSkuList.add("light_monthly");
        subscritionsSkuList.add("medium_monthly");
        subscritionsSkuList.add("large_monthly");

        // These ids are the one-time credit packs handled as INAPP purchases.
        creditsSkuList = new ArrayList<>();
        creditsSkuList.add("pack_1");
        creditsSkuList.add("pack_2");
        creditsSkuList.add("pack_3");
        creditsSkuList.add("pack_4");
        creditsSkuList.add("pack_5");

        //this is what the app wants to buy... (for subscription,... for onetime purchases,...)
        currItemToPurchase = null;
        // This starts as an empty string rather than null, so the equals call in the save callback
        // cannot throw before a type is set.
        purchaseItemType="";

        //the activity the user is buying from
        currActivity=null;

        // No purchase is in progress at startup.
        isPurchaseDone=false;

        //Empty initialization, filled later through the setters
        subscritionInventory = new ArrayList<>();

        crediPackInventory = new ArrayList<>();

        // Each adapter is created once here, and no setter replaces it.
        notificationsREADList = new ArrayList<>();
        notificationReadAdapter = new NotificationAdapter();
        notificationsTOREADList = new ArrayList<>();
        notificationToReadAdapter = new NotificationAdapter();

        // Unlike the other adapters, this one can be swapped with setCurrNotificationAdapter.
        currNotificationAdapter = new NotificationAdapter();
        currNotificationsList = new ArrayList<>();

        // Initialize the SDK
        Places.initialize(getApplicationContext(), mContext.getString(R.string.google_geo_api_key));
        // Create a new PlacesClient instance
        placesClient = Places.createClient(this);

        // Specify the fields to return.
        placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

    }

    /**
     * The list comes from Arrays.asList, so it has a fixed size: calling add or remove on it
     * throws UnsupportedOperationException.
     */
    public static List<Place.Field> getPlacesFields (){
        return placeFields;
    }

    public static PlacesClient getPlacesClient (){
        return placesClient;
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static BillingClient getBillingClient(){return billingClient;}

    public static Context getContext() {
        return mContext;
    }

    /**
     * These lists are returned as they are, so a caller that changes them changes what every other
     * caller sees.
     */
    public static List<String> getSubscritionsSkuList(){return subscritionsSkuList;}
    public static List<String> getCreditsSkuList(){return creditsSkuList;}

    public static List<SkuDetails> getSubscritionInventory(){return subscritionInventory;}
    // appends the given items to the inventory
    public static void setSubscritionInventory(List<SkuDetails> newList){
        // Nothing is de-duplicated, so each call grows the list; passing two items to an empty
        // inventory leaves two entries.
        for (SkuDetails skuDetails : newList) {
            subscritionInventory.add(skuDetails);
        }
    }

    public static List<SkuDetails> getCrediPackInventory(){return crediPackInventory;}
    // appends the given items to the inventory
    public static void setCrediPackInventory(List<SkuDetails> newList){
        // This works like the subscription setter, appending every item from newList in order.
        for (SkuDetails skuDetails : newList) {
            crediPackInventory.add(skuDetails);
        }
    }

    public static SkuDetails getCurrItemToPurchase(){return currItemToPurchase;}
    /**
     * The screen must set this before the purchase result arrives, because the acknowledge
     * callback reads it at that point.
     */
    public static void setCurrItemToPurchase(SkuDetails item ){currItemToPurchase = item;}

    public static String getPurchaseItemType(){return purchaseItemType;}
    /**
     * The value is compared with BillingClient.SkuType.INAPP after saving, to decide whether the
     * pack is consumed.
     */
    public static void setPurchaseItemType(String type ){purchaseItemType = type;}

    /**
     * The listener finishes this activity once the save completes, so it must be set before the
     * purchase starts.
     */
    public static void setCurrActivity(Activity currA){currActivity = currA;}

    public static Boolean getIsPurchaseDone(){return isPurchaseDone;}
    /**
     * The save callback sets this to true; a screen can reset it here before starting another
     * purchase.
     */
    public static void setIsPurchaseDone(Boolean val){isPurchaseDone = val;}

    public static NotificationAdapter getNotificationReadAdapter(){return notificationReadAdapter;}
    public static NotificationAdapter getNotificationToReadAdapter(){return notificationToReadAdapter;}

    public static List<UserNotification> getNotificationReadList(){return notificationsREADList;}
    public static List<UserNotification> getNotificationToReadList(){return notificationsTOREADList;}
    /**
     * This swaps the list reference, so code that fetched the old list earlier keeps that old
     * object.
     */
    public static void setNotificationReadList(List<UserNotification> inlist){notificationsREADList = inlist;}
    public static void setNotificationToReadList(List<UserNotification> inlist){notificationsTOREADList = inlist;}

    public static List<UserNotification> getCurrNotificationList(){return currNotificationsList;}
    public static void setCurrNotificationList(List<UserNotification> inlist){currNotificationsList = inlist;}
    public static NotificationAdapter getCurrNotificationAdapter(){return currNotificationAdapter;}
    /**
     * Replaces the adapter object that later calls to getCurrNotificationAdapter return.
     */
    public static void setCurrNotificationAdapter(NotificationAdapter newAdapter){
        currNotificationAdapter = newAdapter;
    }
}
