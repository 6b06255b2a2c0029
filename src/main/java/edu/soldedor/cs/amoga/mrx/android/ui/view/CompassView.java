/*
 * Draws a compass from two 65-pixel bitmaps: a rose rotated by the orientation field and a needle
 * rotated by a smoothed heading from the orientation sensor. The listener is registered in the
 * constructor and again on attach, and removed on detach. In auto-rotate mode each reading also
 * turns the rose and asks the linked AgentXMapView for the same angle. setOrientation with
 * autorotate false ends that mode, resets the rose to zero and swaps the highlighted rose image
 * back.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.widget.ImageView;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

import java.util.List;

public class CompassView extends ImageView implements SensorEventListener {

    // --------------------------------------------------------------------------
    // Constants

    // logging name
    private static final String mName = "MrX "
            + CompassView.class.getSimpleName();

    private static final int COMPASS_SIZE = 65;

    // --------------------------------------------------------------------------
    // Instance data

    private Bitmap rose;
    private Bitmap needle;

    /**
     * Smoothed needle angle in degrees, kept between 0 and 360 by the two smoothing branches.
     */
    private float rotation = 0;

    private SensorManager sensorManager;

    /**
     * Latest raw needle angle: 360 minus the sensor azimuth, truncated to a whole degree.
     */
    private float realRotation = 0;

    /**
     * Rose rotation; it follows the needle only in auto-rotate mode.
     */
    private int orientation = 0;

    /**
     * True until the first accepted sensor reading; while true the needle is not drawn.
     */
    private boolean init = true;

    private Context context;

    /**
     * Weight of the old angle in the smoothing, so each reading moves the needle 10 percent of the
     * way to the new angle.
     */
    private float viscosity = 0.9f;

    private boolean autoRotate = false;

    private AgentXMapView mapView = null;

    // --------------------------------------------------------------------------
    // Constructors

    public CompassView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        rose = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.compass_rose_2);
        rose = Bitmap.createScaledBitmap(rose, COMPASS_SIZE, COMPASS_SIZE,
                true);

        needle = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.compass_needle_2);
        needle = Bitmap.createScaledBitmap(needle, COMPASS_SIZE, COMPASS_SIZE,
                true);

        // register orientation
        if (!this.isInEditMode()) {
            registerSensorListener(context);
        }
    }

    @SuppressWarnings("deprecation")
    private void registerSensorListener(final Context context) {
        SyGoLog.i(mName, "Registering SensorListener");

        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensors = sensorManager
                .getSensorList(Sensor.TYPE_ORIENTATION);

        for (Sensor s : sensors) {
            sensorManager.registerListener(this, s,
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void unregisterSensorListener(final Context context) {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    // --------------------------------------------------------------------------
    // Inhereted Methods

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(final Canvas canvas) {
        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);

        Matrix m = new Matrix();
        // Both bitmaps turn about (32, 32), the centre of the 65-pixel square under integer
        // division.
        m.postRotate(orientation, COMPASS_SIZE / 2, COMPASS_SIZE / 2);
        canvas.drawBitmap(rose, m, p);

        if (!init) {
            m.reset();
            m.postRotate(rotation, COMPASS_SIZE / 2, COMPASS_SIZE / 2);
            canvas.drawBitmap(needle, m, p);
        }

        // The ImageView's own drawable, if any, is painted over the compass.
        super.onDraw(canvas);
    }

    // --------------------------------------------------------------------------
    // Methods

    public void onAccuracyChanged(final Sensor sensor, final int arg1) {
    }

    @SuppressWarnings("deprecation")
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {

            // Example: azimuth 90.7 gives (int) 269.3 = 269.
            realRotation = (int) (360 - event.values[0]);

            // Readings that map to exactly 0 or 360 are skipped, so the needle does not move for
            // them.
            if (realRotation < 360 && realRotation > 0) {

                if (init) {
                    init = false;
                    rotation = realRotation;
                } else {
                    // smooth across the 0/360 border by shifting both values
                    if ((int) (Math.max(realRotation, rotation) - Math.min(
                            realRotation, rotation)) > 180) {
                        // Example: old 350 and new 10 differ by 340, so both shift by 180 to 170
                        // and 190; 0.9 * 170 + 0.1 * 190 = 172, which shifts back to 352, a step
                        // toward 10 across north.
                        rotation = (viscosity * (((int) rotation + 180) % 360) + (((realRotation + 180) % 360) * (1f - viscosity)));
                        rotation = ((int) rotation + 180) % 360;
                    } else {
                        // Example: old 100 and new 120 give 0.9 * 100 + 0.1 * 120 = 102.
                        rotation = (viscosity * rotation) + (realRotation * (1f - viscosity));
                    }
                }

                if (autoRotate && mapView != null)
                    {
                    orientation = (int) rotation;
                    // The angle goes to the map as a request, so a map with a forced orientation
                    // ignores it.
                    mapView.requestMapOrientation((int) rotation);
                }

                Rect rect = new Rect();
                getDrawingRect(rect);
                // Only the view's drawing rectangle is marked for redraw.
                invalidate(rect);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered again after a detach; the constructor registers the first time.
        if (sensorManager == null && !this.isInEditMode())
            registerSensorListener(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops sensor callbacks while the view is off screen; onAttachedToWindow registers again.
        unregisterSensorListener(context);
        super.onDetachedFromWindow();
    }

    // --------------------------------------------------------------------------
    // Getter & Setter

    private void setOrientation(final int orientation) {
        // Sets the rose angle. Only if auto-rotate was on, it also ends auto-rotate, restores the
        // plain rose and requests the same angle from the map.
        this.orientation = orientation;

        if (autoRotate) {
            activateRose(false);
            autoRotate = false;

            if (mapView != null)
                mapView.requestMapOrientation(orientation);
        }
    }

    public void setOrientation(final AgentXMapView mapView,
            final boolean autorotate) {
        this.mapView = mapView;

        // With autorotate false the rose goes back to 0, and the map is told only if auto-rotate
        // had been on.
        if (!autorotate) {
            this.setOrientation(0);
        } else {
            this.autoRotate = autorotate;
            activateRose(true);

        }

    }

    public boolean isAutoRotate() {
        return this.autoRotate;
    }

    /**
     * Decodes and rescales the chosen rose resource on each call, then redraws.
     */
    private void activateRose(final boolean activation) {

        if (activation) {
            rose = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.compass_rose_2_highlight);
            rose = Bitmap.createScaledBitmap(rose, COMPASS_SIZE, COMPASS_SIZE,
                    true);
        } else {
            rose = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.compass_rose_2);
            rose = Bitmap.createScaledBitmap(rose, COMPASS_SIZE, COMPASS_SIZE,
                    true);
        }

        invalidate();
    }
}
