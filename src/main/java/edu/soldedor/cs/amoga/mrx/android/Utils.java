/*
 * Static helpers for the app: location lookup with a fixed fallback, MD5-based device IDs and
 * challenges, conversion of coordinates to the map library's GeoPoint, bitmap loading from
 * resources or internal files, and string and file utilities. Shared static state includes a
 * cached LocationManager, the generated device ID and a server clock offset. That offset is set
 * through setServerTimeDelta and is read by getServerTime.
 */
package edu.soldedor.cs.amoga.mrx.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.osmdroid.util.GeoPoint;

public class Utils {
	private static final String TAG = "MrX " + Utils.class.getSimpleName();

	/**
	 * Generated on first request and kept only in memory, so each new process gets a different ID.
	 */
	private static String myRndDeviceId;

	private static LocationManager locationManager;

	private static int i = 0;

	/**
	 * Offset in milliseconds added to the local clock; it stays zero until setServerTimeDelta is
	 * called.
	 */
	private static long serverTimeDelta = 0;

	/**
	 * Intents without an explicit component, such as implicit ones, are labelled with a fixed
	 * marker instead of a class name; the intent hash follows the "@".
	 */
	public static String generateActivityString(final Intent intent) {
		return (intent.getComponent() != null ? intent.getComponent().getShortClassName() : "--EXTERN--") + "@" + intent.hashCode();
	}

	public static Location getLastLocation(final Context context) {
		// The manager is cached from the first context passed in and reused after that.
		if (locationManager == null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		final Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		// Only enabled providers are considered; if none fits, the provider is null and the lookup
		// is skipped.
		final String provider = locationManager.getBestProvider(c, true);

		Location loc = null;

		if (provider != null)
			loc = locationManager.getLastKnownLocation(provider);
		// Returns a fixed position under a made-up provider name, so callers never get null.
		if (loc == null) {
			// Use a dummy location
			// european coordinates.
			loc = new Location("dummy");
			loc.setLongitude(7.099814);
			loc.setLatitude(50.733992);
		}

		return loc;
	}

	public static String getOwnNumber(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

		return telephonyManager.getLine1Number();
	}

	public static void addDebugMenuEntries(Context context, Menu menu) {
	}

	public static String getDeviceId(Context context) {
		if (myRndDeviceId == null)
			generateDeviceId(context);
		return myRndDeviceId;
	}

	/**
	 * Appends a random number below 99999999 to the telephony device ID and hashes the result,
	 * which gives 32 hex characters.
	 */
	public static  void generateDeviceId(Context context) {
		Random generator = new Random();
		int rndInt = generator.nextInt(99999999);
		String rndString = Integer.toString(rndInt);

		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		myRndDeviceId = md5Digest(telephonyManager.getDeviceId() + rndString);
	}

	public static String getChallenge(String deviceId) {
		// Calc MD5 Hash of device ID and an application-defined Challenge
		String challenge = "I love gaming";
		// The deviceId is concatenated with a fixed phrase before hashing, so the same deviceId
		// always gives the same challenge.
		return md5Digest(deviceId + challenge);
	}

	public static String getRandomMail() {
		Random generator = new Random();
		int rndInt = generator.nextInt(99999999);
		String rndString = "" + rndInt;
		String result = getChallenge(rndString);
		// The result is "!temp" followed by a 32-character hex hash of a random number.
		return "!temp" + result;
	}
	public static int toE6(final double degree) {
		// Scales to millionths of a degree and truncates toward zero; for example, 7.5 becomes
		// 7500000.
		return (int) (degree * 1000000);
	}

	public static GeoPoint getGeoPoint (PlayerEntity player) {
		// A player with no location is placed at 0,0.
		return player.getLocation() == null ? new GeoPoint(0, 0)
				: new GeoPoint(Utils.toE6(player.getLocation().getLatitude()),
						Utils.toE6(player.getLocation().getLongitude()));
	}

	public static GeoPoint getGeoPoint(SyGoLocation currentLocation) {
		return new GeoPoint(Utils.toE6(currentLocation.getLatitude()), Utils.toE6(currentLocation.getLongitude()));
	}

	public static GeoPoint getGeoPoint(double lat, double lng) {
		return new GeoPoint(Utils.toE6(lat), Utils.toE6(lng));
	}

	public static String md5Digest(String data) {
		MessageDigest md;
		String hashtext = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.reset();
			// Uses the platform default charset to turn the text into bytes.
			md.update(data.getBytes());
			byte[] digest = md.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xFF stops sign extension, so byte -1 prints as "ff"; each byte
				// gives two lowercase hex digits.
				hexString.append(String.format("%02x", 0xFF & digest[i]));
			}
			hashtext = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// Do nothing, return NULL (does never occur)
		}

		// Null is returned only when MD5 is not available.
		return hashtext;
	}

	public static long getServerTime() {
		return System.currentTimeMillis() + serverTimeDelta;
	}

	public static boolean emailValid(String email) {

		// Lowercased first so the pattern only needs lowercase classes; a null email throws here.
		email = email.toLowerCase();
		// Standard regular expression pattern to test email adresses
		String pattern = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

		boolean match;
		match = email.matches(pattern);
		SyGoLog.i(TAG, "RFC 2822 regex for email matches: " + match);
		return match;
	}

	/**
	 * Looks for a drawable field named image_id first; if there is none, it looks for image_id
	 * plus ".png" among the app's internal files; otherwise it returns null.
	 */
	public static Bitmap getBitmap(Context packageContext, String image_id) {
		try {
			return getBitmapFromResources(packageContext, image_id);
		} catch (NoSuchFieldException e) {
			// No ImageID in resources. Search for a suitable image in the
			// applications internal path
			List<String> fileList = Arrays.asList(packageContext.fileList());
			if (fileList.contains(image_id + Constants.BITMAP_EXTENSION)) {
				return getBitmapFromLocalDir(packageContext, image_id);
			} else {
				// Neither Resources nor Localfiles. Better return no picture
				// than an unstable application...
				return null;
			}
		} catch (Exception e) {
			// Any other failure, such as reflection access errors, ends in a null return below.
			System.err.println("DEBUG");
		}
		return null;
	}

	private static Bitmap getBitmapFromResources(Context packageContext, String image_id) throws IllegalAccessException, SecurityException, NoSuchFieldException {
		Field f;
		// Fails with NoSuchFieldException when the name is not a public field, which is what
		// triggers the file fallback in getBitmap.
		f = R.drawable.class.getField(image_id);
		int resID = f.getInt(new R.drawable());

		return BitmapFactory.decodeResource(packageContext.getResources(), resID);
	}

	private static Bitmap getBitmapFromLocalDir(Context packageContext, String image_id) {
		// The stream is closed automatically once decoding finishes or fails.
		try (FileInputStream fis = packageContext.openFileInput(image_id + Constants.BITMAP_EXTENSION)) {
			return BitmapFactory.decodeFileDescriptor(fis.getFD());
		} catch (FileNotFoundException e) {
			SyGoLog.e(TAG, "Failed to load Image from App dir", e);
		} catch (IOException e) {
			SyGoLog.e(TAG, "Failed to load Image from App dir", e);
		}
		return null;
	}

	/**
	 * Deletes the contents depth-first so each directory is empty before its own delete; the
	 * return value only reflects deleting path itself.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return path.delete();
	}

	public static long getServerTimeDelta() {
		return serverTimeDelta;
	}

	public static void setServerTimeDelta(long serverTimeDelta) {
		Utils.serverTimeDelta = serverTimeDelta;
	}

	public static String convertEmailToName(String email) {
		if (email.equals("")) {
			return "";
		}

		int atPosition = email.indexOf('@');
		// A "@" at index 0 leaves the text whole, because only a positive index is cut.
		if (atPosition > 0) {
			email = email.substring(0, atPosition);
		}

		email = email.replace('_', ' ');
		email = email.replace('.', ' ');

		String[] words = email.split(" ");
		email = "";

		for (String word : words) {
			String linkedNames = "";
			String[] names = word.split("-");
			for (String name : names) {
				// Separators in a row, or at either end, leave empty parts, which are skipped.
				if (name.length() == 0)
					continue;
				name = Character.toUpperCase(name.charAt(0))
						+ name.substring(1)
						+ "-";
				linkedNames += name;
			}
			if (linkedNames.length() > 0)
				email += linkedNames.substring(0, linkedNames.length()-1) + " ";
		}
		email = email.trim();

		return email;
	}

	public static boolean playerEqual (PlayerConfiguration ownPlayer, PlayerEntity servicePlayer) {
		// The service player's email is compared case-insensitively with either the own email or
		// the own challenge; a null service email never matches.
		return servicePlayer.getEmail() != null &&
				(ownPlayer.getEmail() != null && servicePlayer.getEmail().equalsIgnoreCase(ownPlayer.getEmail())
				|| ownPlayer.getChallenge() != null && servicePlayer.getEmail().equalsIgnoreCase(ownPlayer.getChallenge()));
	}

	public static boolean playerEqual (PlayerConfiguration ownPlayer, PlayerConfiguration otherPlayer) {
		// Matches on equal ids, or else on equal non-null challenges compared case-sensitively.
		return otherPlayer.id == ownPlayer.id ||
				(otherPlayer.getChallenge() != null && ownPlayer.getChallenge() != null &&
						otherPlayer.getChallenge().equals(ownPlayer.getChallenge()));
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage().toLowerCase();
	}

	public static String loadResToString(int resourceId, Activity context) {
		try {
			InputStream is = context.getResources().openRawResource(resourceId);

			byte[] buffer = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int i;
			while (true) {
				// Reads in 4096-byte chunks until read returns -1 at the end of the stream.
				i = is.read(buffer);

				if (i == -1)
					break;

				baos.write(buffer, 0, i);
			}

			baos.close();
			is.close();

			// Decodes the bytes with the platform default charset.
			String content = baos.toString();

			SyGoLog.i(TAG, "ResourceUtils loaded resource to string:" + content);

			return content;
		} catch (Exception ex) {
			SyGoLog.e(TAG, "ResourceUtils failed to load resource to string", ex);
		}

		// Reached only after an exception, which is logged above.
		return null;
	}

	public static int dpToPixels(final Context context, final float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Multiplies by the display density and truncates; for example, 10dp at density 1.5 gives
		// 15 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
}
