/*
 * Serves Firebase Remote Config values to script on request. getInstance creates the singleton
 * once; it sets a ten-minute minimum fetch interval and registers a listener for the get-value
 * event. Each request fetches and activates the config. Then, whether or not that worked, it reads
 * the requested keys and sends them back as one JSON object.
 */
package com.melradex.merge.service;

import android.util.Log;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridgeWrapper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.melradex.merge.events.JsbEvent;
import com.melradex.merge.json.JsonObjectBuilder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class RemoteConfigManager {
    private static RemoteConfigManager instance;

    private HashMap<String, String> configs = new HashMap<>();

    private JsbBridgeWrapper bridge = null;

    private RemoteConfigManager(CocosActivity activity) {
        bridge = JsbBridgeWrapper.getInstance();
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(10 * 60)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        bridge.addScriptEventListener(String.valueOf(JsbEvent.JSB_REMOTE_CONFIG_GET_VALUE),
                arg -> this.fetchConfigValues(firebaseRemoteConfig, activity, arg));
    }

    public static RemoteConfigManager getInstance(CocosActivity activity) {
        if (instance == null) {
            instance = new RemoteConfigManager(activity);
        }

        return instance;
    }

    private void fetchConfigValues(FirebaseRemoteConfig firebaseRemoteConfig, CocosActivity activity, String arg) {
        // Passed straight to fetch as a one-second minimum interval, so these requests use it in
        // place of the 600-second setting.
        long cacheExpiration = 1;
        Log.d("REMOTE_CONFIG", "Remote Config update interval: " + cacheExpiration);

        Log.d("REMOTE_CONFIG", "ARG: " + arg);

        firebaseRemoteConfig.fetch(cacheExpiration)
                .onSuccessTask(unused -> firebaseRemoteConfig.activate())
                .addOnCompleteListener(activity, task -> {
                    if (task.isSuccessful()) {
                        // true means newly fetched values were activated; false means the active
                        // values were already current.
                        boolean updated = task.getResult();
                        Log.d("REMOTE_CONFIG", "Remote Config status: " + (updated ? "updated from Firebase" : "use local"));
                    } else {
                        Log.d("REMOTE_CONFIG", "Remote Config update failed: " + task.getException().toString());
                    }

                    JsonObjectBuilder data = new JsonObjectBuilder();
                    try {
                        // arg is a JSON array of key names, e.g. ["a","b"] gives {"a": ..., "b":
                        // ...}; on a parse error, the keys added before it are still sent, which
                        // can be an empty object.
                        JSONArray array = new JSONArray(arg);
                        for (int i = 0; i < array.length(); i++) {
                            String key = array.getString(i);
                            data.put(key, firebaseRemoteConfig.getString(key));
                        }
                    } catch (JSONException e) {
                        Log.d("REMOTE_CONFIG", e.getMessage());
                    }

                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_REMOTE_CONFIG_RECEIVE_VALUE), data.build());

                });
    }
}
