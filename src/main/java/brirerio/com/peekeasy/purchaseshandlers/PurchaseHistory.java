/*
 * Holds the result of an asynchronous purchase history query; the listener stores the returned
 * records only when the billing result is OK.
 */
package brirerio.com.peekeasy.purchaseshandlers;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.List;

public class PurchaseHistory implements PurchaseHistoryResponseListener {

    /**
     * Stays null until an OK response arrives, and a failed response keeps the earlier value.
     */
    List<PurchaseHistoryRecord> purchaseHistoryRecordList = null;

    public List<PurchaseHistoryRecord> getPurchaseHistoryRecordList() {
        return purchaseHistoryRecordList;
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            this.purchaseHistoryRecordList = purchaseHistoryRecordList;
        }
    }
}
