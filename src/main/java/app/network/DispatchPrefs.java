/*
 * Lazily created singleton over the private "bd.connect" SharedPreferences file. It holds the
 * dispatch server list as a JSON array string, the last refresh time, the benchmark interval and a
 * generated client UUID. init must be called once with a Context before getInstance returns
 * anything but null.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.storage.StringResIds;

class DispatchPrefs {

	private static DispatchPrefs instance;
	private Context context;
	private SharedPreferences prefs = null;
	private String serviceName;

	private DispatchPrefs(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("bd.connect", Context.MODE_PRIVATE);
		this.serviceName = context.getString(StringResIds.serviceName);

		/*
		 * Make sure client ID is never again retrieved from shared preferences
		 */
		if (prefs.contains("client_id")) {
			prefs.edit().remove("client_id").apply();
		}
	}

	/**
	 * Returns the singleton instance of Prefs. Important: init() must be called
	 * before this returns a non-null instance.
	 */
	static synchronized DispatchPrefs getInstance() {
		return instance;
	}

	/**
	 * Only the first call's Context is kept; later calls return the existing instance unchanged.
	 */
	static synchronized DispatchPrefs init(Context context) {
		if (instance == null) {
			instance = new DispatchPrefs(context);
		}

		return instance;
	}

	int getBenchmarkInterval() {
		// Defaults to 3600 when never stored.
		return prefs.getInt("dispatch_benchmark_interval", 3600);
	}

	public Context getContext() {
		return context;
	}
	
	String getServiceName() {
		return serviceName;
	}

	/**
	 * Returns an empty list when nothing was stored, since the default is "[]". Returns null when
	 * the stored text is not a JSON array. Entries that cannot be read as strings are logged and
	 * skipped.
	 */
	List<String> getDispatchList() {
		JSONArray jSlist;
		int nr;
		int i;
		String current;
		List<String> list = new LinkedList<String>();

		try {
			jSlist = new JSONArray(prefs.getString("dispatch_list", "[]"));
			nr = jSlist.length();
			for (i = 0; i < nr; i++) {
				try {
					current = jSlist.getString(i);
					list.add(current);
				} catch (JSONException e) {
					HttpClient.logMessage("jsonException when reading server list from prefs: " + e.getMessage());
				}
			}

		} catch (JSONException e) {
			return null;
		}

		return list;
	}

	long getLastRefreshTime() {
		// 0 when no refresh time has been stored.
		return prefs.getLong("dispatch_last_refresh_time", 0);
	}
	
	/**
	 * Synchronized so two threads cannot each create and store different UUIDs. apply() updates
	 * the in-memory preferences at once, so the read below sees the new value.
	 */
	synchronized String getClientUuid() {
		if (!prefs.contains("client_uuid")) {
			String uuid = UUID.randomUUID().toString();
			prefs.edit().putString("client_uuid", uuid).apply();
		}

		return prefs.getString("client_uuid", null);
	}

	void setBenchmarkInterval(int interval) {
		prefs.edit().putInt("dispatch_benchmark_interval", interval).apply();
	}

	void setDispatchList(CopyOnWriteArrayList<String> list) {
		// Stored as a JSON array string, the form getDispatchList parses back.
		JSONArray jsList = new JSONArray(list);

		prefs.edit().putString("dispatch_list", jsList.toString()).apply();
	}

	void setLastRefreshTime(long value) {
		prefs.edit().putLong("dispatch_last_refresh_time", value).apply();
	}
}
