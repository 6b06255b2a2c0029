/*
 * Drives MrXService against the local game server through its login, user-data, setup and game
 * states, checking the events sent to a bound callback and the messages the server received. start
 * stores the login, then builds a SystemPart, whose constructor creates the service; toGameSetup
 * takes a new account up to the setup step, where each test goes on. waitFor runs the main looper
 * between checks, because the service's work reaches the test on other threads.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import edu.soldedor.cs.amoga.mrx.android.SystemPart;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.CircleOverlayEntity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.InitApplicationActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.gameserver.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MrXServiceTest {

	/**
	 * The callback can add events on another thread while the test reads them with contains, hence
	 * a copy-on-write list.
	 */
	private final List<Integer> events = new CopyOnWriteArrayList<Integer>();

	private GameServerStandIn server;

	private MrXService service;

	@Before
	public void freshData() {
		// Gives each test new stored data, so a login stored by an earlier test does not carry
		// over.
		SystemPart.freshData();
	}

	/**
	 * Stores the login, then lets the system create the service and binds a recording callback.
	 */
	private void start(String email, String hash, String name) {
		// The login must be stored before the SystemPart constructor creates the service.
		PersistedData.getInstance().update(new PlayerConfiguration(name, email, null, hash));
		SystemPart system = new SystemPart();
		// The constructor has already started and reset the server; this takes the same instance
		// for the sent checks.
		server = SystemPart.server();
		service = system.service;
		service.registerCallback(new DefaultServiceCallback() {
			@Override
			public void sendEvent(int eventType) {
				events.add(eventType);
			}
		});
	}

	/**
	 * At most 100 rounds of idling the main looper and sleeping 100 ms, about ten seconds, then
	 * the assert fails if the condition still does not hold.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The server records each message as a map whose "t" entry is the action type, such as "h",
	 * "u" or "gb".
	 */
	private boolean sent(String email, String type) {
		for (Map<String, Object> message : server.received(email)) {
			if (type.equals(message.get("t")))
				return true;
		}
		return false;
	}

	/**
	 * A new account has no name at the server: the own details are asked for, then the setup.
	 */
	private void toGameSetup(String email, String name) throws InterruptedException {
		start(email, "h1", name);
		waitFor(() -> events.contains(InitApplicationActivity.EVENT_SHOW_COMPLETE_USER_DATA));
		PlayerConfiguration me = PersistedData.getInstance().getOwnConfiguration();
		me.setName(name);
		PersistedData.getInstance().update(me);
		service.submitChangedUserData(me);
		// Signals the service as the app does when the user-data screen returns, so the service
		// moves on to the setup.
		service.retunedFromActivity();
		// The sent "u" shows the changed user data reached the server, not only the setup event.
		waitFor(() -> events.contains(InitApplicationActivity.EVENT_SHOW_GAME_SETUP) && sent(email, "u"));
	}

	@Test
	public void newAccountCompletesUserDataThenSetupAndShutdownSaysGoodbye() throws Exception {
		toGameSetup("anna@example.org", "Anna");
		// "h" is the login message the service sent when it started.
		assertTrue(sent("anna@example.org", "h"));

		service.shutdown();
		waitFor(() -> sent("anna@example.org", "gb"));
		// After shutdown the state is Stopped and the static serviceStarted flag is cleared.
		assertTrue(service.getState() instanceof MrXService.Stopped);
		assertFalse(MrXService.serviceStarted);
	}

	@Test
	public void refusedPasswordAsksForLoginAndRightOneGoesToSetup() throws Exception {
		toGameSetup("carl@example.org", "Carl");
		service.logoutPlayer();
		// The stored wrong hash is expected to be refused, which clears the stored player and
		// leads to the login decision.
		PersistedData.getInstance().update(new PlayerConfiguration("Carl", "carl@example.org", null, "wrong"));
		events.clear();
		service.retunedFromActivity();
		waitFor(() -> events.contains(InitApplicationActivity.EVENT_SHOW_LOGIN_DECISION));
		assertFalse(PersistedData.getInstance().isPlayerPersisted());
		assertTrue(service.getState() instanceof MrXService.Login);
		// the refusal's message is dropped with the logout, so no later map shows it
		assertTrue(service.getMessages().isEmpty());

		// The right hash with no name: the account already has its name at the server, so no
		// user-data step is expected this time.
		PersistedData.getInstance().update(new PlayerConfiguration(null, "carl@example.org", null, "h1"));
		events.clear();
		service.retunedFromActivity();
		waitFor(() -> events.contains(InitApplicationActivity.EVENT_SHOW_GAME_SETUP));
		assertFalse(events.contains(InitApplicationActivity.EVENT_SHOW_COMPLETE_USER_DATA));
	}

	@Test
	public void startedGameBringsItemsAndItemUseCountsDown() throws Exception {
		// Ede is stored as Mr. X and a game centre is set, so the game started later has these
		// players and a place.
		PersistedData.getInstance().persist(Arrays.asList(new PlayerConfiguration("Ede", "ede@example.org", 0, true, false)));
		PersistedData.getInstance().setGameCenter(new SyGoLocation(50.7, 7.1));
		toGameSetup("dora@example.org", "Dora");

		// Leaves the setup step, which starts the game.
		service.retunedFromActivity();
		// own user info while the game starts (the answer to the changed name) is no login answer
		Action ownInfo = new Action(ProtocolConstants.ACTION_USER_INFO);
		ownInfo.setIdentifier("dora@example.org");
		ownInfo.getParameters().put(ProtocolConstants.ACTION_USER_INFO_PARAM_IS_ME, "1");
		ownInfo.getParameters().put(ProtocolConstants.ACTION_USER_INFO_PARAM_NAME, "Dora");
		// Handed straight to the communicator while the game starts; the check right after expects
		// the state to have left GameSetup.
		ServerCommunicator.getInstance().receiveActionForTesting(ownInfo);
		assertFalse(service.getState() instanceof MrXService.GameSetup);
		// Three shop items and an "area" overlay, a circle, are expected once the game runs.
		waitFor(() -> service.getState() instanceof MrXService.InGame && service.getShopItems().size() == 3
				&& service.getOverlayItems().containsKey("area"));
		assertTrue(events.contains(InitApplicationActivity.EVENT_SHOW_MAP));
		assertTrue(service.getOverlayItems().get("area") instanceof CircleOverlayEntity);
		assertTrue(service.getPlayers().get("ede@example.org").isMrX());

		// Both the local quantity and the server's record for this player are expected to reach 2
		// after the purchase.
		service.buyShopItem("radar");
		waitFor(() -> service.getShopItems().get("radar").getQuantity() == 2);
		assertEquals(Long.valueOf(2), server.quantity("dora@example.org", "radar"));
	}
}
