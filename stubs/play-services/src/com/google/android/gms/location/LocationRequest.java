/*
 * A plain stand-in for Google Play services (which needs the device's Play services app),
 * written for this project.
 */
package com.google.android.gms.location;

/**
 * Location request; the stand-in settings check only asks for the GPS provider.
 */
public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
