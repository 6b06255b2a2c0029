/*
 * Maps each message type and each of its parameters to a short string code. Action stores a type
 * string plus a HashMap from parameter key to string value. The ACTION_* names are compared with
 * an action's type, while the *_PARAM_* names are keys into that map. BlindAction, for instance,
 * reads its message, delay and hide flag through the ACTION_BLIND_PARAM_* keys. Each action
 * carries its own map, so a code such as "m" or "lt" can recur under different action types
 * without clashing.
 */
package edu.soldedor.cs.amoga.mrx.android.model;

/**
 * Interface fields are implicitly public static final, so a class can implement this interface and
 * use the names unqualified.
 */
public interface ProtocolConstants {

	/**
	 * Codes are plain case-sensitive strings, so the upper-case "I" here differs from the
	 * lower-case "i" used as a parameter key elsewhere.
	 */
	public static final String ACTION_INIT = "I";
	public static final String ACTION_INIT_PARAM_TIME_DELTA = "td";
	public static final String ACTION_INIT_PARAM_MAP_SOURCE = "ms";
	public static final String ACTION_INIT_PARAM_MAP_SOURRE_URL = "msl";
	public static final String ACTION_INIT_PARAM_MAP_SHORT_COPYRIGHT = "mss";
	public static final String ACTION_INIT_PARAM_MAP_COPYRIGHT_STRING = "msc";
	public static final String ACTION_INIT_PARAM_MAP_CLEAR = "mr";
	public static final String ACTION_INIT_PARAM_RES_SOURCE = "rs";
	public static final String ACTION_INIT_PARAM_KIND = "k";

	/**
	 * These keys belong with ACTION_CENTER_MAP ("cm") further down. "al" is also the value of
	 * ACTION_OVERLAY_PARAM_AUTO_LOCATION.
	 */
	public static final String CENTER_MAP_PARAM_AUTO_LOCATION = "al";
	public static final String CENTER_MAP_PARAM_GEO_HASH = "gh";

	public static final String ACTION_HELLO = "h";
	public static final String ACTION_HELLO_PARAM_PW_HASH = "p";
	public static final String ACTION_HELLO_PARAM_OS_VERSION = "o";
	public static final String ACTION_HELLO_PARAM_USERNAME = "u";
	public static final String ACTION_HELLO_PARAM_LANG = "l";
	public static final String ACTION_HELLO_PARAM_MAP_CACH_CLEAR = "m";
	public static final String ACTION_HELLO_PARAM_VERSION = "v";

	/**
	 * "v" is also ACTION_HELLO_PARAM_VERSION. The two live in maps of different actions, so they
	 * never overlap.
	 */
	public static final String ACTION_SOUND_PARAM_VIBRATE = "v";
	public static final String ACTION_SOUND = "s";

	/**
	 * The type code "m" equals this action's own message parameter key. One is matched against the
	 * type and the other is looked up in the parameter map, so they never meet.
	 */
	public static final String ACTION_MESSAGE = "m";
	public static final String ACTION_MESSAGE_PARAM_BUTTON_NAMES = "b";
	public static final String ACTION_MESSAGE_PARAM_MESSAGE = "m";
	public static final String ACTION_MESSAGE_PARAM_BUTTON_INDEX = "s";
	public static final String ACTION_MESSAGE_PARAM_TITLE = "t";

	public static final String ACTION_COMMAND = "c";
	public static final String ACTION_COMMAND_PARAM_NAME = "n";
	public static final String ACTION_COMMAND_PARAM_SORTING = "s";
	public static final String ACTION_COMMAND_PARAM_TYPE = "t";
	public static final String ACTION_COMMAND_PARAM_DESC = "d";
	public static final String ACTION_COMMAND_PARAM_PROMINENT = "p";

	public static final String ACTION_COMMAND_PARAM_CRITICAL = "c";

	public static final String ACTION_COMMAND_PARAM_ACTION = "a";
	/**
	 * "p" and "r" are values stored under ACTION_COMMAND_PARAM_ACTION ("a"), not keys of their
	 * own.
	 */
	public static final String ACTION_COMMAND_PARAM_ACTION_PERFORM = "p";
	public static final String ACTION_COMMAND_PARAM_ACTION_REMOVE = "r";

	public static final String ACTION_GAME_INFO = "g";
	/**
	 * The time-related pairs follow one pattern: "ft" and "t" for the game, and the same codes
	 * with an "x" suffix ("ftx", "tx") for revelation.
	 */
	public static final String ACTION_GAME_PARAM_GAME_LENGTH = "ft";
	public static final String ACTION_GAME_PARAM_GAME_TIME_LEFT = "t";
	public static final String ACTION_GAME_PARAM_GAME_CENTER_LAT = "lt";
	public static final String ACTION_GAME_PARAM_GAME_CENTER_LNG = "lg";
	public static final String ACTION_GAME_PARAM_MAP_ORIENTATION = "mo";
	public static final String ACTION_GAME_PARAM_REVELATION_LEFT = "tx";
	public static final String ACTION_GAME_PARAM_REVELATION_LENGTH = "ftx";

	public static final String ACTION_USER_INFO = "u";
	public static final String ACTION_USER_INFO_PARAM_NAME = "n";
	/**
	 * Email "M" and money "m" differ only in case, and a HashMap keeps them as separate entries.
	 */
	public static final String ACTION_USER_INFO_PARAM_EMAIL = "M";
	public static final String ACTION_USER_INFO_PARAM_LANG = "l";
	public static final String ACTION_USER_INFO_PARAM_MONEY = "m";
	public static final String ACTION_USER_INFO_PARAM_PHONE = "p";
	public static final String ACTION_USER_INFO_PARAM_INFO = "i";
	/**
	 * "rd" is the same string as the ACTION_REDIRECT type code, but here it is used only as a key
	 * inside a user-info map.
	 */
	public static final String ACTION_USER_INFO_PARAM_QUERY = "rd";
	public static final String ACTION_USER_INFO_PARAM_LAT = "lt";
	public static final String ACTION_USER_INFO_PARAM_LNG = "lg";
	public static final String ACTION_USER_INFO_PARAM_COLOR = "c";
	public static final String ACTION_USER_INFO_PARAM_IS_MRX = "x";
	public static final String ACTION_USER_INFO_PARAM_IS_ME = "y";
	public static final String ACTION_USER_INFO_PARAM_FIX_TIME = "f";
	public static final String ACTION_USER_INFO_PARAM_DISCOVER = "d";
	public static final String ACTION_USER_INFO_PARAM_ACCURACY = "a";
	public static final String ACTION_USER_INFO_PARAM_PWD = "pwd";
	public static final String ACTION_USER_INFO_PARAM_DEVICE_TOKEN = "t";

	public static final String ACTION_RESET = "rst";

	public static final String ACTION_WEBSITE = "w";
	public static final String ACTION_WEBSITE_PARAM_PERMANENT = "p";

	public static final String ACTION_REDIRECT = "rd";
	public static final String ACTION_REDIRECT_PARAM_PERMANENT = "p";
	public static final String ACTION_REDIRECT_PARAM_TALK_IMMEDIATE = "i";

	public static final String ACTION_PLAYER_LEFT = "pl";

	public static final String ACTION_GOOD_BY = "gb";
	public static final String ACTION_GOOD_BY_PARAM_KEEP_QUEUE = "k";

	public static final String ACTION_BLIND = "b";
	public static final String ACTION_BLIND_PARAM_MESSAGE = "m";
	public static final String ACTION_BLIND_PARAM_DELAY = "d";
	public static final String ACTION_BLIND_PARAM_HIDE_ON_ACTIVATION = "ha";

	public static final String ACTION_REMOTE_CONTROL = "rc";
	public static final String ACTION_REMOTE_CONTROL_PARAM_LAT = "lt";
	public static final String ACTION_REMOTE_CONTROL_PARAM_LNG = "lg";
	public static final String ACTION_REMOTE_CONTROL_PARAM_DISABLE_SENSOR = "lsd";

	public static final String ACTION_SECURE = "sec";
	public static final String ACTION_SECURE_PARAM_KEY = "k";

	public static final String ACTION_OVERLAY = "o";
	public static final String ACTION_OVERLAY_PARAM_ACTION = "a";
	/**
	 * The remove, circle and line constants are values: "r" is stored under the "a" key, and "c"
	 * or "l" under the "t" key.
	 */
	public static final String ACTION_OVERLAY_PARAM_ACTION_REMOVE = "r";
	public static final String ACTION_OVERLAY_PARAM_TYPE = "t";
	public static final String ACTION_OVERLAY_PARAM_TYPE_CIRCLE = "c";
	public static final String ACTION_OVERLAY_PARAM_TYPE_LINE = "l";
	public static final String ACTION_OVERLAY_PARAM_TYPE_CIRCLE_RADIUS = "cr";
	/**
	 * Several line and circle names share one code: LINE_LAT and LINE_LNG equal
	 * ACTION_OVERLAY_PARAM_LAT and LNG, and fill colour, line colour and line width are shared
	 * between the two shapes. In one overlay map each such pair therefore resolves to a single
	 * entry, whichever name is used.
	 */
	public static final String ACTION_OVERLAY_PARAM_TYPE_LINE_LAT = "lt";
	public static final String ACTION_OVERLAY_PARAM_TYPE_LINE_LNG = "lg";
	public static final String ACTION_OVERLAY_PARAM_TYPE_LINE_SEGMENT_NUMBER = "lN";
	public static final String ACTION_OVERLAY_PARAM_TYPE_LINE_FILL_COLOR = "fc";
	public static final String ACTION_OVERLAY_PARAM_TYPE_CIRCLE_FILL_COLOR = "fc";
	public static final String ACTION_OVERLAY_PARAM_TYPE_LINE_LINE_COLOR = "lc";
	public static final String ACTION_OVERLAY_PARAM_TYPE_CIRCLE_LINE_COLOR = "lc";
	public static final String ACTION_OVERLAY_PARAM_TYPE_LINE_LINE_WIDTH = "lw";
	public static final String ACTION_OVERLAY_PARAM_TYPE_CIRCLE_LINE_WIDTH = "lw";
	/**
	 * ROTATION "r", ANCHOR "c" and LABLE "l" are keys. The same letters serve as values under
	 * other keys: remove under "a", and circle and line under "t".
	 */
	public static final String ACTION_OVERLAY_PARAM_ROTATION = "r";
	public static final String ACTION_OVERLAY_PARAM_RELATED_USER = "ru";
	public static final String ACTION_OVERLAY_PARAM_AUTO_LOCATION = "al";
	public static final String ACTION_OVERLAY_PARAM_LAT = "lt";
	public static final String ACTION_OVERLAY_PARAM_LNG = "lg";
	public static final String ACTION_OVERLAY_PARAM_ALPHA = "A";
	public static final String ACTION_OVERLAY_PARAM_SCALE = "s";
	public static final String ACTION_OVERLAY_PARAM_ANCHOR = "c";
	public static final String ACTION_OVERLAY_PARAM_OVERLAY_FACTOR = "o";
	public static final String ACTION_OVERLAY_PARAM_LABLE = "l";

	public static final String ACTION_CENTER_MAP = "cm";

	public static final String FULL_SCREEN_AD = "ad";

	public static final String ACTION_START_GAME = "sg";
	/**
	 * The numeric game settings use single upper-case letters. Mail, position, colour and the mrx
	 * flag reuse the user-info codes "M", "lt", "lg", "c" and "x".
	 */
	public static final String ACTION_START_GAME_PARAM_PLAYER_NUMBER = "N";
	public static final String ACTION_START_GAME_PARAM_GAME_DURATION = "D";
	public static final String ACTION_START_GAME_PARAM_RADIUS = "R";
	public static final String ACTION_START_GAME_PARAM_REVELATION_INTERVAL = "S";
	public static final String ACTION_START_GAME_PARAM_COLOR = "c";
	public static final String ACTION_START_GAME_PARAM_MAIL_ADDRESS = "M";
	public static final String ACTION_START_GAME_PARAM_LAT = "lt";
	public static final String ACTION_START_GAME_PARAM_LNG = "lg";
	public static final String ACTION_START_GAME_PARAM_IS_MRX = "x";

	public static final String ACTION_STANDARD_ITEM = "si";
	public static final String ACTION_STANDARD_ITEM_PARAM_NAME = "n";
	public static final String ACTION_STANDARD_ITEM_PARAM_LAT = "lt";
	public static final String ACTION_STANDARD_ITEM_PARAM_LNG = "lg";
	public static final String ACTION_STANDARD_ITEM_PARAM_ACTION = "a";
	/**
	 * Price is stored under "c" and count under "q". "u" and "r" below are values of the "a" key.
	 */
	public static final String ACTION_STANDARD_ITEM_PARAM_PRICE = "c";
	public static final String ACTION_STANDARD_ITEM_PARAM_DESC = "d";
	public static final String ACTION_STANDARD_ITEM_PARAM_TYPE = "t";
	public static final String ACTION_STANDARD_ITEM_PARAM_ACTION_USE = "u";
	public static final String ACTION_STANDARD_ITEM_PARAM_ACTION_REMOVE = "r";
	public static final String ACTION_STANDARD_ITEM_PARAM_COUNT = "q";

}
