/*
 * Reacts only to parsed actions of type "rd" that carry an identifier, treating the identifier as
 * a new communication server address. It sends a goodbye to the current server and switches the
 * communicator to the new address. It then persists the address when parameter "p" is "1" and
 * sends the queue at once when parameter "i" is "1". Every other action and callback is ignored.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication.actionobservers;

import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ActionParserObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServerConnectionFailedException;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.actions.GoodbyeAction;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;

public class RedirectActionObserver implements ActionParserObserver {

	private static final String TAG = "MrX "
			+ RedirectActionObserver.class.getSimpleName();

	@Override
	public void actionProcessingStarted() {

	}

	@Override
	public void parsedAction(Action a) {
		if (this.isRedirectAction(a)) {
			String serverUrl = a.getIdentifier();

			endCurrentConnectionAndInitiateNew(serverUrl);

			if (this.shouldPersistNewServer(a))
				this.persistNewURL(serverUrl);
			if (this.shouldTalkToServerImideately(a))
				this.tryTalkToServer();
		}

	}

	private boolean shouldTalkToServerImideately(Action a) {

		// The parameter value must be the text "1".
		return (a.getParameters() != null && a.getParameters().get("i") != null && a
				.getParameters().get("i").equals("1"));
	}

	/**
	 * Exact string match, so "p" set to "true" or "01" does not persist the address.
	 */
	private boolean shouldPersistNewServer(Action a) {
		return (a.getParameters() != null && a.getParameters().get("p") != null && a
				.getParameters().get("p").equals("1"));
	}

	private boolean isRedirectAction(Action a) {
		return (a.getType() != null && a.getType().equals("rd") && a
				.getIdentifier() != null);
	}

	private void tryTalkToServer() {
		try {
			ServerCommunicator.getInstance().talkToServer();
		} catch (ServerConnectionFailedException e) {
		}

	}

	/**
	 * The settings object carries only the communication server value.
	 */
	private void persistNewURL(String serverUrl) {
		ServerSettings serverSettings = new ServerSettings();
		serverSettings.setCommunicationServer(serverUrl);
		PersistedData.getInstance().persistServerSettings(serverSettings);
	}

	/**
	 * The queue is blocked so nothing else is enqueued between the goodbye and the switch; the
	 * goodbye is sent to the old server before setCommunicationServer resets the queue, and the
	 * finally block unblocks it even when the switch fails.
	 */
	private void endCurrentConnectionAndInitiateNew(String serverUrl) {
		ServerCommunicator sc = null;

		try {

			sc = ServerCommunicator.getInstance();
			sc.blockQueue();
			sc.enqueueAction(new GoodbyeAction(true));
			// A failed goodbye must not keep the client on the old server.
			tryTalkToServer();
			sc.setCommunicationServer(serverUrl);

		} catch (ServerConnectionFailedException e) {
			SyGoLog.w(TAG,
					"Changed to new server but got no connection in first place");
		} finally {
			if (sc != null)
				sc.unblockQueue();
		}

	}

	@Override
	public void actionProcessingDone() {
	}

	@Override
	public void onConnectionStatusChanged(int status) {

	}

}
