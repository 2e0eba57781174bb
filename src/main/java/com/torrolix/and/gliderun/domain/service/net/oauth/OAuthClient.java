/*
 * Wraps an OAuth manager for Android. A static factory builds an authorization flow and a
 * dialog-based controller, and the instance then exposes explicit authorization and credential
 * deletion as futures. One JSON factory and one HTTP transport are shared by every client.
 * createInternal either stores tokens in shared preferences and sends them as a bearer header, or,
 * in dummy mode, supplies fixed tokens and adds nothing to requests. The flow is built before the
 * controller, and the constructor null-checks both.
 */
package com.torrolix.and.gliderun.domain.service.net.oauth;

import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.repackaged.com.google.common.base.Preconditions;
import com.torrolix.and.util.ApplicationHolder;
import com.wuman.android.auth.AuthorizationDialogController;
import com.wuman.android.auth.AuthorizationFlow;
import com.wuman.android.auth.DialogFragmentController;
import com.wuman.android.auth.OAuthManager;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import java.io.IOException;
import java.util.List;

public class OAuthClient {
    public static final String logTag = "a";

    /**
     * Used by the authorization flow and by the shared-preferences credential store.
     */
    public static final JsonFactory jsonFactory = new GsonFactory();

    /**
     * NetHttpTransport on API level 9 and above, and the Apache transport below that.
     */
    public static final HttpTransport httpTransport = Build.VERSION.SDK_INT >= 9 ? new NetHttpTransport() : new ApacheHttpTransport();

    private final OAuthManager oauthManager;

    private OAuthClient(AuthorizationFlow flow, AuthorizationDialogController controller) {
        super();
        // A null flow or controller throws NullPointerException here rather than later inside the
        // manager.
        Preconditions.checkNotNull(flow);
        Preconditions.checkNotNull(controller);
        this.oauthManager = new OAuthManager(flow, controller);
    }

    public static OAuthClient create(FragmentManager fragmentManager, ClientParametersAuthentication clientAuthentication, String authorizationServerUrl, String tokenServerUrl, String redirectUri, List<String> scopes, String temporaryTokenRequestUrl) {
        // Production path: real credential storage and a request initializer that changes nothing.
        return createInternal(fragmentManager, clientAuthentication, authorizationServerUrl, tokenServerUrl, redirectUri, scopes, temporaryTokenRequestUrl, new HttpRequestInitializer() {
            @Override
            public final void initialize(HttpRequest request) throws IOException {
            }
        }, false);
    }

    public static OAuthClient createInternal(FragmentManager fragmentManager, ClientParametersAuthentication clientAuthentication, String authorizationServerUrl, String tokenServerUrl, final String redirectUri, List<String> scopes, String temporaryTokenRequestUrl, HttpRequestInitializer requestInitializer, boolean useDummyCredentials) {
        // Fails fast with NullPointerException when the client ID is null, since the flow builder
        // below also receives it.
        Preconditions.checkNotNull(clientAuthentication.getClientId());
        Credential.AccessMethod accessMethod;
        CredentialStore credentialStore;
        if (!useDummyCredentials) {
            // Tokens persist in the preferences named "oauth", keyed by user ID.
            credentialStore = new SharedPreferencesCredentialStore(ApplicationHolder.application, "oauth", OAuthClient.jsonFactory);
            accessMethod = BearerToken.authorizationHeaderAccessMethod();
        }
        else {
            // Fixed tokens that never hit the authorization server
            accessMethod = new Credential.AccessMethod() {
                @Override
                public final String getAccessTokenFromRequest(HttpRequest request) {
                    return "dummy_siu_atok";
                }

                @Override
                public final void intercept(HttpRequest request, String accessToken) throws IOException {
                }
            };
            // store and delete do nothing, so nothing from the dummy flow is persisted.
            credentialStore = new CredentialStore() {
                @Override
                public final void delete(String userId, Credential credential) throws IOException {
                }

                @Override
                public final boolean load(String userId, Credential credential) throws IOException {
                    // load always returns true with tokens that expire 86400000 ms, that is 24
                    // hours, after each load, so a stored credential is always found.
                    credential.setAccessToken("dummy_siu_atok");
                    credential.setRefreshToken("dummy_siu_rtok");
                    credential.setExpirationTimeMilliseconds(System.currentTimeMillis() + 86400000L);
                    return true;
                }

                @Override
                public final void store(String userId, Credential credential) throws IOException {
                }
            };
        }
        AuthorizationFlow.Builder builder = new AuthorizationFlow.Builder(accessMethod, OAuthClient.httpTransport, OAuthClient.jsonFactory, new GenericUrl(tokenServerUrl), clientAuthentication, clientAuthentication.getClientId(), authorizationServerUrl).setScopes(scopes).setCredentialStore(credentialStore).setRequestInitializer(requestInitializer);
        // Only a non-empty URL is set; null or "" leaves the builder default in place.
        if (!TextUtils.isEmpty(temporaryTokenRequestUrl)) {
            builder.setTemporaryTokenRequestUrl(temporaryTokenRequestUrl);
        }
        AuthorizationFlow flow = builder.build();
        // redirectUri is declared final so this anonymous class can capture it.
        DialogFragmentController controller = new DialogFragmentController(fragmentManager, false) {
            @Override
            public final String getRedirectUri() throws IOException {
                return redirectUri;
            }

            @Override
            public final boolean setProgressShown(String s, View view, int progress) {
                return true;
            }

            @Override
            public final boolean disableWebViewCache() {
                return false;
            }

            // JavaScript stays on in the authorization WebView, its cache stays enabled, and
            // earlier cookies are kept.
            @Override
            public final boolean isJavascriptEnabledForWebView() {
                return true;
            }

            @Override
            public final boolean removePreviousCookie() {
                return false;
            }
        };
        return new OAuthClient(flow, controller);
    }

    public final OAuthManager.OAuthFuture<Boolean> deleteCredential(String userId) {
        // Null callback and handler mean the outcome is read only from the returned future.
        return this.oauthManager.deleteCredential(userId, null, null);
    }

    public final OAuthManager.OAuthFuture<Credential> authorizeExplicitly(String userId) {
        // Same null callback and handler; the future yields the Credential, either loaded from the
        // store or obtained through the dialog.
        return this.oauthManager.authorizeExplicitly(userId, null, null);
    }
}
