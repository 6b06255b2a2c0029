/*
 * Shows the running game on a map and keeps it in step with the game service. onCreate builds the
 * views, sets the tile source from the persisted server settings and binds the service last. On
 * connection, the callback centres on the device and asks for a full refresh. Later service
 * callbacks are posted to the UI thread, where updateViews reads the change mask: it redraws
 * overlay items, opens dialogs for new messages and restarts the blind ticker. The static instance
 * lets other code reach the map that is up, and items that need a location are placed by centring
 * the map and confirming.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.service.DefaultServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IMrXService;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceHandler;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServiceHandlerFactory;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.BlindAction;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.MrXMessage;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXRendererFactory;
import edu.soldedor.cs.amoga.mrx.android.ui.view.AgentXMapView;
import edu.soldedor.cs.amoga.mrx.android.ui.view.BitmapOverlay;
import edu.soldedor.cs.amoga.mrx.android.ui.view.CompassView;
import edu.soldedor.cs.amoga.mrx.android.ui.view.ItemAndVectorOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

/**
 * The map of the running game: the server's overlay items on the tiles of the map server, the own
 * location, the compass, the team and gadgets buttons, and the server's messages and blinds.
 */
public class GameActivity extends MrXActivity {

	private static final String TAG = "MrX " + GameActivity.class.getSimpleName();

	/**
	 * Request code of the team screen; the inventory's 601 is MrXActivity's.
	 */
	private static final int REQUEST_TEAM = 602;

	/**
	 * This zoom range is handed to every tile source made in setMapSource; the start level of 16
	 * lies inside it.
	 */
	private static final int MIN_ZOOM_LEVEL = 0;

	private static final int MAX_ZOOM_LEVEL = 18;

	private static final int START_ZOOM_LEVEL = 16;

	/**
	 * The map that is up: set in onCreate, cleared in onDestroy.
	 */
	private static GameActivity instance;

	private IServiceHandler serviceHandler;

	private AgentXMapView mapView;

	private ItemAndVectorOverlay itemOverlay;

	private CompassView compass;

	private TextView copyrightText;

	private Button pickLocationConfirm;

	private BitmapOverlay pickLocationOverlay;

	/**
	 * The item waiting for a picked location, or null.
	 */
	private ShopItemEntity pickLocationItem;

	/**
	 * Messages shown in a dialog and not answered yet.
	 */
	private List<MrXMessage> shownMessages = new ArrayList<MrXMessage>();

	/**
	 * Replaced in updateViews whenever the blind status changes; the ticker reads it on each tick.
	 */
	private BlindAction blind;

	/**
	 * Created along with the activity, so the ticker runs on the UI thread's looper; removing
	 * blindTicker from it stops the count-down.
	 */
	private Handler blindHandler = new Handler();

	/**
	 * Shows the blind's text, counting down each second if it has a count-down, and hides it at
	 * its end time.
	 */
	private Runnable blindTicker = new Runnable() {
		@Override
		public void run() {
			// An end time of -1 means the blind has no end and stays until its status changes. For
			// example, 2500 ms left shows 3 and posts the next tick after 1000 ms. Then 1500 left
			// shows 2, and 500 left shows 1 with the next tick after 500 ms, when left is 0 and
			// the frame is hidden.
			long left = blind.getEndTime() - Utils.getServerTime();
			if (blind.getEndTime() != -1 && left <= 0) {
				deactivateWaitFrame();
				return;
			}
			// %d becomes the seconds left rounded up, so a last partial second still shows 1
			// rather than 0.
			activateWaitFrame(blind.isCountDown() ? blind.getMessage().replace("%d", Long.toString((left + 999) / 1000)) : blind
					.getMessage());
			if (blind.getEndTime() != -1) {
				// Math.min makes the final tick land on the end time instead of up to a second
				// after it.
				blindHandler.postDelayed(this, Math.min(left, 1000));
			}
		}
	};

	/**
	 * Each callback that touches views posts that work with runOnUiThread; finish in
	 * gameStateChanged is called directly.
	 */
	private DefaultServiceCallback callback = new DefaultServiceCallback() {
		@Override
		public void onConnectedToService() {
			SyGoLog.v(TAG, "Connected to service");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mapView.setGpsLocation(getService().getCurrentLocation());
					// Runs after setGpsLocation above, so the map centres on the location just
					// set; with no location the map stays where it is.
					centerOnDeviceLocation();
				}
			});
			// Asks for every part the map shows, so a freshly bound screen catches up on state it
			// missed while unbound.
			update(IServiceCallback.OVERLAY_ITEMS_CHANGED | IServiceCallback.MESSAGES_CHANGED
					| IServiceCallback.BLIND_STATUS_CHANGED | IServiceCallback.GAME_CHANGED);
		}

		@Override
		public void locationUpdated(final SyGoLocation currentLocation) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mapView.setGpsLocation(currentLocation);
					mapView.invalidate();
				}
			});
		}

		@Override
		public void centerMap(final SyGoLocation zoomLocation) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mapView.getController().setCenter(zoomLocation.getGeoPoint());
				}
			});
		}

		@Override
		public void centerOnDeviceLocation() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mapView.getGpsLocation() != null) {
						mapView.getController().setCenter(mapView.getGpsLocation().getGeoPoint());
					}
				}
			});
		}

		@Override
		public void update(final int mask) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The service can be gone by the time the runnable runs, after unbinding or
					// disconnection; the views are then left as they are.
					if (getService() != null) {
						updateViews(mask);
					}
				}
			});
		}

		@Override
		public void gameStateChanged(MrXService.ServiceState newState) {
			// Only a stopped service closes the map; any other state leaves it open.
			if (newState instanceof MrXService.Stopped) {
				finish();
			}
		}
	};

	/**
	 * @return the map that is up, or null
	 */
	public static GameActivity getInstance() {
		return instance;
	}

	public static boolean isActive() {
		return instance != null && !instance.isFinishing();
	}

	/**
	 * Finishes the screens the map opened: team, inventory and web views.
	 */
	public static void closeSubActivities() {
		// Read once into a local, so a concurrent onDestroy that clears instance cannot null it
		// between the check and the use.
		final GameActivity map = instance;
		if (map != null) {
			map.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// finishActivity only closes screens this activity started for result with
					// that code; web views are reached through the CLOSE_INTENT broadcast instead.
					map.finishActivity(601);
					map.finishActivity(REQUEST_TEAM);
					map.sendBroadcast(new Intent(WebActivity.CLOSE_INTENT));
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game);
		instance = this;
		// The handler only stores the context. Binding waits until the end of onCreate, after
		// every view is found, because the callbacks use mapView as soon as the service connects.
		serviceHandler = ServiceHandlerFactory.createNewInstance(this, callback);

		mapView = (AgentXMapView) findViewById(R.id.game_map);
		compass = (CompassView) findViewById(R.id.game_compass);
		copyrightText = (TextView) findViewById(R.id.game_copyright);
		pickLocationConfirm = (Button) findViewById(R.id.game_pick_location_confirm);

		ServerSettings settings = PersistedData.getInstance().getServerSettings();
		setMapSource(settings.getMapServer(), settings.getTileSize(), settings.getMapSourceId());
		setMapSourceCopyright(settings.getMapServerCopyright());
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(START_ZOOM_LEVEL);

		itemOverlay = new ItemAndVectorOverlay(mapView, getResources().getDisplayMetrics()) {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e, MapView map) {
				// The first item tapped that has a website opens it.
				for (OverlayItemEntity item : findCloseOverlayItems(e.getX(), e.getY())) {
					if (item.getWebsite() != null) {
						openWebActivity(item.getWebsite());
						return true;
					}
				}
				return false;
			}
		};
		mapView.getOverlays().add(itemOverlay);

		if (Constants.ROTATE_ON_COMPASS_CLICK) {
			compass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap toggles between following the compass and the fixed orientation.
					compass.setOrientation(mapView, !compass.isAutoRotate());
				}
			});
		}

		findViewById(R.id.game_team_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameActivity.this, TeamActivity.class);
				// The service's players are copied into an array extra when the button is pressed,
				// so the team screen sees no later changes to the list.
				intent.putExtra("player.list.extra.key", getService().getPlayers().values().toArray(new PlayerEntity[0]));
				ActivityStarter.startActivityForResult(GameActivity.this, intent, REQUEST_TEAM);
			}
		});

		pickLocationConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is placed where the map centre is, under the BitmapOverlay marker. It
				// is then run through MrXActivity's version directly, because this class's
				// override would open the picker again.
				IGeoPoint center = mapView.getMapCenter();
				pickLocationItem.setLocation(new SyGoLocation(center.getLatitude(), center.getLongitude()));
				mapView.getOverlays().remove(pickLocationOverlay);
				pickLocationConfirm.setVisibility(View.GONE);
				GameActivity.super.executeInventoryItem(pickLocationItem);
				mapView.invalidate();
			}
		});

		serviceHandler.bindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending ticks are removed before unbinding; otherwise the ticker would keep posting
		// itself and drawing on a destroyed screen.
		blindHandler.removeCallbacks(blindTicker);
		serviceHandler.unbindService();
		// onDestroy only clears instance while it still points at this screen, so a newer map that
		// has already replaced it stays registered.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Leaving the map with Back ends the app: result 2 finishes the init screen (request 204).
	 */
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, because a result set
		// after finishing would not reach the caller.
		setTestableResult(2);
		super.onBackPressed();
	}

	@Override
	protected IMrXService getService() {
		// Null until the service connects, and null again after unbinding or disconnection.
		return serviceHandler.getService();
	}

	/**
	 * An item that needs a location is shown at the map centre first and used there on confirm.
	 */
	@Override
	protected void executeInventoryItem(final ShopItemEntity shopItem) {
		if (shopItem.isPickLocation()) {
			// Removing the earlier pick overlay first makes a second pick replace the first
			// instead of stacking; on the first pick there is nothing to remove.
			mapView.getOverlays().remove(pickLocationOverlay);
			pickLocationItem = shopItem;
			pickLocationOverlay = new BitmapOverlay(mapView, shopItem.getBitmap(this));
			mapView.getOverlays().add(pickLocationOverlay);
			pickLocationConfirm.setVisibility(View.VISIBLE);
			mapView.invalidate();
		} else {
			super.executeInventoryItem(shopItem);
		}
	}

	/**
	 * Sets the map's tile source; may be called from any thread.
	 */
	public void setMapSource(final String url, final int tileSize, final String mapSourceId) {
		SyGoLog.i(TAG, "Map source " + mapSourceId + ": " + url);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapView.setTileSource(MrXRendererFactory.createRenderer(mapSourceId, url, MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL,
						tileSize));
			}
		});
	}

	public void setMapSourceCopyright(final String copyright) {
		// Unlike setMapSource, this sets the text directly, so it must be called on the UI thread.
		copyrightText.setText(copyright);
	}

	/**
	 * Drops the tiles the map holds in memory; may be called from any thread.
	 */
	public void clearMapCache() {
		mapView.getTileProvider().clearTileCache();
		// postInvalidate rather than invalidate is what lets this run off the UI thread.
		mapView.postInvalidate();
	}

	private void updateViews(final int mask) {
		// A null orientation leaves the map's orientation as it is.
		if ((mask & IServiceCallback.GAME_CHANGED) != 0 && getService().getMapOrientation() != null) {
			mapView.forceMapOrientation(getService().getMapOrientation());
		}
		if ((mask & IServiceCallback.OVERLAY_ITEMS_CHANGED) != 0) {
			// The overlay is rebuilt from the service's current items, so items the service
			// dropped disappear too.
			itemOverlay.clear();
			for (OverlayItemEntity item : getService().getOverlayItems().values()) {
				itemOverlay.add(item);
			}
			mapView.invalidate();
		}
		if ((mask & IServiceCallback.MESSAGES_CHANGED) != 0) {
			for (MrXMessage message : getService().getMessages()) {
				// A message stays in shownMessages until its dialog is answered, so repeated
				// MESSAGES_CHANGED updates do not open a second dialog for it.
				if (!shownMessages.contains(message)) {
					shownMessages.add(message);
					showMessage(message);
				}
			}
		}
		if ((mask & IServiceCallback.BLIND_STATUS_CHANGED) != 0) {
			// Removing pending ticks first keeps a single ticker chain running for the new blind.
			blindHandler.removeCallbacks(blindTicker);
			blind = getService().getBlind();
			if (blind != null) {
				// The first tick runs at once and reschedules itself only if the blind has an end
				// time.
				blindTicker.run();
			} else {
				deactivateWaitFrame();
			}
		}
	}

	/**
	 * Shows the message with up to three buttons (OK if it has none) and sends the chosen
	 * button's index back.
	 */
	private void showMessage(final MrXMessage message) {
		// A null or empty caption list falls back to a single OK button.
		List<String> captions = message.getButtonCaption() != null && !message.getButtonCaption().isEmpty() ? message
				.getButtonCaption() : Collections.singletonList(getString(R.string.Ok));
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				shownMessages.remove(message);
				// BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) and BUTTON_NEUTRAL (-3) are the
				// buttons 0, 1 and 2.
				getService().answerMessage(message, -1 - which);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(message.getTitle()).setMessage(message.getText())
				.setCancelable(false).setPositiveButton(captions.get(0), answer);
		// Captions past the third get no button and are not shown.
		if (captions.size() > 1) {
			builder.setNegativeButton(captions.get(1), answer);
		}
		if (captions.size() > 2) {
			builder.setNeutralButton(captions.get(2), answer);
		}
		builder.show();
	}
}
