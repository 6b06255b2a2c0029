/*
 * Listens to actions parsed from the server and only reacts, by logging, to an action with
 * identifier m whose type begins with !l:, while the processing-start, processing-done and
 * connection-status callbacks do nothing.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service.actionobservers;

import android.util.Log;

import edu.soldedor.cs.amoga.mrx.android.controller.communication.ActionParserObserver;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

public class ChangeUserActionObserver implements ActionParserObserver {

	private static final String TAG = ChangeUserActionObserver.class
			.getSimpleName();

	public ChangeUserActionObserver() {

	}

	@Override
	public void parsedAction(Action action) {

		// The null check on the type comes first so that startsWith is never called on a missing
		// type.
		if ("m".equals(action.getIdentifier()) && action.getType() != null
				&& action.getType().startsWith("!l:")) {
			Log.i(TAG, "Server asks us to switch the user");

		}
	}

	@Override
	public void actionProcessingStarted() {
	}

	@Override
	public void actionProcessingDone() {
	}
	
	@Override
	public void onConnectionStatusChanged(int newStatus) {
	}
}
