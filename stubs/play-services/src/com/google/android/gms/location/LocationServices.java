/*
 * A plain stand-in for Google Play services (which needs the device's Play services app),
 * written for this project.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Location APIs: only the settings check.
 */
public class LocationServices {

	public static final Object API = new Object();

	public static final Settings SettingsApi = new Settings();

	public static class Settings {
		/**
		 * Answers from the device's LocationManager: SUCCESS when the GPS provider is enabled,
		 * SETTINGS_CHANGE_UNAVAILABLE otherwise (without Play services nothing can change the
		 * settings for the user).
		 */
		public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
			LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			int code = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationSettingsStatusCodes.SUCCESS
					: LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
			return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(code)));
		}
	}
}
