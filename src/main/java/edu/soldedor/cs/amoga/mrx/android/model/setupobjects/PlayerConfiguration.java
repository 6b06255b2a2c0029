/*
 * Holds one player's details for setting up a game. One public constructor is for an account with
 * contact data and a password hash. The other is for an invited player with a colour and the Mr. X
 * and discovered flags. Both chain to the private constructor, which gives each new instance the
 * next number from a class-wide counter. The other fields are plain get and set state.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import java.io.Serializable;

/**
 * A player as this device knows it: the own player or one invited to a game. Colour -1 means
 * none, colour 0 is Mr. X.
 */
public class PlayerConfiguration implements Serializable {

	private static final long serialVersionUID = 6283510711617365044L;

	/**
	 * Static, so it is not serialized and starts at 0 in each run; the first configuration created
	 * gets id 1.
	 */
	private static int lastId = 0;

	/**
	 * Tells configurations apart within one run.
	 */
	public final int id;

	private String name;

	private String email;

	private String phone;

	private String passwordHash;

	private String challenge;

	private String language;

	/**
	 * Stays -1 for configurations made with the account constructor until setColor is called.
	 */
	private int color = -1;

	private boolean me;

	private boolean mrX;

	private boolean discovered;

	private PlayerConfiguration() {
		// The lock on the class keeps two threads that create configurations at once from reading
		// the same counter value and getting equal ids.
		synchronized (PlayerConfiguration.class) {
			id = ++lastId;
		}
	}

	/**
	 * Leaves the colour at -1, all three flags false, and challenge and language null.
	 */
	public PlayerConfiguration(String name, String email, String phone, String passwordHash) {
		this();
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.passwordHash = passwordHash;
	}

	public PlayerConfiguration(String name, String email, int color, boolean mrX, boolean discovered) {
		this();
		this.name = name;
		this.email = email;
		this.color = color;
		this.mrX = mrX;
		this.discovered = discovered;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isMe() {
		return me;
	}

	public void setMe(boolean me) {
		this.me = me;
	}

	public boolean isMrX() {
		return mrX;
	}

	public void setMrX(boolean mrX) {
		this.mrX = mrX;
	}

	public boolean isDiscovered() {
		return discovered;
	}

	public void setDiscovered(boolean discovered) {
		this.discovered = discovered;
	}
}
