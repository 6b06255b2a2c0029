/*
 * A plain stand-in for Google Play services (which needs the device's Play services app),
 * written for this project.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A fullscreen ad that never loads: loading reports "no fill".
 */
public class InterstitialAd {

	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.reportNoFill(listener);
	}

	public boolean isLoaded() {
		return false;
	}

	/**
	 * Nothing is ever loaded, so nothing is shown.
	 */
	public void show() {
	}
}
