package edu.soldedor.cs.amoga.mrx.android.model.viewobjects;

import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * A path on the map ("o" action with type "l"): lN points given as lt0/lg0 to lt(lN-1)/lg(lN-1),
 * colours as RRGGBBAA and line width. A fill colour closes and fills it.
 */
public class PathOverlayEntity extends OverlayItemEntity {

	private static final long serialVersionUID = -5187470519838262941L;

	// No initial values here: the super constructor already runs update.
	private String fillColor;

	private String lineColor;

	private float lineWidth;

	private ArrayList<GeoPoint> segments;

	public PathOverlayEntity(Action source) {
		super(source);
	}

	@Override
	public boolean update(Action source) {
		if (!super.update(source)) {
			return false;
		}
		try {
			fillColor = update(fillColor, source, ProtocolConstants.ACTION_OVERLAY_PARAM_TYPE_LINE_FILL_COLOR);
			lineColor = update(lineColor, source, ProtocolConstants.ACTION_OVERLAY_PARAM_TYPE_LINE_LINE_COLOR);
			lineWidth = (float) update(lineWidth, source, ProtocolConstants.ACTION_OVERLAY_PARAM_TYPE_LINE_LINE_WIDTH);
			int count = update(-1, source, ProtocolConstants.ACTION_OVERLAY_PARAM_TYPE_LINE_SEGMENT_NUMBER);
			if (count >= 0) {
				ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
				for (int i = 0; i < count; i++) {
					points.add(Utils.getGeoPoint(
							Double.parseDouble(source.getParameters().get(ProtocolConstants.ACTION_OVERLAY_PARAM_TYPE_LINE_LAT + i)),
							Double.parseDouble(source.getParameters().get(ProtocolConstants.ACTION_OVERLAY_PARAM_TYPE_LINE_LNG + i))));
				}
				segments = points;
				// The first point places the path where no location is given.
				if (getLocation() == null && count > 0) {
					setLocation(new SyGoLocation(points.get(0).getLatitude(), points.get(0).getLongitude()));
				}
			}
		} catch (NumberFormatException e) {
			return false;
		} catch (NullPointerException e) {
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

	public List<GeoPoint> getSegments() {
		return segments;
	}

	public int getNumberOfLineSegments() {
		return segments == null ? 0 : segments.size();
	}
}
