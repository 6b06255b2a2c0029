/*
 * Robolectric tests of the stored data, the e-mail and name helpers, detective colours and tile
 * URL patterns. A fresh data set is prepared before each test.
 */
package edu.soldedor.cs.amoga.mrx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServerConnectionFailedException;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.GameSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXRendererFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the screens and the protocol rest on: stored data, e-mail and name rules, colours and tile URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private PersistedData data;

	/**
	 * Resets the data through SystemPart before each test, so no test sees what another stored.
	 */
	@Before
	public void freshData() {
		SystemPart.freshData();
		data = PersistedData.getInstance();
	}

	@Test
	public void playersAndOwnDataRoundTrip() {
		PlayerConfiguration me = new PlayerConfiguration("Me", "me@x.org", 4, false, false);
		// Marks this entry as the own player, which getPlayerList is expected to leave out.
		me.setMe(true);
		data.persist(Arrays.asList(me, new PlayerConfiguration("X", "x@x.org", 0, true, false),
				new PlayerConfiguration(null, "d@x.org", 2, false, true)));
		// Three persisted, two returned: the own entry is dropped and the others keep their order
		// and flags.
		List<PlayerConfiguration> others = data.getPlayerList();
		assertEquals(2, others.size());
		assertTrue(others.get(0).isMrX());
		assertEquals("d@x.org", others.get(1).getEmail());
		assertTrue(others.get(1).isDiscovered());

		data.update(new PlayerConfiguration("Ann", "ann@x.org", "123", "hash"));
		// Nulls do not overwrite: the name stays "Ann" and the hash stays "hash", while the phone
		// changes to "456".
		data.update(new PlayerConfiguration(null, null, "456", null));
		PlayerConfiguration own = data.getOwnConfiguration();
		assertEquals("Ann", own.getName());
		assertEquals("456", own.getPhone());
		assertEquals("hash", own.getPasswordHash());
		assertTrue(data.isPlayerPersisted());
		// Only the login state is removed; the own name is still readable afterwards.
		data.removeLoginData();
		assertFalse(data.isPlayerPersisted());
		assertEquals("Ann", data.getOwnConfiguration().getName());
	}

	@Test
	public void settingsRoundTripAndStoredServersWinOverDefaults() {
		GameSettings defaults = data.getGameSettings();
		assertEquals(3600, defaults.getGameDuration());
		assertNull(defaults.getGameCenter());
		// The second argument is the show-up interval, as the assertion on 90 below shows.
		GameSettings settings = new GameSettings(600, 90, 800);
		settings.setGameCenter(new SyGoLocation(50.5, 7.25));
		data.persist(settings);
		GameSettings read = data.getGameSettings();
		assertEquals(90, read.getShowUpInterval());
		assertEquals(7.25, read.getGameCenter().getLongitude(), 1e-5);

		assertEquals("http://localhost:9093/mrx/static", data.getServerSettings().getResourceServer());
		ServerSettings changed = new ServerSettings();
		changed.setResourceServer("http://localhost:1/res");
		changed.setCommunicationServer("http://localhost:1/comm");
		// Only the changed servers are stored; the help and socket servers still come back with
		// their defaults.
		data.persistServerSettings(changed);
		assertEquals("http://localhost:1/res", data.getServerSettings().getResourceServer());
		assertEquals("http://localhost:9093/mrx/help", data.getServerSettings().getHelpServer());
		assertEquals("http://localhost:9092", data.getServerSettings().getSioCommunicationServer());

		changed.setCommunicationServer("no address");
		data.persistServerSettings(changed);
		// The current communicator is destroyed first, so getInstance has to work from the changed
		// settings and is expected to fail.
		ServerCommunicator.destroyCommunicator();
		try {
			ServerCommunicator.getInstance();
			fail("a communicator without a server");
		} catch (ServerConnectionFailedException expected) {
		}
	}

	@Test
	public void shopItemWithCoordinatesHasThatLocation() {
		// A shop item whose action carries "lt" and "lg" parameters takes them as latitude and
		// longitude.
		Action a = new Action("si");
		a.setIdentifier("beacon");
		a.getParameters().put("lt", "50.5");
		a.getParameters().put("lg", "7.25");
		assertEquals(7.25, new ShopItemEntity(a).getLocation().getLongitude(), 1e-5);
	}

	@Test
	public void emailAndNameRules() {
		assertTrue(Utils.emailValid("Ann.Lee@Example.org"));
		assertFalse(Utils.emailValid("ann@"));
		assertFalse(Utils.emailValid("ann example.org"));
		assertEquals("Ann-Kathrin Lee", Utils.convertEmailToName("ann-kathrin.lee@x.org"));
		// Doubled dots and a trailing hyphen are expected to disappear, and each part is
		// capitalised.
		assertEquals("Ann Lee", Utils.convertEmailToName("ann..lee-@x.org"));
		// The helpers package has its own convertEmailToName, which is held to the same rules.
		assertEquals("Ann Lee", edu.soldedor.cs.amoga.mrx.android.helpers.Utils.convertEmailToName("_ann.-lee@x.org"));
		assertEquals("acbd18db4cc2f85cedef654fccc4a4d8", Utils.md5Digest("foo"));
		// -0.5000009 times a million is -500000.9. Truncation gives -500000, while rounding would
		// give -500001, so this pins truncation toward zero.
		assertEquals(-500000, Utils.toE6(-0.5000009));
	}

	@Test
	public void detectiveColoursSkipTakenOnesAndRunOut() {
		List<PlayerConfiguration> players = new ArrayList<PlayerConfiguration>();
		players.add(new PlayerConfiguration("a", "a@x.org", 1, false, false));
		// Colour 1 is taken, so the first free detective colour is 2.
		assertEquals(2, ColorMapper.getFirstUnusedDetectiveColor(players));
		assertFalse(ColorMapper.getUnusedDetectiveColors(players).contains(1));
		for (int colour = 2; colour < 8; colour++)
			players.add(new PlayerConfiguration("p", "p@x.org", colour, false, false));
		// With colours 1 to 7 all taken, no detective colour is left and the mapper must throw.
		try {
			ColorMapper.getFirstUnusedDetectiveColor(players);
			fail("all colours are taken");
		} catch (IllegalArgumentException expected) {
		}
		List<Integer> small = ColorMapper.getSmallMarkerDrawableIdList();
		// The position in the small marker list is the colour; mapping each drawable id back must
		// give that position.
		for (int colour = 0; colour < small.size(); colour++)
			assertEquals(colour, ColorMapper.getColorMapperForSmallPlayerId(small.get(colour)));
	}

	@Test
	public void tileUrlsFollowTheirPattern() {
		// Zoom 3, x 3 (binary 011) and y 5 (binary 101). Each quadkey digit is the x bit plus
		// twice the y bit, from the top bit down: 0+2, 1+0, 1+2, which gives "213".
		MapTile tile = new MapTile(3, 3, 5);
		assertEquals("http://t/213.png",
				MrXRendererFactory.createRenderer("q", "http://t/%s.png", 0, 18, 256).getTileURLString(tile));
		// The "xy" pattern fills in zoom, x and y in that order.
		assertEquals("http://t/3/3/5.png?k=1",
				MrXRendererFactory.createRenderer("xy", "http://t/%d/%d/%d.png?k=1", 0, 18, 256).getTileURLString(tile));
		try {
			// A pattern without a placeholder is rejected when the renderer is created.
			MrXRendererFactory.createRenderer("none", "http://t/tile.png", 0, 18, 256);
			fail("no placeholder");
		} catch (IllegalArgumentException expected) {
		}
	}
}
