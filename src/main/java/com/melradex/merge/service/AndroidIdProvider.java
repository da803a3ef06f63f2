/*
 * Answers script requests for the device's secure Android ID over the Cocos JSB bridge. init
 * stores the context, takes the bridge and registers a listener on the settings-secure event. A
 * "get" argument makes reportAndroidId read the ID and send it back on that same event, so init
 * must run first.
 */
package com.melradex.merge.service;

import android.content.Context;
import android.provider.Settings;

import com.cocos.lib.JsbBridgeWrapper;
import com.melradex.merge.events.JsbEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidIdProvider {
    private static Context context;
    private static JsbBridgeWrapper bridge;

    /**
     * Sends {"ANDROID_ID": id}; if building the JSON fails, it sends an object whose error field
     * holds the exception message instead.
     */
    public static void reportAndroidId() {
        String android_id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        JSONObject result = new JSONObject();
        try {
            result.put("ANDROID_ID", android_id);
            bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_SETTINGS_SECURE_EVENT), result.toString());
        } catch (JSONException e) {
            bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_SETTINGS_SECURE_EVENT), "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    public static void init(Context androidContext) {
        context = androidContext;

        bridge = JsbBridgeWrapper.getInstance();
        bridge.addScriptEventListener(String.valueOf(JsbEvent.JSB_SETTINGS_SECURE_EVENT), arg -> {
            if (arg.equals("get")) {
                AndroidIdProvider.reportAndroidId();
            }
        });
    }
}
