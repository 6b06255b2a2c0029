/*
 * Keeps one device's side of the game as an Android service. It observes the shared
 * ServerCommunicator and turns each incoming action into a state change, an entry in its shop,
 * player, overlay or message collections, or a direct callback. The first connection sends a hello
 * or enters Login, and the hello's user-info answer moves PreInit on. Returning screens call
 * retunedFromActivity to advance CompleteUserData and GameSetup, and game info enters InGame,
 * after which each GPS fix is reported to the server. Screens learn of changes through
 * changeState's events and update's masks.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ActionParserObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.service.actionobservers.ChangeUserActionObserver;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.actions.BlindAction;
import edu.soldedor.cs.amoga.mrx.android.model.actions.GoodbyeAction;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.GameSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.MrXMessage;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.CircleOverlayEntity;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.PathOverlayEntity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.InitApplicationActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game service: it owns the game state on this device, exchanges actions with the game
 * server through the process-wide {@link ServerCommunicator} and tells the bound screens through
 * their {@link IServiceCallback}s what changed and what to show next. Actions arrive on socket
 * threads, so the flow methods are synchronized and the collections are thread-safe.
 */
public class MrXService extends Service implements IMrXService, ProtocolConstants {

	private static final String TAG = "MrX " + MrXService.class.getSimpleName();

	/**
	 * True from onCreate until the service is stopped or destroyed.
	 */
	public static boolean serviceStarted = false;

	/**
	 * The same binder is returned for every bind, so every screen reaches this one instance.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * Copy-on-write lets the broadcast loops run while screens register or unregister from other
	 * threads.
	 */
	private final List<IServiceCallback> callbacks = new CopyOnWriteArrayList<IServiceCallback>();

	/**
	 * Volatile because getState reads it without the lock that the flow methods hold while
	 * replacing it.
	 */
	private volatile ServiceState currentState = new PreInit();

	/**
	 * Stays null when ServerCommunicator.getInstance fails in onCreate; shutdown and onDestroy
	 * check for that.
	 */
	private ServerCommunicator communicator;

	/**
	 * Registered in onCreate and removed in onDestroy, together with changeUserObserver.
	 */
	private final ActionParserObserver parserObserver = new ServiceParserObserver();

	private final ActionParserObserver changeUserObserver = new ChangeUserActionObserver();

	/**
	 * Separates the first connection (hello or Login) from later reconnections, and keeps a
	 * disconnect before any connection from being reported.
	 */
	private boolean connectedOnce = false;

	/**
	 * The last status handled; because it starts as DISCONNECTED, an initial DISCONNECTED report
	 * is dropped as a repeat.
	 */
	private int connectionStatus = ServerCommunicator.DISCONNECTED;

	/**
	 * Set while a hello is unanswered: only its answer decides the step after PreInit, not the
	 * answer to changed user data that arrives while a game is being started.
	 */
	private boolean awaitingLogin = false;

	private LocationManager locationManager;

	/**
	 * Null until the first GPS fix; later fixes replace it.
	 */
	private volatile SyGoLocation currentLocation;

	/**
	 * Keyed by the action identifier of each standard item.
	 */
	private final Map<String, ShopItemEntity> shopItems = new ConcurrentHashMap<String, ShopItemEntity>();

	/**
	 * Guarded by its own monitor, not the service lock; ids pile up, repeats included, until
	 * getChangedShopItems drains them.
	 */
	private final List<String> changedShopItems = new ArrayList<String>();

	private final Map<String, PlayerEntity> players = new ConcurrentHashMap<String, PlayerEntity>();

	/**
	 * The entity class is fixed by the overlay type when the id is first seen.
	 */
	private final Map<String, OverlayItemEntity> overlayItems = new ConcurrentHashMap<String, OverlayItemEntity>();

	/**
	 * Kept in arrival order; entries leave only through answerMessage or logoutPlayer.
	 */
	private final List<MrXMessage> messages = new CopyOnWriteArrayList<MrXMessage>();

	/**
	 * At most one blind is kept; each new one replaces the last.
	 */
	private volatile BlindAction blind;

	/**
	 * Keeps the last orientation received; game info without one leaves it unchanged.
	 */
	private volatile Integer mapOrientation;

	/**
	 * Base of the service's steps. Each step has a status text and may name the screen the init
	 * screen shows for it (an InitApplicationActivity.EVENT_SHOW_* constant, or -1).
	 */
	public static class ServiceState extends AbstractState {
		private final int statusId;
		/**
		 * A negative value means the step has no screen, so the send paths skip it.
		 */
		private final int showEvent;

		ServiceState(int statusId, int showEvent) {
			this.statusId = statusId;
			this.showEvent = showEvent;
		}
	}

	/**
	 * Waiting for the game server: connecting, logging in or starting a game.
	 */
	public static class PreInit extends ServiceState {
		public PreInit() {
			// No screen while waiting, so a screen that registers now gets no show event.
			super(R.string.service_status_waiting, -1);
		}
	}

	/**
	 * No usable login: the player chooses to log in or to register.
	 */
	public static class Login extends ServiceState {
		public Login() {
			super(R.string.service_status_login, InitApplicationActivity.EVENT_SHOW_LOGIN_DECISION);
		}
	}

	/**
	 * Logged in without a name: the player completes the own details.
	 */
	public static class CompleteUserData extends ServiceState {
		public CompleteUserData() {
			super(R.string.service_status_user_data, InitApplicationActivity.EVENT_SHOW_COMPLETE_USER_DATA);
		}
	}

	/**
	 * Logged in: the player sets up the game to start.
	 */
	public static class GameSetup extends ServiceState {
		public GameSetup() {
			super(R.string.service_status_game_setup, InitApplicationActivity.EVENT_SHOW_GAME_SETUP);
		}
	}

	/**
	 * Entered on the first game info action; its screen is the map.
	 */
	public static class InGame extends ServiceState {
		public InGame() {
			super(R.string.service_status_in_game, InitApplicationActivity.EVENT_SHOW_MAP);
		}
	}

	/**
	 * Entered by shutdown before the goodbye is queued.
	 */
	public static class ShuttingDown extends ServiceState {
		public ShuttingDown() {
			super(R.string.service_status_shutting_down, -1);
		}
	}

	/**
	 * The final state; shutdown enters it just before stopSelf.
	 */
	public static class Stopped extends ServiceState {
		public Stopped() {
			super(R.string.service_status_stopped, -1);
		}
	}

	/**
	 * Gives the screens of this process the service itself.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the service object itself, so screens call its methods directly.
		 */
		public MrXService getService() {
			return MrXService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SyGoLog.v(TAG, "onCreate");
		serviceStarted = true;
		try {
			// Both observers are added before the socket is initialized, so a later status change
			// is seen.
			communicator = ServerCommunicator.getInstance();
			communicator.addObserver(parserObserver);
			communicator.addObserver(changeUserObserver);
			// the socket may have connected before this service observed it
			if (communicator.initSioSocket().connected()) {
				connectionStatusChanged(ServerCommunicator.CONNECTED);
			}
		} catch (ServerConnectionFailedException e) {
			SyGoLog.e(TAG, "No communicator", e);
		}

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// On failure this only logs: the service runs without fixes and currentLocation stays
			// null.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Constants.SERVICE_LOCATION_UPDATE_RATE,
					Constants.SERVICE_LOCATION_MIN_METERS_MOVED, locationListener);
		} catch (IllegalArgumentException e) {
			SyGoLog.w(TAG, "No GPS provider: " + e.getMessage());
		} catch (SecurityException e) {
			SyGoLog.w(TAG, "No location permission: " + e.getMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		SyGoLog.v(TAG, "onDestroy");
		serviceStarted = false;
		// Called even when the request in onCreate failed.
		locationManager.removeUpdates(locationListener);
		if (communicator != null) {
			communicator.removeObserver(parserObserver);
			communicator.removeObserver(changeUserObserver);
		}
		super.onDestroy();
	}

	/**
	 * A newly registered callback is told the screen of the current step, so that an event fired
	 * before a screen was bound is not lost.
	 */
	@Override
	public synchronized void registerCallback(IServiceCallback callback) {
		// The contains check keeps each callback once, so events are not doubled for it.
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
		// Sent to this callback alone, and also when it was already registered. Example: in Login
		// it receives EVENT_SHOW_LOGIN_DECISION at once.
		if (currentState.showEvent >= 0) {
			callback.sendEvent(currentState.showEvent);
		}
	}

	@Override
	public void unregisterCallback(IServiceCallback callback) {
		callbacks.remove(callback);
	}

	@Override
	public synchronized void shutdown() {
		SyGoLog.i(TAG, "Shutting down");
		// Order: announce ShuttingDown, queue the goodbye, tell the screens, announce Stopped,
		// stop.
		changeState(new ShuttingDown());
		if (communicator != null) {
			communicator.enqueueAction(new GoodbyeAction(false));
		}
		for (IServiceCallback callback : callbacks) {
			// Called straight after the goodbye is queued, not after any answer from the server.
			callback.onServiceShutdownComplete();
		}
		changeState(new Stopped());
		serviceStarted = false;
		stopSelf();
	}

	@Override
	public ServiceState getState() {
		return currentState;
	}

	@Override
	public synchronized void reconnectToService() {
		// Unlike registerCallback, this repeats the step's screen to every registered callback;
		// PreInit, ShuttingDown and Stopped send nothing.
		if (currentState.showEvent >= 0) {
			sendEvent(currentState.showEvent);
		}
	}

	@Override
	public synchronized void retunedFromActivity() {
		SyGoLog.v(TAG, "Returned from activity in " + currentState.getClass().getSimpleName());
		if (currentState instanceof Login) {
			if (PersistedData.getInstance().isPlayerPersisted()) {
				changeState(new PreInit());
				sendHello();
			} else {
				sendEvent(InitApplicationActivity.EVENT_SHOW_LOGIN_DECISION);
			}
		} else if (currentState instanceof CompleteUserData) {
			// the server's answer to the changed data is only stored, so a later return from the
			// setup screen cannot be mistaken for this one
			if (isEmpty(PersistedData.getInstance().getOwnConfiguration().getName())) {
				sendEvent(InitApplicationActivity.EVENT_SHOW_COMPLETE_USER_DATA);
			} else {
				changeState(new GameSetup());
			}
		} else if (currentState instanceof GameSetup) {
			changeState(new PreInit());
			sendStartGame();
		}
	}

	@Override
	public synchronized void logoutPlayer() {
		SyGoLog.i(TAG, "Logging out");
		// Clears the stored login first, so a later return to Login finds no player and shows the
		// decision again.
		PersistedData.getInstance().removeLoginData();
		// the logged-out player's messages are not shown to a later login
		messages.clear();
		changeState(new Login());
	}

	@Override
	public void submitChangedUserData(PlayerConfiguration me) {
		Action action = new Action(ACTION_USER_INFO);
		action.getParameters().put(ACTION_USER_INFO_PARAM_NAME, me.getName());
		action.getParameters().put(ACTION_USER_INFO_PARAM_PHONE, me.getPhone());
		action.getParameters().put(ACTION_USER_INFO_PARAM_EMAIL, me.getEmail());
		action.getParameters().put(ACTION_USER_INFO_PARAM_LANG, me.getLanguage());
		communicator.enqueueAction(action);
	}

	@Override
	public String getStatusMessage() {
		// Resolves the status text of the current step through the app resources.
		return getString(currentState.statusId);
	}

	@Override
	public Map<String, ShopItemEntity> getShopItems() {
		return shopItems;
	}

	@Override
	public List<String> getChangedShopItems() {
		// Copying and clearing under the same lock as the add in actionReceived means an id
		// arriving meanwhile lands in this call or the next one, and is never lost.
		synchronized (changedShopItems) {
			List<String> changed = new ArrayList<String>(changedShopItems);
			changedShopItems.clear();
			return changed;
		}
	}

	@Override
	public void buyShopItem(String id) {
		// The id must be a key of shopItems; the action queued is the one held by that item.
		communicator.enqueueAction(shopItems.get(id).getUseAction());
	}

	@Override
	public Map<String, PlayerEntity> getPlayers() {
		return players;
	}

	@Override
	public Map<String, OverlayItemEntity> getOverlayItems() {
		return overlayItems;
	}

	@Override
	public SyGoLocation getCurrentLocation() {
		return currentLocation;
	}

	@Override
	public List<MrXMessage> getMessages() {
		return messages;
	}

	@Override
	public void answerMessage(MrXMessage message, int buttonIndex) {
		// Sent with the message id as identifier and the button index as decimal text, e.g. "2".
		Action action = new Action(ACTION_MESSAGE);
		action.setIdentifier(message.getId());
		action.getParameters().put(ACTION_MESSAGE_PARAM_BUTTON_INDEX, Integer.toString(buttonIndex));
		communicator.enqueueAction(action);
		// Removed locally right after queueing, without waiting for the server, and screens are
		// then told the list changed.
		messages.remove(message);
		update(IServiceCallback.MESSAGES_CHANGED);
	}

	@Override
	public BlindAction getBlind() {
		return blind;
	}

	@Override
	public Integer getMapOrientation() {
		return mapOrientation;
	}

	/**
	 * Makes the state the current one and announces it: the new state, the status text and the
	 * screen of the step.
	 */
	private void changeState(ServiceState state) {
		SyGoLog.i(TAG, "State changed to " + state.getClass().getSimpleName());
		currentState.exit();
		currentState = state;
		currentState.onEnter();
		for (IServiceCallback callback : callbacks) {
			callback.gameStateChanged(state);
			callback.sendEvent(InitApplicationActivity.EVENT_UPDATE_STATUS);
			if (state.showEvent >= 0) {
				callback.sendEvent(state.showEvent);
			}
		}
	}

	private void sendEvent(int event) {
		for (IServiceCallback callback : callbacks) {
			callback.sendEvent(event);
		}
	}

	private void update(int mask) {
		for (IServiceCallback callback : callbacks) {
			callback.update(mask);
		}
	}

	private static boolean isEmpty(String value) {
		// True for null and for "", so a missing name and an empty name count the same.
		return value == null || value.length() == 0;
	}

	/**
	 * Logs the stored player in.
	 */
	private void sendHello() {
		PlayerConfiguration me = PersistedData.getInstance().getOwnConfiguration();
		Action hello = new Action(ACTION_HELLO);
		// The e-mail is sent as the user name.
		hello.getParameters().put(ACTION_HELLO_PARAM_USERNAME, me.getEmail());
		hello.getParameters().put(ACTION_HELLO_PARAM_PW_HASH, me.getPasswordHash());
		hello.getParameters().put(ACTION_HELLO_PARAM_LANG, Utils.getLanguage());
		hello.getParameters().put(ACTION_HELLO_PARAM_OS_VERSION, Build.VERSION.RELEASE);
		hello.getParameters().put(ACTION_HELLO_PARAM_VERSION, MrXApplication.getPublicVersion());
		// The time of the last map cache clear goes as the decimal text of a long.
		hello.getParameters().put(ACTION_HELLO_PARAM_MAP_CACH_CLEAR,
				Long.toString(PersistedData.getInstance().getLastMapCacheClear()));
		// Set before queueing, so the flag is in place by the time the answer is handled.
		awaitingLogin = true;
		communicator.enqueueAction(hello);
	}

	/**
	 * Starts a game with the stored settings; the own player is listed first, then the stored
	 * players.
	 */
	private void sendStartGame() {
		GameSettings settings = PersistedData.getInstance().getGameSettings();
		List<PlayerConfiguration> list = new ArrayList<PlayerConfiguration>();
		list.add(PersistedData.getInstance().getOwnConfiguration());
		list.addAll(PersistedData.getInstance().getPlayerList());

		Action start = new Action(ACTION_START_GAME);
		Map<String, String> p = start.getParameters();
		p.put(ACTION_START_GAME_PARAM_PLAYER_NUMBER, Integer.toString(list.size()));
		p.put(ACTION_START_GAME_PARAM_GAME_DURATION, Integer.toString(settings.getGameDuration()));
		p.put(ACTION_START_GAME_PARAM_RADIUS, Integer.toString(settings.getGameRadius()));
		p.put(ACTION_START_GAME_PARAM_REVELATION_INTERVAL, Integer.toString(settings.getShowUpInterval()));
		// Without a stored center the latitude and longitude keys are left out altogether.
		if (settings.getGameCenter() != null) {
			p.put(ACTION_START_GAME_PARAM_LAT, Double.toString(settings.getGameCenter().getLatitude()));
			p.put(ACTION_START_GAME_PARAM_LNG, Double.toString(settings.getGameCenter().getLongitude()));
		}
		for (int k = 0; k < list.size(); k++) {
			PlayerConfiguration player = list.get(k);
			// a player without e-mail is known to the server by the challenge
			p.put(ACTION_START_GAME_PARAM_MAIL_ADDRESS + k, player.getEmail() != null ? player.getEmail() : player.getChallenge());
			p.put(ACTION_START_GAME_PARAM_COLOR + k, Integer.toString(player.getColor()));
			// The Mr. X flag goes as "1" or "0".
			p.put(ACTION_START_GAME_PARAM_IS_MRX + k, player.isMrX() ? "1" : "0");
		}
		communicator.enqueueAction(start);
	}

	/**
	 * Example: the first CONNECTED sends a hello, or enters Login when no player is stored. A
	 * later DISCONNECTED calls onServerConnectionLost. The next CONNECTED sends the hello again if
	 * a player is stored and calls onServerConnectionReEstablished. A disconnect changes no state.
	 */
	private synchronized void connectionStatusChanged(int status) {
		// onCreate's check and the socket's own event may both tell of the first connection
		if (status == connectionStatus) {
			return;
		}
		connectionStatus = status;
		if (status == ServerCommunicator.CONNECTED) {
			if (!connectedOnce) {
				connectedOnce = true;
				if (PersistedData.getInstance().isPlayerPersisted()) {
					sendHello();
				} else {
					changeState(new Login());
				}
			} else {
				// the server knows this connection only after a new hello
				if (PersistedData.getInstance().isPlayerPersisted()) {
					sendHello();
				}
				for (IServiceCallback callback : callbacks) {
					callback.onServerConnectionReEstablished();
				}
			}
		} else if (status == ServerCommunicator.DISCONNECTED && connectedOnce) {
			for (IServiceCallback callback : callbacks) {
				callback.onServerConnectionLost();
			}
		}
	}

	/**
	 * Branches are exclusive and the first match wins; the first test is on the identifier, not
	 * the type, and any action whose type starts with "!l:" logs the player out. Types not listed
	 * are ignored.
	 */
	private synchronized void actionReceived(Action a) {
		String type = a.getType();
		String id = a.getIdentifier();
		Map<String, String> p = a.getParameters();

		if (ACTION_MESSAGE.equals(id) && type != null && type.startsWith("!l:")) {
			logoutPlayer();
		} else if (ACTION_USER_INFO.equals(type)) {
			userInfoReceived(a);
		} else if (ACTION_GAME_INFO.equals(type)) {
			// Only the first game info changes state, so later ones do not announce the map again.
			if (!(currentState instanceof InGame)) {
				changeState(new InGame());
			}
			if (p.get(ACTION_GAME_PARAM_MAP_ORIENTATION) != null) {
				// The value is parsed as a decimal integer.
				mapOrientation = Integer.valueOf(p.get(ACTION_GAME_PARAM_MAP_ORIENTATION));
			}
			update(IServiceCallback.GAME_CHANGED);
		} else if (ACTION_STANDARD_ITEM.equals(type)) {
			if (ACTION_STANDARD_ITEM_PARAM_ACTION_REMOVE.equals(p.get(ACTION_STANDARD_ITEM_PARAM_ACTION))) {
				shopItems.remove(id);
			} else if (shopItems.containsKey(id)) {
				shopItems.get(id).update(a);
			} else {
				shopItems.put(id, new ShopItemEntity(a));
			}
			synchronized (changedShopItems) {
				// A removed id is recorded too, so the screens also learn of the removal.
				changedShopItems.add(id);
			}
			update(IServiceCallback.SHOP_ITEMS_CHANGED);
		} else if (ACTION_OVERLAY.equals(type)) {
			if (ACTION_OVERLAY_PARAM_ACTION_REMOVE.equals(p.get(ACTION_OVERLAY_PARAM_ACTION))) {
				overlayItems.remove(id);
			} else if (overlayItems.containsKey(id)) {
				// An existing overlay is updated in place; its class is never changed by a later
				// type.
				overlayItems.get(id).update(a);
			} else if (ACTION_OVERLAY_PARAM_TYPE_CIRCLE.equals(p.get(ACTION_OVERLAY_PARAM_TYPE))) {
				overlayItems.put(id, new CircleOverlayEntity(a));
			} else if (ACTION_OVERLAY_PARAM_TYPE_LINE.equals(p.get(ACTION_OVERLAY_PARAM_TYPE))) {
				overlayItems.put(id, new PathOverlayEntity(a));
			} else {
				overlayItems.put(id, new OverlayItemEntity(a));
			}
			update(IServiceCallback.OVERLAY_ITEMS_CHANGED);
		} else if (ACTION_MESSAGE.equals(type)) {
			messages.add(new MrXMessage(a));
			update(IServiceCallback.MESSAGES_CHANGED);
		} else if (ACTION_BLIND.equals(type)) {
			if (ACTION_COMMAND_PARAM_ACTION_REMOVE.equals(p.get(ACTION_COMMAND_PARAM_ACTION))) {
				// A removal naming another blind leaves the current one in place.
				if (blind != null && id != null && id.equals(blind.getIdentifier())) {
					blind = null;
				}
			} else {
				// Built with the server time at receipt.
				BlindAction newBlind = new BlindAction(a, Utils.getServerTime(), 0);
				newBlind.setIdentifier(id);
				blind = newBlind;
			}
			update(IServiceCallback.BLIND_STATUS_CHANGED);
		} else if (ACTION_INIT.equals(type)) {
			if (p.get(ACTION_INIT_PARAM_TIME_DELTA) != null) {
				// The delta is parsed as a long and handed to Utils for later getServerTime calls.
				Utils.setServerTimeDelta(Long.parseLong(p.get(ACTION_INIT_PARAM_TIME_DELTA)));
			}
		} else if (ACTION_CENTER_MAP.equals(type)) {
			for (IServiceCallback callback : callbacks) {
				// "1" centers on the device's own location; otherwise the game center latitude and
				// longitude in the parameters are parsed and used.
				if ("1".equals(p.get(CENTER_MAP_PARAM_AUTO_LOCATION))) {
					callback.centerOnDeviceLocation();
				} else {
					callback.centerMap(new SyGoLocation(Double.parseDouble(p.get(ACTION_GAME_PARAM_GAME_CENTER_LAT)),
							Double.parseDouble(p.get(ACTION_GAME_PARAM_GAME_CENTER_LNG))));
				}
			}
		} else if (FULL_SCREEN_AD.equals(type)) {
			for (IServiceCallback callback : callbacks) {
				callback.showFullscreenAd();
			}
		}
	}

	/**
	 * A player's info. The own one ("y" = 1) is stored; while the service waits for the login
	 * answer it also decides the next step.
	 */
	private void userInfoReceived(Action a) {
		String id = a.getIdentifier();
		if (players.containsKey(id)) {
			players.get(id).update(a);
		} else {
			players.put(id, new PlayerEntity(a));
		}
		if ("1".equals(a.getParameters().get(ACTION_USER_INFO_PARAM_IS_ME))) {
			// Only the name and phone of the answer are stored; the other two arguments are null.
			PersistedData.getInstance().update(new PlayerConfiguration(a.getParameters().get(ACTION_USER_INFO_PARAM_NAME),
					null, a.getParameters().get(ACTION_USER_INFO_PARAM_PHONE), null));
			boolean loginAnswer = awaitingLogin;
			awaitingLogin = false;
			if (currentState instanceof PreInit && loginAnswer) {
				// an answer naming no one is a new account: its nickname step starts from the stored name
				boolean noName = isEmpty(a.getParameters().get(ACTION_USER_INFO_PARAM_NAME));
				changeState(noName ? new CompleteUserData() : new GameSetup());
			}
		}
		// Sent for every user info, the own one or another player's.
		update(IServiceCallback.PLAYERS_CHANGED);
	}

	/**
	 * Every fix is stored and sent to the screens, but it reaches the server only in InGame.
	 */
	private void locationChanged(Location location) {
		SyGoLocation loc = new SyGoLocation(location);
		currentLocation = loc;
		for (IServiceCallback callback : callbacks) {
			callback.locationUpdated(loc);
		}
		if (currentState instanceof InGame) {
			Action action = new Action(ACTION_USER_INFO);
			action.getParameters().put(ACTION_USER_INFO_PARAM_LAT, Double.toString(loc.getLatitude()));
			action.getParameters().put(ACTION_USER_INFO_PARAM_LNG, Double.toString(loc.getLongitude()));
			// Accuracy goes as an integer, fix time as the decimal text of a long.
			action.getParameters().put(ACTION_USER_INFO_PARAM_ACCURACY, Integer.toString(loc.getAccuracy()));
			action.getParameters().put(ACTION_USER_INFO_PARAM_FIX_TIME, Long.toString(loc.getFixTime()));
			communicator.enqueueAction(action);
		}
	}

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			locationChanged(location);
		}

		// Provider status and enable/disable events are ignored; only fixes are used.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Hands the actions and the connection changes of the communicator to the service.
	 */
	private class ServiceParserObserver implements ActionParserObserver {
		@Override
		public void parsedAction(Action a) {
			actionReceived(a);
		}

		@Override
		public void actionProcessingStarted() {
		}

		/**
		 * Screens are told once the communicator reports that it has finished processing.
		 */
		@Override
		public void actionProcessingDone() {
			for (IServiceCallback callback : callbacks) {
				callback.onActionsParsed();
			}
		}

		@Override
		public void onConnectionStatusChanged(int newValue) {
			// Goes through the synchronized handler, which also drops repeated statuses.
			connectionStatusChanged(newValue);
		}
	}
}
