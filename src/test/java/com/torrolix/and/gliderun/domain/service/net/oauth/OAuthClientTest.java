/*
 * Stores a bearer credential directly in the shared-preferences store the client reads. It checks
 * that explicit authorization returns that credential without a sign-in. It then deletes the
 * credential through the client and confirms the store no longer holds it.
 */
package com.torrolix.and.gliderun.domain.service.net.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.torrolix.and.util.ApplicationHolder;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** FitnessSyncer's connection reuses the stored credential; resetting the authorization deletes it. */
@RunWith(RobolectricTestRunner.class)
public class OAuthClientTest {

    @Test
    public void storedCredentialIsReusedUntilDeleted() throws Exception {
        // The activity only supplies the fragment manager that OAuthClient.create takes.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The endpoints use the reserved .invalid domain, which never resolves, so a pass depends
        // on the stored token alone.
        OAuthClient client = OAuthClient.create(activity.getSupportFragmentManager(),
                new ClientParametersAuthentication("client", "secret"), "https://auth.invalid/authorize",
                "https://auth.invalid/token", "http://redirect.invalid/fs", Collections.singletonList("sources"), "");
        SharedPreferencesCredentialStore store =
                new SharedPreferencesCredentialStore(ApplicationHolder.application, "oauth", OAuthClient.jsonFactory);
        // Valid for 3600 s, so it has not expired when read back.
        store.store("user", new Credential(BearerToken.authorizationHeaderAccessMethod())
                .setAccessToken("access").setExpiresInSeconds(3600L));

        Credential credential = client.authorizeExplicitly("user").getResult();
        assertEquals("access", credential.getAccessToken());

        assertTrue(client.deleteCredential("user").getResult());
        assertFalse(store.load("user", new Credential(BearerToken.authorizationHeaderAccessMethod())));
    }
}
