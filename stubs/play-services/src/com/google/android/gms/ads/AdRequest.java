/*
 * A plain stand-in for Google Play services (which needs the device's Play services app),
 * written for this project.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * An ad request. The stand-in has no ads: every request ends with "no fill".
 */
public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final int ERROR_CODE_NO_FILL = 3;

	/**
	 * Reports "no fill" to the listener, if any, through the main looper.
	 */
	static void reportNoFill(final AdListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			});
		}
	}

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
