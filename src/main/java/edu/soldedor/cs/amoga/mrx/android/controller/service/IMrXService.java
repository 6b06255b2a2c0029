package edu.soldedor.cs.amoga.mrx.android.controller.service;

import edu.soldedor.cs.amoga.mrx.android.model.actions.BlindAction;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.MrXMessage;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.util.List;
import java.util.Map;

/**
 * What the screens may ask of the game service.
 */
public interface IMrXService {

	public void registerCallback(IServiceCallback callback);

	public void unregisterCallback(IServiceCallback callback);

	/**
	 * Ends the game on this device: ShuttingDown, goodbye to the server, Stopped.
	 */
	public void shutdown();

	public MrXService.ServiceState getState();

	/**
	 * A screen bound again to a service that is in game: the service tells it what to show.
	 */
	public void reconnectToService();

	/**
	 * A screen the service asked for has returned; the service goes on from its current step.
	 */
	public void retunedFromActivity();

	/**
	 * Removes the stored login data and asks for the login decision.
	 */
	public void logoutPlayer();

	public void submitChangedUserData(PlayerConfiguration me);

	public String getStatusMessage();

	public Map<String, ShopItemEntity> getShopItems();

	/**
	 * @return the ids of the shop items changed since the last call
	 */
	public List<String> getChangedShopItems();

	/**
	 * Uses the shop item through its use action.
	 */
	public void buyShopItem(String id);

	public Map<String, PlayerEntity> getPlayers();

	public Map<String, OverlayItemEntity> getOverlayItems();

	/**
	 * @return the last device location, or null before the first fix
	 */
	public SyGoLocation getCurrentLocation();

	/**
	 * @return the server's messages not answered yet, oldest first
	 */
	public List<MrXMessage> getMessages();

	/**
	 * Sends the index of the chosen button of a message to the server and drops the message.
	 */
	public void answerMessage(MrXMessage message, int buttonIndex);

	/**
	 * @return the blind that covers the map now, or null
	 */
	public BlindAction getBlind();

	/**
	 * @return the map orientation of the game info ("mo"), or null while the game has given none
	 */
	public Integer getMapOrientation();
}
