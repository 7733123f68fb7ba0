package com.talrino.android.zalsalin;

import android.content.Context;
import android.util.Log;

import com.zalsalin.indoors.LocationEngine;
import com.zalsalin.indoors.filter.FilterEstimate;
import com.zalsalin.indoors.locate.Config;
import com.zalsalin.indoors.locate.SiteConfig;

import java.util.Collections;

/**
 * The indoors client: runs the location engine on one level of a site as ZalsalinIndoorsSettings
 * say, and reports its fixes, or the reason it could not start, to a ResultCallback.
 */
public class ZalsalinIndoors {
	private static final String TAG = "ZalsalinIndoors";

	private final Context context;
	private final ZalsalinIndoorsSettings settings;
	private final LocationEngine engine = LocationEngine.getInstance();
	private LocationEngine.EngineListener engineListener = null;
	/**
	 * Created once and reused by every later start, even one that turns beacons off.
	 */
	private ZalsalinSignalScanner scanner = null; // one per client: each scanner keeps a phone state listener
	/**
	 * Status listeners are never removed, so this flag keeps repeated starts from logging each
	 * message more than once.
	 */
	private boolean logging = false;

	public ZalsalinIndoors(Context context, ZalsalinIndoorsSettings settings) {
		this.context = context;
		this.settings = settings;
	}

	/**
	 * Loads the level from the server, then positions; each fix goes to onResult, and an engine
	 * that fails to load gives its error code to onError.
	 */
	public void start(final ResultCallback<LocationEngine.LocationFix, LocationEngine.EngineError> callback) {
		SiteConfig site = new SiteConfig();
		site.username = settings.indoorsUsername;
		site.password = settings.indoorsPassword;
		site.siteId = settings.indoorsSiteID;
		// Level ids arrive as strings; a non-numeric one makes Integer.valueOf throw
		// NumberFormatException before anything starts.
		site.levelIds = Collections.singletonList(Integer.valueOf(settings.indoorsLevelID));
		site.baseUrl = settings.indoorsServerURL;

		final Config config = new Config();
		config.disconnectWifi = settings.indoorsDisassociateWifi;
		// IBEACONS_EXCLUSIVELY turns wifi off and IBEACONS_IGNORE turns beacons off; any other
		// mode keeps both.
		config.wifiEnabled = settings.indoorsIBeaconMode != ZalsalinIndoorsSettings.ZalsalinIndoorsIBeaconMode.IBEACONS_EXCLUSIVELY;
		config.beaconsEnabled = settings.indoorsIBeaconMode != ZalsalinIndoorsSettings.ZalsalinIndoorsIBeaconMode.IBEACONS_IGNORE;
		// The update period is in seconds, the interval in milliseconds: 2.5 s gives 2500.
		config.scanInterval = Math.round(settings.indoorsLocationUpdatePeriod * 1000);
		// With movement detection on, Config's default heading mode stays.
		if (!settings.indoorsMovementDetectionEnabled) {
			config.mode = Config.Mode.NONE;
		}
		if (config.useBeacons()) {
			if (scanner == null) {
				scanner = new ZalsalinSignalScanner(context, null);
			}
			engine.setBeaconSource(scanner);
		} else {
			// Without this, a beacon source set by an earlier start would keep feeding the engine.
			engine.clearBeaconSource();
		}
		if (settings.indoorsDebugLogEnabled && !logging) {
			logging = true;
			engine.addStatusListener(new LocationEngine.StatusListener() {
				@Override
				public void onEstimate(String filterName, FilterEstimate stats) {
					// A null estimate is skipped, not logged.
					if (stats != null) {
						Log.d(TAG, String.format("%s: %d APs, mean weight %.3g", filterName, stats.scanSize, stats.weightRatio));
					}
				}

				@Override
				public void onMessage(String message) {
					Log.d(TAG, message);
				}

				@Override
				public void onScanTiming(long interval, int scanCount, int numAps) {
					Log.d(TAG, String.format("wifi scan %d: %d APs, %d ms", scanCount, numAps, interval));
				}

				@Override
				public void onRecoveryTiming(long interval, int scanCount, int numAps) {
					Log.d(TAG, String.format("beacon scan %d: %d beacons, %d ms", scanCount, numAps, interval));
				}
			});
		}

		// Drops an earlier start's listener, so its callback gets no more fixes or errors.
		stopListening();
		engineListener = new LocationEngine.EngineListener() {
			@Override
			public void onStateChanged(LocationEngine.EngineState newState) {
				// Positioning starts only once the level has loaded, with this same config.
				if (newState == LocationEngine.EngineState.READY) {
					engine.start2(context, config);
				} else if (newState == LocationEngine.EngineState.ERROR) {
					// A failed load, such as a wrong password, ends here with its error and no
					// fix.
					callback.onError(engine.getErrorCode());
				}
			}

			@Override
			public void onLocation(LocationEngine.LocationFix fix) {
				// null means the engine has no fix for now
				if (fix != null) {
					callback.onResult(fix);
				}
			}
		};
		// Added before loading starts, so no state change from the load can be missed.
		engine.addLocationListener(engineListener);
		engine.startWithNetwork(site, config);
	}

	/**
	 * The status listener and the scanner stay; a later start reuses both.
	 */
	public void stop() {
		engine.stop();
		stopListening();
	}

	private void stopListening() {
		if (engineListener != null) {
			engine.removeLocationListener(engineListener);
			engineListener = null;
		}
	}
}
