package com.torrolix.and.gliderun.domain.service.net.oauth;

import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.google.api.client.auth.oauth2.e;
import com.google.api.client.auth.oauth2.f;
import com.google.api.client.auth.oauth2.h;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.b.c;
import com.google.api.client.http.o;
import com.google.api.client.http.q;
import com.google.api.client.json.d;
import com.torrolix.and.util.ApplicationHolder;
import com.wuman.android.auth.AuthorizationDialogController;
import com.wuman.android.auth.AuthorizationFlow;
import com.wuman.android.auth.DialogFragmentController;
import com.wuman.android.auth.OAuthManager;
import com.wuman.android.auth.oauth2.store.SharedPreferencesCredentialStore;

import java.io.IOException;
import java.util.List;

/**
 * Wraps an OAuthManager built from an AuthorizationFlow and a WebView dialog controller. Build one
 * instance per set of endpoints and client credentials.
 */
public class OAuthClient {
    public static final String logTag = "a";

    public static final d jsonFactory = new com.google.api.client.json.a.a();

    /**
     * Chosen once at class load: API level 9 and above get one transport, older devices the other.
     * Every client and flow shares it, along with jsonFactory.
     */
    public static final HttpTransport httpTransport = Build.VERSION.SDK_INT >= 9 ? new c() : new com.google.api.client.http.a.c();

    private final OAuthManager oauthManager;

    private OAuthClient(AuthorizationFlow flow, AuthorizationDialogController controller) {
        super();
        com.google.api.client.a.a.a.a.a.c.a(flow);
        com.google.api.client.a.a.a.a.a.c.a(controller);
        this.oauthManager = new OAuthManager(flow, controller);
    }

    /**
     * Always takes the stored-credential path (useDummyCredentials false).
     */
    public static OAuthClient create(FragmentManager fragmentManager, e clientAuthentication, String authorizationServerUrl, String tokenServerUrl, String redirectUri, List<String> scopes, String temporaryTokenRequestUrl) {
        return createInternal(fragmentManager, clientAuthentication, authorizationServerUrl, tokenServerUrl, redirectUri, scopes, temporaryTokenRequestUrl, new q() {
            @Override
            public final void initialize(o request) throws IOException {
                String tag = OAuthClient.logTag;
                Object[] args = new Object[3];
                args[0] = request.toString();
                args[1] = request.i;
                args[2] = request.f;
            }
        }, false);
    }

    /**
     * redirectUri is final because the anonymous controller below captures it.
     */
    public static OAuthClient createInternal(FragmentManager fragmentManager, e clientAuthentication, String authorizationServerUrl, String tokenServerUrl, final String redirectUri, List<String> scopes, String temporaryTokenRequestUrl, q requestInitializer, boolean useDummyCredentials) {
        com.google.api.client.a.a.a.a.a.c.a(clientAuthentication.a);
        f.a accessMethod;
        h credentialStore;
        if (!useDummyCredentials) {
            // Tokens persist in the SharedPreferences file "oauth", keyed by userId. Every client
            // created here shares that file.
            credentialStore = new SharedPreferencesCredentialStore(ApplicationHolder.application, "oauth", OAuthClient.jsonFactory);
            accessMethod = new com.google.api.client.auth.oauth2.c.a();
        }
        else {
            // Fixed tokens that never hit the authorization server
            accessMethod = new f.a() {
                @Override
                public final String a(o request) {
                    return "dummy_siu_atok";
                }

                @Override
                public final void a(o request, String accessToken) throws IOException {
                }
            };
            // load always returns true, with an expiry 24 hours (86400000 ms) after each call.
            // store and delete do nothing, so no token is ever written.
            credentialStore = new h() {
                @Override
                public final void delete(String userId, f credential) throws IOException {
                }

                @Override
                public final boolean load(String userId, f credential) throws IOException {
                    credential.setAccessToken("dummy_siu_atok");
                    credential.setRefreshToken("dummy_siu_rtok");
                    credential.setExpirationTimeMilliseconds(System.currentTimeMillis() + 86400000L);
                    return true;
                }

                @Override
                public final void store(String userId, f credential) throws IOException {
                }
            };
        }
        AuthorizationFlow.Builder builder = new AuthorizationFlow.Builder(accessMethod, OAuthClient.httpTransport, OAuthClient.jsonFactory, new com.google.api.client.http.h(tokenServerUrl), clientAuthentication, clientAuthentication.a, authorizationServerUrl).setScopes(scopes).setCredentialStore(credentialStore).setRequestInitializer(requestInitializer);
        // A null or empty URL leaves the builder's default in place; only a non-empty one is set.
        if (!TextUtils.isEmpty(temporaryTokenRequestUrl)) {
            builder.setTemporaryTokenRequestUrl(temporaryTokenRequestUrl);
        }
        AuthorizationFlow flow = builder.build();
        DialogFragmentController controller = new DialogFragmentController(fragmentManager, false) {
            @Override
            public final String getRedirectUri() throws IOException {
                return redirectUri;
            }

            // Returns true for every progress call.
            @Override
            public final boolean setProgressShown(String s, View view, int progress) {
                String tag = OAuthClient.logTag;
                Object[] args = new Object[2];
                args[0] = s;
                args[1] = progress;
                return true;
            }

            // The sign-in WebView keeps its cache and earlier cookies, and runs JavaScript.
            @Override
            public final boolean disableWebViewCache() {
                return false;
            }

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

    /**
     * No callback or handler is given, so the result is only available through the returned
     * future.
     */
    public final OAuthManager.OAuthFuture<Boolean> deleteCredential(String userId) {
        return this.oauthManager.deleteCredential(userId, null, null);
    }

    /**
     * As with deleteCredential, the credential comes back only through the returned future.
     */
    public final OAuthManager.OAuthFuture<f> authorizeExplicitly(String userId) {
        return this.oauthManager.authorizeExplicitly(userId, null, null);
    }
}
