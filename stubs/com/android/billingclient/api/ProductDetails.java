// Stand-in for Play Billing's product details, as the store stand-in's catalogue holds them: an in-app
// product has one price; a subscription has one offer with one pricing phase at that price.
package com.android.billingclient.api;

import java.util.List;
import java.util.Locale;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final PricingPhase price;

    ProductDetails(String productId, String productType, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        this.price = new PricingPhase(priceAmountMicros, priceCurrencyCode);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return productType.equals(BillingClient.ProductType.INAPP) ? price : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return productType.equals(BillingClient.ProductType.SUBS) ? List.of(new SubscriptionOfferDetails()) : null;
    }

    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            // Builds e.g. "EUR 1.99" from 1990000 micros in the US locale, whereas Play Billing
            // gives the Play Store's own localized price text.
            return String.format(Locale.US, "%s %.2f", priceCurrencyCode, priceAmountMicros / 1e6);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static class PricingPhase extends OneTimePurchaseOfferDetails {
        PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }

    /**
     * One offer with a made-up token and a single phase at the stocked price, where Play Billing
     * returns the offers set up for the product.
     */
    public class SubscriptionOfferDetails {
        public String getOfferToken() {
            return productId + ":offer";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return List.of(price);
        }
    }
}
