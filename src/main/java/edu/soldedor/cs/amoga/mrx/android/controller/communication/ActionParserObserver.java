package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

/**
 * Observer interface to be called when the {@link ActionParser} parses an action.
 */
public interface ActionParserObserver {
    /**
     * Processes the parsed action. The assumption is, that the implementation of this method knows,
     * whichs actions are of interest to the method.
     * Not of interest actions should be ignored.
     *
     * @param a the parsed action
     */
    public void parsedAction(Action a);

    /**
     * Called when processing of the actions starts.
     */
    public void actionProcessingStarted();

    /**
     * Called when processing is completed.
     */
    public void actionProcessingDone();

    /**
     * The callback method called when a modification to the connection status must be advised
     * the observers about
     * @param newValue the new connection status
     */
    public void onConnectionStatusChanged(int newValue);
}
