/*
 * A plain stand-in for Google Play services (which needs the device's Play services app),
 * written for this project.
 */
package com.google.android.gms.common.api;

/**
 * Receives the result of a {@link PendingResult}.
 */
public interface ResultCallback<R> {
	void onResult(R result);
}
