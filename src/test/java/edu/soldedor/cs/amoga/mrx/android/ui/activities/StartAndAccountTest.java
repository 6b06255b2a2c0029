package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.SystemPart;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.Utils;

import java.util.List;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.Polling;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, EULA, login and register through the real screens with the game-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

	static SystemPart system;

	@Before
	public void setUp() {
		firstStart();
	}

	/**
	 * A first start: nothing stored and no service running yet (the harness has made the one that
	 * bindService hands out).
	 */
	static void firstStart() {
		SystemPart.freshData();
		system = new SystemPart();
		MrXService.serviceStarted = false;
	}

	/** Waits for the screen of the class and returns it. */
	static <T extends Activity> T await(Class<T> screen) {
		assertTrue(screen.getSimpleName() + " not shown", system.runUntil(() -> system.find(screen) != null, 15000));
		return system.find(screen);
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		system.runUntil(() -> false, 300);
	}

	/** Starts the app, agrees to the EULA and opens the login screen for login or register. */
	static LoginActivity startToLogin(int choice) {
		system.launch(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		click(await(EulaActivity.class), R.id.eula_agree);
		click(await(WelcomeActivity.class), choice);
		return await(LoginActivity.class);
	}

	/** Makes an account with a nickname at the stand-in, as an earlier registration would have. */
	static void account(String email, String password) throws Exception {
		IO.Options opts = new IO.Options();
		opts.forceNew = true;
		opts.transports = new String[] { Polling.NAME };
		Socket socket = IO.socket(MrXApplication.getInstance().getString(R.string.socket_io_server_url), opts).connect();
		socket.emit("message", new JSONObject().put("t", "h").put("p",
				new JSONObject().put("u", email).put("p", Utils.md5Digest(email + ":" + password))));
		socket.emit("message", new JSONObject().put("t", "u").put("p", new JSONObject().put("n", "Anna")));
		assertTrue(system.runUntil(() -> SystemPart.server().received(email).size() == 2, 10000));
		socket.close();
	}

	/** The last message the stand-in got from the account. */
	static Map<String, Object> last(String email) {
		List<Map<String, Object>> received = SystemPart.server().received(email);
		return received.isEmpty() ? Map.of() : received.get(received.size() - 1);
	}

	@Test
	public void decliningTheEulaEndsTheApp() {
		system.launch(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		InitApplicationActivity init = await(InitApplicationActivity.class);
		click(await(EulaActivity.class), R.id.eula_decline);
		assertTrue(system.runUntil(() -> init.isFinishing(), 10000));
		assertTrue(PersistedData.getInstance().isShowEula());
	}

	@Test
	public void loginChecksTheEmailAndReachesTheSetup() throws Exception {
		account("anna@example.org", "secret");
		LoginActivity login = startToLogin(R.id.welcome_login);
		type(login, R.id.email, "anna.example.org");
		click(login, R.id.login);
		assertEquals(login.getString(R.string.ToastEmailNotValid), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		type(login, R.id.email, "Anna@example.org");
		type(login, R.id.password, "secret");
		click(login, R.id.login);
		await(SendSignalsActivity.class);
		assertFalse(PersistedData.getInstance().isShowEula());
		assertEquals("anna@example.org", PersistedData.getInstance().getOwnConfiguration().getEmail());

		// The init screen shows the service's status; Back on the setup, then on the init screen,
		// ends the app with a goodbye to the server.
		InitApplicationActivity init = await(InitApplicationActivity.class);
		assertEquals(init.getString(R.string.service_status_game_setup),
				((TextView) init.findViewById(R.id.init_screen_stateText)).getText().toString());
		system.find(SendSignalsActivity.class).onBackPressed();
		init.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(system.runUntil(() -> init.isFinishing() && "gb".equals(last("anna@example.org").get("t")), 10000));
	}

	@Test
	public void registerRefusesAnEmptyNickname() {
		LoginActivity login = startToLogin(R.id.welcome_register);
		type(login, R.id.email, "ben@example.org");
		type(login, R.id.password, "pw");
		click(login, R.id.login);
		NameAndPhoneActivity details = await(NameAndPhoneActivity.class);
		type(details, R.id.SetCredentialsEditField, "");
		click(details, R.id.SetCredentialsOkBtn);
		assertEquals(details.getString(R.string.SetCredentialsInvalideNameWarning), ShadowToast.getTextOfLatestToast());

		type(details, R.id.SetCredentialsEditField, "Ben");
		click(details, R.id.SetCredentialsOkBtn);
		click(details, R.id.SetCredentialsSkipBtn);
		await(SendSignalsActivity.class);
		assertEquals("Ben", PersistedData.getInstance().getOwnConfiguration().getName());
		assertEquals("Ben", ((Map<?, ?>) last("ben@example.org").get("p")).get("n"));
		// registering resets the help, so the setup opens its help page first
		await(WebActivity.class);
	}
}
