/*
 * Connects Google Play Billing to the game script through JSB events, as a singleton created on
 * first use. Script first sends connect, which starts the billing connection and reports when
 * setup has finished. Next it sends a product request: in-app and subscription details are
 * queried, cached under script-side keys and sent back with prices, and active subscriptions are
 * reported. A billing-flow event carrying a key launches the purchase and stores that key in
 * currentAlias. The purchase listener then uses it to consume a one-time item or acknowledge a
 * subscription, so details must be fetched before any purchase.
 */
package com.melradex.merge.service;

import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridgeWrapper;
import com.melradex.merge.events.JsbEvent;
import com.melradex.merge.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
    private static BillingManager instance;

    private final CocosActivity activity;
    private BillingClient billingClient;
    /**
     * Filled by product detail responses and keyed by the script's productKey, not the store
     * product ID; launchBillingFlow and handlePurchase look products up here.
     */
    private final Map<String, ProductDetails> productDetailsMap;

    private final JsbBridgeWrapper bridge;
    /**
     * Counts reconnects after a disconnect and is reset on each successful setup, so at most 10
     * reconnects are made between successful setups.
     */
    private int reconnectAttempts = 0;

    /**
     * Key of the most recent billing flow; purchase callbacks read it to find the product, so
     * launching a second flow before the first finishes changes which product they report.
     */
    private String currentAlias = "";

    /**
     * Registers the three script listeners and builds the client with the purchases listener; the
     * connection is only started later, when script sends the connect event.
     */
    private BillingManager(CocosActivity androidActivity) {
        activity = androidActivity;
        productDetailsMap = new HashMap<>();

        bridge = JsbBridgeWrapper.getInstance();
        bridge.addScriptEventListener(String.valueOf(JsbEvent.JSB_IAP_CONNECT_BILLING), this::onConnectBillingEvent);
        bridge.addScriptEventListener(String.valueOf(JsbEvent.JSB_IAP_GET_PRODUCT), this::onGetProductEvent);
        bridge.addScriptEventListener(String.valueOf(JsbEvent.JSB_IAP_LAUNCH_BILLING_FLOW), this::launchBillingFlow);

        billingClient = BillingClient
                .newBuilder(androidActivity)
                .setListener(createPurchasesListener())
                .enablePendingPurchases()
                .build();
    }

    /**
     * The result arrives asynchronously in the listener, which tells script that setup finished
     * only on OK and merely logs any other code.
     */
    private void connectBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    reconnectAttempts = 0;
                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_IAP_SETUP_FINISHED));
                    Log.i("GooglePlayIAP", String.format("JSB_IAP: Connect to Google Play Billing is OK."));
                } else {
                    Log.e("GooglePlayIAP", String.format("JSB_IAP: Connect to Google Play Billing code: %2d", billingResult.getResponseCode()));
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.w("GooglePlayIAP", "JSB_IAP: Google Play Billing is Disconnected");
                // Retries by calling connectBilling again, which registers a fresh listener that
                // shares this counter.
                if (reconnectAttempts < 10) {
                    reconnectAttempts++;
                    connectBilling();
                }
            }
        });
    }

    /**
     * Parses a JSON array of {productId, productKey, productType} entries into three index-aligned
     * lists, then queries the store and replies with the details. Example:
     * [{"productId":"gems_100","productKey":"gems","productType":"inapp"}] gives one in-app query,
     * and its reply caches the details under "gems".
     */
    private void queryProductDetails(String productsAsJson) {

        ArrayList<String> productIds = new ArrayList<>();
        ArrayList<String> productKeys = new ArrayList<>();
        ArrayList<String> productTypes = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(productsAsJson);

            for (int i=0; i<jsonArray.length(); i++) {

                // Entries whose productId is empty or the text "null" are skipped before any list
                // is appended, which keeps the three lists aligned.
                if (jsonArray.getJSONObject(i).getString("productId").equals("null") || jsonArray.getJSONObject(i).getString("productId").equals("")) {
                    continue;
                }

                productIds.add(jsonArray.getJSONObject(i).getString("productId"));
                productKeys.add(jsonArray.getJSONObject(i).getString("productKey"));
                productTypes.add(jsonArray.getJSONObject(i).getString("productType"));
            }
        } catch (JSONException e) {
            // A parse error ends the loop, but entries read before it are still queried.
            Log.e("GooglePlayIAP", "", e);
        }

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(int i = 0; i < productIds.size(); i++) {

            // Any type other than "inapp" is queried as a subscription.
            final String productType = productTypes.get(i).equals("inapp")? "inapp" : "subs";
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productIds.get(i))
                    .setProductType(productType)
                    .build();
            Log.d("GooglePlayIAP",productType);
            Log.d("GooglePlayIAP", productIds.get(i));
            productList.add(product);
        }
        Log.d("GooglePlayIAP", "size list" + productList.size());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

            // The listener maps each returned product back to its request entry by productId to
            // recover its key and type.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(
                                @NonNull BillingResult billingResult,
                                @NonNull List<ProductDetails> productDetailsList) {
                            Log.d("GooglePlayIAP","size: "+productDetailsList.size());
                            String message;
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                                try {
                                    JSONArray productsArray = new JSONArray();
                                    for (int i = 0; i < productDetailsList.size(); i++) {

                                        ProductDetails details = productDetailsList.get(i);

                                        // Add product details to JSON message

                                        int productIndex = productIds.indexOf(details.getProductId());

                                        // indexOf returns the first matching position, so if one
                                        // productId was listed twice, only the first key is cached
                                        // and reported.
                                        String productKey = productKeys.get(productIndex);

                                        // This cache entry is what later lets launchBillingFlow
                                        // find these details from the alias script sends.
                                        productDetailsMap.put(productKey, details);
                                        String productType = productTypes.get(productIndex);

                                        // In-app items use the one-time offer price; subscriptions
                                        // use the first pricing phase of their first offer.
                                        String price = productType.equals("inapp")
                                                ? details.getOneTimePurchaseOfferDetails().getFormattedPrice()
                                                : details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

                                        JSONObject productObj = new JSONObject();
                                        productObj.put("productId", details.getProductId());
                                        productObj.put("productKey", productKeys.get(productIndex));
                                        productObj.put("productType", productTypes.get(productIndex));
                                        productObj.put("price", price);

                                        // Only in-app entries carry amountMicros; subscription
                                        // entries carry price and currency code only.
                                        if (productTypes.get(productIndex).equals("inapp")) {
                                            productObj.put(
                                                    "amountMicros",
                                                    details.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                                            productObj.put(
                                                    "currencyCode",
                                                    details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()
                                            );
                                        } else {
                                            productObj.put(
                                                "currencyCode",
                                                details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode()
                                            );
                                        }
                                        productsArray.put(productObj);
                                    }

                                    // One event carries the whole array, so the in-app and
                                    // subscription queries started by onGetProductEvent arrive as
                                    // two separate events.
                                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_IAP_PRODUCT_DETAILS_RESPONSE), productsArray.toString());
                                } catch (JSONException e) {
                                    Log.e("GooglePlayIAP", "", e);
                                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_IAP_LOG), "error ");
                                }
                                message = String.format("JSB_IAP: Product detail response is OK.");
                            } else {
                                message = String.format("JSB_IAP: Product detail response error! Code: %2d", billingResult.getResponseCode());
                            }
                            Log.d("GooglePlayIAP", message);
                        }
                    }
            );
    }

    /**
     * Builds a new client, replaces the shared billingClient with it, and after connecting queries
     * owned subscriptions and sends their raw purchase JSON to script. Later acknowledge, consume
     * and launch calls use this newer client.
     */
    private void queryActiveSubscriptions() {
        BillingClient billingClient = BillingClient
                .newBuilder(this.activity)
                .enablePendingPurchases()
                .setListener(createPurchasesListener())
                .build();
        this.billingClient = billingClient;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Runs only after a successful setup; for any other code, nothing is sent to
                    // script.
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        this::handleSubscriptionPurchases
                    );
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }

            private void handleSubscriptionPurchases(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("GooglePlayIAP", "actived:" + list.size());
                    ArrayList<String> purchasesJson = new ArrayList<>();
                    // The list's toString joins the raw records inside brackets with ", ", e.g.
                    // [{...}, {...}].
                    list.forEach(purchase -> purchasesJson.add(purchase.getOriginalJson()));
                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_IAP_PURCHASED_SUBSCRIBE_UPDATED),
                            purchasesJson.toString());
                }
            }
        });
    }

    /**
     * Both clients send purchase updates to onPurchasesUpdated through this listener.
     */
    private PurchasesUpdatedListener createPurchasesListener() {
        return this::onPurchasesUpdated;
    }

    /**
     * Looks the product up by currentAlias rather than from the purchase itself. A purchased
     * subscription is acknowledged unless already acknowledged; a purchased in-app item is
     * consumed, so it can be bought again. Purchases in any other state match neither branch and
     * get no action.
     */
    private void handlePurchase(Purchase purchase) {

        ProductDetails details = this.productDetailsMap.get(currentAlias);
        if (details.getProductType().equals(BillingClient.ProductType.SUBS)
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d("GooglePlayIAP","acknowledge " + purchase.isAcknowledged());
            Log.d("GooglePlayIAP","subs token " + purchase.getPurchaseToken());
            // Subscriptions that are already acknowledged get no acknowledge call, so script
            // receives no event for them here.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams ackPurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                this.billingClient.acknowledgePurchase(ackPurchaseParams,
                        (billingResult) -> this.onPurchaseAcknowledged(details, purchase, billingResult));
            }
        }

        if (details.getProductType().equals(BillingClient.ProductType.INAPP)
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {

                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                    // Only a successful consume reports to script: cached currency and micros
                    // price, alias, consume token and order ID.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        String currencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                        Long amountMicros = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();

                        JsonObjectBuilder jsonBuilder = new JsonObjectBuilder();
                        jsonBuilder.put("currencyCode", currencyCode);
                        // Sent as a string, e.g. a price of 0.99 becomes "990000".
                        jsonBuilder.put("amountMicros", amountMicros.toString());
                        jsonBuilder.put("alias", currentAlias);
                        jsonBuilder.put("token", outToken);
                        jsonBuilder.put("orderId", purchase.getOrderId());
                        String encodeJson = jsonBuilder.build();
                        Log.d("GooglePlayIAP", encodeJson);
                        bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_IAP_CONSUMED), encodeJson);

                    }
                }
            };
            this.billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * The activity from the first call is kept; later calls ignore their argument.
     */
    public static BillingManager getInstance(CocosActivity androidActivity) {
        if (instance == null) {
            instance = new BillingManager(androidActivity);
        }
        return instance;
    }

    /**
     * Only an OK result with a non-null list is handled; cancellation and other codes are just
     * logged.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String message;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

            message = String.format("JSB_IAP: Purchases updated is OK");
            Log.i("GooglePlayIAP", message);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            message = String.format("JSB_IAP: Purchases updated stopped. User Canceled");
            Log.i("GooglePlayIAP", message);
        } else {
            message = String.format("JSB_IAP: Purchases updated error! Code: %2d", billingResult.getResponseCode());
            Log.e("GooglePlayIAP", message);
        }
    }

    /**
     * Uses the same consumed event as in-app items, but sends productId in place of price fields,
     * so script can tell the two kinds apart by which keys are present.
     */
    private void onPurchaseAcknowledged(ProductDetails details, Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            JsonObjectBuilder builder = new JsonObjectBuilder();
            builder.put("productId", details.getProductId());
            builder.put("alias", currentAlias);
            builder.put("token", purchase.getPurchaseToken());
            builder.put("orderId", purchase.getOrderId());
            String value = builder.build();
            bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_IAP_CONSUMED), value);
        }
    }

    private void onConnectBillingEvent(String arg) {
        connectBilling();
    }

    /**
     * Expects an object with "inapp" and "subs" strings, each a JSON array for
     * queryProductDetails. A missing key throws before the later calls run, and the exception is
     * ignored. The queries and the subscription check all run asynchronously.
     */
    private void onGetProductEvent(String arg) {
        try {
            JSONObject jsonObject = new JSONObject(arg);
            queryProductDetails(jsonObject.getString("inapp"));
            queryProductDetails(jsonObject.getString("subs"));
            queryActiveSubscriptions();
        }  catch (JSONException ignored) {}
    }

    /**
     * alias is a product key from an earlier detail response; it is stored before the lookup so
     * the purchase callbacks find the same details.
     */
    private void launchBillingFlow(String alias) {
        if (activity == null) {
            return;
        }

        currentAlias = alias;

        ProductDetails productDetails = productDetailsMap.get(alias);
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

        // Subscriptions need an offer token; the first offer is used, which matches the price
        // reported in the details response.
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            builder = builder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }

        productDetailsParamsList.add(builder.build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        billingClient.launchBillingFlow(activity, billingFlowParams);
    }
}
