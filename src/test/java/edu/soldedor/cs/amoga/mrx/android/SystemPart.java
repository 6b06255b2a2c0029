package edu.soldedor.cs.amoga.mrx.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.InitApplicationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.gameserver.GameServerStandIn;

/**
 * Plays the system's part for the app under Robolectric, for the tests and the start example: the
 * game-server stand-in on this machine, the app installed with its permissions and a GPS fix, the
 * service handed out on bindService, the activities the app asks for started, and their results
 * handed back. Activities the app does not hold (dialer, contacts, settings) are only recorded.
 */
public final class SystemPart {

	private static GameServerStandIn server;

	private static SystemPart current;

	private ServiceController<MrXService> serviceController;

	/** Every screen reached, in order. */
	public final List<Activity> shown = new ArrayList<Activity>();

	/** Intents for other apps. */
	public final List<Intent> external = new ArrayList<Intent>();

	public MrXService service;

	private final List<Started> running = new ArrayList<Started>();

	private final Application app = RuntimeEnvironment.getApplication();

	private static class Started {
		ActivityController<? extends Activity> controller;
		Activity parent;
		int requestCode;
	}

	public static synchronized GameServerStandIn server() {
		if (server == null) {
			server = new GameServerStandIn(9092, 9093, new File("stubs/gameserver/www"));
			try {
				server.start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	public SystemPart() {
		if (current != null)
			current.close();
		server().reset();
		synchronized (ActivityStartShadow.STARTS) {
			ActivityStartShadow.STARTS.clear();
		}
		// The communicator of the previous test disconnects from the stand-in.
		ServerCommunicator.destroyCommunicator();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// a device with its storage mounted: osmdroid keeps its tile cache there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's native runtime looks up its JNI classes on the first decode of a file, and
		// not safely from several threads at once as osmdroid's tile threads would: the main thread
		// does it first.
		BitmapFactory.decodeFile("stubs/gameserver/www/tiles/tile.png");
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.7339);
		fix.setLongitude(7.0998);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		Intent intent = new Intent(app, MrXService.class);
		serviceController = Robolectric.buildService(MrXService.class, intent).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MrXService.class),
				service.onBind(intent));
		current = this;
	}

	/**
	 * Gives the app new stored data: PersistedData keeps the application of the test that first
	 * used it. A test calls this before it stores anything.
	 */
	public static void freshData() {
		try {
			Constructor<PersistedData> constructor = PersistedData.class.getDeclaredConstructor(MrXApplication.class);
			constructor.setAccessible(true);
			PersistedData.setInstance(constructor.newInstance(MrXApplication.getInstance()));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends what the previous test left running: its activities and its service.
	 */
	private void close() {
		for (Started started : running) {
			try {
				started.controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// Its test's environment is gone (e.g. its receivers): it only has to end.
			}
		}
		// A destroyed init screen aborts the app on its own thread and finishes at the end; that
		// must be over before the next test's communicator and service come.
		long end = System.currentTimeMillis() + 5000;
		for (Started started : running) {
			Activity activity = started.controller.get();
			while (activity instanceof InitApplicationActivity && !activity.isFinishing() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		running.clear();
		serviceController.destroy();
	}

	/**
	 * Starts an activity as the launcher does.
	 */
	public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		return activityClass.cast(start(null, intent.setClass(app, activityClass), -1));
	}

	/**
	 * Runs the main looper, starts what the app asks for and hands results back until the condition
	 * holds.
	 * 
	 * @return false when it did not hold within the time
	 */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/**
	 * Turns the phone: the activity gets the turned configuration as Android hands it on (recreated
	 * unless its manifest entry handles the change).
	 */
	public void rotate(Activity activity) {
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT
				: Configuration.ORIENTATION_LANDSCAPE;
		turned.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
		turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		for (Started started : running) {
			if (started.controller.get() == activity)
				started.controller.configurationChange(turned);
		}
	}

	/**
	 * @return the newest running activity of the class, or null
	 */
	public <T extends Activity> T find(Class<T> activityClass) {
		for (int i = running.size() - 1; i >= 0; i--) {
			Activity activity = running.get(i).controller.get();
			if (activityClass.isInstance(activity) && !activity.isFinishing())
				return activityClass.cast(activity);
		}
		return null;
	}

	private void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		List<Object[]> starts;
		synchronized (ActivityStartShadow.STARTS) {
			starts = new ArrayList<Object[]>(ActivityStartShadow.STARTS);
			ActivityStartShadow.STARTS.clear();
		}
		for (Object[] start : starts) {
			start((Activity) start[0], (Intent) start[1], (Integer) start[2]);
		}
		for (Started started : new ArrayList<Started>(running)) {
			Activity activity = started.controller.get();
			if (activity.isFinishing()) {
				running.remove(started);
				started.controller.pause().stop().destroy();
				if (started.parent != null && started.requestCode >= 0) {
					shadowOf(started.parent).callOnActivityResult(started.requestCode,
							shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Activity start(Activity parent, Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			external.add(intent);
			return null;
		}
		try {
			Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Started started = new Started();
			started.parent = parent;
			started.requestCode = requestCode;
			started.controller = Robolectric.buildActivity(activityClass, intent);
			running.add(started);
			started.controller.setup();
			shown.add(started.controller.get());
			return started.controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the texts the screen shows, " | " between them
	 */
	public static String describe(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/**
	 * Saves what the screen shows as target/screens/NAME.png (needs native graphics).
	 */
	public static File snapshot(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
