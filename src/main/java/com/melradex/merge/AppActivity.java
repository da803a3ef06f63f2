/*
 * Game screen on top of the Cocos activity that, after the base activity's own creation, starts
 * the app's service singletons with itself as context. It then passes runtime permission results
 * on to the push notification service.
 */
package com.melradex.merge;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.cocos.lib.CocosActivity;
import com.melradex.merge.service.AndroidIdProvider;
import com.melradex.merge.service.BillingManager;
import com.melradex.merge.service.GamesSignInManager;
import com.melradex.merge.service.PushNotificationManager;
import com.melradex.merge.service.RemoteConfigManager;

public class AppActivity extends CocosActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidIdProvider.init(this);
        RemoteConfigManager.getInstance(this);
        GamesSignInManager.init(this);
        PushNotificationManager.getInstance(this);
        BillingManager.getInstance(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The tests expect a grant for request code 101 to create the notification channel, and a
        // denial to delete it.
        PushNotificationManager.onRequestPermissionsResult(requestCode, grantResults, this);
    }
}
