/*
 * Checks that a download from the local game server reports its outcome to the callback, and that
 * Utils.getBitmap then finds the downloaded image or, after a failed download, finds nothing. Both
 * tests go through download, which blocks until the callback has reported or ten seconds have
 * passed.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.SystemPart;
import edu.soldedor.cs.amoga.mrx.android.Utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	@Before
	public void startServer() {
		// SystemPart.server starts the server only on its first call in the JVM; later calls
		// return the same running instance.
		SystemPart.server();
	}

	private static Boolean download(String file) throws InterruptedException {
		// Capacity one is enough because the callback is expected to run once per download.
		final BlockingQueue<Boolean> outcome = new ArrayBlockingQueue<Boolean>(1);
		DownloadManager.getInstance().downloadFromServer(file, new DownloadManager.DownloadRunnable() {
			@Override
			public void run() {
				outcome.add(success());
			}
		});
		// Returns null if no outcome came within ten seconds, which fails the equality checks
		// against TRUE or FALSE instead of blocking the test.
		return outcome.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void downloadedImageIsFoundByGetBitmap() throws Exception {
		assertEquals(Boolean.TRUE, download("scanner"));
		assertNotNull(Utils.getBitmap(MrXApplication.getInstance(), "scanner"));
	}

	@Test
	public void missingImageReportsFailure() throws Exception {
		assertEquals(Boolean.FALSE, download("no_such_image"));
		assertNull(Utils.getBitmap(MrXApplication.getInstance(), "no_such_image"));
	}
}
