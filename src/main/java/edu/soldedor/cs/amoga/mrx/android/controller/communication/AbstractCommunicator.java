package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.controller.service.ServerConnectionFailedException;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.net.URL;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for server communicators. It holds the server URL, the parser that hands received
 * actions to observers, and the outgoing queue. Subclasses must set actionParser and sendingQueue
 * before any observer or enqueue call.
 */
public abstract class AbstractCommunicator {

    /**
     * Tag for logging
     */
    private static final String TAG = "MrX " + AbstractCommunicator.class.getSimpleName();

    /**
     * Debug flag. Defaults to {@code true}.
     */
    protected boolean debug = true;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    protected void logException(Exception e) {
        // The log tag is the base tag followed by the concrete subclass name.
        SyGoLog.e(TAG + getClass().getSimpleName(), e.getMessage(), e);
    }

    protected URL serverURL;

    public URL getServerURL() {
        return serverURL;
    }

    /** The action parser object. */
    protected ActionParser actionParser;

    protected ActionQueue sendingQueue;

    /**
     * Sets the server to communicate with.
     *
     * @param server The server's URL
     */
    public abstract void setCommunicationServer( String server ) throws ServerConnectionFailedException;


    public void addObserver(ActionParserObserver observer) {
        this.actionParser.addObserver(observer);

    }

    public void removeObserver(ActionParserObserver observer) {
        this.actionParser.removeObserver(observer);
    }

    public void addObservers(Collection<ActionParserObserver> observers) {
        this.actionParser.addObservers(observers);
    }

    public void removeObservers(Collection<ActionParserObserver> observers) {
        this.actionParser.removeObservers(observers);
    }


    public void enqueueAction(Action action) {

        // This takes the same fair lock as blockQueue, so while a caller holds blockQueue no
        // other thread can enqueue an action. The lock is released before the server is contacted.
        blocking.lock();
        this.sendingQueue.enqueueAction(action);
        blocking.unlock();

        try {

            // Sending goes through the ServerCommunicator singleton, not necessarily this
            // instance. A connection failure is only logged and never reaches the caller.
            ServerCommunicator.getInstance().talkToServer();

        } catch (ServerConnectionFailedException e) {
            logException(e);
        }
    }

    /** Fair lock guarding access to the sending queue. */
    private ReentrantLock blocking = new ReentrantLock(true);

    /**
     * Each blockQueue must be paired with unblockQueue on the same thread. ReentrantLock throws
     * IllegalMonitorStateException if another thread unlocks.
     */
    public void blockQueue() {
        this.blocking.lock();
    }

    public void unblockQueue() {
        this.blocking.unlock();
    }

    /**
     * Sends the queued actions to the server.
     *
     */
    public abstract boolean talkToServer() throws ServerConnectionFailedException;
}
