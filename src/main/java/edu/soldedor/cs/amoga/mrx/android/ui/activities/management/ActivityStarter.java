/*
 * Wraps both kinds of activity start with a verbose log line naming the starting activity, the
 * target and, for results, the request code.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities.management;

import android.app.Activity;
import android.content.Intent;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.Utils;

/**
 * Starts the activities of the app and logs each start.
 */
public class ActivityStarter {

	private static final String TAG = "MrX " + ActivityStarter.class.getSimpleName();

	public static void startActivity(Activity activity, Intent intent) {
		SyGoLog.v(TAG, activity.getClass().getSimpleName() + " starts " + Utils.generateActivityString(intent));
		activity.startActivity(intent);
	}

	/**
	 * Logs before starting, so the line appears even when the start itself throws.
	 */
	public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		SyGoLog.v(TAG, activity.getClass().getSimpleName() + " starts " + Utils.generateActivityString(intent) + " for request "
				+ requestCode);
		activity.startActivityForResult(intent, requestCode);
	}
}
