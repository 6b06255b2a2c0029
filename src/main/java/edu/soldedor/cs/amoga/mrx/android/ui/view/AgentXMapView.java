/*
 * Extends the osmdroid map with rotation: the drawn angle is a base angle set by callers plus an
 * angle taken from the orientation sensor. forceMapOrientation and requestMapOrientation set the
 * base angle and decide whether the sensor listener is registered. A negative angle turns sensor
 * following on, and any other angle turns it off and zeroes the sensor part. While a negative
 * force is active, requestMapOrientation calls are ignored until forceMapOrientation(0). Sensor
 * events are filtered and snapped to 22.5-degree steps before updateDrawOrientation applies the
 * sum.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.util.List;

import org.osmdroid.views.MapView;

public class AgentXMapView extends MapView implements SensorEventListener {

    // --------------------------------------------------------------------------
    // Constants

    // logging name
    private static final String mName = "MrX "
            + AgentXMapView.class.getSimpleName();

    // orientation steps the sensor value is snapped to
    private static float SNAP_TO = 22.5f;
    // minimum change before the orientation is updated
    private static float EPSILON = SNAP_TO / 2f;

    // --------------------------------------------------------------------------
    // Instance data
    /**
     * Map Rotation support
     */
    private float sensorOrientation = 0;

    /**
     * Base angle in degrees from the last accepted force or request call; updateDrawOrientation
     * adds the sensor angle to it.
     */
    private int mapOrientation;

    private SensorManager sensorManager;

    private boolean isScrolling = false;

    /**
     * Roll of the last event that passed the EPSILON check, used as the reference for the next
     * one.
     */
    private float oldRoll = 0;

    private SyGoLocation gpsLocation;

    /**
     * Set by a negative forceMapOrientation and cleared only by forceMapOrientation(0); a positive
     * forced angle leaves it as it was.
     */
    private boolean orientationIsForced = false;

    private ZoomChangedListener zoomListener = null;

    // --------------------------------------------------------------------------
    // Constructors

    /**
     * constructor
     * 
     * @param context
     * @param attrs
     */
    public AgentXMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers this view for every orientation sensor the system lists and keeps the manager,
     * whose non-null value marks the listener as registered.
     */
    @SuppressWarnings("deprecation")
    private void registerSensorListener(final Context context) {
        SyGoLog.i(mName, "Registering SensorListener");

        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensors = sensorManager
                .getSensorList(Sensor.TYPE_ORIENTATION);

        for (Sensor s : sensors) {
            sensorManager.registerListener(this, s,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Also zeroes the sensor angle, so the next updateDrawOrientation uses the base angle alone.
     */
    private void unregisterSensorListener(final Context context) {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        sensorOrientation = 0;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }

    // --------------------------------------------------------------------------
    // Methods

    public void setGpsLocation(final SyGoLocation gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    /**
     * Sets the map orientation and keeps it until it is forced to 0 again. A
     * negative value follows the orientation sensor.
     */
    @SuppressWarnings("deprecation")
    public void forceMapOrientation(final int azimuthDegrees) {
        mapOrientation = azimuthDegrees;

        // The negative base angle is still added to the sensor angle in updateDrawOrientation.
        if (azimuthDegrees < 0) {
            orientationIsForced = true;

            if (sensorManager == null) {
                registerSensorListener(this.getContext());
            }

            updateDrawOrientation();
        } else if (azimuthDegrees == 0) {
            orientationIsForced = false;

            unregisterSensorListener(this.getContext());
            updateDrawOrientation();
            invalidate();
        } else {
            // A positive angle stops sensor following and draws that fixed angle.
            unregisterSensorListener(this.getContext());
            updateDrawOrientation();
            invalidate();
        }

    }

    /**
     * Sets the map orientation unless an orientation is forced.
     */
    @SuppressWarnings("deprecation")
    public void requestMapOrientation(final int azimuthDegrees) {
        if (!orientationIsForced) {
            this.mapOrientation = azimuthDegrees;

            if (azimuthDegrees < 0) {
                if (sensorManager == null) {
                    registerSensorListener(this.getContext());
                }

                updateDrawOrientation();
            } else {
                unregisterSensorListener(this.getContext());
                updateDrawOrientation();
                invalidate();

            }
        }
    }

    private void updateDrawOrientation() {
        // The sensor angle is truncated to int, so a snapped 67.5 adds 67 degrees.
        this.setMapOrientation(mapOrientation + (int) sensorOrientation);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Set on each scroll computation; setScrolling lets other code clear it.
        this.isScrolling = true;
    }

    public void setScrolling(final boolean isScrolling) {
        this.isScrolling = isScrolling;
    }

    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @SuppressWarnings("deprecation")
    public void onSensorChanged(final SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // Index 2 of the orientation values is roll and index 1 is pitch.
            float roll = event.values[2];
            float pitch = event.values[1];

            float testRoll = roll;

            // Events whose roll moved no more than EPSILON, 11.25 degrees, from the last accepted
            // roll are dropped.
            if (Math.abs(testRoll - oldRoll) > EPSILON) {

                SyGoLog.v(mName, "Update change was bigger than EPS, updating ...");
                SyGoLog.v(mName, "old orientation: " + sensorOrientation
                        + " new roll: " + testRoll + " new pitch "
                        + pitch);

                float newOrientation = testRoll;

                // With pitch at or above zero the roll is mirrored: roll 30 gives 150.
                if (pitch >= 0) {
                    newOrientation = 180f - testRoll;
                }

                // Example of the snapping below: 50 % 22.5 is 5, so 50 snaps down to 45; 60 % 22.5
                // is 15, so 60 snaps up to 67.5.
                float snappedOrientation = 0;

                // round to the nearest SNAP_TO step
                if (newOrientation % SNAP_TO < SNAP_TO / 2f) {
                    snappedOrientation = newOrientation - newOrientation
                            % SNAP_TO;
                } else {
                    snappedOrientation = newOrientation - newOrientation
                            % SNAP_TO + SNAP_TO;
                }

                // The snapped angle is applied only when it differs from the current one by more
                // than EPSILON, that is by at least one step.
                if (Math.abs(sensorOrientation - snappedOrientation) > EPSILON) {
                    sensorOrientation = snappedOrientation;
                    SyGoLog.v(mName, "new orientation: " + sensorOrientation);

                    updateDrawOrientation();
                }

                // oldRoll advances whenever the roll check passes, even if the snapped angle
                // stayed the same.
                oldRoll = roll;
            }
        }
    }

    // --------------------------------------------------------------------------
    // Getter & Setter

    public SyGoLocation getGpsLocation() {
        return gpsLocation;
    }

    /**
     * use this method to receive zoom level updates
     *
     * @param listener
     */
    public void registerZoomListener(final ZoomChangedListener listener) {
        // Only one listener is kept; a new one replaces the previous one.
        this.zoomListener = listener;
    }

    public void unregisterZoomListener() {
        this.zoomListener = null;
    }

    public static abstract class ZoomChangedListener {
        public abstract void zoomChanged();
    }
}
