package edu.soldedor.cs.amoga.mrx.android;

import android.app.Activity;
import android.content.Intent;

import edu.soldedor.cs.amoga.mrx.android.ui.activities.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app from its launcher activity with the game-server stand-in on this
 * machine, and prints each screen it reaches with its texts and a picture under target/screens.
 * Only the system's part is played; the app waits on its first screen that needs the user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		SystemPart.freshData();
		SystemPart system = new SystemPart();
		system.launch(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		int printed = 0;
		// Runs until no new screen has come for five seconds.
		while (system.runUntil(() -> false, 5000) || printed < system.shown.size()) {
			for (; printed < system.shown.size(); printed++) {
				Activity screen = system.shown.get(printed);
				System.out.println("Screen " + (printed + 1) + ": " + screen.getClass().getSimpleName() + " -> "
						+ SystemPart.snapshot(screen, (printed + 1) + "-" + screen.getClass().getSimpleName()));
				System.out.println("  " + SystemPart.describe(screen));
			}
		}
	}
}
