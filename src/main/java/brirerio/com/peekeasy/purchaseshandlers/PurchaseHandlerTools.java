/*
 * Bridges Google Play Billing and the Parse backend for subscriptions and credit packs. Once the
 * store connection is set up, it loads SKU details for both product types into inventory lists
 * held by Application. synchronizeSubscrition reads the owned subscriptions from the billing
 * client and reconciles them with Transaction rows on Parse, through a cloud function and queries
 * that create, update or deactivate rows. Credit packs are consumed on the store and then zeroed
 * on Parse. Helpers turn SKU titles and billing periods into display text and rank the current
 * subscription. Network steps run in callbacks, so their results arrive after the calling method
 * has returned.
 */
package brirerio.com.peekeasy.purchaseshandlers;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import brirerio.com.peekeasy.Application;
import brirerio.com.peekeasy.CentralController;
import brirerio.com.peekeasy.R;
import brirerio.com.peekeasy.model.Transaction;
import brirerio.com.peekeasy.subscriptions.adapters.SubscriptionAdapter;

public class PurchaseHandlerTools {
    private static final String TAG = PurchaseHandlerTools.class.getCanonicalName();

    //region Connect Client
    public static void startStoreConnection(BillingClient billingClient){
        // Connects asynchronously; on success it fills both shared inventories through
        // queryInventoryList, so those lists keep their old contents until setup completes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "The BillingClient is ready");
                    // Subscription SKUs go to the subscription inventory and credit SKUs to the
                    // credit pack inventory; queryInventoryList picks the target list from the
                    // type string.
                    queryInventoryList(BillingClient.SkuType.SUBS, Application.getSubscritionsSkuList());
                    queryInventoryList(BillingClient.SkuType.INAPP, Application.getCreditsSkuList());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
                Toast.makeText(Application.getContext(), "Billing service disconnected... Trying to reconnecting", Toast.LENGTH_SHORT).show();
                // Reusing this same listener gives the retry identical handling, so a successful
                // reconnect reloads both inventories, and each disconnect shows another toast and
                // makes another attempt.
                billingClient.startConnection(this); // Try to restart the connection
            }
        });
    }

    //endregion

    //region Query Inventory
    public static void queryInventoryAsync(BillingClient billingClient, final String type, List<String> skuList, final List<SkuDetails> inventoryAsync, final SubscriptionAdapter subscriptionAdapter){
        // Fills the caller-owned inventoryAsync list with the store's details for skuList, then
        // orders it: subscriptions follow skuList order, while in-app items are sorted by
        // ascending price. The adapter is notified only after ordering, so it never sees the list
        // in store order from this callback.
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(type);
        billingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // Both branches drop the previous contents, so an empty response leaves the
                    // list empty rather than stale.
                    if (skuDetailsList.size() > 0) {
                        inventoryAsync.clear();
                        for (SkuDetails details : skuDetailsList)
                        {
                            inventoryAsync.add(details);
                            Log.d(TAG, details.getOriginalJson());
                        }
                    } else {
                        inventoryAsync.clear();
                        Log.d(TAG, "NO ITEMS");
                    }
                    // Rebuilds the list in skuList order, since the store returns details in its
                    // own order. A SKU missing from skuList is dropped, and a SKU listed twice
                    // appears twice; for example, skuList [b, a] with details [a, b] yields [b,
                    // a].
                    if(type.equals(BillingClient.SkuType.SUBS)){
                        List<SkuDetails> tempInventory = new ArrayList<>();
                        for(String skuCode : skuList){
                            Log.d("SKU code==>", skuCode);
                            for (SkuDetails details : inventoryAsync){
                                Log.d("SKU dt==>", details.getSku());
                                if(skuCode.equals(details.getSku())) {
                                    tempInventory.add(details);
                                }
                            }
                        }
                        inventoryAsync.clear();
                        inventoryAsync.addAll(tempInventory);
                    }else if(type.equals(BillingClient.SkuType.INAPP)){
                        // Sorts ascending by price in micros, so 990000 (0.99) comes before
                        // 4990000 (4.99); Long.compare avoids the overflow that subtraction could
                        // cause.
                        Collections.sort(inventoryAsync, new Comparator<SkuDetails>() {
                            @Override
                            public int compare(SkuDetails sku1, SkuDetails sku2) {
                                return Long.compare(sku1.getPriceAmountMicros(), sku2.getPriceAmountMicros());
                            }
                        }) ;
                    }
                    // A null adapter is allowed for callers that only need the list filled.
                    if(subscriptionAdapter != null) {
                        subscriptionAdapter.notifyDataSetChanged();
                    }
                }
             }
        );
    }

    /**
     * Does the same lookup as queryInventoryAsync but writes into the shared Application lists
     * chosen by type; any type other than SUBS goes to the credit pack list. No reordering is
     * applied here.
     */
    public static void queryInventoryList(final String type,List<String> skuList) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(type);
        Application.getBillingClient().querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // The lists are cleared only when the store returns items, so an empty
                    // response keeps the inventory loaded earlier.
                    if (skuDetailsList.size() > 0) {
                        if(type.equals(BillingClient.SkuType.SUBS)){
                         Application.getSubscritionInventory().clear();
                        }else {
                            Application.getCrediPackInventory().clear();
                        }
                        for (SkuDetails details : skuDetailsList)
                        {
                            Log.d(TAG, details.getOriginalJson());
                            if(type.equals(BillingClient.SkuType.SUBS)){
                                Application.getSubscritionInventory().add(details);
                            } else {
                                Application.getCrediPackInventory().add(details);
                            }
                        }
                    } else {
                        Log.d(TAG, "NO ITEMS");
                    }
                }
             }
        );
    }
    //endregion

    //region Adjust Texts
    public static void setItemTitle(Activity activity, TextView itemTitle, String title){
        // Removes the parenthesized app name that store titles carry, so "Gold (AppName)" becomes
        // "Gold " with its trailing space kept; titles without it pass through unchanged.
        itemTitle.setText(title.replace("(" + activity.getString(R.string.app_name) + ")", ""));
    }

    public static void setSubscritionFrequency(TextView itemFrequency, String sourceFrequency){
        itemFrequency.setText(freqDecoder(sourceFrequency));
    }
    public static String freqDecoder(String frequencyCode){
        // Maps ISO 8601 billing periods to Italian labels, one year to "Anno" and one month to
        // "Mese"; any other period, such as a week or three months, yields an empty label.
        switch (frequencyCode){
            case "P1Y":
                return "Anno";
            case "P1M":
                return "Mese";
            default:
                return "";
        }
    }
    //endregion

    //region Subscription and Credit Pack Manager
    public static List<Purchase> queryPurchases(BillingClient billingClient, String skeType) {
        // Reads synchronously the purchases the billing client reports for the given type; a null
        // list becomes an empty list, so callers can iterate without a null check.
        List<Purchase> unacknowledgedPurchases = new ArrayList<>();
        Purchase.PurchasesResult queryPurchasesResult = billingClient.queryPurchases(skeType);
        if (queryPurchasesResult.getPurchasesList() == null) {
            unacknowledgedPurchases.clear();
            Log.e(TAG, "No existing in app purchases found.");
        }else{
            unacknowledgedPurchases = queryPurchasesResult.getPurchasesList();
        }
        return unacknowledgedPurchases;
    }

    //region Subscritions
    public static Purchase synchronizeSubscrition() {
        Purchase currSubscrition = null;
        // Only acknowledged purchases in the PURCHASED state count, and when several match, the
        // last one in the list wins.
        for(Purchase subscrition : queryPurchases(checkStoreConnections(), BillingClient.SkuType.SUBS)){
            if(subscrition.isAcknowledged() && subscrition.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                currSubscrition = subscrition;
            }
        }
        if(currSubscrition != null){
            // The SKU is stored on the controller at once, before the backend check, so
            // getCurentSubscritionPriority reflects it immediately.
            CentralController.getInstance().currentUserSubscriton = currSubscrition.getSku();
            HashMap<String, Object> params =  new HashMap<>();
            params.put("userId", CentralController.getInstance().currentUser.getObjectId());
            params.put("platform", "android");
            final Purchase finalCurrSubscrition = currSubscrition;
            // The cloud function returns the user's stored subscription Transaction. If its token
            // differs from the store purchase, the row is refreshed from the purchase; if no
            // Transaction comes back, a new row is saved. Errors from the call are ignored.
            ParseCloud.callFunctionInBackground("getUserSubscription", params, new FunctionCallback<Transaction>() {
                public void done(Transaction transaction, ParseException e) {
                    if (e == null) {
                        if(transaction != null) {
                            if(!transaction.getPurchaseToken().equals(finalCurrSubscrition.getPurchaseToken())){
                                PurchaseHandlerTools.updateSubscrition(finalCurrSubscrition);
                            }
                        }else {
                            PurchaseHandlerTools.saveSubmitionOnParse(finalCurrSubscrition, transaction);
                        }
                    }
                 }
             });

        }else {
            // With no qualifying store subscription, every android subscription Transaction of the
            // user still flagged is_active is marked expired.
            ParseQuery<ParseObject> subscrition = ParseQuery.getQuery("Transaction");
            subscrition.whereEqualTo("userId", CentralController.getInstance().currentUser);
            subscrition.whereEqualTo("platform", "android");
            subscrition.whereEqualTo("txType", "subs");
            subscrition.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> subscriptionList, ParseException e) {
                    if (e == null) {
                        for (ParseObject subscrition : subscriptionList) {
                            if (subscrition.getBoolean("is_active")) {
                                updateSubscritionAsExpired(subscrition);
                            }
                        }
                    } else {
                        Toast.makeText(Application.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // Returns before any backend callback runs; the result is null when no acknowledged,
        // purchased subscription exists.
        return currSubscrition;
    }

    public static void updateSubscritionAsExpired(ParseObject obj){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Transaction");
        // Re-fetches the row by objectId before writing is_active false, then saves without
        // waiting for the outcome.
        query.getInBackground(obj.getObjectId(), new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    object.put("is_active", false);
                    object.saveInBackground();
                } else {
                    Toast.makeText(Application.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    public static void updateSubscrition(Purchase currSubscrition){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Transaction");
        // Finds the row by order ID; getFirstInBackground reports an error when nothing matches,
        // so this path never creates a row.
        query.whereEqualTo("orderId", currSubscrition.getOrderId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // Copies the purchase's current state onto the row, while orderId and
                    // packageName stay as stored.
                    object.put("productId", currSubscrition.getSku());
                    object.put("purchaseState", currSubscrition.getPurchaseState());
                    object.put("purchaseTime", currSubscrition.getPurchaseTime());
                    object.put("purchaseToken", currSubscrition.getPurchaseToken());
                    object.put("autoRenewing", currSubscrition.isAutoRenewing());
                    object.put("acknowledged", currSubscrition.isAcknowledged());
                    object.saveInBackground();
                } else {
                    Toast.makeText(Application.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    //endregion

    //region Credit Pack
    public static void updateCreditPackToEmpty(ParseObject currCreditPack){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Transaction");
        // Zeroes points on the row found by objectId and saves without waiting for the outcome.
        query.getInBackground(currCreditPack.getObjectId(), new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    object.put("points", 0);
                    object.saveInBackground();
                } else {
                    Toast.makeText(Application.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void setCreditPackConsumed(final Purchase currCreditPack){
        // Consumption is keyed by the purchase token; a consumed in-app product can then be bought
        // again.
        ConsumeParams consumeParams =
            ConsumeParams.newBuilder()
                   .setPurchaseToken(currCreditPack.getPurchaseToken())
                   .build();

        // Create a ConsumeResponseListener
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Check the results of the consumption
                if(billingResult.getResponseCode() == 0) {
                    // Response code 0 is BillingResponseCode.OK, so the Parse row is zeroed only
                    // after the store confirms consumption, and a failed consume leaves its points
                    // in place.
                    updateEmptyCreditPack(currCreditPack);
                }
            }
        };
        // Invoke asynchronous consumption
        Application.getBillingClient().consumeAsync(consumeParams, listener);
    }

    public static void updateEmptyCreditPack(Purchase currCreditPack){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Transaction");
        // Locates the Transaction by orderId and overwrites it with the purchase fields and zero
        // points; as in updateSubscrition, no row is created when none matches.
        query.whereEqualTo("orderId", currCreditPack.getOrderId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    object.put("orderId", currCreditPack.getOrderId());
                    object.put("packageName", currCreditPack.getPackageName());
                    object.put("productId", currCreditPack.getSku());
                    object.put("purchaseState", currCreditPack.getPurchaseState());
                    object.put("purchaseTime", currCreditPack.getPurchaseTime());
                    object.put("purchaseToken", currCreditPack.getPurchaseToken());
                    object.put("acknowledged", currCreditPack.isAcknowledged());
                    object.put("points", 0);
                    object.saveInBackground();
                } else {
                    Toast.makeText(Application.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    //endregion

    //endregion

    //region Purchases Manager
    public static BillingClient checkStoreConnections(){
        // Returns at once: if the client is not ready, a connection starts asynchronously, so the
        // returned client may still be unready when callers use it.
        BillingClient billingClient = Application.getBillingClient();
        if(billingClient == null || !billingClient.isReady()){
            startStoreConnection(billingClient);
        }
        return billingClient;
    }

    //region Save on Parse
    private static void saveSubmitionOnParse(Purchase subscrition, Transaction previousSubSaved){
        try {
            SkuDetails currSkuDetails =  null;
            // Looks the SKU up in the loaded subscription inventory. The last match wins, and the
            // value stays null when the inventory lacks the SKU or has not loaded yet.
            for (SkuDetails skuDet : Application.getSubscritionInventory()){
                if(skuDet.getSku().equals(subscrition.getSku())){
                    currSkuDetails = skuDet;
                }
            }
            // Builds the new row with transaction type "subs"; any exception raised while building
            // or starting the save is only logged.
            Transaction newTransaction = new Transaction(subscrition, "subs", currSkuDetails);
            newTransaction.saveInBackground(new SaveCallback() {
                @Override
                public void done(com.parse.ParseException e) {
                    if(e == null) {
                        //On Save Success
                        Log.e("HandlePurchase done", "SUCCESS SYNCHRONIZATION");
                    }
                    else {
                        Log.e("HandlePurchase done",e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("SYNCHRONIZATION done",ex.getMessage());
        }
    }
    //endregion

    //region Adjust Data
    public static int getCurentSubscritionPriority(){
        String userSubscriton = CentralController.getInstance().currentUserSubscriton;
        int priority = 0;
        // Ranks the current subscription by a substring of its SKU, tested in this order: business
        // 4, pro 5, plus 6, light 1, medium 2, large 3; an empty or unmatched SKU gives 0. The
        // order settles overlaps, so "pro_large" yields 5 because pro is tested before large.
        if(!userSubscriton.isEmpty()){
            if(userSubscriton.contains("business")){
                priority = 4;
            }else if(userSubscriton.contains("pro")){
                priority = 5;
            }else if(userSubscriton.contains("plus")){
                priority = 6;
            }else if(userSubscriton.contains("light")){
                priority = 1;
            }else if(userSubscriton.contains("medium")){
                priority = 2;
            }else if(userSubscriton.contains("large")){
                priority = 3;
            }
            return priority;
        }else {
            return priority;
        }
    }

    public static HashMap<String, Object> getParamsGetUserBalanceById(){
        // Builds the same userId and platform pair sent to getUserSubscription, keyed by the
        // current user's Parse objectId.
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", CentralController.getInstance().currentUser.getObjectId());
        params.put("platform", "android");

        return params;
    }
    //endregion
    //endregion
}
