package com.bd.android.shared.sphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import app.storage.LicenseManager;

/**
 * Stored state of the intruder photos (SnapPhoto): per protection type whether it is on and the
 * list of photo records (newest first), whether photos go up to Central, the failed unlock
 * attempts counted towards a photo, and the new-event flags the UI reads.
 */
public class SnapPhotoSettingsManager {

    private static final String PREFS = "sphoto_settings";
    private static final String KEY_ENABLED = "enabled_";
    private static final String KEY_PHOTOS = "photos_";
    private static final String KEY_UPLOAD = "upload_to_central";
    private static final String KEY_FAILED_ATTEMPTS = "failed_unlock_attempts";
    private static final String KEY_NEW_EVENT = "new_event";
    private static final String KEY_FOCUS_EVENT = "focus_event";

    private static SnapPhotoSettingsManager instance;
    private static JSONObject connectSource;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private LicenseManager licenseManager;

    private SnapPhotoSettingsManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Creates the settings on first use and keeps the licence client and the product data
     * (sent with each upload as the connect source) given last.
     */
    public static synchronized void initialize3(Context context, LicenseManager licenseManager, JSONObject features) {
        if (instance == null) {
            instance = new SnapPhotoSettingsManager(context);
        }
        instance.licenseManager = licenseManager;
        connectSource = features;
    }

    /** The settings; initialize3 must have run. */
    public static synchronized SnapPhotoSettingsManager requireInstance() {
        if (instance == null) {
            throw new IllegalStateException("SnapPhotoSettingsManager not initialized");
        }
        return instance;
    }

    public static synchronized JSONObject getConnectSource() {
        return connectSource;
    }

    public synchronized LinkedList<PhotoRecord> getPhotos(PhotoManager.ProtectionType type) {
        String json = prefs.getString(KEY_PHOTOS + type.name(), null);
        if (TextUtils.isEmpty(json)) {
            return new LinkedList<>();
        }
        LinkedList<PhotoRecord> photos = gson.fromJson(json, PhotoManager.photoListType);
        return photos != null ? photos : new LinkedList<>();
    }

    public synchronized void savePhotos(PhotoManager.ProtectionType type, LinkedList<PhotoRecord> photos) {
        prefs.edit().putString(KEY_PHOTOS + type.name(), gson.toJson(photos, PhotoManager.photoListType)).apply();
    }

    /** No more notification for the photos of this app (or, with null, of the device unlock). */
    public synchronized void markPhotosSeen(PhotoManager.ProtectionType type, String appName) {
        LinkedList<PhotoRecord> photos = getPhotos(type);
        for (PhotoRecord photo : photos) {
            if (TextUtils.equals(photo.appName, appName)) {
                photo.showNotification = false;
            }
        }
        savePhotos(type, photos);
    }

    /** Deletes the files in the photo folder that no stored record names. */
    public synchronized void deleteSnapPhotos(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        Set<String> known = new HashSet<>();
        for (PhotoManager.ProtectionType type : PhotoManager.ProtectionType.values()) {
            for (PhotoRecord photo : getPhotos(type)) {
                known.add(photo.fileName);
            }
        }
        for (File file : files) {
            if (!known.contains(file.getName())) {
                file.delete();
            }
        }
    }

    public boolean isEnabled(PhotoManager.ProtectionType type) {
        return prefs.getBoolean(KEY_ENABLED + type.name(), false);
    }

    public void setEnabled(PhotoManager.ProtectionType type, boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED + type.name(), enabled).apply();
    }

    public boolean isUploadToCentral() {
        return prefs.getBoolean(KEY_UPLOAD, false);
    }

    public void setUploadToCentral(boolean enabled) {
        prefs.edit().putBoolean(KEY_UPLOAD, enabled).apply();
    }

    public synchronized int getFailedUnlockAttempts() {
        return prefs.getInt(KEY_FAILED_ATTEMPTS, 0);
    }

    public synchronized void incrementFailedUnlockAttempts() {
        prefs.edit().putInt(KEY_FAILED_ATTEMPTS, getFailedUnlockAttempts() + 1).apply();
    }

    public synchronized void resetFailedUnlockAttempts() {
        prefs.edit().putInt(KEY_FAILED_ATTEMPTS, 0).apply();
    }

    public void setNewEvent(boolean value) {
        prefs.edit().putBoolean(KEY_NEW_EVENT, value).apply();
    }

    public void setFocusEvent(boolean value) {
        prefs.edit().putBoolean(KEY_FOCUS_EVENT, value).apply();
    }

    public synchronized void clearPreferences() {
        prefs.edit().clear().apply();
    }
}
