package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

/**
 * Uses an item: an action of the item's kind with the item's id, the use under the given key and
 * the location where it is used, if any.
 */
public class UseItemAction extends Action {

	public UseItemAction(String kind, String id, String key, SyGoLocation location, String action) {
		super(kind);
		setIdentifier(id);
		parameters.put(key, action);
		if (location != null) {
			parameters.put(ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_LAT, Double.toString(location.getLatitude()));
			parameters.put(ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_LNG, Double.toString(location.getLongitude()));
		}
	}
}
