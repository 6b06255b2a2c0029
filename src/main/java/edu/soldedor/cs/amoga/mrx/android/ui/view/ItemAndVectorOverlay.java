/*
 * Draws map markers, outlined or filled paths and radius circles onto an osmdroid map, and finds
 * the markers near a touch point. Callers fill a sorted set through add, remove, setVectorItems
 * and clear, and an id map is kept beside it under this object's lock. Each draw call copies the
 * set, picks a drawing routine for each item's type and records the canvas matrix. Bitmap items
 * also get their on-canvas anchor position stored. findCloseOverlayItems depends on an earlier
 * draw, because it inverts that matrix and compares the touch against the stored positions.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Canvas.EdgeType;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.CircleOverlayEntity;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.PathOverlayEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class ItemAndVectorOverlay extends Overlay {

	/**
	 * Log tag for the warning in remove.
	 */
	private static final String mName = "MrX " + ItemAndVectorOverlay.class.getSimpleName();

	private AgentXMapView mapView;

	/**
	 * Static, so every instance shares it: it is drawn first as a translucent stroked fill so the
	 * black text drawn over it gets a white halo, and it also measures label bounds.
	 */
	private static Paint whiteBold;

	private static Paint black;

	/**
	 * Read once when the class loads; label text size is LABEL_SIZE times this factor.
	 */
	private static final float densityFactor = MrXApplication.getInstance().getFactor();

	/**
	 * Half the side of the square touch area around an item's anchor, in canvas pixels, before
	 * zoom and item scaling.
	 */
	private static final float EPSILON = 50f;
	
	/**
	 * Gap in pixels between the top of an image and the bottom of its label.
	 */
	private static final int TOP_LABEL_OFFSET = 3;


	private static final int LABEL_SIZE = 14;
	
	private static final Pattern playerIsMePattern = Pattern.compile("p.m");
	
	private DirectionIndicatorView dirInd;
	
	/**
	 * Canvas matrix from the latest draw; it stays null until the first draw, and while it is null
	 * findCloseOverlayItems finds nothing.
	 */
	private Matrix canvasMatrix;
	
	/**
	 * Entry i is (2/3) to the power i and is the scale at zoom level 17 minus i; for example, zoom
	 * 15 gives index 2 and 0.444.
	 */
	private float[] zoomLevelToScale = new float[] { 1.0f, 0.666666667f, 0.444444444f, 0.296296296f, 0.197530864f, 0.131687243f,
			0.087791495f, 0.058527663f, 0.03901844f, 0.026012294f };
	
	static {
		whiteBold = new Paint();
		whiteBold.setColor(Color.WHITE);
		whiteBold.setStrokeWidth(3);
		whiteBold.setStyle(Paint.Style.FILL_AND_STROKE);
		whiteBold.setAlpha(0xa0);
		whiteBold.setFilterBitmap(true);
		
		whiteBold.setTextSize(LABEL_SIZE * densityFactor);

		black = new Paint();
		black.setColor(Color.BLACK);
		black.setAlpha(0xdc);
		black.setFilterBitmap(true);

		black.setTextSize(LABEL_SIZE * densityFactor);

	}
	
	/**
	 * Paints built by getPaint, keyed by color, style and stroke width, so repeated draws reuse
	 * them.
	 */
	private Map<String, Paint> paints = new HashMap<String, Paint>();

	private boolean DEBUG_CLICK_RECOGNITION = false;

	
	/**
	 * Draw order follows this set's ordering, and later items are painted over earlier ones.
	 */
	private TreeSet<OverlayItemEntity> sortedItems;
	
	/**
	 * Items by id, used to replace, remove and hit-test them.
	 */
	private HashMap<String, OverlayItemEntity> items;

	public ItemAndVectorOverlay(AgentXMapView mapView, DisplayMetrics disp) {
		super(mapView.getContext());
		
		sortedItems = new TreeSet<OverlayItemEntity>();
		items = new HashMap<String, OverlayItemEntity>();
		
		this.mapView = mapView;
		
		// This changes the static paints, so the smaller text size applies to labels in every
		// instance.
		if (disp.density < 1) {
			black.setTextSize(16);
			whiteBold.setTextSize(16);
		}
		
	}

	private void drawBitMap(Canvas canvas, OverlayItemEntity item) {
		
		Context context = mapView.getContext();
		// A null bitmap, a null location, or a missing GPS fix for auto-located items skips the
		// item without touching its stored canvas position.
		Bitmap bitmap = item.getBitmap(context);
		if (bitmap == null) {
			return;
		}
	
		if (item.getLocation() == null) {
			Log.w(ItemAndVectorOverlay.class.getName(), "location null on item: " + item.toString());
			return;
		}
		// HACK zoomLevelScale must be added as additional scaling factor
		double zoomLevelScale = getZoomLevelDependendScale();

		SyGoLocation loc;

		if (item.isAutoLocation()) {
			loc = mapView.getGpsLocation();
			if (loc == null) {
				return;
			}
		} else {
			loc = item.getLocation();
		}

		Point offset = item.getScaledOffset(canvas, loc, zoomLevelScale, mapView);
		
		if (offset == null) {
			return;
		}

		Matrix m = new Matrix();
		float itemRotation = item.getRotation() - mapView.getMapOrientation();

		// Rotates about the image anchor; labelM is copied before the scale so the label keeps its
		// own unscaled size.
		m.postRotate(itemRotation, item.getImageAnchor(context)[0], item.getImageAnchor(context)[1]);
		Matrix labelM = new Matrix(m);
		m.postScale((float) (item.getScale() * zoomLevelScale), (float) (item.getScale() * zoomLevelScale));
		// move the anchor to the location coordinates
		m.postTranslate(offset.x, offset.y);
		
		Paint p = new Paint();
		// An alpha of exactly 1 is fully opaque, and other values are scaled by 200; for example,
		// 0.5 gives 100.
		if (item.getImageAlpha() == 1) {
			p.setAlpha(255);
		} else {
			p.setAlpha((int) (item.getImageAlpha() * 200));
		}
		p.setFilterBitmap(true);

		RectF drawRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(drawRect);
		
		boolean drawLabel = false;
		Rect labelRect = null;
		String label = item.getLabel();
		
		if (loc != null && label != null && !label.equals("-")) {
			drawLabel = true;
			
			labelRect = calculateLabelRect(item.getLabel());

			// Half of the label's extra width; for example, an 80 px label over a 40 px image
			// gives 20, which widens the cull rectangle by 20 on each side.
			float l = (labelRect.width() - drawRect.width()) / 2f;

			drawRect.set(drawRect.left - l, drawRect.top - TOP_LABEL_OFFSET - labelRect.height(), drawRect.right + l, drawRect.bottom);
		}

		// The cull rectangle includes the label, so an item whose label alone is visible is still
		// drawn.
		if (!canvas.quickReject(drawRect, EdgeType.BW)) {

			float[] anchor = new float[2];
			anchor[0] = item.getImageAnchor(context)[0];
			anchor[1] = item.getImageAnchor(context)[1];

			// transform anchorCoordinates with a matrix with the
			// above translations and include them in a PointF
			m.mapPoints(anchor);
			PointF realPos = new PointF(anchor[0], anchor[1]);

			// The stored anchor position is what findCloseOverlayItems tests touches against.
			item.setCanvasPosition(realPos);

			// The id map is shared with the mutators and findCloseOverlayItems, which run under
			// the same lock.
			synchronized (this) {
				items.put(item.getId(), item);
			}

			if (DEBUG_CLICK_RECOGNITION) {
				Paint anchorPaint = new Paint();
				anchorPaint.setColor(Color.RED);
				anchorPaint.setAlpha(220);
				Paint clickPaint = new Paint();
				clickPaint.setColor(Color.YELLOW);
				clickPaint.setAlpha(100);
				canvas.drawText("x", realPos.x, realPos.y, anchorPaint);
				canvas.drawRect(
						new Rect((int) (realPos.x - EPSILON * getZoomLevelDependendScale() * item.getScale()),
								(int) (realPos.y - EPSILON * getZoomLevelDependendScale() * item.getScale()),
								(int) (realPos.x + EPSILON * getZoomLevelDependendScale() * item.getScale()),
								(int) (realPos.y + EPSILON * getZoomLevelDependendScale() * item.getScale())), clickPaint);
			}

			if (drawLabel) {
				labelM.postTranslate(offset.x, offset.y);

				drawLabel(canvas, item.getImageAnchor(context), TOP_LABEL_OFFSET, new Matrix(labelM), label, itemRotation, labelRect, (float)(item.getScale() * zoomLevelScale), realPos);

			}

			// Drawn after the label, so the image lies over it where they overlap.
			canvas.drawBitmap(bitmap, m, p);

			
		} else {
			// A culled item gets a null position, so findCloseOverlayItems never returns it.
			item.setCanvasPosition(null);
		}

	}

	private void drawLabel(Canvas canvas, float[] anchor, int heightOffset, Matrix labelMatrix, String label, float itemRotation, Rect labelRect, float scale, PointF realPos) {
		// draw to bitmap instead directly to canvas to get drawing rotated
		// from the buttom correctly.
		Bitmap labelBitmap = Bitmap.createBitmap(labelRect.width() + 2, labelRect.height() + 5, Config.ARGB_4444);

		Canvas labelCanvas = new Canvas(labelBitmap);
	
		// Both passes draw the same text at three quarters of the height; the stroked white pass
		// comes first so the black text sits on its outline.
		labelCanvas.drawText(label, 0, labelCanvas.getHeight() * 3f / 4f, whiteBold);
		labelCanvas.drawText(label, 0, labelCanvas.getHeight() * 3f / 4f, black);
		
		double rot = Math.toRadians(itemRotation);

		Matrix labelM = new Matrix();
		labelM.postRotate(itemRotation);

		labelM.postTranslate(realPos.x, realPos.y);

		// Shifts left by half the label width along the rotated x axis, which centres the label on
		// the anchor.
		labelM.postTranslate((float)(-(labelRect.width() / 2) * Math.cos(rot)), (float)(-(labelRect.width() / 2) * Math.sin(rot)));

		// Moves up along the rotated vertical by the scaled anchor height, the gap and the label
		// height, which places the label above the image.
		labelM.postTranslate( (float)((-anchor[1] * scale - heightOffset - labelRect.height()) * Math.sin(-rot)),
				(float) ((-anchor[1] * scale - heightOffset - labelRect.height()) * Math.cos(rot)));

		Paint p = new Paint();
		p.setFilterBitmap(true);
		canvas.drawBitmap(labelBitmap, labelM, p);

	}

	private Rect calculateLabelRect(String label) {
		Rect textRect = new Rect();
		whiteBold.getTextBounds(label, 0, label.length(), textRect);
		
		return textRect;
	}

	/**
	 * Gets the scale factor for active vector items.
	 */
	private float getZoomLevelDependendScale() {
		float zoomLevelScale = 0;
		// Levels 8 to 17 use the table, levels above 17 use 1, and levels of 7 or below use 1.5 to
		// the power zoom minus 17; for example, zoom 7 gives about 0.0173.
		if (17 - mapView.getZoomLevel() < zoomLevelToScale.length && 17 - mapView.getZoomLevel() >= 0) {
			zoomLevelScale = zoomLevelToScale[-(mapView.getZoomLevel() - 17)];
		} else if (17 - mapView.getZoomLevel() < 0) {
			zoomLevelScale = 1;
		} else {
			zoomLevelScale = (float) Math.pow(1.5d, mapView.getZoomLevel() - 17);
		}
		return zoomLevelScale;
	}

	private void updateDirectionIndicator(OverlayItemEntity me, Matrix m, double zoomLevelScale) {
		SyGoLocation gpsLocation;
		if (me.isAutoLocation()) {
			gpsLocation = mapView.getGpsLocation();
		} else {
			gpsLocation = me.getLocation();
		}
		// Without a location the indicator keeps its previous position and zoom.
		if (gpsLocation != null) {
			dirInd.setPosition(m);
			dirInd.setZoom(zoomLevelScale);
		}
	}

	private void drawPath(Canvas canvas, PathOverlayEntity pathO) {
		Path path = new Path();

		Point point = new Point();

		// The path needs at least one segment, because the first point is read without a size
		// check.
		mapView.getProjection().toPixels(pathO.getSegments().get(0), point);
		
		path.moveTo(point.x, point.y);
		for (int i = 1; i < pathO.getNumberOfLineSegments(); i++) {
			Point next = new Point();
			mapView.getProjection().toPixels(pathO.getSegments().get(i), next);
			path.lineTo(next.x, next.y);
		}

		if (pathO.getFillColor() != null) {
			// Closing the path is needed only for the fill; the stroke below then also draws the
			// closing edge.
			path.close();

			Paint paint = getPaint(Style.FILL, pathO.getFillColor());

			canvas.drawPath(path, paint);
		}
		float zoomLevelScale = getZoomLevelDependendScale();

		// The outline is skipped when it has the same color as the fill, because it would not
		// show.
		if ((pathO.getFillColor() == null || !pathO.getFillColor().equals(pathO.getLineColor()))) {
			Paint paint = getPaint(Style.STROKE, pathO.getLineColor(), (pathO.getLineWidth() * zoomLevelScale));
			
			canvas.drawPath(path, paint);
		}

	}

	
	private Paint getPaint(Style style, String color) {
		return getPaint(style, color, 0);
	}

	
	private Paint getPaint(Style style, String color, float stroke) {
		Paint p;
		// The key joins color, style name and stroke; for example, "FF0000FF", STROKE and 2.0 give
		// "FF0000FFSTROKE2.0".
		String key = color + style + stroke;
		if ((p = paints.get(key)) != null) {
			return p;
		}
		
		p = new Paint();
		p.setAntiAlias(true);

		p.setStrokeWidth(stroke);
		p.setColor(parseColor(color));
		p.setStyle(style);

		paints.put(key, p);
		return p;
	}

	private int parseColor(String color) {
		// The color string is expected as RRGGBBAA, and it is reordered into the #AARRGGBB form
		// that Color.parseColor accepts; for example, "FF000080" becomes "#80FF0000".
		return Color.parseColor("#"  + color.substring(6, 8) + color.substring(0, 6));
	}

	private void drawCircles(Canvas canvas, CircleOverlayEntity circleO) {
		GeoPoint pos = Utils.getGeoPoint(circleO.getLocation());

		Point screenCoords = new Point();
		mapView.getProjection().toPixels(pos, screenCoords);
		
		float radiusPixels = calculateRadius(circleO, pos);
		
		if (circleO.getFillColor() != null) {
			Path circ = new Path();
			circ.addCircle(screenCoords.x, screenCoords.y, radiusPixels, Direction.CW);
			

			Paint fillPaint = getPaint(Style.FILL, circleO.getFillColor());

			canvas.drawPath(circ, fillPaint);
		}

		double zoomLevelScale = getZoomLevelDependendScale();
		if (circleO.getFillColor() == null || !circleO.getFillColor().equals(circleO.getLineColor())) {
			// The stroke width is truncated to an int here, unlike in drawPath; for example, 3 at
			// scale 0.444 gives 1.
			Paint strokePaint = getPaint(Style.STROKE, circleO.getLineColor(), (int) (circleO.getLineWidth() * zoomLevelScale));

			canvas.drawCircle(screenCoords.x, screenCoords.y, radiusPixels, strokePaint);
		}

	}

	private float calculateRadius(CircleOverlayEntity circleO, GeoPoint pos) {
		double radiusLongDegrees =

				longitudeDegreesFromMeters(circleO.getRadius(), circleO.getLocation().getLatitude());

		// The radius is measured as the pixel distance to a point shifted east by the radius in
		// longitude degrees.
		GeoPoint eastPoint = new GeoPoint(pos.getLatitudeE6(), pos.getLongitudeE6() + Utils.toE6(radiusLongDegrees));

		Point centerCoord = mapView.getProjection().toPixels(pos, null);


		Point eastPixels = mapView.getProjection().toPixels(eastPoint, null);

		return Math.abs(centerCoord.x - eastPixels.x);
	}

	/**
	 * Compute the longitude degrees spanned by the given number of meters at the given latitude
	 *
	 * @param meters
	 * @param latitude
	 * @return The number of longitude degrees for the given meters at the given latitude
	 */
	private double longitudeDegreesFromMeters(float meters, double latitude) {
		// At latitude plus or minus 90 the cosine is zero, so the latitude is moved to 89 to keep
		// the divisor non-zero.
		if (0 == (Math.abs(latitude) - 90) % 180) {
			latitude = 89;
		}

		// The metres in one degree of longitude shrink with cos(latitude); for example, 1000 m at
		// latitude 60 gives about 0.018 degrees.
		return meters / ((Math.cos(Math.PI * latitude / 180) * 40075004) / 360);
	
	}

	public synchronized void setVectorItems(TreeSet<OverlayItemEntity> items) {
		this.sortedItems = items;
		// The id map follows the new set, so no earlier item is hit, found or removed.
		this.items.clear();
		for (OverlayItemEntity item : items)
			this.items.put(item.getId(), item);

	}

	public synchronized void clear() {
		items.clear();
		sortedItems.clear();
		
	}

	public synchronized boolean add(OverlayItemEntity overlayItem) {
		OverlayItemEntity oldO;
		OverlayItemEntity newO = new OverlayItemEntity(overlayItem);
		
		// An item with the same id is first taken out of the sorted set so that it is not drawn
		// twice.
		if ((oldO = items.get(newO.getId())) != null) {
			sortedItems.remove(oldO);
		}
		items.put(newO.getId(), newO);
		// The result is false when the set already holds an element that its ordering treats as
		// equal.
		return sortedItems.add(overlayItem);
		
	}

	public synchronized boolean contains(String id) {
		return items.containsKey(id);
	}

	public synchronized void remove(String currentItem) {
		OverlayItemEntity item =  items.get(currentItem);
		if (item != null) {
			 // A mismatch is only logged, and the id is still dropped from the map.
			 if (!sortedItems.remove(item)) {
				 SyGoLog.w(mName, "was not removed: " + currentItem);
			 }
				
		items.remove(currentItem);	
		}

	}

	public void setDirectionIndicator(DirectionIndicatorView dirInd) {
		this.dirInd = dirInd;
		
	}

	
	
	@Override
	protected void draw(Canvas canvas, MapView osmv, boolean shadow) {
		// The copy is made under the lock, so mutators can run while the items are being drawn.
		if (sortedItems == null) {
			return;
		}
	
		TreeSet<OverlayItemEntity> tmp;
		
		synchronized (this) {
			tmp = new TreeSet<OverlayItemEntity>(sortedItems);
		}
		
		//draw items
		canvasMatrix = canvas.getMatrix();
		
		for (OverlayItemEntity item : tmp) {
			if (item instanceof CircleOverlayEntity) {
				drawCircles(canvas, (CircleOverlayEntity) item);
			} else if (item instanceof PathOverlayEntity) {
				drawPath(canvas, (PathOverlayEntity) item);
			} else {
				drawBitMap(canvas, item);
			}
		}

	}

	public List<OverlayItemEntity> findCloseOverlayItems(float currentX, float currentY) {
		
		float[] point = new float[2];
		point[0] = currentX;
		point[1] = currentY;
		
		Matrix invert = new Matrix();
		
		List<OverlayItemEntity> closeItems = new ArrayList<OverlayItemEntity>();
		
		// The inverted matrix maps the screen touch into the canvas coordinates used for the
		// stored anchor positions.
		if (canvasMatrix != null) {
			canvasMatrix.invert(invert);
			invert.mapPoints(point);
			if (DEBUG_CLICK_RECOGNITION) {
				SyGoLog.v("FindCloseOverlay", "Map orientation is " + mapView.getMapOrientation());
				SyGoLog.v("FindCloseOverlay", "Touch pos. is " + point[0] + "," + point[1]);
			}
			
			synchronized (this) {
				Set<String> keys = items.keySet();
				for (String key : keys) {
					
					OverlayItemEntity item = items.get(key);
					
					if (item == null) {
						continue;
					}
					PointF p = item.getCanvasPosition();

					if (DEBUG_CLICK_RECOGNITION && p != null) {
						SyGoLog.v("FindCloseOverlay", "DensDepEPS is for " + item.getType() + ": " + EPSILON * getZoomLevelDependendScale() * item.getScale());
						SyGoLog.v("FindCloseOverlay", item.getType() + ": pos. is " + p.x + "," + p.y);
					}
					
					
					// The test uses a square, not a circle; at zoom 17 with item scale 1 the touch
					// must lie within 50 px on each axis.
					if (p != null && (Math.abs(p.x - point[0]) < EPSILON * getZoomLevelDependendScale() * item.getScale() && Math.abs(p.y - point[1]) < EPSILON * getZoomLevelDependendScale() * item.getScale())) {
						closeItems.add(item);
						
					}

				}
			}
			
			if (DEBUG_CLICK_RECOGNITION) {
				SyGoLog.v("FindCloseOverlay", "-------------------------");
			}
		}
		return closeItems;
	}

}
