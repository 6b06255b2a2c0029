package edu.soldedor.cs.amoga.mrx.android.controller.service;

/**
 * Thrown when the game server cannot be reached.
 */
public class ServerConnectionFailedException extends Exception {

	private static final long serialVersionUID = 4455096524453120478L;

	public ServerConnectionFailedException() {
		super();
	}

	public ServerConnectionFailedException(String message) {
		super(message);
	}
}
