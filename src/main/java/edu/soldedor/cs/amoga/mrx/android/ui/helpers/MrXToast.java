/*
 * Thin wrappers over Toast.makeText; like it, they return the toast without showing it, so callers
 * must call show().
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the toasts of the app.
 */
public class MrXToast {

	public static Toast makeMrXText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static Toast makeMrXText(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}
}
