/*
 * A plain stand-in for Google Play services (which needs the device's Play services app),
 * written for this project.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Answer of the location settings check.
 */
public class LocationSettingsResult {

	private final Status status;

	public LocationSettingsResult(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
