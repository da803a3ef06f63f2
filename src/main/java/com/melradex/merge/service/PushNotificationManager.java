/*
 * Handles notification permission, the notification channel and FCM token delivery for script.
 * getInstance creates the singleton, which registers a token-request listener, and asks for
 * notification permission on each call. The activity must pass permission results to
 * onRequestPermissionsResult, which creates the channel if permission is granted and deletes it
 * otherwise. A token request fetches the FCM token and sends it to script through
 * sendTokenToScript, which needs the singleton to exist first.
 */
package com.melradex.merge.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridgeWrapper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melradex.merge.R;
import com.melradex.merge.events.JsbEvent;

public class PushNotificationManager {
    private static PushNotificationManager instance;
    private final JsbBridgeWrapper bridge;

    private PushNotificationManager() {
        bridge = JsbBridgeWrapper.getInstance();
        bridge.addScriptEventListener(String.valueOf(JsbEvent.JSB_PUSH_NOTIFICATION_GET_TOKEN), this::onTokenRequested);
    }

    /**
     * Below Android 13 there is no runtime permission, so the channel is created at once. If a
     * rationale should be shown, the method returns without requesting and without creating the
     * channel. Request code 101 must match the one checked in onRequestPermissionsResult.
     */
    public static void requestNotificationPermission(CocosActivity activity) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            createChannel(activity);
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            createChannel(activity);
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults, CocosActivity activity) {
        if (requestCode == 101) {
            // An empty results array counts as denial and deletes the channel.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createChannel(activity);
            }

            else {
                deleteChannel(activity);
            }
        }
    }

    private static void createChannel(CocosActivity activity) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = activity.getString(R.string.channel_name);
            String description = activity.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // This channel ID must match the one deleteChannel removes.
            NotificationChannel channel = new NotificationChannel("CHANNEL_MERGE_DINNER_NOTIFICATION", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static void deleteChannel(CocosActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel("CHANNEL_MERGE_DINNER_NOTIFICATION");
        }
    }

    public static void sendTokenToScript(String token) {
        // Reads the bridge from the singleton, so getInstance must have run first.
        instance.bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_PUSH_NOTIFICATION_RECEIVE_TOKEN), token);
    }

    private void fetchToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // On failure the error is only logged, and script gets no event for this
                    // request.
                    if (!task.isSuccessful()) {
                        Log.w("FIREBASE_NOTIFICATION", "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    PushNotificationManager.sendTokenToScript(token);

                    Log.d("FIREBASE_NOTIFICATION", "TOKEN: " + token);

                });
    }

    public static PushNotificationManager getInstance(CocosActivity androidActivity) {
        if (instance == null) {
            instance = new PushNotificationManager();
        }

        // Runs on every call, not only when the instance is created.
        requestNotificationPermission(androidActivity);

        return instance;
    }

    private void onTokenRequested(String arg) {
        fetchToken();
    }
}
