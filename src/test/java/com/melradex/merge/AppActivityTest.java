/*
 * Robolectric tests that start AppActivity over the stub engine, billing, Play Games and Firebase
 * classes, play the script side of the JSB bridge and check each event's replies. startApp clears
 * five singletons' instance fields, builds the activity, then puts a recorder on every JsbEvent.
 * send clears the record, delivers one event to the Java listeners, drains the main looper and
 * returns a copy; answer requires a single reply and parses it as JSON. Stub state held in other
 * static fields (the billing catalogue and owned purchases, the published remote config) is not
 * cleared by startApp, so it carries over between tests.
 */
package com.melradex.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.lib.JsbBridgeWrapper;
import com.google.android.gms.games.PlayGames;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melradex.merge.events.JsbEvent;
import com.melradex.merge.service.BillingManager;
import com.melradex.merge.service.PushNotificationManager;
import com.melradex.merge.service.RemoteConfigManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Each reply the script side gets, as the event name, one space and the argument.
     */
    private final List<String> received = new ArrayList<>();
    private AppActivity activity;

    @Before
    public void startApp() throws Exception {
        // A new process: the singletons that outlive one test under Robolectric start again.
        for (Class<?> type : new Class<?>[]{JsbBridgeWrapper.class, RemoteConfigManager.class,
                PushNotificationManager.class, BillingManager.class, PlayGames.class}) {
            // Each listed class must declare a field named instance, or setup fails with
            // NoSuchFieldException; the field is static, so the set target is null.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // setup drives the activity through create, start and resume, so onCreate runs after the
        // reset above.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Listens on every event, including ones only Java sends; a null argument is recorded as
        // the text null, e.g. "JSB_IAP_SETUP_FINISHED null".
        for (JsbEvent event : JsbEvent.values()) {
            JsbBridgeWrapper.getInstance().scriptListens(String.valueOf(event), arg -> received.add(event + " " + arg));
        }
    }

    private List<String> send(JsbEvent event, String arg) {
        received.clear();
        JsbBridgeWrapper.getInstance().scriptSends(String.valueOf(event), arg);
        // Runs what the handlers posted to the main looper, so replies that arrive later on the
        // main thread are counted too.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next send's clear leaves the returned list intact.
        return new ArrayList<>(received);
    }

    private JSONObject answer(JsbEvent event, String arg) throws Exception {
        List<String> answers = send(event, arg);
        assertEquals(1, answers.size());
        // Enum names hold no space, so the first space ends the event name;
        // "JSB_SETTINGS_SECURE_EVENT {"ANDROID_ID":"a1b2c3d4"}" yields the JSON object.
        return new JSONObject(answers.get(0).substring(answers.get(0).indexOf(' ') + 1));
    }

    @Test
    public void startAnswersTheAndroidIdOnGetOnly() throws Exception {
        // Robolectric lets the test write the secure setting that the get request must answer.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

        assertEquals("a1b2c3d4", answer(JsbEvent.JSB_SETTINGS_SECURE_EVENT, "get").getString("ANDROID_ID"));
        // An argument of set gets no reply.
        assertTrue(send(JsbEvent.JSB_SETTINGS_SECURE_EVENT, "set").isEmpty());
    }

    @Test
    public void notificationPermissionCreatesOrDeletesTheChannel() {
        // The activity has already asked for the notification permission while starting, with
        // request code 101.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        // Hands the result back as the system would; a grant must create the channel with the
        // app's name and description strings.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        NotificationChannel channel = notifications.getNotificationChannel("CHANNEL_MERGE_DINNER_NOTIFICATION");
        assertEquals(activity.getString(R.string.channel_name), channel.getName().toString());
        assertEquals(activity.getString(R.string.channel_description), channel.getDescription());

        // The same request denied must delete the channel again.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(notifications.getNotificationChannel("CHANNEL_MERGE_DINNER_NOTIFICATION"));
    }

    @Test
    public void pushTokenIsTheSameOnEachRequest() {
        List<String> first = send(JsbEvent.JSB_PUSH_NOTIFICATION_GET_TOKEN, "");
        assertEquals(1, first.size());
        assertTrue(first.get(0).matches("JSB_PUSH_NOTIFICATION_RECEIVE_TOKEN \\S+"));
        // A second request gets an identical reply, so the token is not remade per request.
        assertEquals(first, send(JsbEvent.JSB_PUSH_NOTIFICATION_GET_TOKEN, ""));
    }

    @Test
    public void remoteConfigAnswersThePublishedValues() throws Exception {
        FirebaseRemoteConfig.publish("a", "1");
        FirebaseRemoteConfig.publish("b", "two");
        // c was never published, and the stub's getString answers an empty string for it.
        JSONObject values = answer(JsbEvent.JSB_REMOTE_CONFIG_GET_VALUE, "[\"a\",\"b\",\"c\"]");
        assertEquals("{\"a\":\"1\",\"b\":\"two\",\"c\":\"\"}", values.toString());

        // A later publish must show on the next request, so values are not frozen after the first
        // answer.
        FirebaseRemoteConfig.publish("a", "3");
        assertEquals("3", answer(JsbEvent.JSB_REMOTE_CONFIG_GET_VALUE, "[\"a\"]").getString("a"));
        // A comma list that is not a JSON array gets an empty object.
        assertEquals(0, answer(JsbEvent.JSB_REMOTE_CONFIG_GET_VALUE, "a,b").length());
    }

    @Test
    public void playGamesSignInFlow() throws Exception {
        // The Play Games stub's player starts signed out after the reset, so login is refused
        // until signIn has run.
        assertEquals("auth rejected", answer(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT, "login").getString("error"));
        assertEquals("auth succeed", answer(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT, "signIn").getString("success"));
        assertEquals("auth succeed", answer(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT, "login").getString("success"));
    }

    @Test
    public void playGamesServerCodeNeedsASignedInPlayer() throws Exception {
        // The stub refuses server access while signed out, and the reply carries the error.
        JSONObject refused = answer(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT, "requestServerSideAccess");
        assertEquals("auth token request failed", refused.getString("error"));

        send(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT, "signIn");
        JSONObject granted = answer(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT, "requestServerSideAccess");
        assertEquals("requestServerSideAccess", granted.getString("action"));
        assertFalse(granted.getString("code").isEmpty());
    }

    @Test
    public void billingConnects() {
        assertEquals(List.of("JSB_IAP_SETUP_FINISHED null"), send(JsbEvent.JSB_IAP_CONNECT_BILLING, ""));
    }

    private List<String> askProducts() {
        // Prices are in micros: 1_990_000 is 1.99 EUR and 4_990_000 is 4.99 USD.
        BillingClient.stock("gems_100", "inapp", 1_990_000, "EUR");
        BillingClient.stock("vip_month", "subs", 4_990_000, "USD");
        send(JsbEvent.JSB_IAP_CONNECT_BILLING, "");
        // gems_999 is not stocked and the empty id matches nothing, so only gems_100 and vip_month
        // have details to answer.
        return send(JsbEvent.JSB_IAP_GET_PRODUCT, "{\"inapp\": ["
                + "{\"productId\": \"gems_100\", \"productKey\": \"gems\", \"productType\": \"inapp\"},"
                + "{\"productId\": \"gems_999\", \"productKey\": \"unknown\", \"productType\": \"inapp\"},"
                + "{\"productId\": \"\", \"productKey\": \"empty\", \"productType\": \"inapp\"}],"
                + "\"subs\": [{\"productId\": \"vip_month\", \"productKey\": \"vip\", \"productType\": \"subs\"}]}");
    }

    @Test
    public void productsAnswerTheirDetailsThenTheSubscriptions() {
        List<String> answers = askProducts();

        // One reply for the in-app details, one for the subscription details, then the owned
        // subscriptions.
        assertEquals(3, answers.size());
        assertEquals("JSB_IAP_PRODUCT_DETAILS_RESPONSE [{\"productId\":\"gems_100\",\"productKey\":\"gems\","
                + "\"productType\":\"inapp\",\"price\":\"EUR 1.99\",\"amountMicros\":1990000,\"currencyCode\":\"EUR\"}]",
                answers.get(0));
        assertEquals("JSB_IAP_PRODUCT_DETAILS_RESPONSE [{\"productId\":\"vip_month\",\"productKey\":\"vip\","
                + "\"productType\":\"subs\",\"price\":\"USD 4.99\",\"currencyCode\":\"USD\"}]", answers.get(1));
        assertTrue(answers.get(2).startsWith("JSB_IAP_PURCHASED_SUBSCRIBE_UPDATED ["));
    }

    @Test
    public void paidConsumableIsConsumedUnpaidSendsNothing() throws Exception {
        askProducts();
        // Without playerPaysNext the stub store cancels the purchase, and a cancelled purchase
        // sends nothing.
        assertTrue(send(JsbEvent.JSB_IAP_LAUNCH_BILLING_FLOW, "gems").isEmpty());

        // The next launch pays, and the product is named by its productKey, gems.
        BillingClient.playerPaysNext();
        JSONObject consumed = answer(JsbEvent.JSB_IAP_LAUNCH_BILLING_FLOW, "gems");
        assertEquals("EUR", consumed.getString("currencyCode"));
        assertEquals("1990000", consumed.getString("amountMicros"));
        assertEquals("gems", consumed.getString("alias"));
        assertFalse(consumed.getString("token").isEmpty());
        assertFalse(consumed.getString("orderId").isEmpty());
        // A fresh client sees the stub's shared static store and answers at once, so the assertion
        // runs inside this test; consuming has removed the purchase.
        BillingClient.newBuilder(activity).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                (result, purchases) -> assertTrue(purchases.isEmpty()));
    }

    @Test
    public void paidSubscriptionIsAcknowledged() throws Exception {
        askProducts();
        BillingClient.playerPaysNext();
        JSONObject consumed = answer(JsbEvent.JSB_IAP_LAUNCH_BILLING_FLOW, "vip");
        assertEquals("vip_month", consumed.getString("productId"));
        assertEquals("vip", consumed.getString("alias"));
        assertFalse(consumed.getString("orderId").isEmpty());

        List<String> answers = askProducts();
        JSONArray owned = new JSONArray(answers.get(2).substring(answers.get(2).indexOf(' ') + 1));
        // The owned list is static, appended to and not cleared between askProducts calls or
        // tests, so the purchase just made is the last entry.
        JSONObject subscription = owned.getJSONObject(owned.length() - 1);
        assertEquals(consumed.getString("token"), subscription.getString("purchaseToken"));
        assertTrue(subscription.getBoolean("acknowledged"));
    }
}
