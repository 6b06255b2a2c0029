/*
 * Static helpers shared across the app: device-id and challenge hashing built on md5Digest,
 * location lookup with a fixed fallback, degree-to-microdegree conversion for osmdroid GeoPoints,
 * e-mail validation and name formatting, player identity comparison, bitmap loading from resources
 * or app files, recursive directory deletion and raw-resource reading. The class keeps static
 * state: a lazily created device id, a cached LocationManager and a server clock offset, so every
 * caller shares one value of each. getDeviceId calls generateDeviceId on first use, and
 * getServerTime returns plain local time until setServerTimeDelta has been called.
 */
package edu.soldedor.cs.amoga.mrx.android.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.Menu;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/**
 * The Class Utils contains utility methods for various tasks.
 * 
 */
public class Utils {

	/**
	 * Result of generateDeviceId; it is private and set nowhere else, so it lasts only as long as
	 * the process.
	 */
	private static String myRndDeviceId = null;

	final private static String TAG = "MrX " + Utils.class.getSimpleName();

	/**
	 * Created from the first context passed to getLastLocation and reused on later calls.
	 */
	private static LocationManager locationManager;

	private static int itemCounter = 0;
	private static int index = 0;
	/**
	 * Milliseconds added to the local clock by getServerTime; zero until setServerTimeDelta is
	 * called.
	 */
	private static long serverTimeDelta = 0;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Generates the id on first call only; later calls return the same string until
	 * generateDeviceId runs again.
	 */
	public static String getDeviceId(Context context) {

		if (myRndDeviceId == null)
			generateDeviceId(context);

		return myRndDeviceId;

	}

	// create randomized phone Id to use as "username"
	public static void generateDeviceId(Context context) {

		int rndDeviceId;
		// A random value in 0..99999998 is appended to the telephony device id before hashing, so
		// two runs on one phone give different ids; the result is 32 hex characters.
		rndDeviceId = RANDOM.nextInt(99999999);

		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		myRndDeviceId = Utils.md5Digest(tManager.getDeviceId()
				+ Integer.toString(rndDeviceId));
	}

	public static String getChallenge(String email) {
		// A fixed suffix is appended before hashing, so the same email always yields the same
		// 32-character challenge.
		String fullChallenge = (email + "CHALLENGE_SALT_PLACEHOLDER");
		fullChallenge = md5Digest(fullChallenge);
		return fullChallenge;
	}

	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or null
	 * if MD5 is unavailable.
	 */
	public static String md5Digest(String data) {

		String digest = null;

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();
			messageDigest.update(data.getBytes());

			byte[] messageDigestData = messageDigest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigestData.length; i++) {
				// Masking treats the byte as unsigned so negative bytes still give two digits,
				// e.g. byte -1 becomes 255 and formats as ff; the 16 digest bytes give 32
				// characters.
				int v = messageDigestData[i] & 0xFF;
				String s = String.format("%02x", v);
				hexString.append(s);
			}

			digest = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		}

		return digest;
	}

	/**
	 * Location.
	 * 
	 * @param providedContext
	 *            the provided context
	 * 
	 * @return the location
	 */
	public static Location getLastLocation(Context providedContext) {

		if (locationManager == null) {
			locationManager = (LocationManager) providedContext
					.getSystemService(Context.LOCATION_SERVICE);
		}

		// Asks for the best enabled provider offering fine accuracy; getBestProvider returns null
		// when none qualifies, which leaves lastLocation null.
		Criteria useLeastPower = new Criteria();
		useLeastPower.setAccuracy(Criteria.ACCURACY_FINE);
		String locationProvider = locationManager.getBestProvider(
				useLeastPower, true);
		Location lastLocation = null;

		if (locationProvider != null) {
			lastLocation = locationManager.getLastKnownLocation(locationProvider);
		}

		// Reached both when no provider exists and when the provider has no stored fix.
		if (lastLocation == null) {
			lastLocation = new Location("dummy");
			// central spot in Bonn
			lastLocation.setLongitude(7.099814);
			lastLocation.setLatitude(50.733992);
		}
		return lastLocation;
	}

	/**
	 * To e6.
	 * 
	 * @param degree
	 *            the degree
	 * 
	 * @return the int
	 */
	public static int toE6(double degree) {
		// Scales degrees to microdegrees; the int cast truncates toward zero, e.g. 7.0998149
		// becomes 7099814.
		return (int) (degree * 1E6);
	}

	/**
	 * Gets the geo point.
	 * 
	 * @param player
	 *            the player
	 * 
	 * @return the geo point
	 */
	public static GeoPoint getGeoPoint(PlayerEntity player) {
		// A player without a location maps to 0,0 instead of failing on the null.
		return player.getLocation() == null ? new GeoPoint(0, 0) : new GeoPoint(
				Utils.toE6(player.getLocation().getLatitude()),
				Utils.toE6(player.getLocation().getLongitude()));
	}

	/**
	 * Gets the geo point.
	 * 
	 * @param location
	 *            the device location
	 * 
	 * @return the geo point
	 */
	public static GeoPoint getGeoPoint(SyGoLocation location) {
		return new GeoPoint(Utils.toE6(location.getLatitude()),
				Utils.toE6(location.getLongitude()));
	}
	

	/**
	 * Gets the geo point.
	 * 
	 * @param lat
	 *            the degrees latitude
	 * @param lng
	 *            the degrees longitude
	 * 
	 * @return the geo point
	 */
	public static GeoPoint getGeoPoint(double lat, double lng) {
		return new GeoPoint(Utils.toE6(lat), Utils.toE6(lng));
	}
	
	/**
	 * Can only ask for own number for Phone models. For non telephony models
	 * will return null.
	 * 
	 * @param ctx
	 *            the ctx
	 * @return the string
	 */
	public static String getOwnNumber(Context ctx) {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();
	}

	public static boolean emailValid(String emailInput) {

		// RFC 2822 regular expression
		boolean stringMatch = emailInput.toLowerCase().matches(
				"[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@"
						+ "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\."
						+ ")+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?");

		SyGoLog.i(TAG, "RFC 2822 regex for email matches: " + stringMatch);
		return stringMatch;

	}

	public static void addDebugMenuEntries(Context context, Menu menu) {
	}

	/**
	 * Tries a bundled drawable named markerName first; only when no such field exists does it look
	 * for markerName.png in the app's private files. Any other exception, or no match in either
	 * place, gives null.
	 */
	public static Bitmap getBitmap(Context ctx, String markerName) {

		Bitmap bm = null;

		try {
			bm = Utils.getBitmapFromResources(ctx, markerName);
		} catch (NoSuchFieldException e) {
			// we are getting a picture from our local player dir.

			List<String> filesList = Arrays.asList(ctx.fileList());

			if (filesList.contains(markerName + ".png")) {
				bm = Utils.getBitmapFromLocalDir(ctx, markerName);

			}
		} catch (Exception e) {
			System.err.println("DEBUG");
		}

		return bm;
	}

	// Looks up the drawable by name via reflection on R.drawable.
	private static Bitmap getBitmapFromResources(Context ctx, String imgName)
			throws IllegalAccessException, SecurityException,
			NoSuchFieldException {

		// Throws NoSuchFieldException when no drawable has this name, which getBitmap takes as the
		// signal to search local files.
		Field f = R.drawable.class.getField(imgName);

		// The field holds a static int resource id, so the instance passed to getInt is not used.
		return BitmapFactory.decodeResource(ctx.getResources(),
				f.getInt(new R.drawable()));

	}

	private static Bitmap getBitmapFromLocalDir(Context ctx, String imgName) {

		// try-with-resources closes the stream whether decoding succeeds or not; failures are
		// logged and give null.
		try (FileInputStream fis = ctx.openFileInput(imgName + ".png")) {

			return BitmapFactory.decodeFileDescriptor(fis.getFD());

		} catch (FileNotFoundException fileNotFound) {
			SyGoLog.e(TAG, "Failed to load Image from App dir", fileNotFound);
		} catch (IOException ioError) {
			SyGoLog.e(TAG, "Failed to load Image from App dir", ioError);
		}

		return null;
	}

	/**
	 * Builds a label of the target's short class name, an @ and the intent's hash code; intents
	 * without a component use --EXTERN-- as the name.
	 */
	public static String generateActivityString(Intent intent) {

		String itemName = "--EXTERN--";
		ComponentName componentName = intent.getComponent();
		if (componentName != null) {
			itemName = componentName.getShortClassName();
		}

		return itemName + "@" + intent.hashCode();
	}

	/**
	 * Recursively delete the given directory and all its' contents.
	 * 
	 * @param dir
	 *            File
	 * @return boolean
	 */
	public static boolean deleteDirectory(File dir) {
		// Children go first because File.delete fails on a non-empty directory; the result reports
		// only the final delete of dir itself, and is false when dir does not exist.
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (dir.delete());
	}

	public static long getServerTime() {
		// Local time shifted by the stored delta, e.g. local 1000 ms with delta 250 gives 1250.
		return System.currentTimeMillis() + serverTimeDelta;
	}

	public static long getServerTimeDelta() {
		return serverTimeDelta;
	}

	public static void setServerTimeDelta(long serverTimeDelta) {
		Utils.serverTimeDelta = serverTimeDelta;
	}

	public static String convertEmailToName(String eMail) {

		if (eMail.equals("")) {
			return "";
		} else {
			int p = eMail.indexOf('@');
			eMail = p > 0 ? eMail.substring(0, p) : eMail;
			eMail = eMail.replace('_', ' ');
			eMail = eMail.replace('.', ' ');
			String[] eMails = eMail.split(" ");
			String allWords = "";
			for (String word : eMails) {
				String[] wordMinus = word.split("-");
				String minusWords = "";
				for (String mWord : wordMinus) {
					// Separators in a row, or at either end, leave empty parts, which are skipped.
					if (mWord.length() == 0)
						continue;
					minusWords += Character.toUpperCase(mWord.charAt(0))
							+ mWord.substring(1) + "-";
				}
				// Words that produced nothing are skipped, since substring would otherwise get end
				// index -1; the trailing hyphen is cut and a space added, which trim later
				// removes.
				if (minusWords.length() > 0)
					allWords += minusWords.substring(0, minusWords.length() - 1) + " ";
			}
			eMail = allWords.trim();

			return eMail;
		}
	}

	public static boolean playerEqual(PlayerConfiguration ownPlayer, PlayerEntity servicePlayer) {
		// False whenever the service player has no email; otherwise that email must match,
		// ignoring case, either the own email or the own challenge.
		return (servicePlayer.getEmail() != null && (
				(ownPlayer.getEmail() != null && servicePlayer.getEmail().equalsIgnoreCase(ownPlayer.getEmail()))
				|| (ownPlayer.getChallenge() != null && servicePlayer.getEmail().equalsIgnoreCase(ownPlayer.getChallenge()))
				));
	}

	public static boolean playerEqual(PlayerConfiguration player1, PlayerConfiguration player2) {
		// Equal on the same id, or on two non-null challenges that match with case counted.
		return (
			player2.id == player1.id ||
			(player2.getChallenge() != null && player1.getChallenge() != null && 
			player2.getChallenge().equals(player1.getChallenge()))
			);
	} 

	public static String getRandomMail() {
		int rndDeviceId;
		// A fresh random number per call, hashed like a challenge, gives !temp followed by 32 hex
		// characters.
		rndDeviceId = RANDOM.nextInt(99999999);
		return "!temp" + getChallenge("" + rndDeviceId);
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage().toLowerCase();
	}

	public static String loadResToString(int resource, Activity context) {
		try {
			InputStream is = context.getResources().openRawResource(resource);
			byte[] buffer = new byte[1024 * 4];
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Copies in 4 KiB chunks until read returns -1 at end of stream.
			while (true) {
				int length = is.read(buffer);
				if (length == -1) {
					break;
				}
				os.write(buffer, 0, length);
			}
			os.close();
			is.close();
			// Decodes the collected bytes with the platform default charset.
			String string = os.toString();

			SyGoLog.i(TAG, "ResourceUtils loaded resource to string:"+string);
			return string;
		} catch (Exception e) {
			SyGoLog.e(TAG, "ResourceUtils failed to load resource to string",e);
			return null;
		}
	}
}
