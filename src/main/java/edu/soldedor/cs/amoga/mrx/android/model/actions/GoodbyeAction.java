package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;

/**
 * Tells the server that this device leaves ("gb"). With keepQueue the server keeps what it still
 * has to send to this player.
 */
public class GoodbyeAction extends Action {

	public GoodbyeAction(boolean keepQueue) {
		super(ProtocolConstants.ACTION_GOOD_BY);
		parameters.put(ProtocolConstants.ACTION_GOOD_BY_PARAM_KEEP_QUEUE, keepQueue ? "1" : "0");
	}
}
