/*
 * A plain stand-in for Google Play services (which needs the device's Play services app),
 * written for this project.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Availability of Play services: the stand-in is always available.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Never needed while the check answers SUCCESS; gives a plain dialog.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new Dialog(activity);
	}
}
