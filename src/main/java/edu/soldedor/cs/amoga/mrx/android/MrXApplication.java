/*
 * Holds the single application instance in a static field so other code can reach it, and serves
 * app-wide values from it: version strings from the package manager, a lazily cached screen
 * density factor, and a testing flag. The static helpers depend on onCreate having run first.
 */
package edu.soldedor.cs.amoga.mrx.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

public class MrXApplication extends MultiDexApplication {
	public static boolean agreedToEula = true;
	private boolean testing = false;
	/**
	 * Stays null until onCreate assigns it, so static calls made earlier see no instance.
	 */
	private static MrXApplication app = null;
    /**
     * Boxed so that null means the density has not been read yet.
     */
    private Float factor;

    // TestFlight APP TOKEN
    private final static String TESTFLIGHT_APP_TOKEN = "YOUR_TESTFLIGHT_APP_TOKEN";

    public static MrXApplication getInstance() {
		return app;
	}

	public static String getInternalVersion() {
		return app.getString(R.string.version_prefix) + getPublicVersion();
	}

	/**
	 * Falls back to the fixed placeholder text if the package manager cannot find this package.
	 */
	public static String getPublicVersion() {
		String version = "unkown version";
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // We will return dummy string in this case.
        }

        return version;
    }

	public float getFactor() {
        // Reads the display density once and reuses it; for example, a density of 2.0 is returned
        // as-is on every later call.
        if (factor == null) {
            try {
                factor = getResources().getDisplayMetrics().density;
            } catch (Exception e) {
                // Display metrics may be unavailable on some devices; fall back to no scaling.
                factor = 1.0f;
            }

        }
		return factor;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Set after the superclass setup so the static accessors work from this point on.
		app = this;
	}

	/**
	 * Only stores the flag; this class does not read it anywhere else.
	 */
	public void setTest(boolean testing) {
		this.testing = testing;
	}

	public boolean isTesting() {
		return testing;
	}
}
