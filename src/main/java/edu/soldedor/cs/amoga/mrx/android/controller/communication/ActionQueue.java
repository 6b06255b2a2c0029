package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An actions queue that handles merging of action queues, sequence numbers, and mantains the order and
 * consistency of the actions.
 */
public class ActionQueue {

    /*  The sequence number of the last received action. Actions with a sequence number that is
     *  not bigger than this one are not processed again.
     */
    private long lastReceivedSequenceNumber = 0;

    /*
     * The list where the actions that have to be sent to the server are added.
     */
    private ArrayList<Action> actions = new ArrayList<Action>();

    /*
     * The sequence number of the next action. It is initially based on the current time in milliseconds
     * divided by 10.
     */

    private long nextSequenceNumber = new Date().getTime()/10l;


    /** The last time the queue was merged. */
    private long queueMergedTime;


    /**
     * Puts the action in the queue. It is used to send actions to the server
     * @param action The action to be send
     */
    public synchronized void enqueueAction(Action action) {
        try {
            //stamp action with the next sequence number
            Action a = action.clone();
            // Only the clone is stamped, and the caller's Action is left unchanged. Numbers
            // increase by one per enqueued action, so the list stays in ascending order.
            a.setSequenceNumber(nextSequenceNumber);
            nextSequenceNumber++;

            this.actions.add(a);

        } catch (CloneNotSupportedException e) {
            // If cloning fails the action is dropped and no sequence number is used up.
            e.printStackTrace();
        }

    }

    /**
     * Returns the list of actions to be sent to the server
     * @return an (ordered) list of actions to be sent to the server.
     */
    public List<Action> getActions() {
        return actions;
    }

    /**
     * Removes the actions that the server already received, that is, all the leading actions that have
     * a sequence number <= to the received one.
     * @param receivedSequenceNumber the sequence number that the server received
     */
    public void removeOldActions(long receivedSequenceNumber) {
        //actions is ordered by sequence number, so we simply take the last action with numeric sequence number <= receivedSequenceNumber
        int n = actions.size();
        // This relies on the ascending order kept by enqueueAction. Example: queued 5, 6, 7 and
        // received 6 removes 5 and 6 and keeps 7. If no action is at or below the number, nothing
        // is removed.
        int i;

        for (i = 0; i<= n; i++) {
            if (i == n) break;

            // Stop at the first action the server has not acknowledged.
            if (actions.get(i).getSequenceNumber() > receivedSequenceNumber) break;
        }

        //remove range from 0 to i-1
        if (i != 0)
            actions.subList(0, i).clear();
    }

    /**
     * Returns a list of actions merged so that there are no two actions with the same hash string.
     * The order is kept.
     *
     * @return the merged actions
     */
    public synchronized List<Action> getMergedActions() {
        ArrayList<Action> processedQueue = new ArrayList<Action>();

        //put actions to the merge actions queue only if an action with the same hash identifier does not exist;
        //otherwise update the action with parameters that havent been specified
        HashMap<String,Action> lookupHash = new HashMap<String,Action>();

        // The walk goes from newest to oldest, so the newest action of each hash string is kept.
        // Older duplicates only supply parameters it lacks. Example: A1, B, A2 with A1 and A2
        // sharing a hash gives B, A2, and A2 gains A1's missing parameters.
        for (int i = actions.size() - 1; i >= 0; i--) {

            Action a = actions.get(i);
            Action b = lookupHash.get(a.hashString());
            if (b == null) {
                try {
                    //if new, add to front
                    b = a.clone();
                    processedQueue.add(0, b);
                    // The merged entry is a clone, so filling in parameters never changes the
                    // queued actions.
                    lookupHash.put(a.hashString(), b);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

            } else {
                //if exists, add all parameters that havent been specified
                for (String key: a.getParameters().keySet()) {
                    if (!b.getParameters().containsKey(key)) {
                        b.getParameters().put(key, a.getParameters().get(key));
                        // The secured flag travels with the parameter so that the merged value is
                        // still sent encrypted.
                        if (a.isParameterSecured(key))
                            b.secureParameter(key);
                    }
                }
            }

        }

        queueMergedTime = new Date().getTime();
        return processedQueue;
    }


    /**
     * Returns a list of actions merged so that there are no two actions with the same hash string.
     * The order is kept.
     * Clears the queue as well
     *
     * @return the merged actions
     */
    public synchronized List<Action> getMergedActionsAndClear() {
        List<Action> merged = getMergedActions();
        // Merging and clearing happen under one monitor, so no action enqueued in between is lost.
        actions.clear();

        return merged;
    }

    public long getLastQueueMerged() {
        return queueMergedTime;
    }

    public long getLastReceivedSequenceNumber() {
        return lastReceivedSequenceNumber;
    }

    /**
     * Tells whether the given action should be processed by the main queue.
     *
     * @param number the sequence number of the action received
     * @return {@code true} if it corresponds to a valid and un-received sequence number, {@code false} otherwise
     */
    public boolean shouldProceed(long number) {
        boolean ret;

        // Only strictly increasing numbers pass. Each accepted number raises the mark. Example:
        // after 10, both 10 and 9 are rejected and 11 is accepted.
        if (number <= lastReceivedSequenceNumber) {
            ret = false;

        } else {
            lastReceivedSequenceNumber = number;
            ret = true;

        }
        return ret;
    }

    /**
     * Completely resets the queue.
     * The action queue will be empty and the lastReceivedSequenceNumber will be reset to
     * zero as well.
     */
    public void resetQueue() {
        // After this the next outgoing action is numbered 1, and any incoming number above 0 is
        // accepted.
        lastReceivedSequenceNumber = 0;
        nextSequenceNumber = 1;
        actions.clear();
    }

    /**
     * Unlike resetQueue, pending actions and the outgoing numbering are kept.
     */
    public void resetLastReceivedSequenceNumber() {
        lastReceivedSequenceNumber = 0;
    }
}
