/*
 * Drives one account from login through the game setup screen to the start-game message. It logs
 * in with an account made beforehand and enters duration, radius and show-up interval in the
 * settings screen, where one bad value is refused first. It then adds a second player marked
 * through the row's Mr. X toggle, starts the game and reads the fields of the message the server
 * last recorded for the account.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import static edu.soldedor.cs.amoga.mrx.android.ui.activities.StartAndAccountTest.account;
import static edu.soldedor.cs.amoga.mrx.android.ui.activities.StartAndAccountTest.await;
import static edu.soldedor.cs.amoga.mrx.android.ui.activities.StartAndAccountTest.click;
import static edu.soldedor.cs.amoga.mrx.android.ui.activities.StartAndAccountTest.last;
import static edu.soldedor.cs.amoga.mrx.android.ui.activities.StartAndAccountTest.startToLogin;
import static edu.soldedor.cs.amoga.mrx.android.ui.activities.StartAndAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.ui.view.AdditionEdit;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The game setup and its settings through the real screens, up to the start-game action at the
 * game-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSetupTest {

	@Before
	public void setUp() {
		// Reuses the other test class's first start, so the static system that its imported
		// helpers work on is new for this test.
		StartAndAccountTest.firstStart();
	}

	@Test
	public void setupStartsTheGameWithItsPlayersAndSettings() throws Exception {
		// The account has to exist on the server before the login screen can log in with it.
		account("anna@example.org", "secret");
		LoginActivity login = startToLogin(R.id.welcome_login);
		type(login, R.id.email, "anna@example.org");
		type(login, R.id.password, "secret");
		click(login, R.id.login);
		SendSignalsActivity setup = await(SendSignalsActivity.class);

		click(setup, R.id.send_signals_settings);
		SettingsActivity settings = await(SettingsActivity.class);
		((AdditionEdit) settings.findViewById(R.id.game_properties_edit_duration)).setText("90");
		((AdditionEdit) settings.findViewById(R.id.game_properties_edit_radius)).setText("1500");
		((AdditionEdit) settings.findViewById(R.id.game_properties_edit_showup)).setText("230");
		// "230" has no colon, so the show-up value is refused with the check-for-errors toast and
		// the settings screen stays open.
		click(settings, R.id.game_properties_btn_ok);
		assertEquals(settings.getString(R.string.ToastCheckForErrors), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		((AdditionEdit) settings.findViewById(R.id.game_properties_edit_showup)).setText("2:30");
		// "2:30" is accepted and the screen finishes; the start message below is expected to carry
		// it as S=150 seconds (2·60+30) and duration 90 as D=5400 (90·60).
		click(settings, R.id.game_properties_btn_ok);
		assertTrue(settings.isFinishing());

		// With no other player added yet, the start is refused with the too-few-players toast and
		// the setup screen stays.
		click(setup, R.id.send_signals_start);
		assertEquals(setup.getString(R.string.SendSignalsTooFewPlayers), ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());

		type(setup, R.id.send_signals_email, "Bob@example.org");
		// The added player's row becomes child 0 of the players list, so the next line clicks the
		// Mr. X toggle on Bob's row.
		click(setup, R.id.send_signals_add);
		((ViewGroup) setup.findViewById(R.id.send_signals_players)).getChildAt(0).findViewById(R.id.send_signals_player_mrx).performClick();
		click(setup, R.id.send_signals_start);
		// Waits up to 10 s until the last message from the account has type sg, the start-game
		// action.
		assertTrue(StartAndAccountTest.system.runUntil(() -> "sg".equals(last("anna@example.org").get("t")), 10000));
		Map<?, ?> p = (Map<?, ?>) last("anna@example.org").get("p");
		// N=2 counts Bob and the starting account; radius 1500 goes through unchanged.
		assertEquals("5400 150 1500 2", p.get("D") + " " + p.get("S") + " " + p.get("R") + " " + p.get("N"));
		// Bob's entries carry index 1: colour 0, and x1=1 from the toggle clicked above.
		assertEquals("bob@example.org 0 1", p.get("M1") + " " + p.get("c1") + " " + p.get("x1"));
		// The start latitude is compared with a tolerance of 0.001.
		assertEquals(50.7339, Double.parseDouble((String) p.get("lt")), 0.001);
	}
}
