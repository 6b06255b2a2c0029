/*
 * Checks two screens opened from the game map, both reached through GameActivityTest.reachMap. On
 * the team list, a long press on the row named Dora is expected to be refused as calling yourself,
 * and no intent may leave the app. On the inventory, a gadget the server takes away leaves the
 * grid. A trap used at a picked map location then drops to quantity 0 in the app's service and at
 * the server, and the server has to have got a use message with a latitude.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import static edu.soldedor.cs.amoga.mrx.android.ui.activities.GameActivityTest.ME;
import static edu.soldedor.cs.amoga.mrx.android.ui.activities.GameActivityTest.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.SystemPart;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamAndInventoryTest {

	/**
	 * A one-slot array: reachMap gets the array and the tests then read system[0], as does
	 * closeMap after each test.
	 */
	private final SystemPart[] system = new SystemPart[1];

	@After
	public void closeMap() {
		// Runs after every test on the same slot that reachMap filled.
		GameActivityTest.closeMap(system[0]);
	}

	@Test
	public void teamListsPlayersAndRefusesToCallYourself() {
		GameActivity map = GameActivityTest.reachMap(system, false);
		map.findViewById(R.id.game_team_button).performClick();
		assertTrue(system[0].runUntil(() -> system[0].find(TeamActivity.class) != null, 5000));
		ListView list = (ListView) system[0].find(TeamActivity.class).findViewById(R.id.team_OtherPlayers);
		// The adapter holds two players; the next wait lets both rows be laid out as child views
		// before they are searched.
		assertEquals(2, list.getAdapter().getCount());
		system[0].runUntil(() -> list.getChildCount() == 2, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if ("Dora".equals(((TextView) row.findViewById(R.id.team_player_name)).getText().toString()))
				row.performLongClick();
		}
		assertEquals("You cannot call yourself.", ShadowToast.getTextOfLatestToast());
		// No intent went out of the app, so no call was started.
		assertTrue(system[0].external.isEmpty());
	}

	@Test
	public void gadgetUsedAtPickedLocationLowersItsQuantity() {
		GameActivity map = GameActivityTest.reachMap(system, false);
		map.findViewById(R.id.menu_button_gadgets).performClick();
		assertTrue(system[0].runUntil(() -> system[0].find(InventoryActivity.class) != null
				&& ((GridView) system[0].find(InventoryActivity.class).findViewById(R.id.SyGoShop_GridView)).getChildCount() == 3, 10000));
		GridView grid = (GridView) system[0].find(InventoryActivity.class).findViewById(R.id.SyGoShop_GridView);
		// a gadget the server takes away leaves the inventory
		SystemPart.server().push(ME, msg("si", "radar", "a", "r"));
		assertTrue(system[0].runUntil(() -> grid.getChildCount() == 2, 5000));
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Rows are matched by their ShopItemEntity tag, not by position, since a row was
			// removed.
			if ("trap".equals(((ShopItemEntity) grid.getChildAt(i).getTag()).getId()))
				grid.getChildAt(i).performClick();
		}
		View confirm = map.findViewById(R.id.game_pick_location_confirm);
		// A trap needs a location, so using it shows the map's confirm control instead of using it
		// at once.
		assertTrue(system[0].runUntil(() -> confirm.getVisibility() == View.VISIBLE, 5000));
		confirm.performClick();
		// Confirming has to bring the trap to 0 in the app's service and at the server, and the
		// server has to have recorded an si message that carries a latitude.
		assertTrue(system[0].runUntil(() -> system[0].service.getShopItems().get("trap").getQuantity() == 0, 5000));
		assertEquals(Long.valueOf(0), SystemPart.server().quantity(ME, "trap"));
		assertTrue(SystemPart.server().received(ME).stream().anyMatch(
				m -> "si".equals(m.get("t")) && ((Map<?, ?>) m.get("p")).get("lt") != null));
	}
}
