/*
 * Represents one protocol message as a type code, an optional identifier, a sequence number and a
 * map of string parameters. Subclasses such as BlindAction read their fields from that map using
 * ProtocolConstants keys.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import java.util.HashMap;
import java.util.HashSet;

public class Action implements Cloneable {

	private static final boolean LEGACY_PROTOCOL = false;

	protected String type;
	protected String identifier;

	protected long sequenceNumber;

	/**
	 * Returned by reference from getParameters, so callers fill and edit this map directly.
	 */
	protected HashMap<String, String> parameters;
	/**
	 * Stays null until secureParameter first runs. isParameterSecured treats null as no secured
	 * names.
	 */
	protected HashSet<String> secureParameterNames;

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Action(String type) {
		this.type = type;
		this.parameters = new HashMap<String, String>();
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getType() {
		return this.type;
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}

	public void secureParameter(String parameterName) {
		if (secureParameterNames == null)
			secureParameterNames = new HashSet<String>();
		secureParameterNames.add(parameterName);
	}

	public boolean isParameterSecured(String parameterName) {
		return secureParameterNames == null ? false : secureParameterNames
				.contains(parameterName);
	}

	/**
	 * Copies the map and the set themselves, so editing the clone's parameters leaves this action
	 * unchanged. The String keys and values are shared.
	 */
	@Override
	public Action clone() throws CloneNotSupportedException {
		Action clone = (Action) super.clone();
		clone.parameters = (HashMap<String, String>) this.parameters.clone();
		if (secureParameterNames != null)
			clone.secureParameterNames = (HashSet<String>) this.secureParameterNames
					.clone();
		return clone;
	}

	@Override
	public String toString() {
		String result = "Action(" + type + "," + identifier + ","
				+ sequenceNumber + ",{";
		for (String key : parameters.keySet()) {
			result += key + "=" + parameters.get(key) + ",";
		}
		result = result + "})";
		return result;
	}

	/**
	 * Identifies an action by type and identifier only, with a null identifier written as empty:
	 * type "b" with no identifier gives "b-$-".
	 */
	public String hashString() {
		return type + "-$-" + (identifier != null ? identifier : "");
	}
}
