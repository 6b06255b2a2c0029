package edu.soldedor.cs.amoga.mrx.android.controller.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import edu.soldedor.cs.amoga.mrx.android.SystemPart;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.CircleOverlayEntity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.InitApplicationActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.gameserver.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MrXServiceTest {

	private final List<Integer> events = new CopyOnWriteArrayList<Integer>();

	private GameServerStandIn server;

	private MrXService service;

	/**
	 * Stores the login, then lets the system create the service and binds a recording callback.
	 */
	private void start(String email, String hash, String name) {
		PersistedData.getInstance().update(new PlayerConfiguration(name, email, null, hash));
		SystemPart system = new SystemPart();
		server = SystemPart.server();
		service = system.service;
		service.registerCallback(new DefaultServiceCallback() {
			@Override
			public void sendEvent(int eventType) {
				events.add(eventType);
			}
		});
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean sent(String email, String type) {
		for (Map<String, Object> message : server.received(email)) {
			if (type.equals(message.get("t")))
				return true;
		}
		return false;
	}

	@Test
	public void storedLoginLeadsToGameSetupAndShutdownSaysGoodbye() throws Exception {
		start("anna@example.org", "h1", "Anna");
		waitFor(() -> events.contains(InitApplicationActivity.EVENT_SHOW_GAME_SETUP));
		assertTrue(sent("anna@example.org", "h"));

		service.shutdown();
		waitFor(() -> sent("anna@example.org", "gb"));
		assertTrue(service.getState() instanceof MrXService.Stopped);
		assertFalse(MrXService.serviceStarted);
	}

	@Test
	public void emptyNameAsksForUserDataThenSetup() throws Exception {
		start("bert@example.org", "h1", "");
		waitFor(() -> events.contains(InitApplicationActivity.EVENT_SHOW_COMPLETE_USER_DATA));

		PlayerConfiguration me = PersistedData.getInstance().getOwnConfiguration();
		me.setName("Bert");
		PersistedData.getInstance().update(me);
		service.submitChangedUserData(me);
		service.retunedFromActivity();
		waitFor(() -> events.contains(InitApplicationActivity.EVENT_SHOW_GAME_SETUP) && sent("bert@example.org", "u"));
	}

	@Test
	public void refusedPasswordRemovesLoginAndAsksAgain() throws Exception {
		start("carl@example.org", "h1", "Carl");
		waitFor(() -> events.contains(InitApplicationActivity.EVENT_SHOW_GAME_SETUP));
		service.logoutPlayer();
		events.clear();

		PersistedData.getInstance().update(new PlayerConfiguration("Carl", "carl@example.org", null, "wrong"));
		service.retunedFromActivity();
		waitFor(() -> events.contains(InitApplicationActivity.EVENT_SHOW_LOGIN_DECISION));
		assertFalse(PersistedData.getInstance().isPlayerPersisted());
		assertTrue(service.getState() instanceof MrXService.Login);
	}

	@Test
	public void startedGameBringsItemsAndItemUseCountsDown() throws Exception {
		PersistedData.getInstance().persist(Arrays.asList(new PlayerConfiguration("Ede", "ede@example.org", 0, true, false)));
		PersistedData.getInstance().setGameCenter(new SyGoLocation(50.7, 7.1));
		start("dora@example.org", "h1", "Dora");
		waitFor(() -> events.contains(InitApplicationActivity.EVENT_SHOW_GAME_SETUP));

		service.retunedFromActivity();
		waitFor(() -> service.getState() instanceof MrXService.InGame && service.getShopItems().size() == 3
				&& service.getOverlayItems().containsKey("area"));
		assertTrue(events.contains(InitApplicationActivity.EVENT_SHOW_MAP));
		assertTrue(service.getOverlayItems().get("area") instanceof CircleOverlayEntity);
		assertTrue(service.getPlayers().get("ede@example.org").isMrX());

		service.buyShopItem("radar");
		waitFor(() -> service.getShopItems().get("radar").getQuantity() == 2);
		assertEquals(Long.valueOf(2), server.quantity("dora@example.org", "radar"));
	}
}
