package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

/**
 * The settings of a game to start: duration and Mr. X show-up interval in seconds, radius in
 * metres, and the centre.
 */
public class GameSettings {

	private int gameDuration;

	private int showUpInterval;

	private int gameRadius;

	private SyGoLocation gameCenter;

	public GameSettings(int gameDuration, int showUpInterval, int gameRadius) {
		this.gameDuration = gameDuration;
		this.showUpInterval = showUpInterval;
		this.gameRadius = gameRadius;
	}

	public int getGameDuration() {
		return gameDuration;
	}

	public void setGameDuration(int gameDuration) {
		this.gameDuration = gameDuration;
	}

	public int getShowUpInterval() {
		return showUpInterval;
	}

	public void setShowUpInterval(int showUpInterval) {
		this.showUpInterval = showUpInterval;
	}

	public int getGameRadius() {
		return gameRadius;
	}

	public void setGameRadius(int gameRadius) {
		this.gameRadius = gameRadius;
	}

	public SyGoLocation getGameCenter() {
		return gameCenter;
	}

	public void setGameCenter(SyGoLocation gameCenter) {
		this.gameCenter = gameCenter;
	}
}
