// Local stand-in of the Google Play Billing Library (com.android.billingclient) for this app, not the real library.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store behind the stand-in BillingClient: the product list (prices as the Italian store
 * formats them) and the purchases it owns. Nothing is ever bought by the app itself; only a test's
 * call to grant(sku) makes a purchase, which the store then delivers as Play would.
 */
public final class FakeStore {

    static final List<SkuDetails> PRODUCTS = new ArrayList<>();

    static {
        String products = "["
                + "{'productId':'business_annual','type':'subs','title':'Business annuale (Peekeasy)','description':'Abbonamento Business per un anno','price':'199,99 €','price_amount_micros':199990000,'price_currency_code':'EUR','subscriptionPeriod':'P1Y'},"
                + "{'productId':'pro_annual','type':'subs','title':'Pro annuale (Peekeasy)','description':'Abbonamento Pro per un anno','price':'99,99 €','price_amount_micros':99990000,'price_currency_code':'EUR','subscriptionPeriod':'P1Y'},"
                + "{'productId':'plus_annual','type':'subs','title':'Plus annuale (Peekeasy)','description':'Abbonamento Plus per un anno','price':'59,99 €','price_amount_micros':59990000,'price_currency_code':'EUR','subscriptionPeriod':'P1Y'},"
                + "{'productId':'light_annual','type':'subs','title':'Light annuale (Peekeasy)','description':'Abbonamento Light per un anno','price':'19,99 €','price_amount_micros':19990000,'price_currency_code':'EUR','subscriptionPeriod':'P1Y'},"
                + "{'productId':'medium_annual','type':'subs','title':'Medium annuale (Peekeasy)','description':'Abbonamento Medium per un anno','price':'39,99 €','price_amount_micros':39990000,'price_currency_code':'EUR','subscriptionPeriod':'P1Y'},"
                + "{'productId':'large_annual','type':'subs','title':'Large annuale (Peekeasy)','description':'Abbonamento Large per un anno','price':'79,99 €','price_amount_micros':79990000,'price_currency_code':'EUR','subscriptionPeriod':'P1Y'},"
                + "{'productId':'light_monthly','type':'subs','title':'Light mensile (Peekeasy)','description':'Abbonamento Light per un mese','price':'1,99 €','price_amount_micros':1990000,'price_currency_code':'EUR','subscriptionPeriod':'P1M'},"
                + "{'productId':'medium_monthly','type':'subs','title':'Medium mensile (Peekeasy)','description':'Abbonamento Medium per un mese','price':'3,99 €','price_amount_micros':3990000,'price_currency_code':'EUR','subscriptionPeriod':'P1M'},"
                + "{'productId':'large_monthly','type':'subs','title':'Large mensile (Peekeasy)','description':'Abbonamento Large per un mese','price':'7,99 €','price_amount_micros':7990000,'price_currency_code':'EUR','subscriptionPeriod':'P1M'},"
                + "{'productId':'pack_1','type':'inapp','title':'Pacchetto crediti 1 (Peekeasy)','description':'4,99 € di crediti per le notifiche','price':'4,99 €','price_amount_micros':4990000,'price_currency_code':'EUR'},"
                + "{'productId':'pack_2','type':'inapp','title':'Pacchetto crediti 2 (Peekeasy)','description':'9,99 € di crediti per le notifiche','price':'9,99 €','price_amount_micros':9990000,'price_currency_code':'EUR'},"
                + "{'productId':'pack_3','type':'inapp','title':'Pacchetto crediti 3 (Peekeasy)','description':'19,99 € di crediti per le notifiche','price':'19,99 €','price_amount_micros':19990000,'price_currency_code':'EUR'},"
                + "{'productId':'pack_4','type':'inapp','title':'Pacchetto crediti 4 (Peekeasy)','description':'49,99 € di crediti per le notifiche','price':'49,99 €','price_amount_micros':49990000,'price_currency_code':'EUR'},"
                + "{'productId':'pack_5','type':'inapp','title':'Pacchetto crediti 5 (Peekeasy)','description':'99,99 € di crediti per le notifiche','price':'99,99 €','price_amount_micros':99990000,'price_currency_code':'EUR'}"
                + "]";
        try {
            JSONArray list = new JSONArray(products);
            for (int i = 0; i < list.length(); i++) {
                PRODUCTS.add(new SkuDetails(list.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Owned purchases (purchase token to purchase fields), until consumed. */
    private static final Map<String, Map<String, Object>> owned = new LinkedHashMap<>();
    private static BillingClient client;
    private static int orders;

    private FakeStore() {
    }

    /** A new client is a new app start: it gets the purchase updates and begins with none owned. */
    static BillingClient open(BillingClient newClient) {
        client = newClient;
        // Unlike Play, which still returns unconsumed purchases to a new client, this store
        // forgets what it owns once another client is built.
        owned.clear();
        return newClient;
    }

    /**
     * For tests only: buys sku as if the user paid. The purchase (PURCHASED, not acknowledged) is
     * delivered to the client's PurchasesUpdatedListener with OK and stays owned until consumed.
     */
    public static Purchase grant(String sku) {
        String token = "token." + sku + "." + (++orders);
        Map<String, Object> fields = new HashMap<>();
        fields.put("orderId", "GPA." + UUID.randomUUID()); // unique, as Play's are
        fields.put("packageName", client.packageName);
        fields.put("productId", sku);
        fields.put("purchaseTime", System.currentTimeMillis());
        fields.put("purchaseState", 0);
        fields.put("purchaseToken", token);
        fields.put("acknowledged", false);
        fields.put("autoRenewing", BillingClient.SkuType.SUBS.equals(product(sku).getType()));
        // Unlike Play, which refuses to sell an in-app item that is still owned and answers
        // ITEM_ALREADY_OWNED, this store adds a second owned purchase with a new token when an
        // unconsumed sku is granted again.
        owned.put(token, fields);
        Purchase purchase = purchase(fields);
        client.listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        return purchase;
    }

    static List<Purchase> purchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Map<String, Object> fields : owned.values()) {
            if (product((String) fields.get("productId")).getType().equals(skuType)) {
                found.add(purchase(fields));
            }
        }
        return found;
    }

    static int acknowledge(String token) {
        Map<String, Object> fields = owned.get(token);
        if (fields == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        fields.put("acknowledged", true);
        return BillingClient.BillingResponseCode.OK;
    }

    static int consume(String token) {
        return owned.remove(token) == null ? BillingClient.BillingResponseCode.ITEM_NOT_OWNED : BillingClient.BillingResponseCode.OK;
    }

    private static SkuDetails product(String sku) {
        for (SkuDetails details : PRODUCTS) {
            if (details.getSku().equals(sku)) {
                return details;
            }
        }
        throw new IllegalArgumentException("Not in the store: " + sku);
    }

    private static Purchase purchase(Map<String, Object> fields) {
        try {
            return new Purchase(new JSONObject(fields).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
