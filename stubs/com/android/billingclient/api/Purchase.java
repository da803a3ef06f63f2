// Stand-in for Play Billing's purchase: made by the store stand-in when the player pays.
package com.android.billingclient.api;

import java.util.UUID;

public class Purchase {
    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private static int orders;

    final String productType;
    private final String productId;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String orderId = "ORDER." + ++orders;
    boolean acknowledged;

    Purchase(ProductDetails details) {
        productId = details.getProductId();
        productType = details.getProductType();
    }

    /**
     * Always PURCHASED here; Play Billing can also report PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return String.format("{\"orderId\":\"%s\",\"productId\":\"%s\",\"purchaseToken\":\"%s\",\"acknowledged\":%b}",
                orderId, productId, purchaseToken, acknowledged);
    }
}
