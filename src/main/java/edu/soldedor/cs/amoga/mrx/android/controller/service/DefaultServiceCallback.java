/*
 * Gives every IServiceCallback method an empty body, so a listener can extend this abstract class
 * and override only the callbacks it cares about while all the others are silently ignored.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service;

import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

public abstract class DefaultServiceCallback implements IServiceCallback {

	@Override
	public void onConnectedToService() {
		// NOOP		
	}

	@Override
	public void onBadLocationAccuracy() {
		// NOOP
	}

	@Override
	public void onGoodLocationAccuracy() {
		// NOOP
	}

	@Override
	public void locationUpdated(SyGoLocation currentLocation) {
		// NOOP
	}

	@Override
	public void centerMap(SyGoLocation zoomLocation) {
		// NOOP
	}
	
	@Override
	public void centerOnDeviceLocation() {
		// NOOP
	}

	/**
	 * The mask combines flags from IServiceCallback, e.g. PLAYERS_CHANGED plus MESSAGES_CHANGED
	 * gives 2 + 8 = 10; this default ignores every bit.
	 */
	@Override
	public void update(int mask) {
		// NOOP
	}

	@Override
	public void gameStateChanged(MrXService.ServiceState newState) {
		// NOOP		
	}

	@Override
	public void onServiceShutdownComplete() {
		// NOOP
	}

	@Override
	public void sendEvent(int eventType) {
		// NOOP
	}

	@Override
	public void onActionsParsed() {
		// NOOP
	}
	
	@Override
	public void onServerConnectionLost() {
		// NOOP
	}
	
	@Override
	public void onServerConnectionReEstablished() {
		// NOOP
	}

	@Override
	public void showFullscreenAd() {
		// NOOP	
	}
}
