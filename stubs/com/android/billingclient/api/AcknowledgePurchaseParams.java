// Stand-in for Play Billing's acknowledge request: the purchase's token.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    /**
     * Returns the params itself; Play Billing returns an AcknowledgePurchaseParams.Builder.
     */
    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }
}
