/*
 * A plain stand-in for Google Play services (which needs the device's Play services app),
 * written for this project.
 */
package com.google.android.gms.location;

/**
 * The location settings to check.
 */
public class LocationSettingsRequest {

	public static class Builder {
		public Builder setAlwaysShow(boolean show) {
			return this;
		}

		public Builder addLocationRequest(LocationRequest request) {
			return this;
		}

		public LocationSettingsRequest build() {
			return new LocationSettingsRequest();
		}
	}
}
