/*
 * Saves and restores the app's user-level state (own profile, last login e-mail, the other
 * players, game settings, server endpoints, discovery radius, map-cache timestamp and help/EULA
 * flags) in the private SharedPreferences file "user_preferences". A second file,
 * "preferences_version", holds one version marker, and the constructor wipes "user_preferences"
 * whenever that marker differs from the bundled resource. Reads fall back to string resources when
 * a key is absent; default server endpoints are built from either the production URL or
 * local_server_url, depending on whether an asset named "testing_active" exists. The single shared
 * instance serialises most public methods on itself, and every write commits synchronously.
 */
package edu.soldedor.cs.amoga.mrx.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.GameSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class PersistedData {
	/**
	 * Log tag passed to SyGoLog for the version-wipe and corrupted-data messages.
	 */
	private static final String mName = "MrX " + PersistedData.class.getSimpleName();

	/**
	 * Built eagerly during class initialisation from MrXApplication.getInstance(), so the
	 * application object must already exist the first time this class is touched; the constructor
	 * then runs the version check once.
	 */
	private static PersistedData instance = new PersistedData(MrXApplication.getInstance());

	/**
	 * Prefix of the per-activity help keys; the full key appends the activity's class name, and
	 * resetHelp finds these keys by this prefix.
	 */
	private static final String help_showed_prefix = "help_showed_";
	private static final String CLIENT_VERSION = "org.cs3.csi.sy2go.CLIENT_VERSION";
	private static final String LAST_USER_EMAIL = "org.cs3.csi.sy2go.android.initApplication.last_user_email";
	private static final String MY_COLOR = "org.cs3.csi.sy2go.android.initApplication.my_color";
	private static final String MY_PHONE_NR = "org.cs3.csi.sy2go.android.initApplication.my_phone";
	private static final String MY_NAME = "org.cs3.csi.sy2go.android.initApplication.my_name";
	private static final String MY_PASSWORD_HASH = "org.cs3.csi.sy2go.android.initApplication.password.hash";
	private static final String MY_EMAIL = "org.cs3.csi.sy2go.android.initApplication.email";
	private static final String SERVERS_COMMUNICATION = "org.cs3.csi.sy2go.android.initApplication.SERVERS_COMMUNICATION";
	private static final String SERVERS_SIO_COMMUNICATION = "org.cs3.csi.sy2go.android.initApplication.SERVERS_SIO_COMMUNICATION";
	private static final String MAP_SOURCE_ID = "org.cs3.csi.sy2go.android.initApplication.MAP_SOURCE_ID";

	private static final String SERVERS_MAP_CACHE_CLEAR = "org.cs3.csi.sy2go.android.initApplication.SERVERS_MAP_CACHE_CLEAR";
	private static final String SERVERS_TILE_SIZE = "org.cs3.csi.sy2go.android.initApplication.SERVERS_TILE_SIZE";
	private static final String SERVERS_MAP = "org.cs3.csi.sy2go.android.initApplication.SERVERS_MAP";
	private static final String SERVERS_MAP_COPYRIGHT = "org.cs3.csi.sy2go.android.initApplication.SERVERS_MAP_COPYRIGHT";
	private static final String SERVERS_HELP = "org.cs3.csi.sy2go.android.initApplication.SERVERS_HELP";
	private static final String SERVERS_RESOURCES = "org.cs3.csi.sy2go.android.initApplication.SERVERS_RESOURCES";

	private static final String NUM_PLAYERS = "org.cs3.csi.sy2go.android.initApplication.NUM_PLAYERS";
	private static final String PLAYER_NAME = "org.cs3.csi.sy2go.android.initApplication.PLAYER_NAME";
	private static final String PLAYER_EMAIL = "org.cs3.csi.sy2go.android.initApplication.PLAYER_EMAIL";
	private static final String PLAYER_CHALLENGE = "org.cs3.csi.sy2go.android.initApplication.PLAYER_CHALLENGE";
	private static final String PLAYER_COLOR = "org.cs3.csi.sy2go.android.initApplication.PLAYER_COLOR";
	private static final String PLAYER_IS_ME = "org.cs3.csi.sy2go.android.initApplication.PLAYER_IS_ME";
	private static final String PLAYER_IS_DISCOVERED = "org.cs3.csi.sy2go.android.initApplication.PLAYER_IS_DISCOVERED";
	
	private static final String SETTINGS_DURATION = "org.cs3.csi.sy2go.android.initApplication.SETTINGS_DURATION";
	private static final String SETTINGS_SHOW_UP_TIME = "org.cs3.csi.sy2go.android.initApplication.SETTINGS_SHOW_UP_TIME";
	private static final String SETTINGS_GAME_RADIUS = "org.cs3.csi.sy2go.android.initApplication.SETTINGS_GAME_RADIUS";
	private static final String SETTINGS_LAT = "org.cs3.csi.sy2go.android.initApplication.SETTINGS_LAT";
	private static final String SETTINGS_LONG = "org.cs3.csi.sy2go.android.initApplication.SETTINGS_LONG";
	private static final String SETTINGS_DISCOVER_RANGE = "org.cs3.csi.sy2go.android.initApplication.SETTINGS_DISCOVER_RANGE";
	
	private static final String HELP_SHOW_SPLASH = "org.cs3.csi.sy2go.android.initApplication.HELP_SHOW_SPLASH";
	private static final String SHOW_EULA = "org.cs3.csi.sy2go.android.MrXApplication.SHOW_EULA";

	private MrXApplication app;
	/**
	 * Cached answer to whether the "testing_active" asset exists; it only means something once
	 * checkedTestingState is true.
	 */
	private boolean testingActive;
	/**
	 * Set to true only when the asset is found, so until then the asset list is scanned again on
	 * every default-URL lookup.
	 */
	private boolean checkedTestingState;
	
	private PersistedData(MrXApplication instance) {
		this.testingActive = false;
		this.checkedTestingState = false;
		this.app = instance;
		SharedPreferences pref = app.getSharedPreferences("preferences_version", Context.MODE_PRIVATE);
		String currentVersion = pref.getString(CLIENT_VERSION, "");
		
		// Compares the stored marker with the bundled R.string.preferences_version; any
		// difference, including an absent marker, clears every key in "user_preferences" and then
		// writes the current marker. A later start with the same resource therefore keeps the
		// data.
		if (!currentVersion.equals(app.getString(R.string.preferences_version))) {
			SyGoLog.i(mName, "Clearing old data.");
			//There's a different version, so we clear our Preferences and save the current version
			this.getSharedPreferences().edit().clear().commit();
			app.getApplicationContext().getSharedPreferences("preferences_version", Context.MODE_PRIVATE).edit().putString(CLIENT_VERSION, app.getString(R.string.preferences_version)).commit();
		}
	}
	
	public static PersistedData getInstance() {
		return instance;
	}

	/**
	 * Replaces the object that getInstance returns for all later callers.
	 */
	public static void setInstance(PersistedData instance) {
		PersistedData.instance = instance;
	}

	public synchronized long getLastMapCacheClear() {
		// Returns -1 when no cache clear has ever been recorded.
		return getPreference(SERVERS_MAP_CACHE_CLEAR, -1l);
	}
	
	public synchronized void setLastMapCacheClear(long cacheClear) {
		persistPreference(SERVERS_MAP_CACHE_CLEAR, cacheClear);
	}
	
	/**
	 * Writes duration, radius and show-up interval unconditionally. The centre is written only
	 * when set, so a null centre leaves any previously stored coordinates in place. Latitude and
	 * longitude are narrowed to float, about seven significant digits, which keeps roughly five
	 * decimal places for a two-digit degree value.
	 */
	public synchronized void persist(GameSettings settings) {
		SharedPreferences.Editor editor = createEditor();
		editor.putInt(SETTINGS_DURATION, settings.getGameDuration());
		editor.putInt(SETTINGS_GAME_RADIUS, settings.getGameRadius());
		editor.putInt(SETTINGS_SHOW_UP_TIME, settings.getShowUpInterval());
		if(settings.getGameCenter() != null) {
			editor.putFloat(SETTINGS_LAT, (float)settings.getGameCenter().getLatitude());
			editor.putFloat(SETTINGS_LONG, (float)settings.getGameCenter().getLongitude());
		}
		editor.commit();
	}

	/**
	 * Stores the list as indexed keys plus a count. For three players, NUM_PLAYERS becomes 3 and
	 * keys PLAYER_NAME0 to PLAYER_NAME2 (and so on) are written in the collection's iteration
	 * order. Entries left over from a longer earlier list are not removed, but getPlayerList never
	 * reads past the count.
	 */
	public synchronized void persist(Collection<PlayerConfiguration> collection) {
		SharedPreferences.Editor editor = createEditor();
		
		int i = 0;
		editor.putInt(NUM_PLAYERS, collection.size());
		for (PlayerConfiguration playerConfiguration : collection) {
			editor.putString(PLAYER_NAME+i, playerConfiguration.getName());
			editor.putString(PLAYER_EMAIL+i, playerConfiguration.getEmail());
			editor.putString(PLAYER_CHALLENGE+i, playerConfiguration.getChallenge());
			editor.putInt(PLAYER_COLOR+i, playerConfiguration.getColor());
			editor.putBoolean(PLAYER_IS_ME+i, playerConfiguration.isMe());
			editor.putBoolean(PLAYER_IS_DISCOVERED+i, playerConfiguration.isDiscovered());
			
			i++;
		}
		editor.commit();
	}

	/**
	 * Merges the given profile into the stored one: only non-null strings and a colour other than
	 * -1 overwrite existing values, and a null argument writes and commits nothing.
	 */
	public synchronized void update(PlayerConfiguration playerConfiguration) {
		SharedPreferences.Editor editor = createEditor();

		if(playerConfiguration != null) {
			if(playerConfiguration.getName() != null)
				editor.putString(MY_NAME, playerConfiguration.getName());
			if(playerConfiguration.getPhone() != null)
				editor.putString(MY_PHONE_NR, playerConfiguration.getPhone());
			if(playerConfiguration.getEmail() != null)
				editor.putString(MY_EMAIL, playerConfiguration.getEmail());
			if(playerConfiguration.getPasswordHash() != null)
				editor.putString(MY_PASSWORD_HASH, playerConfiguration.getPasswordHash());
			if(playerConfiguration.getColor() != -1)
				editor.putInt(MY_COLOR, playerConfiguration.getColor());

			editor.commit();
		}
	}
	
	/**
	 * A ClassCastException means the key holds a non-string value; the whole preferences file is
	 * then cleared and null is returned.
	 */
	public synchronized String getLastUserEMail() {
		String email = null;
		try {
			email = getPreference(LAST_USER_EMAIL, (String)null);
		} catch (ClassCastException e) {
			removeCorruptedData();
		}
		return email;
	}
	
	/**
	 * Rebuilds the own profile from the MY_* keys; each missing string stays null and a missing
	 * colour stays -1.
	 */
	public synchronized PlayerConfiguration getOwnConfiguration() {
		String phoneNr = null, name = null, email = null, passwordHash = null;
		int color = -1;
		phoneNr = getPreference(MY_PHONE_NR, (String)null);
		name = getPreference(MY_NAME, (String)null);
		email = getPreference(MY_EMAIL, (String)null);
		passwordHash = getPreference(MY_PASSWORD_HASH, (String)null);
		color = getPreference(MY_COLOR, -1);
		
		PlayerConfiguration playerConfiguration = new PlayerConfiguration(name, email, phoneNr, passwordHash);
		playerConfiguration.setMe(true);
		playerConfiguration.setColor(color);
		// Colour 0 marks the Mr. X player, matching the rule in getPlayerList.
		playerConfiguration.setMrX((color == 0));
		// The language is not stored; it comes from the device's current default locale on every
		// call.
		playerConfiguration.setLanguage(Locale.getDefault().getLanguage());
		return playerConfiguration;
	}
	
	/**
	 * Checks only MY_EMAIL, so after removeLoginData this returns false even though name and
	 * colour may still be stored.
	 */
	public synchronized boolean isPlayerPersisted() {
		return isPreferenceExisting(MY_EMAIL);
	}
	
	/**
	 * Reads NUM_PLAYERS indexed entries and drops any flagged as "me", so the result holds only
	 * the other players. A missing count gives 0 and an empty list.
	 */
	public synchronized ArrayList<PlayerConfiguration> getPlayerList() {
		int plCount = getPreference(NUM_PLAYERS, 0);
		ArrayList<PlayerConfiguration> persistedPlayers = new ArrayList<PlayerConfiguration>();
		if(plCount>0) {
			for (int i = 0; i < plCount; i++) {
				String name = getPreference(PLAYER_NAME+i,(String)null);
				String email = getPreference(PLAYER_EMAIL+i,(String)null);
				String challenge = getPreference(PLAYER_CHALLENGE+i,(String)null);
				int color = getPreference(PLAYER_COLOR+i,-1);
				// A missing colour reads as -1, so such a player is never treated as Mr. X.
				boolean isMrX = (color == 0);
				boolean isMe = getPreference(PLAYER_IS_ME+i, false);
				boolean isDiscovered = getPreference(PLAYER_IS_DISCOVERED+i, false);
				if(!isMe) {
					PlayerConfiguration playerConfiguration = new PlayerConfiguration(name, email, color, isMrX, isDiscovered);
					// The stored challenge is attached only to players without an e-mail.
					if(email == null) {
						playerConfiguration.setChallenge(challenge);
					}
					persistedPlayers.add(playerConfiguration);
				}
			}
		}
		
		return persistedPlayers;
	}
	
	/**
	 * Each missing value falls back to a string resource parsed with Integer.parseInt, which
	 * throws NumberFormatException if the resource is not an integer literal.
	 */
	public synchronized GameSettings getGameSettings() {
		GameSettings settings = new GameSettings(
				getPreference(SETTINGS_DURATION, Integer.parseInt(app.getString(R.string.DefaultGameTime))), 
				getPreference(SETTINGS_SHOW_UP_TIME, Integer.parseInt(app.getString(R.string.DefaultMrXShowUp))), 
				getPreference(SETTINGS_GAME_RADIUS, Integer.parseInt(app.getString(R.string.DefaultGameRadius)))
		);
		
		// The centre is restored only when both coordinates exist; otherwise the settings keep
		// whatever centre GameSettings starts with.
		if(isPreferenceExisting(SETTINGS_LAT) && isPreferenceExisting(SETTINGS_LONG)) {
			SyGoLocation loc = new SyGoLocation(
					getPreference(SETTINGS_LAT, 0f), 
					getPreference(SETTINGS_LONG, 0f));
			settings.setGameCenter(loc);
		}
		return settings;
	}
	
	public synchronized void setLastUserEMail(String email) {
		if(email != null)
			persistPreference(LAST_USER_EMAIL, email);
	}
	
	/**
	 * Read-modify-write of the whole settings block; being synchronized, the read and the write
	 * cannot interleave with other synchronized calls on this instance.
	 */
	public synchronized void setGameDuration(int duration) {
		GameSettings settings = getGameSettings();
		settings.setGameDuration(duration);
		persist(settings);
	}
	
	public synchronized void setShowUpInterval(int duration) {
		GameSettings settings = getGameSettings();
		settings.setShowUpInterval(duration);
		persist(settings);
	}
	
	public synchronized void setGameRadius(int radius) {
		GameSettings settings = getGameSettings();
		settings.setGameRadius(radius);
		persist(settings);
	}
	
	/**
	 * Because persist skips a null centre, passing null here does not remove stored coordinates.
	 */
	public synchronized void setGameCenter(SyGoLocation syGoLocation) {
		GameSettings settings = getGameSettings();
		settings.setGameCenter(syGoLocation);
		persist(settings);
	}
	
	/**
	 * Clears own profile, game settings and player list in three separate commits, so a failure
	 * partway can leave some groups removed and others intact.
	 */
	public synchronized void removePersistedData() {
		removePlayerConfigurationNonSynchronized();
		removeGameSettingsNonSynchronized();
		removePlayerListNonSynchronized();
	}
	
	public synchronized void removePlayerConfiguration() {
		removePlayerConfigurationNonSynchronized();
	}

	public synchronized void removeLoginData() {
		removeLoginDataNonSynchronized();
	}

	/**
	 * Drops only the e-mail and password hash, leaving name, phone and colour stored.
	 */
	private void removeLoginDataNonSynchronized() {
		SharedPreferences.Editor editor = createEditor();
		editor.remove(MY_EMAIL);
		editor.remove(MY_PASSWORD_HASH);
		editor.commit();
	}

	private void removePlayerConfigurationNonSynchronized() {
		SharedPreferences.Editor editor = createEditor();
		editor.remove(MY_NAME);
		editor.remove(MY_EMAIL);
		editor.remove(MY_PASSWORD_HASH);
		editor.remove(MY_COLOR);
		editor.commit();
	}
	
	public synchronized void removeGameSettings() {
		removeGameSettingsNonSynchronized();
	}
	
	/**
	 * Also removes the discovery radius, so getDiscoveryRadius falls back to its resource default
	 * afterwards.
	 */
	private void removeGameSettingsNonSynchronized() {
		SharedPreferences.Editor editor = createEditor();
		editor.remove(SETTINGS_DURATION);
		editor.remove(SETTINGS_SHOW_UP_TIME);
		editor.remove(SETTINGS_LAT);
		editor.remove(SETTINGS_LONG);
		editor.remove(SETTINGS_GAME_RADIUS);
		editor.remove(SETTINGS_DISCOVER_RANGE);
		editor.commit();
	}
	
	public synchronized void removePlayerList() {
		removePlayerListNonSynchronized();
	}
	
	public synchronized int getDiscoveryRadius() {
		// Falls back to R.string.DefaultDiscoverDistance, which must parse as an integer.
		return getPreference(SETTINGS_DISCOVER_RANGE, Integer.valueOf(app.getString(R.string.DefaultDiscoverDistance)).intValue());
	}
	public synchronized void setDiscoveryRadius(int discoveryRadius) {
		persistPreference(SETTINGS_DISCOVER_RANGE, discoveryRadius);
	}
	
	/**
	 * Overwrites only the fields that are non-null; unset fields keep earlier stored values, and
	 * getServerSettings still fills any that were never stored from resources.
	 */
	public synchronized void persistServerSettings(ServerSettings settings) {
		SharedPreferences.Editor editor = createEditor();
		
		if (settings.getCommunicationServer() != null) {
			editor.putString(SERVERS_COMMUNICATION, settings.getCommunicationServer());
		}
		if (settings.getSioCommunicationServer() != null) {
			editor.putString(SERVERS_SIO_COMMUNICATION, settings.getSioCommunicationServer());
		}
		if (settings.getResourceServer() != null) {
			editor.putString(SERVERS_RESOURCES, settings.getResourceServer());
		}
		if(settings.getTileSize() != null) {
			editor.putInt(SERVERS_TILE_SIZE, settings.getTileSize());
		}
		if(settings.getMapSourceId() != null) {
			editor.putString(MAP_SOURCE_ID, settings.getMapSourceId());
		}
		if (settings.getMapServer() != null) {
			editor.putString(SERVERS_MAP, settings.getMapServer());
		}
		if (settings.getMapServerCopyright() != null) {
			editor.putString(SERVERS_MAP_COPYRIGHT, settings.getMapServerCopyright());
		}
		if (settings.getHelpServer() != null) {
			editor.putString(SERVERS_HELP, settings.getHelpServer());
		}

		editor.commit();
	}

	/**
	 * Returns a fresh editor on each call, so changes take effect only through that same editor's
	 * commit.
	 */
	private SharedPreferences.Editor createEditor() {
		return app.getApplicationContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit();
	}

	/**
	 * Each endpoint prefers a stored value and otherwise uses the resource-derived default. Tile
	 * size and map source id are resolved the same way, but through the getPreference default
	 * rather than a separate branch. Defaults are never written back, so changing a resource
	 * changes the result whenever nothing was stored.
	 */
	public synchronized ServerSettings getServerSettings() {
		ServerSettings settings = new ServerSettings();
		
		String communicationServer = getPreference(SERVERS_COMMUNICATION, (String)null);
		if(communicationServer != null) {
			settings.setCommunicationServer(communicationServer);
		} else {
			setCommunicationServerFromXML(settings);
		}
		
		int tileSize = getPreference(SERVERS_TILE_SIZE, getDefaultTileSizeFromXml());
		settings.setTileSize(tileSize);
		
		String mapSourceId = getPreference(MAP_SOURCE_ID, getDefaultMapSourceIdXml());
		settings.setMapSourceId(mapSourceId);
		
		String sioCommunicationServer = getPreference(SERVERS_SIO_COMMUNICATION, (String)null);
		if(sioCommunicationServer != null) {
			settings.setSioCommunicationServer(sioCommunicationServer);
		} else {
			setSioCommunicationServerFromXML(settings);
		}
		
		String resServer = getPreference(SERVERS_RESOURCES, (String)null);
		if(resServer != null) {
			settings.setResourceServer(resServer);
		} else {
			setResourcesServerFromXML(settings);
		}
		
		String mapServer = getPreference(SERVERS_MAP, (String)null);
		if(mapServer != null) {
			settings.setMapServer(mapServer);
		} else {
			setMapsServerFromXML(settings);
		}
		
		String mapCopyright = getPreference(SERVERS_MAP_COPYRIGHT, (String)null);
		if(mapCopyright != null) {
			settings.setMapServerCopyright(mapCopyright);
		} else {
			setMapsServerCopyrightFromXML(settings);
		}

		String helpServer = getPreference(SERVERS_HELP, (String)null);
		if(helpServer != null) {
			settings.setHelpServer(helpServer);
		} else {
			setHelpServerFromXML(settings);
		}

		return settings;
	}

	public boolean isShowEula() {
		// Defaults to true, so the EULA is shown until setShowEula(false) has been persisted.
		return getPreference(SHOW_EULA, true);
	}

	public void setShowEula(boolean showEula) {
		persistPreference(SHOW_EULA, showEula);
	}

	/**
	 * Takes a snapshot of all keys first, then removes every per-activity help key and the global
	 * splash flag. Each removal inside the loop is committed at once, and the splash flag is
	 * committed after the loop.
	 */
	public void resetHelp() {
		Map<String, ?> allData = app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getAll();

		SharedPreferences.Editor editor = createEditor();
		for(String key : allData.keySet()) {
			if(key.startsWith(help_showed_prefix)) {
				editor.remove(key).commit();
			}
		}

		editor.remove(HELP_SHOW_SPLASH);
		editor.commit();
	}

	public void setShowHelpSplash(boolean show) {
		persistPreference(HELP_SHOW_SPLASH, show);
	}

	/**
	 * Shows help only if the global splash flag is unset or true and this activity's class has not
	 * yet been marked. For example, with the flag false the result is false and the per-activity
	 * key is never read.
	 */
	public boolean isShowHelpSplash(Activity activity) {
		boolean showSplash = getPreference(HELP_SHOW_SPLASH, true);
		boolean helpAlreadyShown = false;
		if(showSplash) {
			helpAlreadyShown = getPreference(help_showed_prefix + activity.getClass().getName(), false);
		}
		return showSplash && !helpAlreadyShown;
	}

	/**
	 * Marks help as shown for the caller's concrete class name; a subclass of an activity gets its
	 * own key.
	 */
	public void setHelpShown(Activity caller) {
		persistPreference(help_showed_prefix + caller.getClass().getName(), true);
	}

	/**
	 * Joins base URL, server path and communication path by plain concatenation, so the resources
	 * must carry their own slashes.
	 */
	private void setCommunicationServerFromXML(ServerSettings serverSettings) {
		Context applicationContext = MrXApplication.getInstance().getBaseContext();
		String serverUrl = getServerURLfromXML(applicationContext);

		String pathServer = applicationContext.getString(R.string.server_path);
		String pathCommunication = applicationContext.getString(R.string.server_communication_path);

		serverSettings.setCommunicationServer(serverUrl + pathServer + pathCommunication);
	}

	private void setSioCommunicationServerFromXML(ServerSettings serverSettings) {
		Context applicationContext = MrXApplication.getInstance().getBaseContext();
		String serverUrl = getSocketIOURLfromXML(applicationContext);

		serverSettings.setSioCommunicationServer(serverUrl);
	}

	/**
	 * On the first unchecked call it defaults to socket_io_server_url and scans the asset root for
	 * "testing_active"; if found it returns local_server_url and caches that result. It shares the
	 * cached flags with getServerURLfromXML, so whichever method finds the asset first switches
	 * both to the local URL.
	 */
	public String getSocketIOURLfromXML(Context applicationContext) {
		String serverUrl = null;
		if(checkedTestingState) {
			if(testingActive) {
				serverUrl = applicationContext.getString(R.string.local_server_url);
			} else {
				serverUrl = applicationContext.getString(R.string.socket_io_server_url);
			}
		} else {
			serverUrl = applicationContext.getString(R.string.socket_io_server_url);
			// If listing assets throws IOException, the trace is printed and the production socket
			// URL is returned.
			try {
				for(String fileName : applicationContext.getAssets().list("")) {
					if(fileName.equals("testing_active")) {
						serverUrl = applicationContext.getString(R.string.local_server_url);
						checkedTestingState = true;
						testingActive = true;
						return serverUrl;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return serverUrl;
	}

	/**
	 * Same detection as getSocketIOURLfromXML, but the non-testing value is R.string.server_url.
	 */
	public String getServerURLfromXML(Context applicationContext) {
		String serverUrl = null;
		if(checkedTestingState) {
			if(testingActive) {
				serverUrl = applicationContext.getString(R.string.local_server_url);
			} else {
				serverUrl = applicationContext.getString(R.string.server_url);
			}
		} else {
			serverUrl = applicationContext.getString(R.string.server_url);
			try {
				for(String fileName : applicationContext.getAssets().list("")) {
					if(fileName.equals("testing_active")) {
						serverUrl = applicationContext.getString(R.string.local_server_url);
						checkedTestingState = true;
						testingActive = true;
						return serverUrl;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return serverUrl;
	}
	
	/**
	 * Builds the resource base as server URL plus server path plus static path.
	 */
	private void setResourcesServerFromXML(ServerSettings serverSettings) {
		Context applicationContext = MrXApplication.getInstance().getBaseContext();
		String serverUrl = getServerURLfromXML(applicationContext);

		String pathServer = applicationContext.getString(R.string.server_path);
		String pathStatic = applicationContext.getString(R.string.server_static_path);
		serverSettings.setResourceServer(serverUrl + pathServer + pathStatic);
	}

	/**
	 * The map server default is a single resource and ignores the testing asset.
	 */
	private void setMapsServerFromXML(ServerSettings serverSettings) {
		Context applicationContext = MrXApplication.getInstance().getBaseContext();
		String mapServerUrl = applicationContext.getString(R.string.map_server_url);

		serverSettings.setMapServer(mapServerUrl);
	}

	/**
	 * Throws NumberFormatException if default_tile_size is not an integer literal.
	 */
	public int getDefaultTileSizeFromXml() {
		Context applicationContext = MrXApplication.getInstance().getBaseContext();
		return Integer.parseInt(applicationContext.getString(R.string.default_tile_size));
	}

	public String getDefaultMapSourceIdXml() {
		Context applicationContext = MrXApplication.getInstance().getBaseContext();
		return applicationContext.getString(R.string.default_map_source_id);
	}
	
	private void setMapsServerCopyrightFromXML(ServerSettings serverSettings) {
		Context applicationContext = MrXApplication.getInstance().getBaseContext();
		String mapCopyright = applicationContext.getString(R.string.map_copyright);
		serverSettings.setMapServerCopyright(mapCopyright);
	}	
	
	/**
	 * The helpers above assign from getString, so the null check only guards against that
	 * returning null; when it does, the help server stays unset.
	 */
	private void setHelpServerFromXML(ServerSettings serverSettings) {
		Context applicationContext = MrXApplication.getInstance().getBaseContext();
		String serverUrl = getServerURLfromXML(applicationContext);
		if(serverUrl != null) {
			String pathServer = applicationContext.getString(R.string.server_path);
			String pathHelp = applicationContext.getString(R.string.server_help_path);

			serverSettings.setHelpServer(serverUrl + pathServer + pathHelp);

		}
	}
	
	/**
	 * Needs the current count before removing, since the indexed keys can only be found through
	 * it; NUM_PLAYERS itself is removed even when the count is 0 or missing.
	 */
	private void removePlayerListNonSynchronized() {
		int plCount = getPreference(NUM_PLAYERS, 0);
		
		SharedPreferences.Editor editor = createEditor();		
		if(plCount>0) {
			for (int i = 0; i < plCount; i++) {
				editor.remove(PLAYER_NAME+i);
				editor.remove(PLAYER_EMAIL+i);
				editor.remove(PLAYER_CHALLENGE+i);
				editor.remove(PLAYER_COLOR+i);
				editor.remove(PLAYER_IS_ME+i);
				editor.remove(PLAYER_IS_DISCOVERED+i);
				editor.remove(SETTINGS_DISCOVER_RANGE+i);
			}
		}
		editor.remove(NUM_PLAYERS);
		editor.commit();
	}

	/**
	 * Clears every key in "user_preferences", not just the broken one.
	 */
	private void removeCorruptedData() {
		SyGoLog.w(mName, "Persisted data is broken! Clearing all data!");
		getSharedPreferences().edit().clear().commit();
	}
	
	
	
	/**
	 * Only reports that the key exists; the stored type may still differ from what the caller
	 * reads.
	 */
	private boolean isPreferenceExisting(String preference) {
		return getSharedPreferences().contains(preference);
	}
	
	private void persistPreference(String preference, String value) {
		createEditor().putString(preference, value).commit();
	}

	private void persistPreference(String preference, boolean value) {
		createEditor().putBoolean(preference, value).commit();
	}

	private void persistPreference(String preference, int value) {
		createEditor().putInt(preference, value).commit();
	}

	private void persistPreference(String preference, float value) {
		createEditor().putFloat(preference, value).commit();
	}

	private void persistPreference(String preference, long value) {
		createEditor().putLong(preference, value).commit();
	}
	
	private String getPreference(String preference,
			String defaultValue) {
		return getSharedPreferences().getString(preference, defaultValue);
	}

	private SharedPreferences getSharedPreferences() {
		return app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
	}

	private boolean getPreference(String preference, boolean defaultValue) {
		return getSharedPreferences().getBoolean(preference, defaultValue);
	}
	
	/**
	 * Tolerates a value stored as a string. If the key holds "30" as a String, getInt throws
	 * ClassCastException, the string is parsed, and 30 is returned. A non-numeric string such as
	 * "abc" keeps the caller's default.
	 */
	private int getPreference(String preference, int defaultValue) {
		try {
			defaultValue = getSharedPreferences().getInt(preference, defaultValue);
		} catch(ClassCastException e) {
			String result = getSharedPreferences().getString(preference, null);
			if(result != null) {
				try {
					defaultValue = Integer.parseInt(result);
				} catch(NumberFormatException ne){
					//Nothing to do. Without the old value a default value would remain!
				}
			}
		}
		return defaultValue;
	}
	
	private long getPreference(String preference, long defaultValue) {
		// Unlike the int variant, this throws ClassCastException if the key holds another type.
		return getSharedPreferences().getLong(preference, defaultValue);
	}
	
	private float getPreference(String preference, float defaultValue) {
		return getSharedPreferences().getFloat(preference, defaultValue);
	}

	/**
	 * Reads the metrics from the application resources, not from any particular activity.
	 */
	public DisplayMetrics getDisplayMetrics() {
		return app.getResources().getDisplayMetrics();
	}	
}
