/*
 * Replacement for android-oauth-client (com.wuman.android.auth, 0.4 API), which no registry here
 * serves in that version. Built on google-oauth-client: it opens the authorization page, takes the
 * code from the redirect, exchanges it at the token URL and keeps the credential in
 * SharedPreferences. Written from the callers in this project.
 */
package com.wuman.android.auth;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.util.Collection;

/** The OAuth 2 authorization code flow, with the builder's setters chaining on this Builder. */
public class AuthorizationFlow extends AuthorizationCodeFlow {

	protected AuthorizationFlow(Builder builder) {
		super(builder);
	}

	public static class Builder extends AuthorizationCodeFlow.Builder {

		/** Only OAuth 1.0a flows ask for a temporary token; the explicit OAuth 2 flow doesn't. */
		private String temporaryTokenRequestUrl;

		public Builder(Credential.AccessMethod method, HttpTransport transport, JsonFactory jsonFactory,
				GenericUrl tokenServerUrl, HttpExecuteInterceptor clientAuthentication, String clientId,
				String authorizationServerEncodedUrl) {
			super(method, transport, jsonFactory, tokenServerUrl, clientAuthentication, clientId,
					authorizationServerEncodedUrl);
		}

		@Override
		public Builder setScopes(Collection<String> scopes) {
			return (Builder) super.setScopes(scopes);
		}

		@Override
		@SuppressWarnings("deprecation")
		public Builder setCredentialStore(CredentialStore credentialStore) {
			return (Builder) super.setCredentialStore(credentialStore);
		}

		@Override
		public Builder setRequestInitializer(HttpRequestInitializer requestInitializer) {
			return (Builder) super.setRequestInitializer(requestInitializer);
		}

		public Builder setTemporaryTokenRequestUrl(String temporaryTokenRequestUrl) {
			this.temporaryTokenRequestUrl = temporaryTokenRequestUrl;
			return this;
		}

		@Override
		public AuthorizationFlow build() {
			return new AuthorizationFlow(this);
		}
	}
}
