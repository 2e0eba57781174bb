/*
 * Replacement for android-oauth-client (com.wuman.android.auth, 0.4 API), which no registry here
 * serves in that version. Built on google-oauth-client: it opens the authorization page, takes the
 * code from the redirect, exchanges it at the token URL and keeps the credential in
 * SharedPreferences. Written from the callers in this project.
 */
package com.wuman.android.auth;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Opens the authorization page in a WebView dialog and takes the code (or the error) from the
 * redirect to getRedirectUri(). Dismissing the dialog cancels the authorization.
 */
public abstract class DialogFragmentController implements AuthorizationDialogController {

	private final FragmentManager fragmentManager;

	private final boolean fullScreen;

	/** The redirect's code, or the IOException or CancellationException that ended the page. */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private AuthorizationFragment dialog;

	public DialogFragmentController(FragmentManager fragmentManager, boolean fullScreen) {
		this.fragmentManager = fragmentManager;
		this.fullScreen = fullScreen;
	}

	public abstract boolean setProgressShown(String url, View view, int newProgress);

	public abstract boolean disableWebViewCache();

	public abstract boolean isJavascriptEnabledForWebView();

	public abstract boolean removePreviousCookie();

	@Override
	public void requestAuthorization(final String authorizationRequestUrl) {
		results.clear();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dialog = new AuthorizationFragment();
				dialog.controller = DialogFragmentController.this;
				dialog.url = authorizationRequestUrl;
				dialog.show(fragmentManager, "oauth_dialog");
			}
		});
	}

	@Override
	public String waitForExplicitCode() throws IOException {
		Object result;
		try {
			result = results.take();
		} catch (InterruptedException e) {
			throw new CancellationException("interrupted");
		}
		if (result instanceof IOException) {
			throw (IOException) result;
		}
		if (result instanceof RuntimeException) {
			throw (RuntimeException) result;
		}
		return (String) result;
	}

	@Override
	public void stop() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isAdded()) {
					dialog.dismissAllowingStateLoss();
				}
				dialog = null;
			}
		});
	}

	/** True when url is the redirect, whose code or error then ends the wait. */
	boolean onRedirect(String url) {
		String redirectUri;
		try {
			redirectUri = getRedirectUri();
		} catch (IOException e) {
			results.offer(e);
			return true;
		}
		if (url == null || !url.startsWith(redirectUri)) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String code = uri.getQueryParameter("code");
		results.offer(code != null ? code : new IOException("authorization failed: " + uri.getQueryParameter("error")));
		return true;
	}

	public static class AuthorizationFragment extends DialogFragment {
		DialogFragmentController controller;
		String url;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (controller == null) {
				// Recreated without its controller, whose wait has ended with the old page.
				dismissAllowingStateLoss();
			} else if (controller.fullScreen) {
				setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			WebView webView = new WebView(inflater.getContext());
			if (controller == null) {
				return webView;
			}
			webView.getSettings().setJavaScriptEnabled(controller.isJavascriptEnabledForWebView());
			if (controller.disableWebViewCache()) {
				webView.clearCache(true);
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			}
			if (controller.removePreviousCookie()) {
				CookieManager.getInstance().removeAllCookies(null);
			}
			webView.setWebViewClient(new WebViewClient() {
				@Override
				@SuppressWarnings("deprecation")
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return controller.onRedirect(url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					if (controller.onRedirect(url)) {
						view.stopLoading();
					}
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					controller.setProgressShown(view.getUrl(), view, newProgress);
				}
			});
			webView.loadUrl(url);
			return webView;
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			super.onCancel(dialogInterface);
			if (controller != null) {
				controller.results.offer(new CancellationException("authorization dismissed"));
			}
		}
	}
}
