// Stand-in for Firebase Remote Config: the console's template is what a test publishes; fetch takes it,
// activate makes it active and answers whether anything changed.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final Map<String, String> published = new HashMap<>();
    private static FirebaseRemoteConfig instance;
    private Map<String, String> fetched = new HashMap<>();
    private Map<String, String> active = new HashMap<>();

    public static void publish(String key, String value) {
        published.put(key, value);
    }

    public static FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Ignores the interval and always copies the published values, where Firebase may answer from
     * its cache within the interval.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        fetched = new HashMap<>(published);
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        boolean changed = !fetched.equals(active);
        active = fetched;
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        return active.getOrDefault(key, "");
    }
}
