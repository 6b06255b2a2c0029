package edu.soldedor.cs.amoga.mrx.android.model.viewobjects;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;

/**
 * A circle on the map ("o" action with type "c"): centre, radius in metres, colours as RRGGBBAA
 * and line width. No fill colour means an outline only.
 */
public class CircleOverlayEntity extends OverlayItemEntity {

	private static final long serialVersionUID = 1837764939613375062L;

	// No initial values here: the super constructor already runs update.
	private String fillColor;

	private String lineColor;

	private float lineWidth;

	private float radius;

	public CircleOverlayEntity(Action source) {
		super(source);
	}

	@Override
	public boolean update(Action source) {
		if (!super.update(source)) {
			return false;
		}
		try {
			fillColor = update(fillColor, source, ProtocolConstants.ACTION_OVERLAY_PARAM_TYPE_CIRCLE_FILL_COLOR);
			lineColor = update(lineColor, source, ProtocolConstants.ACTION_OVERLAY_PARAM_TYPE_CIRCLE_LINE_COLOR);
			lineWidth = (float) update(lineWidth, source, ProtocolConstants.ACTION_OVERLAY_PARAM_TYPE_CIRCLE_LINE_WIDTH);
			radius = (float) update(radius, source, ProtocolConstants.ACTION_OVERLAY_PARAM_TYPE_CIRCLE_RADIUS);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	public String getFillColor() {
		return fillColor;
	}

	public String getLineColor() {
		return lineColor;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public float getRadius() {
		return radius;
	}
}
