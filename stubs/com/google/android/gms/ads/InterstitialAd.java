/*
 * Stand-in for Google Play services (ads): an interstitial that never loads. Written from the
 * callers in this project.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Never loads an ad, so isLoaded() stays false and show() shows nothing. */
public final class InterstitialAd {

	private String adUnitId;

	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
