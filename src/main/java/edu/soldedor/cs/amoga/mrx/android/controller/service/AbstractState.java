package edu.soldedor.cs.amoga.mrx.android.controller.service;

/**
 * Base of the states of the init screen and of the service. Every step does nothing unless a
 * state overrides it.
 */
public abstract class AbstractState {

	/**
	 * Called once when the state becomes the current one.
	 */
	public void onEnter() {
	}

	/**
	 * The work the state does after it was entered.
	 */
	public void action() {
	}

	/**
	 * Handles an event while the state is the current one.
	 */
	public void event(int event) {
	}

	/**
	 * Called once when another state replaces this one.
	 */
	public void exit() {
	}
}
