package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.SystemPart;
import edu.soldedor.cs.amoga.mrx.android.WebViewShadow;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.ui.view.AgentXMapView;
import edu.soldedor.cs.amoga.mrx.android.ui.view.ItemAndVectorOverlay;

import io.socket.client.Socket;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {

	/**
	 * The account the tests log in as; the server keys pushed and received messages by it.
	 */
	static final String ME = "dora@example.org";

	private final SystemPart[] system = new SystemPart[1];

	/**
	 * The map is known statically while it is up: it must be gone before the next test.
	 */
	@After
	public void closeMap() {
		// Only touches the system when a map is up.
		closeMap(system[0]);
	}

	static void closeMap(SystemPart system) {
		// getInstance stays non-null while the map is up; finishing it and running the looper
		// until it is null, for at most two seconds, clears it before the next test.
		if (GameActivity.getInstance() != null) {
			GameActivity.getInstance().finish();
			system.runUntil(() -> GameActivity.getInstance() == null, 2000);
		}
	}

	/**
	 * A started game (Dora and Ede as Mr. X), then the init screen, which the running service sends
	 * to the map.
	 */
	static GameActivity reachMap(SystemPart[] out, boolean helpSplash) {
		SystemPart.freshData();
		// Ede is stored as Mr. X and a game centre is set for the game started below.
		PersistedData.getInstance().persist(Arrays.asList(new PlayerConfiguration("Ede", "ede@example.org", 0, true, false)));
		PersistedData.getInstance().setGameCenter(new SyGoLocation(50.7, 7.1));
		PersistedData.getInstance().update(new PlayerConfiguration("Dora", ME, null, "h1"));
		PersistedData.getInstance().setShowEula(false);
		// The EULA is off; with the help splash on, the map also opens its help page, as the first
		// test checks.
		PersistedData.getInstance().setShowHelpSplash(helpSplash);
		// Created after the data is stored, since its constructor creates the service.
		final SystemPart system = out[0] = new SystemPart();
		// a new account: the server asks for the own details first
		assertTrue("no login answer", system.runUntil(() -> system.service.getState() instanceof MrXService.CompleteUserData, 10000));
		PlayerConfiguration me = PersistedData.getInstance().getOwnConfiguration();
		me.setName("Dora");
		PersistedData.getInstance().update(me);
		system.service.submitChangedUserData(me);
		system.service.retunedFromActivity();
		assertTrue("no setup step", system.runUntil(() -> system.service.getState() instanceof MrXService.GameSetup, 10000));
		// The second return leaves the setup step, which starts the game.
		system.service.retunedFromActivity();
		assertTrue("no game started", system.runUntil(() -> system.service.getState() instanceof MrXService.InGame, 10000));
		// Launched only once the game runs, so the init screen goes straight on to the map.
		system.launch(InitApplicationActivity.class, new Intent());
		assertTrue("no map", system.runUntil(() -> system.find(GameActivity.class) != null, 10000));
		return system.find(GameActivity.class);
	}

	/**
	 * Builds a message as the server sends it: msg("cm", null, "lt", "50.71", "lg", "7.11") gives
	 * {t=cm, i=null, p={lt=50.71, lg=7.11}}; the varargs must come in pairs.
	 */
	static Map<String, Object> msg(String t, String i, String... keysAndValues) {
		Map<String, Object> p = new HashMap<String, Object>();
		for (int k = 0; k < keysAndValues.length; k += 2)
			p.put(keysAndValues[k], keysAndValues[k + 1]);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("t", t);
		m.put("i", i);
		m.put("p", p);
		return m;
	}

	@Test
	public void overlayItemsAreOnTheMapAndOpenTheirWebsite() {
		GameActivity map = reachMap(system, true);
		// With the help splash on, a WebActivity opens the map's help page in English.
		assertTrue(system[0].runUntil(() -> system[0].find(WebActivity.class) != null, 5000));
		assertFalse("pages open to a debugger", WebViewShadow.debugging);
		assertEquals("http://localhost:9093/mrx/help/GameActivity.html?l=en",
				system[0].find(WebActivity.class).getIntent().getStringExtra(WebActivity.URL));
		assertEquals(View.VISIBLE, map.findViewById(R.id.help_button).getVisibility());

		// An overlay item "flag" with its place and website, then "cm" moves the map centre to the
		// same place.
		SystemPart.server().push(ME, msg("o", "flag", "t", "o_p4", "lt", "50.71", "lg", "7.11", "w", "http://localhost:9093/mrx/help/GameActivity.html"));
		SystemPart.server().push(ME, msg("cm", null, "lt", "50.71", "lg", "7.11"));
		assertTrue(system[0].runUntil(() -> system[0].service.getOverlayItems().containsKey("flag"), 5000));
		AgentXMapView mapView = (AgentXMapView) map.findViewById(R.id.game_map);
		ItemAndVectorOverlay overlay = null;
		for (Overlay o : mapView.getOverlays())
			if (o instanceof ItemAndVectorOverlay)
				overlay = (ItemAndVectorOverlay) o;
		// Waiting for the centre puts the flag in the middle of the view before it is drawn.
		assertTrue(system[0].runUntil(() -> Math.abs(mapView.getMapCenter().getLatitude() - 50.71) < 1e-4, 5000));
		// drawn as its parent draws it, which undoes the map's scroll
		Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
		canvas.translate(-mapView.getScrollX(), -mapView.getScrollY());
		mapView.draw(canvas);
		int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
		// The item closest to the centre pixel is expected first in the result.
		assertEquals("flag", overlay.findCloseOverlayItems(x, y).get(0).getId());

		// A tap at the same point opens the item's website; find returns the newest WebActivity.
		overlay.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), mapView);
		assertTrue(system[0].runUntil(() -> "http://localhost:9093/mrx/help/GameActivity.html".equals(
				system[0].find(WebActivity.class).getIntent().getStringExtra(WebActivity.URL)), 5000));
	}

	/**
	 * The tiles of the map server, a new map source with its copyright, back to the default one, and
	 * the game's map orientation.
	 */
	@Test
	public void mapFollowsTheServersMapSettings() {
		GameActivity map = reachMap(system, false);
		AgentXMapView mapView = (AgentXMapView) map.findViewById(R.id.game_map);
		// The tile URL follows the map server's pattern, zoom/x/y: tile 2/1/1 gives
		// tiles/2/1/1.png.
		assertEquals("http://localhost:9093/mrx/tiles/2/1/1.png",
				((OnlineTileSourceBase) mapView.getTileProvider().getTileSource()).getTileURLString(new MapTile(2, 1, 1)));
		// The centre's pixel at the current zoom, divided by the 256-pixel tile size, gives the
		// tile holding it: pixel (300, 520) lies in tile (1, 2).
		Point pixel = TileSystem.LatLongToPixelXY(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude(),
				mapView.getZoomLevel(), null);
		MapTile centre = new MapTile(mapView.getZoomLevel(), pixel.x / 256, pixel.y / 256);
		Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
		// Each draw makes the map ask for the tiles it shows; the loop ends once the centre tile
		// is in the provider.
		assertTrue("no tile", system[0].runUntil(() -> {
			mapView.draw(canvas);
			return mapView.getTileProvider().getMapTile(centre) != null;
		}, 10000));

		// A zoom-2 folder in the cache of the default source, which the wait below expects gone
		// once the source changes.
		File cache = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, TileSourceFactory.MAPQUESTOSM.name());
		assertTrue(new File(cache, "2").mkdirs());
		SystemPart.server().push(ME, msg("I", null, "ms", "http://localhost:9093/other/%s.png", "msi", "other", "mss", "(c) Other"));
		TextView copyright = (TextView) map.findViewById(R.id.game_copyright);
		assertTrue(system[0].runUntil(() -> "other".equals(mapView.getTileProvider().getTileSource().name())
				&& "(c) Other".equals(copyright.getText().toString()) && !cache.exists(), 5000));
		// In this pattern the %s is filled with a key for the tile, for 2/1/1 the expected 03.
		assertEquals("http://localhost:9093/other/03.png",
				((OnlineTileSourceBase) mapView.getTileProvider().getTileSource()).getTileURLString(new MapTile(2, 1, 1)));

		SystemPart.server().push(ME, msg("I", null, "ms", "def"));
		assertTrue(system[0].runUntil(() -> !"other".equals(mapView.getTileProvider().getTileSource().name())
				&& map.getString(R.string.map_copyright).equals(copyright.getText().toString()), 5000));

		// following the compass, then a fixed angle: no turn of the compass stays in it
		SystemPart.server().push(ME, msg("g", "g1", "mo", "-1"));
		assertTrue(system[0].runUntil(() -> mapView.getMapOrientation() == -1, 5000));
		// A compass reading while the map follows it; the map is expected to turn to 89.
		mapView.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] { 0, -10, 90 }).setTimestamp(1).build());
		assertEquals(89, mapView.getMapOrientation(), 0);
		// A fixed angle of 90 replaces following the compass.
		SystemPart.server().push(ME, msg("g", "g1", "mo", "90"));
		assertTrue(system[0].runUntil(() -> mapView.getMapOrientation() == 90, 5000));
	}

	@Test
	public void backOnTheMapEndsTheApp() throws Exception {
		GameActivity map = reachMap(system, false);
		InitApplicationActivity init = system[0].find(InitApplicationActivity.class);
		// The private socket is read before back, while the communicator is still present, to
		// check it disconnects afterwards.
		Field sioSocket = ServerCommunicator.class.getDeclaredField("sioSocket");
		sioSocket.setAccessible(true);
		Socket socket = (Socket) sioSocket.get(ServerCommunicator.getInstanceWhenPresent());
		map.onBackPressed();
		// Back on the map is expected to finish the init screen and send "gb" to the server.
		assertTrue(system[0].runUntil(() -> init.isFinishing() && SystemPart.server().received(ME).stream().anyMatch(
				m -> "gb".equals(m.get("t"))), 10000));
		assertTrue("still connected", system[0].runUntil(() -> !socket.connected(), 5000));
	}

	@Test
	public void messageButtonAnswerReachesServer() {
		reachMap(system, false);
		// b holds the button labels, split at "|": here Yes and No.
		SystemPart.server().push(ME, msg("m", "q1", "t", "Question", "m", "Ready?", "b", "Yes|No"));
		assertTrue(system[0].runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Pressing the negative button is expected to answer q1 with s="1".
		assertTrue(system[0].runUntil(() -> SystemPart.server().received(ME).stream().anyMatch(
				m -> "m".equals(m.get("t")) && "q1".equals(m.get("i")) && "1".equals(((Map<?, ?>) m.get("p")).get("s"))), 5000));
	}

	@Test
	public void blindShowsAndHidesWaitFrame() {
		GameActivity map = reachMap(system, false);
		View frame = map.findViewById(R.id.forground);
		// A blind with a text format and a duration of 60 seconds.
		SystemPart.server().push(ME, msg("b", "b1", "m", "Wait %d s", "d", "60"));
		assertTrue(system[0].runUntil(() -> frame.getVisibility() == View.VISIBLE, 5000));
		// 59 is allowed as well, since a second may pass before the text is read.
		assertTrue(((TextView) map.findViewById(R.id.forground_wait_text)).getText().toString().matches("Wait (60|59) s"));
		// a="r" on the same blind b1 removes it, which hides the frame.
		SystemPart.server().push(ME, msg("b", "b1", "a", "r"));
		assertTrue(system[0].runUntil(() -> frame.getVisibility() == View.GONE, 5000));
	}
}
