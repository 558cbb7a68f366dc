// Local stand-in of the Google Play Billing Library (com.android.billingclient) for this app, not the real library.
package com.android.billingclient.api;

/** Only a type here: the stand-in keeps no purchase history. */
public class PurchaseHistoryRecord {
}
