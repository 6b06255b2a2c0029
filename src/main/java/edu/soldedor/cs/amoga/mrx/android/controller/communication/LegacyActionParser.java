package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser wrapper for 'action' tags, which contains actions sent by the server.
 * The classes that want to know that an action has been parsed and eventually want to process it,
 * should implement the {@link ActionParserObserver} interface, and add themselves to the list of
 * observers through the {@link #addObserver(ActionParserObserver)} method.
 */
public class LegacyActionParser implements ActionParser {

    private static final String mName = "MrX " + LegacyActionParser.class.getSimpleName();

    private ActionQueue queue;

    /** The SAXparser. */
    private SAXParser saxParser;

    /** The classes that will be listening to the actions, implementing the {@link ActionParserObserver} interface. */
    private HashSet<ActionParserObserver> observers;

    /**
     * Default constructor
     *
     * @param queue the action queue the parser will use.
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public LegacyActionParser(ActionQueue queue) throws ParserConfigurationException, SAXException {
        this.queue = queue;
        // One SAXParser is reused for every parse on this instance. SAXParser is not guaranteed
        // thread-safe, so parse must not run concurrently on one instance.
        this.saxParser = SAXParserFactory.newInstance().newSAXParser();
        this.observers = new HashSet<ActionParserObserver>();
    }

    /**
     * Parses the server response, and processes the new actions returned by it.
     *
     * @param obj The server response to be processed. Should be an object of class InputSource
     * @see ActionSaxHandler
     */
    public void parse(Object obj) throws SAXException, IOException {

        InputSource is = (InputSource) obj;
        ActionSaxHandler handler = new ActionSaxHandler();
        XMLReader xr = saxParser.getXMLReader();
        // do not resolve external entities, where the reader supports it
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // feature not supported by this reader
        }
        xr.setContentHandler(handler);
        // The whole document is parsed before any observer runs. By then removeOldActions and the
        // received-number mark have already been applied. A parse error throws here, so the
        // communication is not marked complete and no action is dispatched.
        xr.parse(is);

        if (ServerCommunicator.getInstanceWhenPresent() != null) {
            ServerCommunicator.getInstanceWhenPresent().setCommunicationComplete();
        }

        actionProcessingStarted();
        // Only actions that passed shouldProceed during parsing are dispatched, in document order.
        for (Action action: handler.actionList) {
            processActionByObservers(action);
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

    /**
     * Executes the ActionParserObservers's method that processes the parsed action.
     * @param action The action to be executed
     */
    public void processActionByObservers(Action action) {
        try {
            for (ActionParserObserver listener: observers) {
                try {
                    listener.parsedAction(action);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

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

    public void connectionStatusChanged(int statusFlag) {
        for (ActionParserObserver listener: observers) {
            listener.onConnectionStatusChanged(statusFlag);
        }
    }

    /**
     * SAX XML handler that iterates over the xml stream and processes actions.
     * This far it only recognizes two levels within the hierarchy. The first level are the
     * actions, called 'a' in the xml, and the second levele are the properties.
     * To process a level deeper, other level constants must be added,
     * and the case added to the switch statement.
     */
    private class ActionSaxHandler extends DefaultHandler {

        /** Level of hierarchy of the tag. Levels:
         *
         * <li> 0  the response &lt;sygo&gt; container
         * <li> 1  action level &lt;a&gt; tag
         * <li> 2  argument level inside action
         */
        private int level = 0;

        /** String buffer containing the String contents of the tags. */
        private StringBuffer sb = new StringBuffer();

        /** The current action being read. null if outside an action tag. */
        private Action currentAction = null;

        /** The name of the current tag */
        private String currentTag;

        /** Flag indicating that the value shall be read as a secured parameter */
        protected boolean parameterSecured;

        /** The list of actions read. */
        protected ArrayList<Action> actionList = new ArrayList<Action>();

        /**
         * Default constructor.
         */
        public ActionSaxHandler() {
            super();
        }

        /**
         * Sax handler callback. Called when a new tag starts. Reads the received sequence number on the
         * container level, creates a new action for 'a' tags on the container and action levels, and
         * reads the secured flag on the argument level.
         *
         * @param namespaceURI The element URI
         * @param localName The local name
         * @param qName The qualified name if given; otherwise localName is used.
         * @param atts the list of properties of the tag
         * @throws SAXException
         */
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // set the tag:
            currentTag = (qName.length() > 0) ? qName : localName;

            // process level:
            switch (level) {

                // On the container, s acknowledges outgoing actions up to that number and removes
                // them from the queue. A missing s makes parseLong throw NumberFormatException,
                // and the queue stays unchanged.
                case 0:
                    try {
                        long receivedSequenceNumber = Long.parseLong(atts.getValue("s"));
                        LegacyActionParser.this.queue.removeOldActions(receivedSequenceNumber);
                    } catch (NumberFormatException nfe) {
                        //null passed as sequence number
                    }
                    // fall through: the container tag is checked for an action as well

                case 1:
                    // Both names are checked because localName may be empty when namespace
                    // processing is off.
                    if ("a".equals(localName) || "a".equals(qName)) {
                        try {
                            // An action with a missing or non-numeric n, or an empty t, is
                            // skipped. currentAction stays null and its parameters are dropped.
                            long n = Long.parseLong(atts.getValue("n"));
                            String type = atts.getValue("t");

                            if (type != null && !"".equals(type)) {
                                currentAction = new Action(type);

                                String identifier = atts.getValue("id");
                                if (identifier != null && !"".equals(identifier)) {
                                    currentAction.setIdentifier(identifier);
                                }

                                currentAction.setSequenceNumber(n);

                                // An rst tag resets the received counter when it opens, before
                                // its own number is checked at its end tag. It is therefore
                                // accepted whenever its n is above 0.
                                if (type.equals("rst")) {
                                    LegacyActionParser.this.queue.resetLastReceivedSequenceNumber();
                                }
                            }

                        } catch (NumberFormatException nfe) {
                            //do nothing, if there is no valid 'n' in the action tag, it is not processed
                        }
                    }
                    break;

                case 2:
                    // Set per parameter tag and read when that tag's text is stored.
                    parameterSecured = "1".equals(atts.getValue("s"));
                    break;
            }

            // After this increment, level is the depth of the opened tag: container 1, action 2,
            // parameter 3.
            level++;
        }

        /**
         * Sax callback when the tag ends. Processes the contents of the closed tag, and when an action tag
         * closes, adds the action to the list if it should be processed.
         *
         * @param namespaceURI namespace of the tag
         * @param localName the local name of the tag
         * @param qName the qualified name of the tag
         */
        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            // The text is handled before decrementing, so proceedCharacters sees the depth of the
            // closing tag, 3 for a parameter.
            proceedCharacters();

            level--;
            switch (level) {
                // A level of 1 after the decrement means an action tag closed. Numbers not above
                // the last received one are dropped as repeats.
                case 1:
                    if (currentAction != null) {

                        if (LegacyActionParser.this.queue.shouldProceed(currentAction.getSequenceNumber())) {
                            actionList.add(currentAction);
                        }

                        this.currentAction = null;
                    }
                    break;
            }

        }

        /**
         * Sax handler for the contents of the action properties. The contents are just stored in a buffer until
         * the corresponding end tag is reached.
         * @param ch array of characters from the xml stream
         * @param start The char to start from
         * @param length the number of characters to read
         * @see #endElement(String, String, String)
         */
        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may split one text node over several calls, so the chunks are joined in the
            // buffer.
            for (int i = start; i < start + length; i++) {
                sb.append(ch[i]);
            }
        }

        /**
         * Called from {@link #endElement(String, String, String)} to do something with the contents of the tag that just
         * closed. On level 3 the contents are stored as a parameter of the current action, decrypted if the
         * parameter is secured. The buffer is cleared afterwards.
         */
        private void proceedCharacters() {
            // The text is trimmed, and whitespace-only text is ignored. The buffer is emptied at
            // every end tag, so text outside parameter tags is discarded.
            String s = sb.toString().trim();

            if (s.length() > 0) {
                switch (level) {
                    case 3:

                        //we are reading the value of an argument instead.
                        if (currentAction != null) {
                            if (parameterSecured) {
                                //decode string
                                s = Encryption.sharedInstance().decrypt(s);
                            }

                            // The key is the tag name, as ActionQueueCompiler writes it. A
                            // repeated parameter tag replaces the earlier value.
                            currentAction.getParameters().put(currentTag, s);
                        }

                        break;

                }
            }

            sb.delete(0, sb.length());
        }
    }
}
