// Stand-in for the Play Games SDK's set-up: there is no Play Games service here, so nothing to set up.
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {
    public static void initialize(Context context) {
    }
}
