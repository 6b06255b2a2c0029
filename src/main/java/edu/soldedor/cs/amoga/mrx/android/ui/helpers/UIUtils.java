package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageButton;

import edu.soldedor.cs.amoga.mrx.android.R;

/**
 * Small dialogs and view effects for the activities.
 */
public class UIUtils {

	/**
	 * How long a simulated press is shown, in milliseconds.
	 */
	private static final long PRESSED_TIME = 200;

	/**
	 * Shows the message with an OK button on the UI thread; OK runs onOk.
	 */
	public static void showOkMessage(final Activity activity, final String message, final Runnable onOk) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
						.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onOk.run();
							}
						}).show();
			}
		});
	}

	/**
	 * Shows the button pressed for a moment, as feedback for a tap.
	 */
	public static void simulateImageButtonPressed(Activity activity, final ImageButton button) {
		button.setPressed(true);
		button.postDelayed(new Runnable() {
			@Override
			public void run() {
				button.setPressed(false);
			}
		}, PRESSED_TIME);
	}
}
