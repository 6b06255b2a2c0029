/*
 * Contract for turning a server response into actions and passing each one to the registered
 * observers; the shown implementations call actionProcessingStarted, then processActionByObservers
 * per action, then actionProcessingDone.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.io.IOException;
import java.util.Collection;

import org.xml.sax.SAXException;

/**
 * Interface to process actions from the server.
 * The {@link #parse(Object)} method parses and processes the actions.
 */
public interface ActionParser {
    /**
     * The XML implementation casts the input to InputSource, the JSON one to JSONObject.
     */
    public void parse(Object input) throws SAXException, IOException;

    public void actionProcessingStarted();

    public void actionProcessingDone();

    public void connectionStatusChanged(int statusFlag);

    public void processActionByObservers(Action a);

    public void addObserver(ActionParserObserver observer);

    public void removeObserver(ActionParserObserver observer);

    public void addObservers(Collection<ActionParserObserver> observers);

    public void removeObservers(Collection<ActionParserObserver> observers);
}
