/*
 * Replacement for android-oauth-client (com.wuman.android.auth, 0.4 API), which no registry here
 * serves in that version. Built on google-oauth-client: it opens the authorization page, takes the
 * code from the redirect, exchanges it at the token URL and keeps the credential in
 * SharedPreferences. Written from the callers in this project.
 */
package com.wuman.android.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/** Runs the flow's steps one after another on a background thread. */
public class OAuthManager {

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	private final AuthorizationFlow flow;

	private final AuthorizationDialogController controller;

	public OAuthManager(AuthorizationFlow flow, AuthorizationDialogController controller) {
		this.flow = flow;
		this.controller = controller;
	}

	public interface OAuthCallback<T> {
		void run(OAuthFuture<T> future);
	}

	public static final class OAuthFuture<T> extends FutureTask<T> {
		private final OAuthCallback<T> callback;
		private final Handler handler;

		OAuthFuture(Callable<T> task, OAuthCallback<T> callback, Handler handler) {
			super(task);
			this.callback = callback;
			this.handler = handler;
		}

		@Override
		protected void done() {
			if (callback != null) {
				(handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
					@Override
					public void run() {
						callback.run(OAuthFuture.this);
					}
				});
			}
		}

		/** Waits for the result; the task's IOException is thrown as it was. */
		public T getResult() throws IOException {
			try {
				return get();
			} catch (InterruptedException e) {
				throw new CancellationException(e.toString());
			} catch (ExecutionException e) {
				if (e.getCause() instanceof IOException) {
					throw (IOException) e.getCause();
				}
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				throw new IOException(e.getCause());
			}
		}
	}

	private <T> OAuthFuture<T> submit(Callable<T> task, OAuthCallback<T> callback, Handler handler) {
		OAuthFuture<T> future = new OAuthFuture<T>(task, callback, handler);
		EXECUTOR.execute(future);
		return future;
	}

	/**
	 * Answers the stored credential while it holds an access token that is refreshable or not about
	 * to expire; otherwise opens the authorization page and exchanges the code it redirects with.
	 */
	public OAuthFuture<Credential> authorizeExplicitly(final String userId, OAuthCallback<Credential> callback,
			Handler handler) {
		return submit(new Callable<Credential>() {
			@Override
			public Credential call() throws IOException {
				Credential credential = flow.loadCredential(userId);
				if (credential != null && credential.getAccessToken() != null
						&& (credential.getRefreshToken() != null || credential.getExpiresInSeconds() == null
								|| credential.getExpiresInSeconds() > 60)) {
					return credential;
				}
				String redirectUri = controller.getRedirectUri();
				controller.requestAuthorization(flow.newAuthorizationUrl().setRedirectUri(redirectUri).build());
				try {
					String code = controller.waitForExplicitCode();
					TokenResponse response = flow.newTokenRequest(code).setRedirectUri(redirectUri).execute();
					return flow.createAndStoreCredential(response, userId);
				} finally {
					controller.stop();
				}
			}
		}, callback, handler);
	}

	/** Removes the stored credential; false when the flow keeps none. */
	public OAuthFuture<Boolean> deleteCredential(final String userId, OAuthCallback<Boolean> callback,
			Handler handler) {
		return submit(new Callable<Boolean>() {
			@Override
			@SuppressWarnings("deprecation")
			public Boolean call() throws IOException {
				CredentialStore store = flow.getCredentialStore();
				if (store == null) {
					return false;
				}
				store.delete(userId, null);
				return true;
			}
		}, callback, handler);
	}
}
