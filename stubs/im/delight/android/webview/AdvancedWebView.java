/*
 * Replacement for AdvancedWebView (im.delight.android.webview), which no registry here serves: a
 * WebView that reports page starts, finishes, errors and download requests to one listener.
 * Written from the callers in this project.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {

	public interface Listener {
		void onPageStarted(String url);

		void onPageFinished(String url);

		void onPageError(int errorCode, String description);

		void onDownloadRequested(String url);

		void onExternalPageRequest(String url);
	}

	public AdvancedWebView(Context context) {
		super(context);
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This stub ignores the activity and never calls onExternalPageRequest, unlike the library,
	 * which keeps the activity for file pickers and reports links to hosts outside its permitted
	 * list.
	 */
	public void setListener(Activity activity, final Listener listener) {
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.onPageStarted(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onPageFinished(url);
			}

			@Override
			@SuppressWarnings("deprecation")
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				listener.onPageError(errorCode, description);
			}
		});
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				listener.onDownloadRequested(url);
			}
		});
	}
}
