// Stand-in for Play Games' entry point: one sign-in client for the device's player, who starts signed out.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    private static GamesSignInClient instance;

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        if (instance == null) {
            instance = new GamesSignInClient();
        }
        return instance;
    }
}
