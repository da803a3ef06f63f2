// Stand-in for the Cocos engine's JSB bridge: Java's listeners and the script side's listeners, by event name.
// The script side is played by scriptSends and scriptListens (a test or the start run).
package com.cocos.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    private static JsbBridgeWrapper instance;
    private final Map<String, List<OnScriptEventListener>> javaListeners = new HashMap<>();
    private final Map<String, List<OnScriptEventListener>> scriptListeners = new HashMap<>();

    public static JsbBridgeWrapper getInstance() {
        if (instance == null) {
            instance = new JsbBridgeWrapper();
        }
        return instance;
    }

    public void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        javaListeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    public void dispatchEventToScript(String eventName) {
        dispatchEventToScript(eventName, null);
    }

    /**
     * Delivers at once, in this thread, to the listeners added by scriptListens, instead of to the
     * engine's script side as the Cocos bridge does.
     */
    public void dispatchEventToScript(String eventName, String arg) {
        Log.i("JsbBridge", "java -> script: " + eventName + " " + arg);
        deliver(scriptListeners, eventName, arg);
    }

    public void scriptListens(String eventName, OnScriptEventListener listener) {
        scriptListeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    public void scriptSends(String eventName, String arg) {
        Log.i("JsbBridge", "script -> java: " + eventName + " " + arg);
        deliver(javaListeners, eventName, arg);
    }

    private static void deliver(Map<String, List<OnScriptEventListener>> listeners, String eventName, String arg) {
        for (OnScriptEventListener listener : new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()))) {
            listener.onScriptEvent(arg);
        }
    }
}
