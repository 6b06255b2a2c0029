package edu.soldedor.cs.amoga.mrx.android.controller.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

/**
 * Creates the handlers through which the screens start, bind and kill the game service.
 */
public class ServiceHandlerFactory {

	private static final String TAG = "MrX " + ServiceHandlerFactory.class.getSimpleName();

	/**
	 * The context is only stored: screens create their handler before they have a base context.
	 */
	public static IServiceHandler createNewInstance(Context context, IServiceCallback callback) {
		return new ServiceHandler(context, callback);
	}

	/**
	 * Binds one screen to the local {@link MrXService} and registers the screen's callback with
	 * it.
	 */
	private static class ServiceHandler implements IServiceHandler, ServiceConnection {

		private final Context context;

		private final IServiceCallback callback;

		private MrXService service;

		/**
		 * Kept after unbinding, so the service can still be killed.
		 */
		private MrXService lastService;

		private boolean bound = false;

		ServiceHandler(Context context, IServiceCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		private Intent serviceIntent() {
			return new Intent(context, MrXService.class);
		}

		@Override
		public IMrXService getService() {
			return service;
		}

		@Override
		public void startService() {
			context.startService(serviceIntent());
		}

		@Override
		public void bindService() {
			bound = context.bindService(serviceIntent(), this, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void unbindService() {
			if (bound) {
				if (service != null) {
					service.unregisterCallback(callback);
				}
				service = null;
				bound = false;
				context.unbindService(this);
			}
		}

		@Override
		public void killService() {
			if (lastService != null) {
				lastService.shutdown();
			} else {
				context.stopService(serviceIntent());
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			SyGoLog.v(TAG, "Connected to " + name);
			service = ((MrXService.LocalBinder) binder).getService();
			lastService = service;
			service.registerCallback(callback);
			callback.onConnectedToService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			SyGoLog.w(TAG, "Lost " + name);
			service = null;
		}
	}
}
