/*
 * Converts small integer color codes, named by the constants below, into drawable resource ids,
 * string resource ids, Android color ints and bitmap names. It also works out which detective
 * codes are still free among a list of player configurations. Detective codes are 1 through 7,
 * built fresh by initDetectiveColorSet, and the free-color methods start from that set and remove
 * every code a player already holds. The three drawable list builders put each drawable at the
 * index equal to its code, and getColorMapperForSmallPlayerId maps a small drawable id back to
 * that index. Most per-code lookups fall back to a fixed value for codes outside their cases.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.graphics.Color;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ColorMapper {

	/**
	 * Codes 0 through 8 are accepted by the lookup methods; the detective sets hold only 1 to 7,
	 * and getAllColors adds 0 but not 8.
	 */
	public static final int BLACK = 0;
	public static final int GREEN = 1;
	public static final int YELLOW = 2;
	public static final int RED = 3;
	public static final int BLUE = 4;
	public static final int VIOLET = 5;
	public static final int CYAN = 6;
	public static final int MAGENTA = 7;
	public static final int WHITE = 8;

	/**
	 * Returns a free detective code for the given players, which must be non-null because the loop
	 * iterates the list directly. Example: players holding 1 and 3 leave {2, 4, 5, 6, 7}, and one
	 * of those is returned.
	 */
	public static int getFirstUnusedDetectiveColor(List<PlayerConfiguration> players) {
		Set<Integer> colors = initDetectiveColorSet();

		// Duplicate or out-of-range player codes do no harm, because remove simply finds nothing
		// to take out.
		for (PlayerConfiguration player : players)
			colors.remove(Integer.valueOf(player.getColor()));

		if (colors.contains(Integer.valueOf(0))) {
			return 0;
		} else {
			// When all seven codes are held there is no free code, and the caller gets an
			// IllegalArgumentException.
			if (colors.isEmpty()) {
				throw new IllegalArgumentException("all colors are taken");
			} else {
				// Picks whichever element the HashSet iterator yields first; HashSet makes no
				// ordering promise.
				return colors.iterator().next();
			}
		}

	}

	/**
	 * Does the same removal as getFirstUnusedDetectiveColor but returns the whole remaining set,
	 * and a null list yields all seven detective codes. The set is newly built, so the caller may
	 * change it.
	 */
	public static Set<Integer> getUnusedDetectiveColors(List<PlayerConfiguration> players) {
		Set<Integer> colors = initDetectiveColorSet();

		if (players != null) {
			for (PlayerConfiguration player : players)
				colors.remove(Integer.valueOf(player.getColor()));
		}

		return colors;
	}

	/**
	 * Adds 0 to the detective codes, giving 0 through 7.
	 */
	public static Set<Integer> getAllColors() {
		Set<Integer> colors = initDetectiveColorSet();
		colors.add(new Integer(0));
		return colors;
	}
	
	public static Set<Integer> getAllDetectiveColors() {
		return initDetectiveColorSet();
	}

	/**
	 * The loop bound is exclusive, so codes 1 through 7 go in. Each call builds a new mutable set,
	 * so removals by one caller never reach another.
	 */
	private static Set<Integer> initDetectiveColorSet() {
		HashSet<Integer> colors = new HashSet<Integer>();

		for (int i = 1; i < 8; i++)
			colors.add(Integer.valueOf(i));
		return colors;
	}

	/**
	 * Codes 0 through 8 each map to their own marker; any other code falls back to the code-7
	 * marker.
	 */
	public static int getMarkerDrawableId(int color) {
		int drawableId;
		switch (color) {
		case 0:
			drawableId = R.drawable.o_p0;
			break;
		case 1:
			drawableId = R.drawable.o_p1;
			break;
		case 2:
			drawableId = R.drawable.o_p2;
			break;
		case 3:
			drawableId = R.drawable.o_p3;
			break;
		case 4:
			drawableId = R.drawable.o_p4;
			break;
		case 5:
			drawableId = R.drawable.o_p5;
			break;
		case 6:
			drawableId = R.drawable.o_p6;
			break;
		case 7:
			drawableId = R.drawable.o_p7;
			break;
		case 8:
			drawableId = R.drawable.o_p8;
			break;
		default:
			drawableId = R.drawable.o_p7;
		}
		return drawableId;
	}
	
	/**
	 * Works like getMarkerDrawableId but returns the discovery variants for 0 through 8. Other
	 * codes fall back to the plain code-7 marker, not a discovery one.
	 */
	public static int getDiscoveryMarkerDrawableId(int color) {
		int drawableId;
		switch (color) {
		case 0:
			drawableId = R.drawable.o_p0_discovery;
			break;
		case 1:
			drawableId = R.drawable.o_p1_discovery;
			break;
		case 2:
			drawableId = R.drawable.o_p2_discovery;
			break;
		case 3:
			drawableId = R.drawable.o_p3_discovery;
			break;
		case 4:
			drawableId = R.drawable.o_p4_discovery;
			break;
		case 5:
			drawableId = R.drawable.o_p5_discovery;
			break;
		case 6:
			drawableId = R.drawable.o_p6_discovery;
			break;
		case 7:
			drawableId = R.drawable.o_p7_discovery;
			break;
		case 8:
			drawableId = R.drawable.o_p8_discovery;
			break;
		default:
			drawableId = R.drawable.o_p7;
		}
		return drawableId;
	}

	/**
	 * The index equals the color code, so get(c) returns the same id as getMarkerDrawableId(c) for
	 * c in 0 to 8. A new list is built on each call.
	 */
	public static ArrayList<Integer> getMarkerDrawableIdList() {
		ArrayList<Integer> markerList = new ArrayList<Integer>();
		markerList.add(R.drawable.o_p0);
		markerList.add(R.drawable.o_p1);
		markerList.add(R.drawable.o_p2);
		markerList.add(R.drawable.o_p3);
		markerList.add(R.drawable.o_p4);
		markerList.add(R.drawable.o_p5);
		markerList.add(R.drawable.o_p6);
		markerList.add(R.drawable.o_p7);
		markerList.add(R.drawable.o_p8);
		return markerList;
	}
	
	/**
	 * Uses the same index-equals-code layout, so each entry matches getDiscoveryMarkerDrawableId
	 * for 0 to 8.
	 */
	public static ArrayList<Integer> getDiscoveryMarkerDrawableIdList() {
		ArrayList<Integer> markerList = new ArrayList<Integer>();
		markerList.add(R.drawable.o_p0_discovery);
		markerList.add(R.drawable.o_p1_discovery);
		markerList.add(R.drawable.o_p2_discovery);
		markerList.add(R.drawable.o_p3_discovery);
		markerList.add(R.drawable.o_p4_discovery);
		markerList.add(R.drawable.o_p5_discovery);
		markerList.add(R.drawable.o_p6_discovery);
		markerList.add(R.drawable.o_p7_discovery);
		markerList.add(R.drawable.o_p8_discovery);
		return markerList;
	}

	/**
	 * Small markers indexed by code; getColorMapperForSmallPlayerId turns an id from this list
	 * back into its index.
	 */
	public static ArrayList<Integer> getSmallMarkerDrawableIdList() {
		ArrayList<Integer> markerList = new ArrayList<Integer>();
		markerList.add(R.drawable.o_p0_sm);
		markerList.add(R.drawable.o_p1_sm);
		markerList.add(R.drawable.o_p2_sm);
		markerList.add(R.drawable.o_p3_sm);
		markerList.add(R.drawable.o_p4_sm);
		markerList.add(R.drawable.o_p5_sm);
		markerList.add(R.drawable.o_p6_sm);
		markerList.add(R.drawable.o_p7_sm);
		markerList.add(R.drawable.o_p8_sm);
		return markerList;
	}

	/**
	 * Codes 0 through 7 get their own marker; 8 and every other code share the o_p8x drawable
	 * through the default branch.
	 */
	public static int getMeMarkerDrawableId(int color) {
		int id;

		switch (color) {

		case 0:
			id = R.drawable.o_p0x;
			break;
		case 1:
			id = R.drawable.o_p1x;
			break;
		case 2:
			id = R.drawable.o_p2x;
			break;
		case 3:
			id = R.drawable.o_p3x;
			break;
		case 4:
			id = R.drawable.o_p4x;
			break;
		case 5:
			id = R.drawable.o_p5x;
			break;
		case 6:
			id = R.drawable.o_p6x;
			break;
		case 7:
			id = R.drawable.o_p7x;
			break;
			
		default:
			id = R.drawable.o_p8x;
			break;

		}

		return id;
	}

	/**
	 * Code 5 maps to the white string here, and 7, 8 and any unknown code all map to magenta.
	 */
	public static int getColorStringRId(int mapperColor) {
		int color;
		switch (mapperColor) {
		case 0:
			color = R.string.black;
			break;
		case 1:
			color = R.string.green;
			break;
		case 2:
			color = R.string.yellow;
			break;
		case 3:
			color = R.string.red;
			break;
		case 4:
			color = R.string.blue;
			break;
		case 5:
			color = R.string.white;
			break;
		case 6:
			color = R.string.cyan;
			break;
		case 7:
			color = R.string.magenta;
			break;
		default:
			color = R.string.magenta;
		}
		return color;
	}

	/**
	 * Inverse of getSmallMarkerDrawableIdList: an id at index i there returns i here, so o_p4_sm
	 * gives 4. Ids not in that list give 7.
	 */
	public static int getColorMapperForSmallPlayerId(int playerId) {
		int colorMapper;
		switch (playerId) {
		case R.drawable.o_p0_sm:
			colorMapper = 0;
			break;
		case R.drawable.o_p1_sm:
			colorMapper = 1;
			break;
		case R.drawable.o_p2_sm:
			colorMapper = 2;
			break;
		case R.drawable.o_p3_sm:
			colorMapper = 3;
			break;
		case R.drawable.o_p4_sm:
			colorMapper = 4;
			break;
		case R.drawable.o_p5_sm:
			colorMapper = 5;
			break;
		case R.drawable.o_p6_sm:
			colorMapper = 6;
			break;
		case R.drawable.o_p7_sm:
			colorMapper = 7;
			break;
		case R.drawable.o_p8_sm:
			colorMapper = 8;
			break;
		default:
			colorMapper = 7;
		}
		return colorMapper;
	}

	/**
	 * Codes 0 through 6 get distinct platform colors, with 5 giving white; 7, 8 and any other code
	 * fall to the magenta default.
	 */
	public static int getAndroidColor(int mapperColor) {

		int androidColor;

		switch (mapperColor) {

		case 0:
			androidColor = Color.BLACK;
			break;
		case 1:
			androidColor = Color.GREEN;
			break;
		case 2:
			androidColor = Color.YELLOW;
			break;
		case 3:
			androidColor = Color.RED;
			break;
		case 4:
			androidColor = Color.BLUE;
			break;
		case 5:
			androidColor = Color.WHITE;
			break;
		case 6:
			androidColor = Color.CYAN;
			break;
			
		default:
			androidColor = Color.MAGENTA;
		
		}

		return androidColor;
	}

	/**
	 * Returns the resource name for the same markers getMarkerDrawableId picks, so 3 gives "o_p3";
	 * unknown codes give "o_p7".
	 */
	public static String getMarkerBitmapName(int mapperColor) {

		String bitmapName;


		switch (mapperColor) {

		case 0:
			bitmapName = "o_p0";
			break;
		case 1:
			bitmapName = "o_p1";
			break;
		case 2:
			bitmapName = "o_p2";
			break;
		case 3:
			bitmapName = "o_p3";
			break;
		case 4:
			bitmapName = "o_p4";
			break;
		case 5:
			bitmapName = "o_p5";
			break;
		case 6:
			bitmapName = "o_p6";
			break;
		case 7:
			bitmapName = "o_p7";
			break;
		case 8:
			bitmapName = "o_p8";
			break;
		default:
			bitmapName = "o_p7";
		
		}


		return bitmapName;
	}
	
	/**
	 * Codes 5 and 8 both give the white name, and 7 plus any unknown code give the pink name.
	 */
	public static String getMyMarkerBitmapName(int mapperColor) {

		String bitmapName;


		switch (mapperColor) {

		case 0:
			bitmapName = "marker_black_me";
			break;
		case 1:
			bitmapName = "marker_green_me";
			break;
		case 2:
			bitmapName = "marker_yellow_me";
			break;
		case 3:
			bitmapName = "marker_red_me";
			break;
		case 4:
			bitmapName = "marker_blue_me";
			break;
		case 5:
			bitmapName = "marker_white_me";
			break;
		case 6:
			bitmapName = "marker_cyan_me";
			break;
		case 7:
			bitmapName = "marker_pink_me";
			break;
		case 8:
			bitmapName = "marker_white_me";
			break;
		default:
			bitmapName = "marker_pink_me";
		
		}


		return bitmapName;
	}

}
