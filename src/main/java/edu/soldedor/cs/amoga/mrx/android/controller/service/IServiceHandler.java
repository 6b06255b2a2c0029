package edu.soldedor.cs.amoga.mrx.android.controller.service;

/**
 * Starts, binds, unbinds and kills the game service for one screen and hands the screen's callback
 * to it.
 */
public interface IServiceHandler {

	/**
	 * @return the bound service, or null while none is bound
	 */
	public IMrXService getService();

	public void startService();

	public void bindService();

	public void unbindService();

	public void killService();
}
