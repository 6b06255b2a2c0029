package edu.soldedor.cs.amoga.mrx.android;

/**
 * Compile-time switches and tuning values. Because they are static final primitives and strings,
 * Java inlines them into callers, so every class that reads one must be recompiled after a change.
 */
public interface Constants {
	public static final String USER_PREFERENCES = "user_preferences";

	public static final boolean CHANGE_TO_GAME_SETUP_IF_NO_ONE_SELECTED = true;

	// Enables or disables the modification of the location manager and the
	// network location debug / testing option
	public static final boolean ENABLE_NETWORK_LOCATION = true;

	public static final boolean ENABLE_NETWORK_LOCATION_IN_GAME = true;

	public static final boolean ENABLE_NETWORK_LOCATION_FOR_GAMESTART = false;

	public static final int FALLBACK_TO_NETWORK_THRESHOLD = 60000;

	// Determines if we wait for a GPS fix before joining a game or not.
	public static final boolean WAIT_FOR_GPS_FIX_BEFORE_GAME_START = true;

	public static final int NOTIFY_NO_GPS_THRESHOLD = 15000;

	/**
	 * The oldest a fix may be at game start; MAXIMUM_LOCATION_OLDNESS below is ten times this
	 * (600000 vs 60000).
	 */
	public static final long MAX_STARTING_FIX_OLDNESS = 60000;

	/**
	 * Together with FIX_CHECK_EVERY this gives a total wait of 5 * 5000 = 25000, in the unit of
	 * FIX_CHECK_EVERY.
	 */
	public static final int FIX_WAIT_TIMES = 5;

	public static final long FIX_CHECK_EVERY = 5000;

	public static final long MAXIMUM_LOCATION_OLDNESS = 600000;

	public static final long WAIT_FOR_SENDING_GB = 3000;

	/**
	 * Zero sets no minimum distance between location updates.
	 */
	public static final int SERVICE_LOCATION_MIN_METERS_MOVED = 0;

	// SyGOService update rate
	public static final int SERVICE_LOCATION_UPDATE_RATE = 5000;

	// Server data request rate
	public static final int SERVICE_COMMUNICATION_UPDATE_RATE = 5000;

	/**
	 * Appended to an image id when Utils.getBitmap looks for a file in the app's private
	 * directory.
	 */
	public static final String BITMAP_EXTENSION = ".png";
	public static final boolean ENABLE_DIRECTION_INDICATOR_ARROW = false;

	/** flag to enable debugging of osmdroid library **/
	public static final boolean OSM_DEBUGMODE = false;
	public static final String BUTTON_PRESSED_POSTFIX = "_pressed";
	public static final String BUTTON_NOT_PRESSED_POSTFIX = "";

	public static final int CONECTION_ERROR_RETRY_DELAY = 1000;
	public static final int TIMES_TO_RETRY_DOWNLOAD = 3;
	public static final int TIMES_TO_TRY_RECONNECT_AFETER_SERVER_ERROR = 10;

	/**
	 * Lower and upper bounds on the number of players in a game.
	 */
	public static final int MINPLAYERS = 2;

	public static final int MAXPLAYERS = 6;

	/*
	 * Set to enable the AR mode in the map.
	 */
	public static final boolean ENABLE_AR_IN_MAP = false;

	/*
	 * Enables text caption in the map if a player's position is used, like in
	 * the AR mode
	 */
	public static final boolean SHOW_POSITION_TEXT_ON_MAP = false;

	public static final boolean ENABLE_PREFERENCES = true;

	public static final boolean DEBUG_ADD_MENU_ENTRIES = false;
	public static final boolean LOCKWHEEL_TEST = false;
	public static final boolean ROTATE_ON_COMPASS_CLICK = true;
}
