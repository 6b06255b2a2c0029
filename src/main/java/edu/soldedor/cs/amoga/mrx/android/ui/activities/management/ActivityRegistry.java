package edu.soldedor.cs.amoga.mrx.android.ui.activities.management;

import android.app.Activity;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the activities of the app from onCreate to onDestroy and the one in the foreground. All
 * methods may be called from any thread.
 */
public class ActivityRegistry {

	private static final String TAG = "MrX " + ActivityRegistry.class.getSimpleName();

	private static final List<Activity> activities = new ArrayList<Activity>();

	private static Activity onTop;

	public static synchronized void registerActivity(Activity activity) {
		activities.add(activity);
	}

	public static synchronized void unregisterActivity(Activity activity) {
		activities.remove(activity);
		if (onTop == activity)
			onTop = null;
	}

	public static synchronized void setOnTop(Activity activity) {
		onTop = activity;
		SyGoLog.v(TAG, activity.getClass().getSimpleName() + " is on top");
	}

	public static synchronized void removeOnTop(Activity activity) {
		if (onTop == activity)
			onTop = null;
	}

	/**
	 * The user left the app (e.g. with Home) from this activity.
	 */
	public static synchronized void userSendToBackground(Activity activity) {
		SyGoLog.v(TAG, "User sent the app to background from " + activity.getClass().getSimpleName());
	}

	/**
	 * @return true if a registered activity of this class exists that is not finishing
	 */
	public static synchronized boolean isActivityUpAndNotFinishing(Class<? extends Activity> activityClass) {
		for (Activity activity : activities) {
			if (activity.getClass() == activityClass && !activity.isFinishing())
				return true;
		}
		return false;
	}
}
