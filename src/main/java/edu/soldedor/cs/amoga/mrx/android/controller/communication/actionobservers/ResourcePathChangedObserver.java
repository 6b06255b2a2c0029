package edu.soldedor.cs.amoga.mrx.android.controller.communication.actionobservers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ActionParserObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.DownloadManager;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.GameActivity;

import java.io.File;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class ResourcePathChangedObserver implements ActionParserObserver {

	/**
	 * Tile edge lengths in pixels: 512 for the "ms_2x" source, 256 for the "ms" source.
	 */
	private static final int TILE_SIZE_512 = 512;

	private static final int TILE_SIZE_256 = 256;

	private static final String TAG = "MrX "
			+ ResourcePathChangedObserver.class.getSimpleName();
	/**
	 * Parameter keys and values read from init actions; "def" for "ms" or "rs" restores the
	 * default, and "mr" clears the cache only when it is "1".
	 */
	private static final String INIT_ACTION_MAP_CACHE_CLEAR_DO_CLEAR = "1";
	private static final String INIT_ACTION_MAP_CACHE_CLEAR = "mr";
	private static final String INIT_ACTION_MAP_SOURCE_ID = "msi";
	private static final String INIT_ACTION_MAP_SOURCE_DEFAULT = "def";
	private static final String INIT_ACTION_RESOURCE_SOURCE_DEFAULT = "def";
	private static final String INIT_ACTION_RESOURCE_SOURCE = "rs";
	private static final String INIT_ACTION_MAP_SOURCE = "ms";
	private static final String INIT_ACTION_MAP_SOURCE_2X = "ms_2x";
	private static final String INIT_ACTION_MAP_SOURCE_COPYRIGHT_SHORT = "mss";
	private static final String INIT_ACTION_ID = "I";

	@Override
	public void actionProcessingStarted() {

	}

	// this build is the free flavour
	public static boolean isFree(){
		// Compares two equal literals, so as written it returns true, which makes parsedAction
		// pick the "ms" source with 256-pixel tiles.
		return "free".equals("free");
	}
	
	@Override
	public void parsedAction(Action a) {
		if (isInitAction(a)) {
			if (shouldChangeMapSource(a)) {
				// With "ms" set to "def", both "msi" and "ms_2x" are ignored and the defaults come
				// from app resources and PersistedData.
				if (shouldResetMapSource(a)) {
					restoreMapSource();
				} else {

					String mapSourceId=a.getParameters().get(INIT_ACTION_MAP_SOURCE_ID);
					
					// Falls back to the default source id when "msi" is missing.
					if(mapSourceId==null)
						mapSourceId=PersistedData.getInstance().getDefaultMapSourceIdXml();
					
					
					// The 512-pixel source from "ms_2x" is used only outside the free build, when
					// that parameter exists and the display is not low density. Otherwise "ms" is
					// used with 256-pixel tiles.
					if(isFree() || a.getParameters().get(INIT_ACTION_MAP_SOURCE_2X)==null || isLowRes())
						setNewMapSource(
								a.getParameters().get(
										INIT_ACTION_MAP_SOURCE), TILE_SIZE_256,mapSourceId);
					else
					{
						setNewMapSource(
								a.getParameters().get(
										INIT_ACTION_MAP_SOURCE_2X), TILE_SIZE_512,mapSourceId);
					}
				}
			}
			if (hasParameter(INIT_ACTION_MAP_SOURCE_COPYRIGHT_SHORT, a))
				setNewMapSourceCopyrightShort(a.getParameters().get(INIT_ACTION_MAP_SOURCE_COPYRIGHT_SHORT));
			// setNewMapSource already clears the cache when a GameActivity exists, so "mr" set to
			// "1" together with a source change clears it a second time.
			if (shouldClearMapCache(a)) {
				clearMapCache();
			}
			if (shouldChangeResourceSource(a)) {
				if (shouldResetResourceSource(a)) {
					restoreResourceSource();
				} else {
					setNewResourceSource(a.getParameters().get(
							INIT_ACTION_RESOURCE_SOURCE));
				}
			}
		}
	}

	private boolean isInitAction(Action a) {
		return (a.getType() != null && a.getType().equals(INIT_ACTION_ID));
	}

	private boolean shouldChangeMapSource(Action a) {
		return (hasParameter(INIT_ACTION_MAP_SOURCE, a));
	}

	private boolean shouldResetMapSource(Action a) {
		// The value must equal "def" exactly, case included.
		return (hasParameter(INIT_ACTION_MAP_SOURCE, a)) ? (a.getParameters()
				.get(INIT_ACTION_MAP_SOURCE)
				.equals(INIT_ACTION_MAP_SOURCE_DEFAULT)) : false;
	}

	private boolean shouldClearMapCache(Action a) {
		return (hasParameter(INIT_ACTION_MAP_CACHE_CLEAR, a)) ? (a
				.getParameters().get(INIT_ACTION_MAP_CACHE_CLEAR)
				.equals(INIT_ACTION_MAP_CACHE_CLEAR_DO_CLEAR)) : false;
	}

	private boolean shouldChangeResourceSource(Action a) {
		return (hasParameter(INIT_ACTION_RESOURCE_SOURCE, a));
	}

	private boolean shouldResetResourceSource(Action a) {
		return (hasParameter(INIT_ACTION_RESOURCE_SOURCE, a)) ? (a
				.getParameters().get(INIT_ACTION_RESOURCE_SOURCE)
				.equals(INIT_ACTION_RESOURCE_SOURCE_DEFAULT)) : false;
	}

	/**
	 * Checks only that the key is present, not what it maps to.
	 */
	private boolean hasParameter(String parameterName, Action a) {
		return (a.getParameters() != null && a.getParameters().containsKey(
				parameterName));
	}

	/**
	 * Rebuilds the default resource address by plain concatenation of base URL, server path and
	 * static path, with no separators added: parts "A", "B/" and "C/" give "AB/C/".
	 */
	private void restoreResourceSource() {

		Context baseContext = MrXApplication.getInstance().getBaseContext();
		String url = PersistedData.getInstance()
				.getServerURLfromXML(baseContext);
		String path = baseContext.getString(R.string.server_path);
		String downloadPath = baseContext.getString(R.string.server_static_path);
		final String serverUrl = url + path + downloadPath;
		setNewResourceSource(serverUrl);
	}

	/**
	 * Persists first, then points DownloadManager at the new address.
	 */
	private void setNewResourceSource(String serverURL) {
		ServerSettings settings = new ServerSettings();
		settings.setResourceServer(serverURL);
		PersistedData.getInstance().persistServerSettings(settings);
		DownloadManager.getInstance().changeServerURL(serverURL);
	}

	private void restoreMapSource() {
		// return to standard map
		final String mapUrl = MrXApplication.getInstance().getBaseContext()
				.getString(R.string.map_server_url);
		setNewMapSource(mapUrl, PersistedData.getInstance()
				.getDefaultTileSizeFromXml(), PersistedData.getInstance()
				.getDefaultMapSourceIdXml());
		setNewMapSourceCopyrightShort(MrXApplication.getInstance().getBaseContext()
				.getString(R.string.map_copyright));
	}

	/**
	 * The live map is switched and its cache cleared only when a GameActivity instance exists;
	 * otherwise only the persisted settings change.
	 */
	private void setNewMapSource(final String serverURL, final int tileSize,
			final String mapSourceId) {
		ServerSettings settings = new ServerSettings();
		settings.setMapServer(serverURL);
		settings.setTileSize(tileSize);
		settings.setMapSourceId(mapSourceId);
		PersistedData.getInstance().persistServerSettings(settings);
		GameActivity map = GameActivity.getInstance();
		if (map != null) {
			map.setMapSource(serverURL, tileSize,mapSourceId);
			clearMapCache();
		}
	}

	/**
	 * The setting is persisted at once, while the view update runs later on the main thread.
	 */
	private void setNewMapSourceCopyrightShort(final String copyright) {
		ServerSettings settings = new ServerSettings();
		settings.setMapServerCopyright(copyright);
		PersistedData.getInstance().persistServerSettings(settings);
		final GameActivity map = GameActivity.getInstance();
		if (map != null) {
			// ensure Handler: 'The Handler needs to be started inside a thread
			// that has called Looper.prepare(), or the Handler has to get the
			// activities Looper via getMainLooper()'
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					map.setMapSourceCopyright(copyright);
				}
			});
		}
	}

	/**
	 * Deletes the cache folder named after the MAPQUESTOSM source under osmdroid's tile base,
	 * whatever source is active, then the live map's cache; the clear time is recorded even when
	 * the deletion fails.
	 */
	private void clearMapCache() {
		String basePath = OpenStreetMapTileProviderConstants.TILE_PATH_BASE
				.getAbsolutePath();
		String rendererPath = TileSourceFactory.MAPQUESTOSM.name();

		File cacheDir = new File(basePath, rendererPath);

		if (!Utils.deleteDirectory(cacheDir))
			SyGoLog.w(TAG, "Was not able to clear map cache");

		GameActivity map = GameActivity.getInstance();
		if (map != null)
			map.clearMapCache();

		PersistedData.getInstance().setLastMapCacheClear(
				Utils.getServerTime());
	}

	@Override
	public void actionProcessingDone() {

	}

	@Override
	public void onConnectionStatusChanged(int status) {

	}

	/**
	 * Only low and medium density count as low resolution. Every other density, including unlisted
	 * ones, gets the 2x tiles when offered outside the free build.
	 */
	public boolean isLowRes(){
		// DENSITY_LOW is 120 dpi and DENSITY_MEDIUM 160 dpi, so a 240 dpi screen, for example, is
		// not low resolution.
		switch(PersistedData.getInstance().getDisplayMetrics().densityDpi)
		{
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
			return true;
		default:
			return false;
		}
	}
}
