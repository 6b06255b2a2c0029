/*
 * Runs the app's start, EULA, login and registration screens under Robolectric against a game
 * server reached over socket.io. It also holds the static helpers that GameSetupTest imports.
 * firstStart stores a new SystemPart in the static system field before each test, and every helper
 * works on that field, so firstStart has to run before any of them. Screens are driven by setting
 * text and clicking views by id. Results on the server are read back from the messages it recorded
 * per email.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, EULA, login and register through the real screens with the game-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

	/**
	 * Static so the static helpers and GameSetupTest share it; each firstStart replaces it.
	 */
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
		// The service's started flag is static, so each first start clears it by hand.
		MrXService.serviceStarted = false;
	}

	/** Waits for the screen of the class and returns it. */
	static <T extends Activity> T await(Class<T> screen) {
		// Polls for up to 15 s; on timeout the message names the screen, e.g. "EulaActivity not
		// shown".
		assertTrue(screen.getSimpleName() + " not shown", system.runUntil(() -> system.find(screen) != null, 15000));
		return system.find(screen);
	}

	/**
	 * Sets the text directly rather than through key events.
	 */
	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// The condition never holds, so the system runs the full 300 ms and the UI and server can
		// react to the click.
		system.runUntil(() -> false, 300);
	}

	/** Starts the app, agrees to the EULA and opens the login screen for login or register. */
	static LoginActivity startToLogin(int choice) {
		// A first start is expected to show the EULA before the welcome choice.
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
		// Opens a separate connection (forceNew) with polling only, at the server URL the app
		// itself uses.
		Socket socket = IO.socket(MrXApplication.getInstance().getString(R.string.socket_io_server_url), opts).connect();
		socket.emit("message", new JSONObject().put("t", "h").put("p",
				new JSONObject().put("u", email).put("p", Utils.md5Digest(email + ":" + password))));
		// Then sets the nickname with a user message, type u; the nickname is Anna whatever the
		// email.
		socket.emit("message", new JSONObject().put("t", "u").put("p", new JSONObject().put("n", "Anna")));
		// Waits until the server has recorded both messages for the email before the socket is
		// closed.
		assertTrue(system.runUntil(() -> SystemPart.server().received(email).size() == 2, 10000));
		socket.close();
	}

	/** The last message the stand-in got from the account. */
	static Map<String, Object> last(String email) {
		List<Map<String, Object>> received = SystemPart.server().received(email);
		// Gives an empty map when nothing was recorded yet, so get("t") yields null instead of
		// failing inside runUntil conditions.
		return received.isEmpty() ? Map.of() : received.get(received.size() - 1);
	}

	@Test
	public void decliningTheEulaEndsTheApp() {
		system.launch(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		// The init screen lies under the EULA; declining has to finish it, which ends the app, and
		// leave the EULA to be shown on the next start.
		InitApplicationActivity init = await(InitApplicationActivity.class);
		click(await(EulaActivity.class), R.id.eula_decline);
		assertTrue(system.runUntil(() -> init.isFinishing(), 10000));
		assertTrue(PersistedData.getInstance().isShowEula());
	}

	@Test
	public void loginChecksTheEmailAndReachesTheSetup() throws Exception {
		// The account exists first, so this login is a returning user, not a registration.
		account("anna@example.org", "secret");
		LoginActivity login = startToLogin(R.id.welcome_login);
		// No @ in the address, so the email check refuses it with a toast and the login screen
		// stays open.
		type(login, R.id.email, "anna.example.org");
		click(login, R.id.login);
		assertEquals(login.getString(R.string.ToastEmailNotValid), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		// Upper-case A: the stored own email is expected in lower case.
		type(login, R.id.email, "Anna@example.org");
		type(login, R.id.password, "secret");
		click(login, R.id.login);
		await(SendSignalsActivity.class);
		// Agreeing to the EULA and logging in clears the show-EULA flag.
		assertFalse(PersistedData.getInstance().isShowEula());
		assertEquals("anna@example.org", PersistedData.getInstance().getOwnConfiguration().getEmail());

		// The init screen shows the service's status; Back on the setup ends the app with a goodbye
		// to the server.
		InitApplicationActivity init = await(InitApplicationActivity.class);
		// Once the setup screen is up, the init screen's status text shows the game-setup state.
		assertEquals(init.getString(R.string.service_status_game_setup),
				((TextView) init.findViewById(R.id.init_screen_stateText)).getText().toString());
		system.find(SendSignalsActivity.class).onBackPressed();
		// Back on the setup has to do both: finish the init screen and send a goodbye, type gb,
		// from the account.
		assertTrue(system.runUntil(() -> init.isFinishing() && "gb".equals(last("anna@example.org").get("t")), 10000));
	}

	@Test
	public void turningThePhoneKeepsTheAppAndBackOnTheChoiceEndsIt() {
		system.launch(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		click(await(EulaActivity.class), R.id.eula_agree);
		WelcomeActivity welcome = await(WelcomeActivity.class);
		InitApplicationActivity init = await(InitApplicationActivity.class);
		// After both screens are rotated and the system has run for 500 ms, neither screen may be
		// finishing.
		system.rotate(init);
		system.rotate(welcome);
		system.runUntil(() -> false, 500);
		assertFalse(init.isFinishing());
		assertFalse(welcome.isFinishing());

		// Back on the welcome choice ends the app by finishing the init screen.
		welcome.onBackPressed();
		assertTrue(system.runUntil(() -> init.isFinishing(), 10000));
	}

	/**
	 * Without Play services nothing turns GPS on for the user: the app asks for it, opens the
	 * location settings and goes on once GPS is on; Back on the init screen ends the app.
	 */
	@Test
	public void gpsOffAsksToTurnItOnAndGoesOnOnceItIs() {
		LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// With GPS off before launch, the init screen asks for it in a dialog.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		system.launch(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		InitApplicationActivity init = await(InitApplicationActivity.class);
		assertTrue(system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(init.getString(R.string.EnableGPS), shadowOf(dialog).getMessage().toString());
		// The positive button has to open the location settings, seen as the first intent in
		// system.external.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		system.runUntil(() -> false, 300);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, system.external.get(0).getAction());

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Reports back to the init screen under request code 205 with RESULT_CANCELED; reaching
		// the EULA afterwards can then only come from GPS now being on.
		shadowOf(init).callOnActivityResult(205, Activity.RESULT_CANCELED, null);
		await(EulaActivity.class);
		// Back goes to the init screen as a key-down call with no event object.
		init.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(system.runUntil(() -> init.isFinishing(), 10000));
	}

	/** A new account's nickname screen offers the picked contact's name, and OK sends it to the server. */
	@Test
	public void nameOfThePickedContactBecomesTheNickname() {
		// Registers a contacts provider under the contacts authority, so the contact pick gets a
		// fixed row: each query returns exactly one.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
				// Without a projection the only column is Email.DATA.
				String[] columns = projection != null ? projection : new String[] { Email.DATA };
				MatrixCursor cursor = new MatrixCursor(columns);
				Object[] row = new Object[columns.length];
				for (int k = 0; k < columns.length; k++)
					row[k] = Contacts._ID.equals(columns[k]) ? "7" : Contacts.DISPLAY_NAME.equals(columns[k]) ? "Cleo Weber" : "cleo@example.org";
				cursor.addRow(row);
				return cursor;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] selectionArgs) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
				return 0;
			}
		});
		LoginActivity login = startToLogin(R.id.welcome_register);
		click(login, R.id.login_pick_email);
		// Answers the pick as the contact picker would: request code 10001 and the contact URI
		// ending in id 7.
		shadowOf(login).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
		assertEquals("cleo@example.org", ((EditText) login.findViewById(R.id.email)).getText().toString());
		click(login, R.id.login);
		NameAndPhoneActivity details = await(NameAndPhoneActivity.class);
		// The new account's nickname field is prefilled with the contact's display name.
		assertEquals("Cleo Weber", ((EditText) details.findViewById(R.id.SetCredentialsEditField)).getText().toString());
		// OK sends the nickname, and Skip then leads on to the setup screen.
		click(details, R.id.SetCredentialsOkBtn);
		click(details, R.id.SetCredentialsSkipBtn);
		await(SendSignalsActivity.class);
		assertEquals("Cleo Weber", ((Map<?, ?>) last("cleo@example.org").get("p")).get("n"));
	}

	@Test
	public void registerRefusesAnEmptyNickname() {
		LoginActivity login = startToLogin(R.id.welcome_register);
		type(login, R.id.email, "ben@example.org");
		type(login, R.id.password, "pw");
		click(login, R.id.login);
		NameAndPhoneActivity details = await(NameAndPhoneActivity.class);
		// A new account starts with an empty nickname, and OK on it is refused with the
		// invalid-name toast.
		assertEquals("", ((EditText) details.findViewById(R.id.SetCredentialsEditField)).getText().toString());
		click(details, R.id.SetCredentialsOkBtn);
		assertEquals(details.getString(R.string.SetCredentialsInvalideNameWarning), ShadowToast.getTextOfLatestToast());

		type(details, R.id.SetCredentialsEditField, "Ben");
		click(details, R.id.SetCredentialsOkBtn);
		click(details, R.id.SetCredentialsSkipBtn);
		await(SendSignalsActivity.class);
		// The name is stored locally and is also in the last message the server got from the
		// account.
		assertEquals("Ben", PersistedData.getInstance().getOwnConfiguration().getName());
		assertEquals("Ben", ((Map<?, ?>) last("ben@example.org").get("p")).get("n"));
		// registering resets the help, so the setup opens its help page first
		await(WebActivity.class);
	}
}
