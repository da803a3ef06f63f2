/*
 * Exposes Play Games sign-in to script through one JSB event used in both directions. init starts
 * the Play Games SDK, stores the activity and bridge in statics and routes on the event's
 * argument. "login" checks existing authentication, "signIn" starts sign-in, and
 * "requestServerSideAccess" asks for a server auth code. Each action runs on the UI thread and
 * replies on the same event with JSON naming the action and a success or error field; init must be
 * called before any script request.
 */
package com.melradex.merge.service;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridgeWrapper;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.melradex.merge.events.JsbEvent;

public class GamesSignInManager {
    private static CocosActivity activity;
    private static JsbBridgeWrapper bridge;

    public static void init(CocosActivity androidActivity) {
        PlayGamesSdk.initialize(androidActivity);
        activity = androidActivity;

        bridge = JsbBridgeWrapper.getInstance();
        bridge.addScriptEventListener(String.valueOf(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT), arg -> {
            // Any other argument is ignored and gets no reply.
            if (arg.equals("login"))
                login();
            else if (arg.equals("signIn"))
                signIn();
            else if (arg.equals("requestServerSideAccess"))
                requestServerAuthCode();
        });
    }

    /**
     * Checks the current state without starting sign-in; a failed task and a completed but
     * unauthenticated result give different error texts.
     */
    private static void login() {
        activity.runOnUiThread(() -> {
            GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
            gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
                boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());

                if (!task.isSuccessful()) {
                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT), "{\"action\":\"login\",\"error\":\"auth task failed\"}");
                } else if (!isAuthenticated) {
                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT), "{\"action\":\"login\",\"error\":\"auth rejected\"}");
                } else {
                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT), "{\"action\":\"login\",\"success\":\"auth succeed\"}");
                }
            });
        });
    }

    private static void requestServerAuthCode() {
        activity.runOnUiThread(() -> {
            GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
            // false leaves forceRefreshToken off. On success the auth code goes into the reply's
            // code field; any failure gives one generic error.
            gamesSignInClient.requestServerSideAccess("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", false)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String code = task.getResult();
                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT), "{\"action\":\"requestServerSideAccess\",\"code\":\"" + code + "\"}");
                }
                else {
                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT), "{\"action\":\"requestServerSideAccess\",\"error\":\"auth token request failed\"}");
                }
            });
        });
    }

    /**
     * Replies in the same shape as login, but goes through the sign-in call rather than only
     * reading the current state.
     */
    private static void signIn() {
        activity.runOnUiThread(() -> {
            GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
            gamesSignInClient.signIn().addOnCompleteListener(task -> {
                boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());

                if (!task.isSuccessful()) {
                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT), "{\"action\":\"signIn\",\"error\":\"auth task failed\"}");
                } else if (!isAuthenticated) {
                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT), "{\"action\":\"signIn\",\"error\":\"auth rejected\"}");
                } else {
                    bridge.dispatchEventToScript(String.valueOf(JsbEvent.JSB_GOOGLE_PLAY_GAMES_EVENT), "{\"action\":\"signIn\",\"success\":\"auth succeed\"}");
                }
            });
        });
    }
}
