// Stand-in for Play Games' sign-in client: signIn signs the device's player in; the server code needs that.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    private boolean authenticated;

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(authenticated));
    }

    public Task<AuthenticationResult> signIn() {
        authenticated = true;
        return isAuthenticated();
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!authenticated) {
            return Tasks.forException(new IllegalStateException("The player is signed out"));
        }
        return Tasks.forResult(UUID.randomUUID().toString());
    }
}
