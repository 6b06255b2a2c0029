package edu.soldedor.cs.amoga.mrx.android;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's shadow skips the controller's constructor, so osmdroid's map view fails when it
 * enables the zoom buttons; here that does nothing.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
