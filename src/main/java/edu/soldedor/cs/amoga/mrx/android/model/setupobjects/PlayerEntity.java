package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.io.Serializable;
import java.util.Map;

/**
 * A player of the running game as the server reports it in its user info actions ("u"), whose
 * identifier is the player's id.
 */
public class PlayerEntity implements Serializable, ProtocolConstants {

	private static final long serialVersionUID = -6402437281318931536L;

	private String id;

	private SyGoLocation location;

	private String email;

	private String info;

	private String phone;

	private String name;

	private int color = -1;

	private boolean me;

	private boolean mrX;

	public PlayerEntity(Action source) {
		this.id = source.getIdentifier();
		update(source);
	}

	/**
	 * Takes the parameters the action carries; the location only when both coordinates are there.
	 */
	public void update(Action source) {
		Map<String, String> p = source.getParameters();
		if (p.get(ACTION_USER_INFO_PARAM_NAME) != null)
			name = p.get(ACTION_USER_INFO_PARAM_NAME);
		if (p.get(ACTION_USER_INFO_PARAM_EMAIL) != null)
			email = p.get(ACTION_USER_INFO_PARAM_EMAIL);
		if (p.get(ACTION_USER_INFO_PARAM_PHONE) != null)
			phone = p.get(ACTION_USER_INFO_PARAM_PHONE).length() > 0 ? p.get(ACTION_USER_INFO_PARAM_PHONE) : null;
		if (p.get(ACTION_USER_INFO_PARAM_INFO) != null)
			info = p.get(ACTION_USER_INFO_PARAM_INFO);
		if (p.get(ACTION_USER_INFO_PARAM_COLOR) != null)
			color = Integer.parseInt(p.get(ACTION_USER_INFO_PARAM_COLOR));
		if (p.get(ACTION_USER_INFO_PARAM_IS_MRX) != null)
			mrX = "1".equals(p.get(ACTION_USER_INFO_PARAM_IS_MRX));
		if (p.get(ACTION_USER_INFO_PARAM_IS_ME) != null)
			me = "1".equals(p.get(ACTION_USER_INFO_PARAM_IS_ME));
		if (p.get(ACTION_USER_INFO_PARAM_LAT) != null && p.get(ACTION_USER_INFO_PARAM_LNG) != null)
			location = new SyGoLocation(Double.parseDouble(p.get(ACTION_USER_INFO_PARAM_LAT)),
					Double.parseDouble(p.get(ACTION_USER_INFO_PARAM_LNG)));
	}

	public String getId() {
		return id;
	}

	public SyGoLocation getLocation() {
		return location;
	}

	public String getEmail() {
		return email;
	}

	public String getInfo() {
		return info;
	}

	/**
	 * @return the number, or null when the player has none
	 */
	public String getPhone() {
		return phone;
	}

	public String getName() {
		return name;
	}

	public int getColor() {
		return color;
	}

	public boolean isMe() {
		return me;
	}

	public boolean isMrX() {
		return mrX;
	}
}
