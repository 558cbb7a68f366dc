// Local stand-in of the Google Play Billing Library (com.android.billingclient) for this app, not the real library.
package com.android.billingclient.api;

public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The stand-in's billing flow never charges, so the chosen item is not kept. */
    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
