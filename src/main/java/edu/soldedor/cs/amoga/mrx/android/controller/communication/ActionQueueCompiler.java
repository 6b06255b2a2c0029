package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns outgoing actions into the XML or JSON form sent to the server.
 */
public class ActionQueueCompiler {
    public static String xmlRepresentation(final List<Action> actions, final long clientSequenceNumber) {
        StringBuffer sb = new StringBuffer();

        //version and last received sequence number
        sb.append("<sygo v=\"1\" ");

        // The container's s holds the caller's sequence number, not an action's.
        sb.append("s=\"");
        sb.append(clientSequenceNumber);
        sb.append("\"");

        // A null or empty list gives a self-closed container, e.g. <sygo v="1" s="42"/>.
        if (actions == null || actions.size() == 0) {
            sb.append("/>");
        } else {
            sb.append(">");

            for (Action a: actions) {
                // open action tag
                sb.append("<a t=\"");
                sb.append(a.getType());
                sb.append("\" n=\"");
                sb.append(a.getSequenceNumber());
                sb.append("\"");

                String identifier = a.getIdentifier();
                if (identifier != null && !"".equals(identifier)) {
                    sb.append(" id=\"");
                    sb.append(escapeXmlChars(identifier).replace("\"", "&quot;"));
                    sb.append("\"");
                }

                // An action without parameters becomes a self-closed a tag, and no closing a tag
                // follows.
                if (a.getParameters() == null || a.getParameters().size() == 0) {
                    //close tag
                    sb.append("/>");

                } else {
                    //close opening tag
                    sb.append(">");

                    //add key-value pairs of the parameter
                    for (String key: a.getParameters().keySet()) {
                        String value = a.getParameters().get(key);
                        String escapedKey = escapeXmlChars(key);

                        // Null or empty values are left out entirely, so the receiver cannot tell
                        // them apart from absent parameters.
                        if (value != null && !"".equals(value)) {
                            // Secured values are encrypted and marked s="1", the flag
                            // LegacyActionParser reads before decrypting. The encrypted text is
                            // not XML-escaped.
                            if (a.isParameterSecured(key)) {
                                sb.append("<");
                                sb.append(escapedKey);
                                sb.append(" s=\"1\">");
                                sb.append(Encryption.sharedInstance().encrypt(value));
                                sb.append("</");
                                sb.append(escapedKey);
                                sb.append(">");

                            } else {
                                sb.append("<");
                                sb.append(escapedKey);
                                sb.append(">");
                                sb.append(escapeXmlChars(value));
                                sb.append("</");
                                sb.append(escapedKey);
                                sb.append(">");

                            }
                        }
                    }

                    //Close tag for actions.
                    sb.append("</a>");
                }

            }

            //close syGo tag
            sb.append("</sygo>");
        }

        return sb.toString();
    }

    /**
     * Generates JSON objects for the actions list
     * @param actions the list of actions to convert to JSON
     * @param clientSequenceNumber the last received sequence number
     * @return a list of JSON objects that represent the actions to be sent to agentX
     */
    public static List<JSONObject> jsonObjects(final List<Action> actions, final long clientSequenceNumber) throws JSONException {
        // One object per action with type, optional id and parameters. Action sequence numbers are
        // not part of this form.
        List<JSONObject> objs = new ArrayList<JSONObject>();
        for (Action a: actions) {
            JSONObject obj = new JSONObject();
            obj.put(AgentXProt.TYPE, a.getType());

            String identifier = a.getIdentifier();
            if (identifier != null && !"".equals(identifier)) {
                obj.put(AgentXProt.ACTION_ID, identifier);
            }

            if (a.getParameters() != null && a.getParameters().size() != 0) {
                JSONObject params = new JSONObject();

                for (String key: a.getParameters().keySet()) {
                    String value = a.getParameters().get(key);
                    // The params object is attached as soon as the action has any parameter, so it
                    // may stay empty when every value is null or empty.
                    obj.put(AgentXProt.PARAMETERS, params);

                    if (value != null && !"".equals(value)) {
                        params.put(key, value);
                    }
                }
            }

            objs.add(obj);
        }

        return objs;
    }

    /**
     * Escapes the {@code &}, {@code <} and {@code >} characters.
     *
     * @param value the current value that needs escaping
     * @return the escaped value
     */
    private static String escapeXmlChars(String value) {
        // The ampersand must be replaced first. Otherwise the ampersands produced for the angle
        // brackets would be escaped again: "a<b" must become "a&lt;b", not "a&amp;lt;b".
        value = value.replaceAll("&", "&amp;");
        value = value.replaceAll("<", "&lt;");
        value = value.replaceAll(">", "&gt;");

        return value;
    }
}
