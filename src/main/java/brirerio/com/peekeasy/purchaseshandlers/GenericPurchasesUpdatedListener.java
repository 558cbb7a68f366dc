/*
 * Sends each purchase from a billing update to a subclass's handlePurchase, but only after the
 * update has passed a response-code check.
 */
package brirerio.com.peekeasy.purchaseshandlers;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Hands each purchase of a successful billing update to handlePurchase; failed or cancelled
 * updates are ignored.
 */
public abstract class GenericPurchasesUpdatedListener implements PurchasesUpdatedListener {

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null list is skipped even when the code is OK, and any code other than OK, such as a
        // cancellation, delivers nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Called once for each purchase, in list order.
     */
    public abstract void handlePurchase(Purchase purchase);
}
