package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.RequestsAndResults;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.service.AbstractState;
import edu.soldedor.cs.amoga.mrx.android.controller.service.DefaultServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IMrXService;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceHandler;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServerConnectionFailedException;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServiceHandlerFactory;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityRegistry;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.UIUtils;

import java.util.ArrayList;

/**
 * This activity gets launched on start. There are two cases to be considered:
 * 1) There is no service and it is started in background
 * 2) There is a service running. Happens sometimes after android killed us and
 * after it has restarted the game.
 * 
 */
public class InitApplicationActivity extends MrXActivity implements RequestsAndResults, Constants {

	/**
	 * Request codes used here: 200 player details, 204 map, 205 GPS settings, 206 EULA, 304
	 * welcome screen, 305 send signals, plus 1001 and 1002.
	 */
	private static final int REQUEST_LOCATION_SET = 1002;

	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	private static final String TR_S_3_DEVICE_ID = "87FD653EBD94CA72EA3736F9DA38595C";
	private static final String TR_NEXUS_6_DEVICE_ID = "41438040C93C26CD2FB0BBF23CBB2A0E";
	
	/**
	 * Synchronizes the processing of state events
	 */
	private Object stateMonitor = new Object();

	private TextView stateText;

	private static final String mName = "MrX " + InitApplicationActivity.class.getSimpleName();

	private boolean abborting = false;

	/**
	 * Values 0 to 7 drive the startup states; 100 to 105 ask ServiceDispatcher to open a screen.
	 */
	public static final int EVENT_DISPLAYED_ACTIVITY = 0;
	public static final int EVENT_SHOW_LOGIN_DECISION = 100;
	public static final int EVENT_DISPLAYED_AND_AGREED_TO_EULA = 6;

	public static final int EVENT_SHOW_GAME_SETUP = 104;
	// action is to abort the application
	public static final int EVENT_USER_ABORT = 4;
	public static final int EVENT_SHOW_REGISTER = 101;
	public static final int EVENT_SHOW_LOGIN = 102;
	public static final int EVENT_SUBMIT_DATA = 3;
	// Always happens when the service has shut down. Default behavior is to exit
	// the application
	public static final int EVENT_SERVICE_DESTROYED = 5;
	// Fired when the connection to the service is established
	public static final int EVENT_SERVICE_READY = 2;
	public static final int EVENT_OWN_DATA_SET = 1;
	public static final int EVENT_SHOW_MAP = 105;
	public static final int EVENT_SHOW_COMPLETE_USER_DATA = 103;
	// Shows the status message of the service
	public static final int EVENT_UPDATE_STATUS = 7;

	private AbstractState currentState = new Init();

	private HandlerThread stateThread;

	private Handler stateHandler;

	private Handler mHandler;

	private HandlerThread mWorkerThread = new HandlerThread("workerThread");

	private InterstitialAd mInterstitialAd;

	/**
	 * Wait for boolean to start threads. Ensurs no access to null threads
	 */
	private boolean infrastructurLoaded = false;

	/**
	 * The callback that is called by the service on important events
	 */
	private DefaultServiceCallback serviceCallback = new DefaultServiceCallback() {
		@Override
		public void showFullscreenAd() {
			if (isFree()) {
				showFullscreenAdIfNotStopped();
			}
		}

		@Override
		public void onConnectedToService() {
			super.onConnectedToService();
			SyGoLog.v(mName, "Connected to service");
			postEvent(EVENT_SERVICE_READY);
		}

		@Override
		public void gameStateChanged(MrXService.ServiceState newState) {
			// When the service shuts down, the user must confirm the message before this activity
			// finishes.
			if (newState instanceof MrXService.ShuttingDown) {
				UIUtils.showOkMessage(InitApplicationActivity.this, getResources().getString(R.string.init_error_occured), new Runnable() {
					@Override
					public void run() {
						InitApplicationActivity.this.finish();
					}
				});
			}
		}

		@Override
		public void onServiceShutdownComplete() {
			postEvent(EVENT_SERVICE_DESTROYED);
		}

		@Override
		public void sendEvent(int event) {
			postEvent(event);
		}
	};
	private boolean startWithRunningService;
	/**
	 * The service handler handles the startup and communication to the service
	 */
	private IServiceHandler handler = ServiceHandlerFactory.createNewInstance(this, serviceCallback);
	private GoogleApiClient mGoogleApiClient;
	private boolean mGoogleServicesPresent = false;

	/**
	 * If true the ads are going to be displayed
	 */
	public static boolean isFree() {
		// Always returns true, so ads are always set up and shown on request.
		return "free".equals("free");
	}

	/**
	 * Start the service if it is not already running and bind to it via
	 * handler.
	 */
	private void startService() {
		// Nothing happens without Play services. An unbound service is started only if the static
		// flag says none is running, and it is always bound. When already bound, the ready event
		// is posted here directly.
		if (mGoogleServicesPresent) {
			if (handler.getService() == null) {
				if (!MrXService.serviceStarted) {
					handler.startService();
					SyGoLog.v(mName, "Start service.");

				}
				handler.bindService();
			} else {
				postEvent(EVENT_SERVICE_READY);
			}
		}
	}

	/**
	 * Start the eula
	 */
	private void openEula() {
		Intent intent = new Intent(this, EulaActivity.class);
		// The result arrives as request code 206.
		ActivityStarter.startActivityForResult(this, intent, 206);

	}

	/**
	 * Posts an event with the loglevel verbose
	 * 
	 * @param event
	 */
	private void postEvent(final int event) {
		// Events run one at a time on the state thread under stateMonitor, so state changes never
		// interleave. Before initInfrastructure has started the thread, or after its looper quit,
		// the event is dropped and only logged; an early EVENT_DISPLAYED_ACTIVITY from onResume is
		// lost this way.
		SyGoLog.v(mName, "Posting event " + loockupEventName(event) + " on state thread. Current state is " + currentState.getClass().getSimpleName());
		if (stateThread != null && stateThread.isAlive()) {
			stateHandler.post(new Runnable() {
				public void run() {
					synchronized (stateMonitor) {
						SyGoLog.v(mName, "Processing event " + loockupEventName(event) + " on state thread. Current state is "
								+ currentState.getClass().getSimpleName());
						currentState.event(event);
					}
				}

			});
		} else {
			SyGoLog.w(mName, "Was not able to post event " + loockupEventName(event) + ". stateThread isn't alive!");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SyGoLog.v(mName, "lifecycle - onCreate  - " + hashCode());
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.init_screen);
		if (isFree()) {
			initFullScreenAds();
		}
		// Without Play services only the error dialog is shown; its result arrives as
		// REQUEST_CODE_RECOVER_PLAY_SERVICES.
		if (isGooglePlayServicesAvailable()) {
			mWorkerThread.start();
			mHandler = new Handler(mWorkerThread.getLooper());
			mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
			mGoogleApiClient.connect();

			// The state thread is only built after this check succeeds, directly or after the
			// resolution dialog or the GPS settings screen. For other status codes no
			// infrastructure exists and events are dropped.
			PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
					new LocationSettingsRequest.Builder().setAlwaysShow(true).addLocationRequest(createLocationRequest()).build());
			result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
				@Override
				public void onResult(LocationSettingsResult result) {
					final Status status = result.getStatus();
					switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
						SyGoLog.v(mName, "Location available.");
						initInfrastructure();
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						// Location settings are not satisfied, but this can be fixed
						// by showing the user a dialog.
						try {
							// Show the dialog by calling startResolutionForResult(),
							// and check the result in onActivityResult().
							status.startResolutionForResult(InitApplicationActivity.this, REQUEST_LOCATION_SET);
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}
						break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						// Location settings are not satisfied. However, we have no way to fix the
						// settings so we won't show the dialog.
						buildAlertMessageNoGps();
						break;
					default:
						break;
					}
				}
			});

		}
	}

	private LocationRequest createLocationRequest() {
		// 1000 ms interval at high accuracy; this request is only used for the settings check.
		return new LocationRequest().setInterval(1000).setPriority(
				LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Check if google play services are present
	 *
	 * @return true if available
	 */

	private boolean isGooglePlayServicesAvailable() {
		boolean result = true;
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status == ConnectionResult.SUCCESS) {
			mGoogleServicesPresent = true;
		} else {
			GooglePlayServicesUtil.getErrorDialog(status, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
			result = false;
		}
		return result;
	}

	/**
	 * Initialize the game: sets up the state thread and triggers the initial state
	 */
	private void initInfrastructure() {
		// This is reached from the settings check callback, from REQUEST_LOCATION_SET and from the
		// GPS settings return (205). The guard keeps it to one state thread and one Init action.
		// The post at the end runs on every call, so each later call re-delivers
		// EVENT_DISPLAYED_ACTIVITY.
		if (!infrastructurLoaded) {
			infrastructurLoaded = true;
			stateThread = new HandlerThread("initThread");
			stateThread.start();
			stateHandler = new Handler(stateThread.getLooper());

			stateText = (TextView) findViewById(R.id.init_screen_stateText);

			// The static flag lives as long as the process. When it is true the existing service
			// is reused and no new device id is generated.
			if (MrXService.serviceStarted) {
				// we did not get killed => no action
				startWithRunningService = true;
				SyGoLog.i(mName, "Starting with already runnig service in background");
			} else {
				// we did get killed. The device id must be set newly! Start init
				// screem:
				startWithRunningService = false;
				Utils.generateDeviceId(this);
			}
			if (currentState instanceof Init)
				currentState.action();
		}
		postEvent(EVENT_DISPLAYED_ACTIVITY);
	}

	/**
	 * Only the GPS provider counts, not network location.
	 */
	private boolean gpsEnabled() {
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Shows a dialog with a button "Ok", if GPS is not activated.
	 */
	private void buildAlertMessageNoGps() {
		SyGoLog.w(mName, "GPS is not enabled.");
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.EnableGPS).setCancelable(false).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				openGPSOptions();
			}
		});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 *  Starts an activity (Intent) for "GPS Options" settings page, where the player is
	 *  able to activate/deactivate GPS (location) services.
	 */
	private void openGPSOptions() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		SyGoLog.v(mName, "Open GPS Settings dialog.");
		// The return from settings is handled as request code 205.
		ActivityStarter.startActivityForResult(this, intent, 205);
	}

	@Override
	protected void onResume() {
		super.onResume();
		postEvent(EVENT_DISPLAYED_ACTIVITY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
		// An onDestroy that abortApplication did not start counts as unexpected, so sub-activities
		// are finished and the service is killed.
		if (!abborting) {
			SyGoLog.w(mName, "Unexpected onDestroy() call. Aborting Application.");
			finishPendingRequestedActivities();
			abortApplication();
		}
		handler.unbindService();
		mWorkerThread.quit();
		// The state looper is quit and the communicator destroyed only when the activity is really
		// finishing. Quitting safely still runs the abort posted above.
		if (isFinishing()) {
			if (stateThread != null && stateThread.getLooper() != null)
				stateThread.getLooper().quitSafely();
			stateThread = null;

			SyGoLog.v(mName, "Destroy communicator");
			ServerCommunicator.destroyCommunicator();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// REQUEST_LOCATION_SET also falls into the generic switch below. RESULT_OK (-1) and
		// RESULT_CANCELED (0) do not match RESULT_FIRST_USER, and 1002 matches no request code
		// case there, so nothing further happens.
		if(requestCode == REQUEST_LOCATION_SET) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				// All required changes were successfully made
				initInfrastructure();
				break;
			case Activity.RESULT_CANCELED:
				// The user was asked to change settings, but chose not to
				finish();
				break;
			default:
				break;
			}
		}

		// A result code of Activity.RESULT_FIRST_USER from any started activity aborts the
		// application, whatever the request code.
		switch (resultCode) {
		case Activity.RESULT_FIRST_USER:
			// the started activity asks to finish the application
			postEvent(EVENT_USER_ABORT);
			break;
		// RESULT_OK handled below!
		default:
			switch (requestCode) {
			case 200:
				// No need to prompt here
				if (resultCode == Activity.RESULT_OK) {
					doUpdateUserData(data);

				} else if (resultCode == Activity.RESULT_CANCELED) {
					if (handler != null && handler.getService() != null)
						handler.getService().logoutPlayer();
					else
						postEvent(EVENT_USER_ABORT);
				}

				break;
			case 205:
				// Returned from the GPS settings view
				if (gpsEnabled()) {
					initInfrastructure();
				} else {
					finish();
				}
				break;
			// Without result data the stored MrXApplication.agreedToEula flag decides; with data
			// the extra decides, defaulting to false. Any other outcome aborts.
			case 206:
				if ((data == null && MrXApplication.agreedToEula)
						|| (data != null && data.getBooleanExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_KEY_AGREED", false))) {
					postEvent(EVENT_DISPLAYED_AND_AGREED_TO_EULA);
				} else {
					abortApplication();
				}
				break;
			case 202:
				if (resultCode == Activity.RESULT_OK) {
					doLogin(data);
				}
				break;
			case 203:
				finish();
				break;
			// Without a bound service the startup restarts through RecoverFromTearDown; otherwise
			// the service is told the screen returned.
			case 304:
				if (resultCode == Activity.RESULT_OK) {

					SyGoLog.v(mName, "Finished game setup");
					if (getService() == null) {
						recoverFromTearDown();
					} else if (data != null && data.hasExtra(LoginActivity.EXTRA_EMAIL))
						doLogin(data);
					else
						getService().retunedFromActivity();
				}
				break;
			case 305:
				if (resultCode == Activity.RESULT_OK) {

					SyGoLog.v(mName, "Finished game setup");
					if (getService() == null) {
						recoverFromTearDown();
					} else
						getService().retunedFromActivity();
				}
				break;
			// Result code 2 from the map ends the application, as Back here does: a bare finish()
			// would destroy the communicator before the abort's goodbye.
			case 204:
				if (resultCode == 2) {
					abortApplication();
				}
				break;
				case REQUEST_CODE_RECOVER_PLAY_SERVICES:
					if (resultCode == Activity.RESULT_CANCELED) {
						Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
						finish();
					}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Stores the completed own player data and submits it to the service.
	 *
	 * @param data
	 */
	private void doUpdateUserData(Intent data) {
		// Data must be non-null and carry a PlayerConfiguration under this key; the only caller is
		// RESULT_OK for request code 200.
		PlayerConfiguration me = (PlayerConfiguration) data
				.getSerializableExtra("playerConfiguration.extra.key");
		// finish registration:
		me.setMe(true);
		me.setColor(ColorMapper.BLUE);
		me.setMrX(false);

		ArrayList<PlayerConfiguration> otherPlayers = PersistedData.getInstance().getPlayerList();
		// update all other player's colors
		if (otherPlayers != null) {
			for (PlayerConfiguration player : otherPlayers) {
				// color MrX with all other detective colors
				if (player.isMrX()) {
					// The copy holds the same player objects plus me, whose color is already BLUE.
					// Each MrX player is recoloured against the current colors, including those of
					// players recoloured earlier in the loop.
					ArrayList<PlayerConfiguration> allPlayers = new ArrayList<>(otherPlayers);
					allPlayers.add(me);
					player.setColor(ColorMapper.getFirstUnusedDetectiveColor(allPlayers));
					player.setMrX(false);
				}
			}
			PersistedData.getInstance().persist(otherPlayers);
		}
		PersistedData.getInstance().update(me);
		// Without a bound service the startup restarts through RecoverFromTearDown, as for 304.
		if (getService() == null) {
			recoverFromTearDown();
			return;
		}
		getService().submitChangedUserData(me);
		getService().retunedFromActivity();
	}

	/**
	 * Stores the login data returned by the login or register screen.
	 *
	 * @param data
	 */
	private void doLogin(Intent data) {
		// getExtras() is dereferenced, so data must carry extras. The hash and email are stored as
		// read, even when absent. The name is only replaced when its extra exists.
		String pwHash = data
				.getExtras()
				.getString("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_PASSWORD_HASH");

		PlayerConfiguration configuration = PersistedData.getInstance().getOwnConfiguration();
		configuration.setPasswordHash(pwHash);
		String email = data
				.getExtras()
				.getString("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_EMAIL");
		configuration.setEmail(email);

		if (data.hasExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_USER_NAME"))
			configuration.setName(data.getStringExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_USER_NAME"));

		configuration.setMe(true);
		configuration.setMrX(false);
		configuration.setColor(ColorMapper.BLUE);

		PersistedData.getInstance().update(configuration);
		// Registering resets the help screens; a plain login only turns off the help splash.
		if (data.hasExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_REGISTER")
				&& data.getBooleanExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_REGISTER", false)) {
			PersistedData.getInstance().resetHelp();
		} else
			PersistedData.getInstance().setShowHelpSplash(false);
		getService().retunedFromActivity();
	}

	/**
	 * Base class for all states in the init process.
	 */
	private class InitAppState extends AbstractState {
		/**
		 * Default implementation logs the state change
		 */
		@Override
		public void onEnter() {
			SyGoLog.i(mName, "State changed to " + getClass().getSimpleName());
		}

		@Override
		public void action() {
			super.action();
		}

		/*
		 * Default implementation
		 * finishes the activity on user abort or when the service is destroyed
		 */
		@Override
		public void event(int event) {
			switch (event) {
			case EVENT_USER_ABORT:
			case EVENT_SERVICE_DESTROYED:
				abortApplication();
				break;

			case EVENT_UPDATE_STATUS:
				// getService() is dereferenced, so this event needs a bound service.
				setStatusText(getService().getStatusMessage());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Is the initial state. Starts the init screen.
	 */
	private class Init extends InitAppState {
		@Override
		public void onEnter() {
			super.onEnter();
		}

		@Override
		public void action() {
			super.action();
			if (PersistedData.getInstance().isShowEula()) {
				openEula();
			}
		}

		@Override
		public void event(int event) {
			// Monitors are reentrant, so taking stateMonitor again inside postEvent's lock does
			// not block.
			synchronized (stateMonitor) {
				super.event(event);
				SyGoLog.v(mName, getClass().getSimpleName() + " is processing event " + loockupEventName(event));
				setStatusText(getString(R.string.init_application_init));

				// Without a pending EULA the startup continues as soon as the screen is shown;
				// otherwise it waits for the agreement event.
				if (event == EVENT_DISPLAYED_ACTIVITY) {
					if (!PersistedData.getInstance().isShowEula())
						continueStartup();
				} else if (event == EVENT_DISPLAYED_AND_AGREED_TO_EULA) {
					continueStartup();
				}
			}
		}

		/**
		 * This method is called after eula nothing was set and on eula
		 * acceptance
		 */
		private void continueStartup() {

			// The flag is persisted, so the EULA is not shown on the next launch.
			PersistedData.getInstance().setShowEula(false);
			if (InitApplicationActivity.this.startWithRunningService) {
				changeState(new ServicePresentOnStart());
			} else {
				changeState(new ServiceDispatcher());
			}
		}
	}

	/**
	 * Startup state if there was a service running I mus tconnect to it and
	 * ensure the service is in a clean state.
	 */
	private class ServicePresentOnStart extends InitAppState {
		@Override
		public void onEnter() {
			super.onEnter();
			finishPendingRequestedActivities();
			setStatusText(getString(R.string.init_application_service_present));
		}

		@Override
		public void action() {
			super.action();
			SyGoLog.v(mName, getClass().getSimpleName() + " is performing its action");
			startService();
		}

		@Override
		public void event(int event) {
			synchronized (stateMonitor) {
				super.event(event);
				SyGoLog.v(mName, getClass().getSimpleName() + " is processing event " + event);
				if (event == EVENT_SERVICE_READY) {
					// Only a service already in game is resumed; any other state shuts everything
					// down. The state switches before reconnecting, so events the reconnect
					// triggers reach ServiceDispatcher.
					AbstractState localState = handler.getService().getState();

					if (localState instanceof MrXService.InGame) {
						changeState(new ServiceDispatcher());
						getService().reconnectToService();
					} else {

						SyGoLog.i(mName, "Service was present on start in unclear state, shutting down service");
						abortApplication();
					}
				}
			}
		}
	}

	/**
	 * Happens if no service was running before
	 */
	private class ServiceDispatcher extends InitAppState {
		@Override
		public void onEnter() {
			super.onEnter();
		}

		@Override
		public void action() {
			super.action();
			startService();
		}

		@Override
		public void event(int event) {
			super.event(event);
			switch (event) {
			case EVENT_SHOW_LOGIN:
				openLoginActivity();
				break;
			case EVENT_SHOW_LOGIN_DECISION:
				openLoginDecision();
				break;
			case EVENT_SHOW_REGISTER:
				openRegister();
				break;
			case EVENT_SHOW_COMPLETE_USER_DATA:
				openCompletePlayerDetailsActivity();
				break;
			case EVENT_SHOW_GAME_SETUP:
				openGameSetup();
				break;
			case EVENT_SHOW_MAP:
				openMap();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Restarts the startup through RecoverFromTearDown when the service is gone. The state is set
	 * under stateMonitor, as the state thread sets it.
	 */
	private void recoverFromTearDown() {
		synchronized (stateMonitor) {
			currentState = new RecoverFromTearDown();
			currentState.action();
		}
	}

	/**
	 * Is used to restart the application if it was torn down
	 */
	private class RecoverFromTearDown extends InitAppState {
		@Override
		public void action() {
			startService();
		}

		@Override
		public void event(int event) {
			super.event(event);
			if (event == EVENT_SERVICE_READY) {
				// EVENT_SERVICE_READY is ignored while the service is still in PreInit.
				// currentState is set directly, so unlike changeState no exit or onEnter hook
				// runs.
				if (!(handler.getService().getState() instanceof MrXService.PreInit)) {
					currentState = new ServiceDispatcher();
					currentState.action();
				}
			}
		}
	}

	private void openCompletePlayerDetailsActivity() {
		SyGoLog.i(mName, "(Re-)open complete player details");
		finishPendingRequestedActivities();
		Intent intent = new Intent(this, NameAndPhoneActivity.class);

		PlayerConfiguration me = PersistedData.getInstance().getOwnConfiguration();
		intent.putExtra("playerConfiguration.extra.key", me);

		ActivityStarter.startActivityForResult(this, intent, 200);
	}

	private void openMap() {
		SyGoLog.i(mName, "(Re-)open map");
		// When the map is already active it is asked to close its sub-activities instead of a
		// second map being started.
		if (!GameActivity.isActive()) {
			Intent intent = new Intent(this, GameActivity.class);
			finishPendingRequestedActivities();
			ActivityStarter.startActivityForResult(this, intent, 204);
		} else {
			SyGoLog.i(mName, "Map was open delegating close supactivities to map");
			GameActivity.closeSubActivities();

		}
	}

	private void openGameSetup() {
		SyGoLog.i(mName, "(Re-)open send signals");
		if (!ActivityRegistry.isActivityUpAndNotFinishing(SendSignalsActivity.class)) {
			Intent intent = new Intent(this, SendSignalsActivity.class);
			finishPendingRequestedActivities();

			ActivityStarter.startActivityForResult(this, intent, 305);

		} else {
			SyGoLog.i(mName, "Send signals is already open, ignoring request");
		}
	}

	private void openLoginDecision() {
		SyGoLog.i(mName, "(Re-)open login decision");
		if (!ActivityRegistry.isActivityUpAndNotFinishing(WelcomeActivity.class)) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			finishPendingRequestedActivities();

			ActivityStarter.startActivityForResult(this, intent, 304);

		} else {
			SyGoLog.i(mName, "login decision is already open, ignoring request");
		}
	}
	private void openRegister() {
		SyGoLog.i(mName, "(Re-)open register");
		if (!ActivityRegistry.isActivityUpAndNotFinishing(WelcomeActivity.class)) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setAction("edu.soldedor.cs.amoga.mrx.android.REGISTER");
			finishPendingRequestedActivities();
			ActivityStarter.startActivityForResult(this, intent, 304);

		} else {
			SyGoLog.i(mName, "register is already open, ignoring request");
		}
	}

	private void openLoginActivity() {
		SyGoLog.i(mName, "(Re-)open Login");
		if (!ActivityRegistry.isActivityUpAndNotFinishing(WelcomeActivity.class)) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setAction("edu.soldedor.cs.amoga.mrx.android.LOGIN");

			ActivityStarter.startActivityForResult(this, intent, 304);
			// The finish runs after the start call here, unlike the other open methods.
			finishPendingRequestedActivities();
		} else {
			SyGoLog.i(mName, "Login is already open, ignoring request");
		}
	}

	/**
	 * Closes any activity started from here with these request codes. The GPS settings (205) and
	 * EULA (206) screens are left open.
	 */
	private void finishPendingRequestedActivities() {
		finishActivity(200);
		finishActivity(204);
		finishActivity(304);
		finishActivity(305);
	}

	/**
	 * Events arrive on the state thread, so the text is set through the main looper. Before
	 * initInfrastructure finds the view this does nothing.
	 */
	private void setStatusText(final String message) {
		if (stateText != null) {
			final Handler mainHandler = new Handler(this.getMainLooper());

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					stateText.setText(message);
				}
			});
		}
	}

	@Override
	protected IMrXService getService() {
		return handler.getService();
	}

	/**
	 * The abborting flag makes this run once and tells onDestroy that the shutdown was expected.
	 * On the state thread the service is killed first. If a communicator exists, its queue is
	 * blocked, the transmission is aborted and the server is contacted once more. The queue is
	 * unblocked in finally, and finish() is still reached when the connection fails.
	 */
	private void abortApplication() {
		SyGoLog.d(mName, "Abort Application.");
		if (!abborting) {
			abborting = true;
			setStatusText(getString(R.string.init_application_ShuttingDown));
			if (stateHandler != null) {

				stateHandler.post(new Runnable() {
					@Override
					public void run() {
						unbindAndKill();
						ServerCommunicator sc = null;
						try {
							sc = ServerCommunicator.getInstanceWhenPresent();
							if (sc != null) {
								sc.blockQueue();

								ServerCommunicator.abortTransmission();
								if (!isFinishing())
									finish();
								sc.talkToServer();
							}
						} catch (ServerConnectionFailedException e) {
						} finally {
							if (sc != null) {
								sc.unblockQueue();
							}
						}

						finish();
					}
				});
			} else {
				unbindAndKill();
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back aborts the whole application rather than just closing this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			abortApplication();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void unbindAndKill() {
		SyGoLog.v(mName, "Unbind and kill service");
		if (handler != null) {
			handler.unbindService();
			handler.killService();
		}
	}

	/**
	 * Changes the state of the game
	 *
	 * @param state
	 *            the new state
	 */
	private void changeState(AbstractState state) {
		// Order matters: the old state exits before the new one enters, and action() runs last,
		// once the new state is current.
		currentState.exit();
		currentState = state;
		currentState.onEnter();
		currentState.action();
	}

	/**
	 * Gives you a name for a given event number. This is only used for logging!
	 *
	 * @param event
	 *            the event int
	 * @return a string representation
	 */
	private static String loockupEventName(int event) {
		// Ids without a case here, such as 7, 100 and 101, are logged as their number.
		switch (event) {
		case EVENT_DISPLAYED_ACTIVITY:
			return "EVENT_DISPLAYED_ACTIVITY";
		case EVENT_OWN_DATA_SET:
			return "EVENT_OWN_DATA_SET";
		case EVENT_SERVICE_READY:
			return "EVENT_SERVICE_READY";
		case EVENT_SUBMIT_DATA:
			return "EVENT_SUBMIT_DATA";
		case EVENT_USER_ABORT:
			return "EVENT_USER_ABORT";
		case EVENT_SERVICE_DESTROYED:
			return "EVENT_SERVICE_DESTROYED";
		case EVENT_SHOW_LOGIN:
			return "EVENT_SHOW_LOGIN";
		case EVENT_SHOW_GAME_SETUP:
			return "EVENT_SHOW_GAME_SETUP";
		case EVENT_SHOW_MAP:
			return "EVENT_SHOW_MAP";
		case EVENT_SHOW_COMPLETE_USER_DATA:
			return "EVENT_SHOW_COMPLETE_USER_DATA";
		case EVENT_DISPLAYED_AND_AGREED_TO_EULA:
			return "EVENT_DISPLAYED_AND_AGREED_TO_EULA";
		default:
			return Integer.toString(event);
		}
	}

	/**
	 * Loads a new interstitial ad
     */
	private void requestNewInterstitial() {
		// A new load starts without a pending show request.
		showAdDeferred = false;
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Shows the fullscreen ad after 2 seconds, or as soon as it is loaded
	 */
	protected void showFullscreenAdIfNotStopped() {
		// After a 2000 ms wait, the ad is shown on the main thread if loaded; otherwise
		// showAdDeferred makes onAdLoaded show it.
		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					sleep(2000);
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mInterstitialAd.isLoaded()) {
								mInterstitialAd.show();
							} else {
								showAdDeferred = true;
							}
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	/**
	 * If true the ad is shown as soon as it is loaded
	 */
	private boolean showAdDeferred = false;

	/**
	 * Init fullscreen ad using google admob
	 */
	private void initFullScreenAds() {
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id));
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (showAdDeferred) {
							mInterstitialAd.show();
							showAdDeferred = false;
						}
					}
				});
			}

			@Override
			public void onAdClosed() {
				// A closed ad triggers loading the next one, so a later request can show it at
				// once.
				requestNewInterstitial();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				SyGoLog.e(mName, "Could not load ad: " + errorCode);
			}
		});
		requestNewInterstitial();
	}


}
