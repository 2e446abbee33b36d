package database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import bootstrap.SdkBootstrap;

/**
 * Queue of the files the scan cloud asked for, waiting to be uploaded; one entry per package name
 * (or path), the last add wins. Kept in the shared preferences "scan_upload_db" once the scan SDK
 * has a context (SdkBootstrap), in memory before that.
 */
public class LocalDatabase {
    private static LocalDatabase instance;

    private final LinkedHashMap<String, ScanEntry> entries = new LinkedHashMap<>();
    private boolean loaded = false;

    public static synchronized LocalDatabase getInstance() {
        if (instance == null) {
            instance = new LocalDatabase();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        Context context = SdkBootstrap.getContext();
        return context == null ? null : context.getSharedPreferences("scan_upload_db", Context.MODE_PRIVATE);
    }

    private void load() {
        if (loaded) {
            return;
        }
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        loaded = true;
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject(String.valueOf(e.getValue()));
                String packageName = json.has("pkg") ? json.getString("pkg") : null;
                ScanEntry entry = new ScanEntry(json.getString("path"), json.getInt("type"), packageName);
                if (!entries.containsKey(e.getKey())) {
                    entries.put(e.getKey(), entry);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    public synchronized void add(String path, int type, String packageName) {
        load();
        ScanEntry entry = new ScanEntry(path, type, packageName);
        entries.put(entry.getPackageName(), entry);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            try {
                JSONObject json = new JSONObject().put("path", path).put("type", type);
                if (packageName != null) {
                    json.put("pkg", packageName);
                }
                prefs.edit().putString(entry.getPackageName(), json.toString()).apply();
            } catch (JSONException ignored) {
            }
        }
    }

    public synchronized ArrayList<ScanEntry> getEntries() {
        load();
        return new ArrayList<>(entries.values());
    }

    public synchronized void removeEntry(String packageName) {
        load();
        entries.remove(packageName);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(packageName).apply();
        }
    }

    public synchronized int size() {
        load();
        return entries.size();
    }
}
