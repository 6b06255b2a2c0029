package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import android.util.Log;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Parses agentX structured JSON data
 */
public class JsonActionParser implements ActionParser, AgentXProt {
    private static final String TAG = "MrX " + JsonActionParser.class.getSimpleName();

    private ActionQueue queue;

    /** The classes that will be listening to the actions, implementing the {@link ActionParserObserver} interface. */
    private HashSet<ActionParserObserver> observers;

    /**
     * Default constructor
     *
     * @param queue the action queue the parser will use.
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws SAXException
     */
    public JsonActionParser(ActionQueue queue) throws ParserConfigurationException, SAXException {
        this.queue = queue;
        this.observers = new HashSet<ActionParserObserver>();
    }

    /**
     * Creates a new {@link Action} instance from a {@link JSONObject} instance.
     *
     * If the {@code t} property isn't defined, then the action isn't created
     * @param json a {@link JSONObject} instance containing the action language
     * @return the corresponding {@link Action} instance, or {@code null} if the JSON data couldn't be parsed
     * @throws JSONException if the provided JSON data wasn't valid
     */
    private Action jsonToAction(JSONObject json) throws JSONException {
        Action action = null;

        // Without t, null is returned and the id and parameters are ignored.
        if (json.has(TYPE)) {
            String type = json.getString(TYPE);
            action = new Action(type);

            if (json.has(ACTION_ID)) {
                String id = json.getString(ACTION_ID);
                action.setIdentifier(id);
            }

            if (json.has(PARAMETERS)) {
                JSONObject params = json.getJSONObject(PARAMETERS);
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    action.getParameters().put(key, params.getString(key));
                }
            }

        } //else the action cannot be parsed and the call will silently fail

        return action;
    }

    /**
     * Parses the server response, and processes the new actions returned by it.
     *
     * @param obj The server response to be processed. Should be an object of class JSONObject
     */
    public void parse(Object obj) {
        // Each call handles a single action object, not a list.
        JSONObject json = (JSONObject) obj;

        // The communication is marked complete before the observers run, even if no action can be
        // parsed.
        if (ServerCommunicator.getInstanceWhenPresent() != null) {
            ServerCommunicator.getInstanceWhenPresent().setCommunicationComplete();
        }


        actionProcessingStarted();

        try {

            Action action = jsonToAction(json);
            if (action != null) {
                processActionByObservers(action);

            } else {
                // A missing type is only logged. Observers still receive the started and done
                // calls.
                Log.e(TAG, "no action parsed");
            }

        } catch (JSONException e) {
            // Invalid JSON is rethrown unchecked once the observers were told processing is done.
            actionProcessingDone();
            throw new RuntimeException(e);
        }

        actionProcessingDone();
    }

    @Override
    public void actionProcessingStarted() {
        for (ActionParserObserver listener: observers) {
            listener.actionProcessingStarted();
        }
    }

    @Override
    public void actionProcessingDone() {
        for (ActionParserObserver listener: observers) {
            listener.actionProcessingDone();
        }
    }

    public void connectionStatusChanged(int statusFlag) {
        for (ActionParserObserver listener: observers) {
            listener.onConnectionStatusChanged(statusFlag);
        }
    }

    /**
     * Executes the ActionParserObservers's method that processes the parsed action.
     * @param action The action to be executed
     */
    public void processActionByObservers(Action action) {
        // Exceptions from one observer are logged and the remaining observers still run. HashSet
        // order is unspecified.
        try {
            for (ActionParserObserver listener: observers) {
                try {
                    listener.parsedAction(action);

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * The HashSet ignores an observer that is already registered according to equals and hashCode.
     */
    public void addObserver(ActionParserObserver observer) {
        this.observers.add(observer);

    }

    public void removeObserver(ActionParserObserver observer) {
        this.observers.remove(observer);
    }

    public void addObservers(Collection<ActionParserObserver> observers) {
        this.observers.addAll(observers);
    }

    public void removeObservers(Collection<ActionParserObserver> observers) {
        this.observers.removeAll(observers);
    }
}
