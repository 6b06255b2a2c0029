/*
 * Draws a small 25-pixel arrow bitmap turned by the orientation sensor's azimuth. A matrix
 * supplied from outside places it on screen, and an offset that scales with a zoom factor shifts
 * it further. Nothing is drawn until setPosition has given a matrix, and setZoom sets the offset
 * scale. Sensor listening starts in the constructor, stops on detach and resumes on attach, and
 * each reading makes the view visible and redraws it.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.widget.ImageView;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

import java.util.List;

public class DirectionIndicatorView extends ImageView implements
        SensorEventListener {

    // --------------------------------------------------------------------------
    // Constants

    // logging name
    private static final String mName = "MrX "
            + DirectionIndicatorView.class.getSimpleName();

    /**
     * With integer math the pivot is (25 / 2, -(25 / 4)) = (12, -6).
     */
    private static final int DIRIND_SIZE = 25;

    // --------------------------------------------------------------------------
    // Instance data

    private Bitmap directionIndicator;

    /**
     * Arrow angle in degrees, azimuth plus 180, so azimuth 90 gives 270.
     */
    private float rotation = 0;

    /**
     * Multiplier for the fixed (3, 15) pixel offset; it stays 0, giving no offset, until setZoom
     * is called.
     */
    private float zoomDependendScale;

    private Context context;

    private SensorManager sensorManager;

    /**
     * Screen placement matrix from setPosition; while it is null, onDraw draws nothing.
     */
    private Matrix position;

    // --------------------------------------------------------------------------
    // Constructors

    public DirectionIndicatorView(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        directionIndicator = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.direction_indicator);
        directionIndicator = Bitmap.createScaledBitmap(directionIndicator,
                DIRIND_SIZE, DIRIND_SIZE,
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
                    SensorManager.SENSOR_DELAY_UI);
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
        if (position != null) {
            Paint p = new Paint();
            p.setFilterBitmap(true);
            p.setAntiAlias(true);

            Matrix m = new Matrix();
            m.reset();
            // Rotates first, in bitmap coordinates about the pivot given on DIRIND_SIZE, so the
            // arrow turns before it is moved; rotating after the position matrix would swing it
            // around a screen point instead.
            m.postRotate(rotation, DIRIND_SIZE / 2, (DIRIND_SIZE / 4) * -1);
            m.postConcat(position);

            Matrix adjust = new Matrix();
            adjust.reset();
            // Applied after the position matrix, so the offset is in screen units: with scale 2
            // the arrow moves 6 right and 30 down.
            adjust.postTranslate(3f * zoomDependendScale,
                    15f * zoomDependendScale);
            m.postConcat(adjust);

            canvas.drawBitmap(directionIndicator,
                    m,
                    p);
            // super.onDraw also runs only when a position is set.
            super.onDraw(canvas);
        }
    }

    // --------------------------------------------------------------------------
    // Methods

    public void onAccuracyChanged(final Sensor sensor, final int arg1) {
    }

    @SuppressWarnings("deprecation")
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // The raw azimuth is used without smoothing or range reduction, so values run from 180
            // up to 540, and an angle above 360 rotates the same as that angle minus 360.
            rotation = event.values[0] + 180;
            // Visibility is set on every reading, so the arrow appears with the first reading even
            // if it was hidden.
            this.setVisibility(VISIBLE);
            invalidate();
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

    public void setPosition(final Matrix m) {
        // The matrix is kept by reference, so later changes the caller makes to it show at the
        // next draw.
        position = m;
    }

    public void setZoom(final double zoomDependendScale) {
        this.zoomDependendScale = (float) zoomDependendScale;
    }
}
