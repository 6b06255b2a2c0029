package edu.soldedor.cs.amoga.mrx.android.controller.service;

import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

/**
 * Callbacks from the game service.
 * 
 */
public interface IServiceCallback {
	
	public static final int PLAYERS_CHANGED = 2;
	public static final int GAME_CHANGED = 4;
	public static final int MESSAGES_CHANGED = 8;
	public static final int SHOP_ITEMS_CHANGED = 16;
	public static final int OVERLAY_ITEMS_CHANGED = 32;
	public static final int COMMAND_ITEMS_CHANGED = 64;
	public static final int BLIND_STATUS_CHANGED = 128; 
	public static final int GAME_STATUS_CHANGED = 256;
	public static final int DISCARD_GAME_STATE = 512;
	
	public abstract void onConnectedToService();

	public abstract void onBadLocationAccuracy();

	public abstract void onGoodLocationAccuracy();

	public abstract void locationUpdated(SyGoLocation currentLocation);

	public abstract void centerMap(SyGoLocation zoomToLocation);
	
	public abstract void centerOnDeviceLocation();
	
	/**
	 * Update UI elements specified in the bitmask. Bitmask constants are {@link IServiceCallback#PLAYERS_CHANGED}
	 * etc.
	 * 
	 * @param mask
	 *            The bitmask indicating the content to update.
	 */
	public abstract void update(int mask);

	public abstract void gameStateChanged(MrXService.ServiceState newState);

	public abstract void onServiceShutdownComplete();

	public abstract void sendEvent(int eventType);

	public abstract void onActionsParsed();
	
	public abstract void onServerConnectionLost();
	
	public abstract void onServerConnectionReEstablished();

	/**
	 * Request a fullscreen ad.
	 */
    void showFullscreenAd();
}
