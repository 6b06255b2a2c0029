package edu.soldedor.cs.amoga.mrx.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric records started activities without the activity that started them; SystemPart needs
 * it to hand results back, so every start is also noted here with its starter.
 */
@Implements(Activity.class)
public class ActivityStartShadow extends ShadowActivity {

	/** Starter, intent and request code of each start not yet taken by SystemPart. */
	static final List<Object[]> STARTS = new ArrayList<Object[]>();

	@Implementation
	protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		synchronized (STARTS) {
			STARTS.add(new Object[] { realActivity, intent, requestCode });
		}
		reflector(ActivityReflector.class, realActivity).startActivityForResult(intent, requestCode, options);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void startActivityForResult(Intent intent, int requestCode, Bundle options);
	}
}
