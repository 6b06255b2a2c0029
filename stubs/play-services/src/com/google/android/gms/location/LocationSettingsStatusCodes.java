/*
 * A plain stand-in for Google Play services (which needs the device's Play services app),
 * written for this project.
 */
package com.google.android.gms.location;

/**
 * Status codes of the location settings check.
 */
public class LocationSettingsStatusCodes {
	public static final int SUCCESS = 0;
	public static final int RESOLUTION_REQUIRED = 6;
	public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
