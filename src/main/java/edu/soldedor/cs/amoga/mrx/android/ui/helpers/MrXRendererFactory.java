/*
 * Splits a tile URL template at its placeholder into a prefix and a postfix, then builds a
 * MrXRenderer of the matching type. "%s" is checked first and marks a quadkey template, while "%d"
 * marks an x/y template.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

public class MrXRendererFactory {

	private static final String MAP_QUADKEY_PLACEHOLDER = "%s";
	private static final String MAP_X_Y_PLACEHOLDER = "%d";
	
	public static MrXRenderer createRenderer(String aName, String baseUrlWithPlaceholder, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels) {
		
		String prefix, postfix;
		int type;
		
		if(baseUrlWithPlaceholder.contains(MAP_QUADKEY_PLACEHOLDER))
		{
			prefix = baseUrlWithPlaceholder.substring(0, baseUrlWithPlaceholder.indexOf(MAP_QUADKEY_PLACEHOLDER));
			postfix = baseUrlWithPlaceholder.substring(baseUrlWithPlaceholder.indexOf(MAP_QUADKEY_PLACEHOLDER) + MAP_QUADKEY_PLACEHOLDER.length(), baseUrlWithPlaceholder.length());
			type = MrXRenderer.QUADTREE;
		}
		else if(baseUrlWithPlaceholder.contains(MAP_X_Y_PLACEHOLDER))
		{
			// The prefix ends at the first "%d" and the postfix starts after the last, so
			// "tiles/%d/%d/%d.png" gives "tiles/" and ".png". The renderer later turns zoom 5, x
			// 3, y 7 into "tiles/5/3/7.png".
			prefix = baseUrlWithPlaceholder.substring(0, baseUrlWithPlaceholder.indexOf(MAP_X_Y_PLACEHOLDER));
			postfix = baseUrlWithPlaceholder.substring(baseUrlWithPlaceholder.lastIndexOf(MAP_X_Y_PLACEHOLDER) + MAP_X_Y_PLACEHOLDER.length(), baseUrlWithPlaceholder.length());
			type = MrXRenderer.XY;
		}
		else
		{
			// Templates with neither placeholder are rejected.
			throw new IllegalArgumentException("Can't get renderer data from: " + baseUrlWithPlaceholder);
		}
		
		if(prefix == null || postfix == null)
			throw new IllegalArgumentException("Can't get renderer data from: " + baseUrlWithPlaceholder);

		// The prefix also serves as the sole base URL and the postfix as the filename ending,
		// which is what the QUADTREE branch reads. The XY branch reads the prefix and postfix
		// fields instead.
		String[] aBaseUrl = new String[] { prefix };
		String aImageFilenameEnding = postfix;
		return new MrXRenderer(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, type, prefix, postfix, aBaseUrl);
	}
}
