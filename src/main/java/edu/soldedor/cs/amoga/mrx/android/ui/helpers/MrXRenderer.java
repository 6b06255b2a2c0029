/*
 * Builds osmdroid tile URLs in one of two schemes fixed at construction. QUADTREE puts a quadkey,
 * computed from the tile's x, y and zoom, between the base URL and the filename ending. XY writes
 * zoom/x/y between the stored prefix and postfix.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class MrXRenderer extends OnlineTileSourceBase {

	public static final int QUADTREE = 0;
	public static final int XY = 1;
	
	private final int type;
	private final String prefix;
	private final String postfix;
	
	public MrXRenderer(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, 
			final String aImageFilenameEnding, final int type, final String prefix, final String postfix, final String... aBaseUrl) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
		this.prefix = prefix;
		this.postfix = postfix;
		this.type = type;
	}

	@Override
	public String getTileURLString(MapTile aTile) {

		String urlString = null;

		// A type other than QUADTREE or XY leaves the URL null.
		switch(type)
		{
		case QUADTREE:
			urlString = getBaseUrl() + quadTree(aTile) + mImageFilenameEnding;
			break;
			
		case XY:
			urlString = this.prefix + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + aTile.getY() + this.postfix;
			break;
			
		}

		return urlString;
	}

	/**
	 * Walks the zoom bits from most to least significant, and each digit is 1 for an x bit plus 2
	 * for a y bit. Example: zoom 2, x 3, y 1 gives "1" then "3", so the key is "13"; zoom 0 gives
	 * an empty key.
	 */
	private String quadTree(MapTile aTile) {
		StringBuilder quadKey = new StringBuilder();
		for (int i = aTile.getZoomLevel(); i > 0; i--) {
			int digit = 0;
			int mask = 1 << (i - 1);
			if ((aTile.getX() & mask) != 0) {
				digit++;
			}
			if ((aTile.getY() & mask) != 0) {
				digit++;
				digit++;
			}
			quadKey.append("" + digit);
		}
		return quadKey.toString();
	}
	
	public int getType() {
		return this.type;
	}
}
