/*
 * Replacement for android-oauth-client (com.wuman.android.auth, 0.4 API), which no registry here
 * serves in that version. Built on google-oauth-client: it opens the authorization page, takes the
 * code from the redirect, exchanges it at the token URL and keeps the credential in
 * SharedPreferences. Written from the callers in this project.
 */
package com.wuman.android.auth.oauth2.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/** Keeps each user's tokens as one JSON string in the named SharedPreferences file. */
@SuppressWarnings("deprecation")
public class SharedPreferencesCredentialStore implements CredentialStore {

	private final SharedPreferences prefs;

	private final JsonFactory jsonFactory;

	public SharedPreferencesCredentialStore(Context context, String preferencesName, JsonFactory jsonFactory) {
		this.prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		this.jsonFactory = jsonFactory;
	}

	@Override
	public boolean load(String userId, Credential credential) throws IOException {
		String json = prefs.getString(userId, null);
		if (json == null) {
			return false;
		}
		GenericJson data = jsonFactory.fromString(json, GenericJson.class);
		credential.setAccessToken((String) data.get("access_token"));
		credential.setRefreshToken((String) data.get("refresh_token"));
		Object expiration = data.get("expiration_time_millis");
		credential.setExpirationTimeMilliseconds(expiration == null ? null : ((Number) expiration).longValue());
		return true;
	}

	@Override
	public void store(String userId, Credential credential) throws IOException {
		GenericJson data = new GenericJson();
		if (credential.getAccessToken() != null) {
			data.set("access_token", credential.getAccessToken());
		}
		if (credential.getRefreshToken() != null) {
			data.set("refresh_token", credential.getRefreshToken());
		}
		if (credential.getExpirationTimeMilliseconds() != null) {
			data.set("expiration_time_millis", credential.getExpirationTimeMilliseconds());
		}
		prefs.edit().putString(userId, jsonFactory.toString(data)).commit();
	}

	@Override
	public void delete(String userId, Credential credential) throws IOException {
		prefs.edit().remove(userId).commit();
	}
}
