package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import android.content.Context;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images from the resource server into the app's private files, where
 * Utils.getBitmap finds them.
 */
public class DownloadManager {

	private static final String TAG = "MrX " + DownloadManager.class.getSimpleName();

	private static DownloadManager instance;

	private volatile String serverURL;

	/**
	 * One download after the other, so the runnables never run at the same time.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * Runs after a download; {@link #success()} tells whether the file is there.
	 */
	public static abstract class DownloadRunnable implements Runnable {
		private boolean success;

		protected boolean success() {
			return success;
		}
	}

	private DownloadManager() {
		serverURL = PersistedData.getInstance().getServerSettings().getResourceServer();
	}

	public synchronized static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public void changeServerURL(String url) {
		serverURL = url;
	}

	/**
	 * Fetches &lt;resource server&gt;/&lt;file&gt;.png on the download thread and stores it as
	 * &lt;file&gt;.png, then runs the runnable.
	 */
	public void downloadFromServer(final String file, final DownloadRunnable runnable) {
		final String url = serverURL + "/" + file + Constants.BITMAP_EXTENSION;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < Constants.TIMES_TO_RETRY_DOWNLOAD && !runnable.success; i++) {
					if (i > 0) {
						try {
							Thread.sleep(Constants.CONECTION_ERROR_RETRY_DELAY);
						} catch (InterruptedException e) {
							break;
						}
					}
					runnable.success = download(url, file + Constants.BITMAP_EXTENSION);
				}
				runnable.run();
			}
		});
	}

	/**
	 * The file is written only after the whole image was received.
	 */
	private boolean download(String url, String fileName) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				SyGoLog.w(TAG, "Download of " + url + " failed: " + connection.getResponseCode());
				return false;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				data.write(buffer, 0, read);
			}
			in.close();
			OutputStream out = MrXApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
			data.writeTo(out);
			out.close();
			SyGoLog.i(TAG, "Downloaded " + url);
			return true;
		} catch (IOException e) {
			SyGoLog.w(TAG, "Download of " + url + " failed: " + e.getMessage());
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
