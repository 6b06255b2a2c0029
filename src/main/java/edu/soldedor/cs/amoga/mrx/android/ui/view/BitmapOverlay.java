/*
 * Draws one bitmap over an osmdroid map, centred on the map's current centre point on every draw
 * pass; setBitmap swaps the image from the next redraw.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * A Overlay to display Bitmaps at the center of the MapView
 */
public class BitmapOverlay extends Overlay {

    private MapView mapView;

    private Bitmap bitmap;
    private Paint bitMapPaint = new Paint();

    public BitmapOverlay(final MapView mapView, final Bitmap bitmap) {
        super(mapView.getContext());
        this.mapView = mapView;
        this.bitmap = bitmap;
    }

    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    @Override
    protected void draw(final Canvas canvas, final MapView mapView,
            final boolean shadow) {
        // Get the current center point
        Point centerPixels = new Point();
        // Uses the MapView given to the constructor, not the draw parameter, to project the centre
        // to screen pixels.
        this.mapView.getProjection().toPixels(this.mapView.getMapCenter(), centerPixels);

        // The width alone sizes both axes, so the bitmap is stretched into a square: a
        // 41-pixel-wide bitmap gets halfWidth 20 and a 40 by 40 rectangle.
        int halfWidth = bitmap.getWidth() / 2;
        int top = centerPixels.y - halfWidth;
        int bottom = centerPixels.y + halfWidth;
        int left = centerPixels.x - halfWidth;
        int right = centerPixels.x + halfWidth;

        Rect Bounds = new Rect(left, top, right, bottom);

        // draw bitmap
        canvas.drawBitmap(bitmap, null, Bounds, bitMapPaint);
    }
}
