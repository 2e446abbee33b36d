/*
 * Turns platform connectivity signals into LMB_GLOBAL_CONN_CHANGE events: type 0 for network
 * reachability and type 1 for wifi adapter state. start keeps the preferences store and
 * connectivity manager, then sends a one-off reachability snapshot from a short-lived thread. It
 * also registers a wifi-state broadcast receiver on a dedicated handler thread and a network
 * callback. The receiver and the callback both go through notifyIfChanged, which treats the shared
 * preferences as last-value memory, so a status is re-sent only when it differs from the stored
 * one. stop undoes both registrations, quits the handler looper and clears the references.
 */
package app.monitor;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import core.AppInitializer;
import event.Event2;
import event.EventKey;
import event.EventType;
import cloud.dalvetec.BxCacheWiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;

public class ConnectivitySensor extends BaseMonitor {
	private SharedPreferences preferences;
	private static ConnectivitySensor instance;
	private WifiStateReceiver receiver;
	private ConnectivityManager.NetworkCallback networkCallback;

	/**
	 * Looper of the handler thread created in start; quitting it in stop ends that thread.
	 */
	private Looper looper;
	private ConnectivityManager connectivityManager;
	private final ErrorReporter crashLogger = ErrorReporter.getInstance();
	private final Logger tagFactory = Logger.getInstance();
	private final String logTag = tagFactory.getTag(this);

	private class WifiStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AppInitializer.ensureInitialized(context);
			String action = intent.getAction();

			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// A missing extra defaults to WIFI_STATE_UNKNOWN, which is compared and stored
				// like any other state.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				// Type 1: wifi state
				Event2 event = new Event2(EventType.LMB_GLOBAL_CONN_CHANGE)
						.put2(EventKey.INTEGER_TYPE, 1)
						.put2(EventKey.INTEGER_STATUS, state);
				// The broadcast action string is the preference key, so wifi state is remembered
				// separately from the "CONNECTION_TYPE_NETWORK" key.
				notifyIfChanged(event, action, state);
			}
		}
	}

	/**
	 * Deduplicates per key. While preferences is null, every event is sent. Otherwise an event is
	 * sent only when value differs from the stored int, and the new value is then stored. The -1
	 * default makes the first real value for a key count as a change. For example, if 1 is stored,
	 * a repeated onAvailable sends nothing.
	 */
	private void notifyIfChanged(Event2 event, String key, int value) {
		if (preferences == null) {
			sendEvent(event);
		} else {
			if (value != preferences.getInt(key, -1)) {
				sendEvent(event);
				preferences.edit().putInt(key, value).apply();
			}
		}
	}

	private class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
		/**
		 * Stays -1 until the first callback, which lets onAvailable tell its first report apart
		 * from later ones.
		 */
		private int lastState = -1;
		private final BxCacheWiper notifier;

		ConnectivityCallback(AppContext context) {
			this.notifier = BxCacheWiper.getInstance(context);
		}

		// Type 0: network connectivity; status 1 online, 0 offline
		private void notify(int state) {
			Event2 event = new Event2(EventType.LMB_GLOBAL_CONN_CHANGE)
					.put2(EventKey.INTEGER_TYPE, 0)
					.put2(EventKey.INTEGER_STATUS, state);
			notifyIfChanged(event, "CONNECTION_TYPE_NETWORK", state);
		}

		@Override public void onAvailable(Network network) {
			notify(1);
			// The flush runs only when an earlier callback has been seen, for example on available
			// after lost. The first availability report after registration skips it.
			if (lastState != -1) notifier.flushLiveEvents();
			lastState = 1;
		}

		@Override public void onLost(Network network) {
			notify(0);
			lastState = 0;
		}
	}

	public static synchronized ConnectivitySensor getInstance() {
		if (instance == null) {
			instance = new ConnectivitySensor();
		}
		return instance;
	}

	private ConnectivitySensor() {
		super(new HashSet<>(Collections.singletonList(EventType.LMB_GLOBAL_CONN_CHANGE)));

		forceActive();
	}

	private boolean isNetworkConnected() {
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	@Override
	public synchronized void start(final AppContext context) {
		preferences = context.getPreferences(
				"LAMBADA_CONNECTIVITY_CHANGE_SHARED_PREFERENCES");

		connectivityManager = context.getConnectivityManager();
		// The snapshot bypasses notifyIfChanged, so it is always sent, marked with the second
		// Event2 argument true, and it does not update the stored value.
		Thread initialCheckThread = new Thread() {

			@Override
			public void run() {
				boolean connected = isNetworkConnected();
				int status = connected ? 1 : 0;
				Event2 event = new Event2(EventType.LMB_GLOBAL_CONN_CHANGE, true)
						.put2(EventKey.INTEGER_TYPE, 0)
						.put2(EventKey.INTEGER_STATUS, status);
				sendEvent(event);
			}
		};
		initialCheckThread.start();

		IntentFilter wifiParts = new IntentFilter();
		wifiParts.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		receiver = new WifiStateReceiver();
		// Wifi broadcasts are delivered on this thread's looper through the handler below.
		HandlerThread handlerThread = new HandlerThread(
				"LAMBADA_CONNECTIVITY_CHANGE_SENSOR_HANDLER_THREAD");
		handlerThread.start();
		looper = handlerThread.getLooper();
		Handler handler = new Handler(looper);
		context.registerReceiverOnHandler(receiver, wifiParts, null, handler);
		// Uses connectivityManager, which must already be assigned earlier in start.
		registerCallback(context);
	}

	private void registerCallback(AppContext context) {
		networkCallback = new ConnectivityCallback(context);
		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		// A builder with no added capabilities or transports.
		connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
	}

	@Override
	public void stop(AppContext context) {
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception unregisterException) {
			tagFactory.log(
					logTag,
					"Failed unregistering connectivityChangeReceiver: "
							+ unregisterException.getMessage());
			crashLogger.report(unregisterException);
		}
		// References are cleared even when unregistering failed, so a later start builds fresh
		// objects.
		receiver = null;
		if (looper != null) {
			looper.quit();
		}
		looper = null;
		try {
			connectivityManager.unregisterNetworkCallback(networkCallback);
		} catch (Exception unregisterException) {
			tagFactory.log(
					logTag,
					"Failed unregistering network callback: "
							+ unregisterException.getMessage());
			crashLogger.report(unregisterException);
		}
		networkCallback = null;
	}

}
