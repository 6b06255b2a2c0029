/*
 * A map overlay item: an image placed at a geographic location with an anchor, alpha, scale,
 * rotation and an ordering factor, filled from an Action's parameters through update. The Action
 * constructor passes "t" as the type to ItemEntity and then runs update, which reads the remaining
 * parameters in place. Drawing code calls getScaledOffset, which projects the location through the
 * MapView and shifts it by the image anchor. That anchor comes from the "c" parameter, or else is
 * computed lazily from the bitmap. compareTo orders items by overlay factor, then latitude, then
 * id, and hashCode follows the id.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.io.Serializable;

import org.osmdroid.views.MapView;

public class OverlayItemEntity extends ItemEntity implements Comparable<OverlayItemEntity>, Serializable {

	private static final long serialVersionUID = -127007848723702364L;

	private static final String TAG = "MrX " + OverlayItemEntity.class.getSimpleName();

	private static final double PLAYER_OVERLAY_FACTOR = 1;

	private SyGoLocation location;

	private float[] imageAnchor = null;

	private double imageAlpha = 1.0f;

	private double scale = 1.0f;
	
	/**
	 * Defaults to -1. It is the first key compareTo checks, ahead of latitude, so a lower value
	 * sorts first.
	 */
	private double overlayFactor = -1;
	
	private String label, relatedUserId;

	private boolean autoLocation = false;
	
	private String action = "";

	private int rotation = 0;
	
	private String website = null;

	public synchronized void setLocation(SyGoLocation location) {
		this.location = location;
	}

	public OverlayItemEntity(Action source) {
		super("o", source.getIdentifier(), source.getParameters().get("t"));
		update(source);
	}

	/**
	 * The location is rebuilt from latitude and longitude only, so it takes a fresh fix time, and
	 * it is (0, 0) when the source has none. The anchor array is shared with the source, and
	 * label, relatedUserId and autoLocation are left at their defaults.
	 */
	public OverlayItemEntity(OverlayItemEntity other) {
		super("o", other.getId(), other.getType());
		if (other.location != null) {
			location = new SyGoLocation(other.location.getLatitude(), other.location.getLongitude());
		}else{
			location = new SyGoLocation(0, 0);
		}

		imageAnchor = other.imageAnchor;

		imageAlpha = other.imageAlpha;

		scale = other.scale;
		
		overlayFactor = other.overlayFactor;
		
		action = other.action != null ? new String(other.action) : null;

		rotation = other.rotation;
		
		website = other.website;
	}

	public OverlayItemEntity(String id) {
		super("o", id);
	}

	public OverlayItemEntity(String type, String id) {
		super(type, id);
	}
	
	public OverlayItemEntity(String uniqueId, String type, double lat, double lon, float[] imageAnchor, double imageAlpha, double scale, double overlayFactor, String action, int rotation, String website) {
		super("o", uniqueId, type);
		location = new SyGoLocation(lat, lon);
		this.imageAnchor = imageAnchor;
		this.imageAlpha = imageAlpha;
		this.scale = scale;
		this.overlayFactor = overlayFactor;
		this.action = action;
		this.rotation = rotation;
		this.website = website;
	}
	
	/**
	 * Not set inside this class; it holds whatever screen position a caller stored with
	 * setCanvasPosition.
	 */
	private PointF canvasPosition = null;
		
	public PointF getCanvasPosition() {
		return canvasPosition;
	}
	
	public void setCanvasPosition(PointF screenPosition) {
		this.canvasPosition = screenPosition;
	}

	@Override
	public boolean update(Action source) {
		if (!super.update(source)) {
			return false;
		}
		try {
			// Parameters are read in this order. If one throws NumberFormatException or
			// NullPointerException the method returns false, but fields assigned before it keep
			// their new values.
			type = update(type, source, "t");
			action = update(action, source, "a");
			imageAlpha = update(imageAlpha, source, "A");
			scale = update(scale, source, "s");
			overlayFactor = update(overlayFactor, source, "o");
			rotation = update(rotation, source, "r");

			label = update(label, source, "l");
			relatedUserId = update(relatedUserId, source, "ru");
			autoLocation = update(autoLocation, source, "al");
			
			website = update(website, source, "w");

			// The location changes only when both "lt" and "lg" are present.
			if ((source.getParameters().get("lt") != null) && (source.getParameters().get("lg") != null)) {
				location = new SyGoLocation(Double.valueOf(source.getParameters().get("lt")), Double
						.valueOf(source.getParameters().get("lg")));
			}
			if (source.getParameters().get("c") != null) {
				// "c" holds "x,y" before scaling: with "12,34" and a factor of 2 the anchor
				// becomes {24, 68}.
				String xy = source.getParameters().get("c");
				String x = xy.substring(0, xy.indexOf(','));
				String y = xy.substring(xy.indexOf(',') + 1, xy.length());
				if (x != null && !x.equals("") && y != null && !y.equals("")) {
					// Correct calculated position by external scaling factor, see MrXApplication.getFactor()
					float factor = MrXApplication.getInstance().getFactor();		
					imageAnchor = new float[] { Float.parseFloat(x) * factor, Float.parseFloat(y) * factor };
				}
			}
			
		} catch (NumberFormatException nfe) {
			return false;
		} catch (NullPointerException npe) {
			return false;
		}
		return true;
	}

	public String getLabel() {
		return label;
	}

	public String getRelatedUserId() {
		return relatedUserId;
	}

	public boolean isAutoLocation() {
		return autoLocation;
	}

	public SyGoLocation getLocation() {
		return this.location;
	}

	public float[] getImageAnchor(Context context) {
		// Without an explicit anchor, the bitmap center is computed once and cached; integer
		// division makes a 41x30 bitmap give {20, 15}. The result is null if no bitmap is
		// available.
		if (imageAnchor == null) {
			bitmap = this.getBitmap(context);
			if (bitmap != null)
				imageAnchor = new float[] { bitmap.getWidth() / 2, bitmap.getHeight() / 2 };
		}
		return imageAnchor;
	}

	protected void setImageAnchor(float[] anchor) {
		imageAnchor = anchor;
	}

	public double getImageAlpha() {
		return imageAlpha;
	}

	public double getScale() {
		return scale;
	}
	
	public double getOverlayFactor() {
		return overlayFactor;
	}
	
	public String getAction() {
		return action;
	}

	public int getRotation() {
		return rotation;
	}

	@Override
	public Action getUseAction() {
		return null;
	}
	
	public String getWebsite() {
		return website;
	}

	/**
	* Order overlays first by factor, then by latitude (northern first), then by id. 
	*/
	@Override
	public int compareTo(OverlayItemEntity another) {
		if(this.overlayFactor < another.getOverlayFactor()) return -1;
		if(this.overlayFactor > another.getOverlayFactor()) return 1;
		
		// If either location is null, the failure is logged and the latitude difference stays 0,
		// so ordering falls through to the ids.
		double lat = 0;
		SyGoLocation myLoc = this.getLocation();
		SyGoLocation otherLoc = another.getLocation();
		
		if (myLoc != null && otherLoc != null) {
			lat = myLoc.getLatitude() - otherLoc.getLatitude();
		} else {
			SyGoLog.e(TAG, "Comparing overlay items failed, location is missing: " + myLoc + ", " + otherLoc);
		}
			
		// A positive difference means this item lies further north, so it sorts first: 51.0
		// against 50.9 gives -1.
		if (lat > 0)
			return -1;
		if (lat < 0)
			return 1;
		// Sort deterministically by ids.
		if (lat == 0) {
			return this.getId().compareTo(another.getId());
		}
		// Reached only when the difference is NaN.
		return 1;
	}

	@Override
	public int hashCode() {
		if (id == null) {
			return super.hashCode();
		}
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return getClass().getName() + ", file " + this.getFilename();
	}
	
	/**
	 * Get the offset of the overlay from screen coordinates according to its location on the map.
	 * If expressed in real world metering, the position and dimensions of an OverlayItemEntity does not 
	 * correspond to the one of its image.
	 * 
	 * @param canvas Canvas we are drawing on
	 * @param mapView the map view
	 * @return Offset of screen coordinates
	 */
	public Point getScaledOffset(Canvas canvas, SyGoLocation loc, double scaleFactor, MapView mapView) {
		
		Point offset = null;
		
		// Returns null with only a warning when loc is null, so callers must check the result.
		if (loc == null) {
			SyGoLog.w(TAG, "overlay item location is null.");
		} else {
			offset = mapView.getProjection().toPixels(loc.getGeoPoint(), null);
				
			// Offset relative to the image anchor
			float[] imageAnchor = getImageAnchor(mapView.getContext());
			double imageAnchorX = imageAnchor[0] * scaleFactor * scale;
			double imageAnchorY = imageAnchor[1] * scaleFactor * scale;
			// Compound subtraction narrows back to int, so fractional offsets are truncated. An
			// anchor of {20, 15} with scaleFactor 2 and scale 1.5 moves the point 60 left and 45
			// up.
			offset.x -= imageAnchorX;
			offset.y -= imageAnchorY;
		}
		return offset;
	}

}
