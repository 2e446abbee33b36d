/*
 * Acts as the shared entry point for app locking. It is a lazily built singleton that stores the
 * app id and config in AppLockSettings and registers the reset, package-change and photo-taken
 * receivers. Most of its methods pass straight through to AppLockSettings, AppLockApi,
 * PhotoManager or the ApplockManager package store. Whether locking runs is decided in
 * refreshService: it enqueues a worker that starts PollingService only when the license check
 * passes, canLockApps passes and at least one app is locked, and otherwise stops the service.
 * Initialization, license status changes and each ApplockManager.setLocked all lead into
 * refreshService, while dispose undoes initialization and wipes settings and lock flags.
 */
package app.applock;

import kotlin.Unit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;

import app.connect.PdiBuilder;
import app.storage.HashUtils;
import logging.AppLogger;
import app.storage.BdUtils;
import app.storage.LicenseManager;
import app.storage.WorkManagerProviderKt;

import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.bd.android.shared.sphoto.PhotoManager;
import com.lantavia.applock.sdk.PollingService;
import com.lantavia.applock.sdk.PollingStartingWorker;
import com.lantavia.epaassdk.applock.AppDetails;
import com.lantavia.epaassdk.applock.LockMode;
import com.lantavia.epaassdk.applock.MissingPermissions;
import com.lantavia.epaassdk.applock.TrustedWifi;
import com.lantavia.epaassdk.core.AppLockError;
import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.core.EvroVioResponse;
import com.lantavia.epaassdk.core.PhotoDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class AppLockManager implements LicenseManager.StatusListener {

    /**
     * Static so every caller shares one manager; it is null before initialize and again after
     * dispose.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppLockManager instance;
    /**
     * License manager handed to initialize; isFeatureSupported and dispose read it, and dispose
     * sets it back to null.
     */
    @SuppressLint("StaticFieldLeak")
    private static LicenseManager sdk;
    private Context context;
    /**
     * Cached lock mode, first parsed from the name stored in AppLockSettings; setLockMode updates
     * this field and the stored value together.
     */
    private LockMode lockMode;

    // Should be called only from initialize
    private AppLockManager(Context mContext, HashUtils crypto, String appId, JSONObject config) {
        this.context = mContext;

        // Settings are written before the lock mode is read because LockMode.valueOf parses the
        // name held in AppLockSettings, and valueOf throws if that name matches no constant.
        AppLockSettings.getSettings().setAppId(appId);
        AppLockSettings.getSettings().setConfig(config);
        lockMode = LockMode.valueOf(AppLockSettings.getSettings().getLockModeName());

        // These three receivers are unregistered in dispose, so any receiver added here needs a
        // matching unregister there.
        ResetHelper.register(mContext);
        PackageChangeReceiver.register(mContext);

        PhotoTakenReceiver.INSTANCE.register(context);
    }

    /**
     * Builds the singleton from the context and app id held by EvroVioProvider, with the license
     * manager from PollingHelper and the PDI config for that app id. If either value is null, it
     * only logs an error and instance stays null.
     */
    public static void initializeFromProvider() {
        Context context = EvroVioProvider.INSTANCE.getContext();
        String appId = EvroVioProvider.INSTANCE.getAppId();
        if (context != null && appId != null) {
            LicenseManager licenseManager = PollingHelper.getLicenseManager();
            JSONObject config = PdiBuilder.getSpecificPdi(appId);
            initialize(context, licenseManager, EvroVioProvider.INSTANCE.getAppId(), config, null);
        } else {
            AppLogger.INSTANCE.error("AppLockManager", "initialize: context or appId is null");
        }
    }

    /**
     * Initializes AppLockManager singleton.
     *
     * @return The singleton initialized AppLockManager
     */
    public static AppLockManager initialize(Context context, LicenseManager licenseManager, String appId,
                                            JSONObject pdi, HashUtils crypto) {
        // Only the first call does any work; later calls ignore their arguments and return the
        // existing instance. The order matters: PhotoManager is set up and limited, then the
        // package store, then this manager, and last refreshService, which calls
        // ApplockManager.getInstance and so needs the store to exist.
        if (instance == null) {
            sdk = licenseManager;
            sdk.addListener(instance);
            com.bd.android.shared.sphoto.PhotoManager.init(context, sdk, pdi);
            // The APPLOCK photo limit is set only when the provider config and its app-lock
            // section are both present; otherwise no limit is set here.
            if (EvroVioProvider.INSTANCE.getConfig() != null && EvroVioProvider.INSTANCE.getConfig().getAppLock() != null) {
                int maxPhotos = EvroVioProvider.INSTANCE.getConfig().getAppLock().getMaxPhotos();
                com.bd.android.shared.sphoto.PhotoManager.getInstance().setLimit(
                        com.bd.android.shared.sphoto.PhotoManager.ProtectionType.APPLOCK, maxPhotos);
            }
            ApplockManager.initialize(context);
            instance = new AppLockManager(context, crypto, appId, pdi);
            instance.refreshService("restart");
        }
        return instance;
    }

    /**
     * Get singleton instance of AppLockManager, initializing it from the provider when needed
     *
     * @return The singleton initialized AppLockManager
     */
    public static AppLockManager getInstance() {
        // Can still return null when the provider has no context or app id, so chained calls on
        // the result depend on the provider being ready.
        if (instance == null) {
            initializeFromProvider();
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Handles tasks when sdk is being closed.
     */
    public void dispose() {
        // Stops polling first, then detaches from the license manager, releases photos and wipes
        // stored settings and lock flags. It then unregisters receivers and nulls both statics, so
        // the next getInstance rebuilds everything. resetData runs while ApplockManager still
        // exists, since it calls its getInstance.
        BdUtils.reportCrashUpload("AppLockManager dispose. stopping polling services");
        stopPolling();

        sdk.removeListener(instance);
        PhotoManager.release();
        resetData();

        BdUtils.unregisterReceivers(instance.context);

        ResetHelper.unregister(instance.context);
        PackageChangeReceiver.unregister(instance.context);
        PhotoTakenReceiver.INSTANCE.unregister(instance.context);

        AppLockSettings.getSettings().release();

        sdk = null;
        instance = null;
    }

    private boolean isPollingSupported() {
        return PollingHelper.isSupported();
    }

    /**
     * Reports accessibility as missing only when usage access support is present and the
     * accessibility service is off; without that support it returns false.
     */
    public boolean isAccessibilityMissing() {
        return hasUsageAccessSupport() && !isAccessibilityActive();
    }

    private boolean hasUsageAccessSupport() {
        return PollingHelper.hasUsageAccess();
    }

    /**
     * When polling is unsupported this returns true, so this check never blocks canLockApps;
     * otherwise the answer comes from PollingHelper.checkStorage.
     */
    public boolean isUsageAccessGranted() {
        if (isPollingSupported()) {
            return hasStoragePermission();
        } else {
            return true;
        }
    }

    /**
     * Both coarse and fine location must be granted; either one alone counts as missing.
     */
    private boolean hasLocationPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermission() {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasStoragePermission() {
        return PollingHelper.checkStorage(context);
    }

    private boolean isAccessibilityActive() {
        return BdAccessibilityService.isServiceEnabled(context);
    }

    public boolean isDeviceSecure() {
        return BdUtils.isDeviceSecure();
    }

    public boolean isTrustedWifiOnly() {
        return AppLockSettings.getSettings().isTrustedWifiOnly();
    }

    public boolean isAutoLockEnabled() {
        return AppLockSettings.getSettings().isAutoLock();
    }

    public void unlockApp(String pkgName) {
        ApplockManager.getInstance().setLocked(pkgName, false);
    }

    public void lockApp(String pkgName) {
        ApplockManager.getInstance().setLocked(pkgName, true);
    }

    public boolean isAnyAppLocked() {
        return ApplockManager.getInstance().hasLockedApps();
    }

    /**
     * Needs a license manager whose canUse check passes for 2048; after dispose sdk is null and
     * this returns false.
     */
    private boolean isFeatureSupported() {
        return sdk != null && sdk.canUse(2048);
    }

    /**
     * Stopping is immediate through stopService, whereas starting goes through WorkManager in
     * schedulePolling.
     */
    private void stopPolling() {
        if (context != null) {
            context.stopService(new Intent(context, PollingService.class));
        }
    }

    /**
     * Enqueues a one-time PollingStartingWorker with the reason under the key intent_action_field.
     * It asks for expedited execution and falls back to ordinary work once the expedited quota is
     * used up. Each call enqueues a new request, because no unique-work name is used.
     */
    private void schedulePolling(String reason) {
        if (context != null) {
            Data inputData = new Data.Builder().putString("intent_action_field", reason).build();
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PollingStartingWorker.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).setInputData(inputData).build();
            WorkManagerProviderKt.getWorkManager(context).enqueue(workRequest);
        }
    }

    /**
     * Clears the stored settings and removes the lock from all apps.
     */
    private void resetData() {
        AppLockSettings.getSettings().clearAll();
        ApplockManager.getInstance().unlockAll();
    }

    /**
     * @return true if the permissions needed for locking apps are granted and the device is secured
     */
    public boolean canLockApps() {
        // Location and camera are not part of this check; they only appear in
        // getMissingPermissions.
        return isUsageAccessGranted() && !isAccessibilityMissing() && canDrawOverlays() && isDeviceSecure();
    }

    /**
     * @return true if SDK can draw over other apps
     */
    public boolean canDrawOverlays() {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Adds missing items in a fixed order: usage access, overlay, location, camera. Accessibility
     * and device security are not listed, though canLockApps needs them, so an empty list alone
     * does not mean locking can start.
     */
    public List<MissingPermissions> getMissingPermissions() {
        List<MissingPermissions> permissions = new ArrayList<>();
        if (!isUsageAccessGranted()) {
            permissions.add(MissingPermissions.USAGE_ACCESS);
        }

        if (!canDrawOverlays()) {
            permissions.add(MissingPermissions.DRAW_OVER_OTHER_APPS);
        }

        if (!hasLocationPermission()) {
            permissions.add(MissingPermissions.LOCATION);
        }

        if (!hasCameraPermission()) {
            permissions.add(MissingPermissions.CAMERA);
        }
        return permissions;
    }

    public boolean hasSnapPhotoSupport() {
        return PhotoManager.getInstance().isProtectionEnabled(PhotoManager.ProtectionType.APPLOCK);
    }

    /**
     * Checks if the given network is one of the trusted ones
     */
    public boolean isTrustedWifi(String ssid, String bssid) {
        return AppLockSettings.getSettings().isTrustedWifiMatch(ssid, bssid);
    }

    public List<TrustedWifi> getTrustedWifis() {
        return AppLockSettings.getSettings().getTrustedWifis();
    }

    public LockMode getLockMode() {
        return lockMode;
    }

    public void setLastWifi(String ssid, String bssid) {
        AppLockSettings.getSettings().setLastWifi(ssid, AppLockApi.cleanSsid(bssid));
    }

    public EvroVioResponse<String, AppLockError.WifiError> getWifiInfo() {
        return AppLockApi.getCurrentWifiSsid();
    }

    public EvroVioResponse<List<PhotoDetails>, AppLockError.SnapPhotoError> getPhotos() {
        return AppLockApi.getSnapPhotos();
    }

    public boolean isBiometricsEnabled() {
        return AppLockSettings.getSettings().isBiometricsEnabled();
    }

    /**
     * This method and the ones below pass the request to AppLockApi, several with this singleton,
     * and return its EvroVioResponse typed by the matching AppLockError kind.
     */
    public EvroVioResponse<Boolean, AppLockError.BiometricsError> getBiometricsResult() {
        return AppLockApi.isBiometricsAvailable(instance);
    }

    public EvroVioResponse<Unit, AppLockError.BiometricsError> getBiometricsState(Boolean enable) {
        return AppLockApi.setBiometricsEnabled(instance, enable);
    }

    /**
     * Delegates to AppLockApi.addTrustedWifi.
     */
    public EvroVioResponse<Unit, AppLockError.WifiError> getWifiState() {
        return AppLockApi.addTrustedWifi(instance);
    }

    /**
     * Delegates to AppLockApi.removeTrustedWifi.
     */
    public EvroVioResponse<Unit, AppLockError.WifiError> getLocationState() {
        return AppLockApi.removeTrustedWifi(instance);
    }

    public EvroVioResponse<Boolean, AppLockError.WifiError> getTrustedWifiState() {
        return AppLockApi.isCurrentWifiTrusted(instance);
    }


    public EvroVioResponse<Unit, AppLockError.SnapPhotoError> getSnapPhotoState(Boolean enable) {
        return AppLockApi.setSnapPhotoEnabled(enable);
    }

    public EvroVioResponse<Unit, AppLockError.SnapPhotoError> getSnapPhotos(String path) {
        return AppLockApi.saveSnapPhoto(path);
    }

    /**
     * Delegates to AppLockApi.setPin.
     */
    public EvroVioResponse<Unit, AppLockError.PINError> verifyPin(String pin) {
        return AppLockApi.setPin(pin);
    }

    public boolean isPinSet() {
        return AppLockSettings.getSettings().isPinSet();
    }

    public boolean isPinLocked() {
        return AppLockSettings.getSettings().isPinLocked();
    }

    /**
     * Only the SSID goes through AppLockApi.cleanSsid; the BSSID is stored as given.
     */
    public void logUnlockAttempt(String ssid, String bssid, long timestamp, Location location) {
        AppLockSettings.getSettings().addUnlockAttempt(AppLockApi.cleanSsid(ssid), bssid, timestamp, location);
    }

    /**
     * wifiInfo must be non-null. Its SSID is cleaned with AppLockApi.cleanSsid, and the BSSID is
     * stored as reported.
     */
    public void logWifiAttempt(WifiInfo wifiInfo, long timestamp, Location location) {
        AppLockSettings.getSettings().addWifiAttempt(AppLockApi.cleanSsid(wifiInfo.getSSID()), wifiInfo.getBSSID(),
                timestamp, location);
    }

    /**
     * Answers from PhotoManager.isStorageReady.
     */
    public boolean isSnapPhotoEnabled() {
        return PhotoManager.getInstance().isStorageReady();
    }

    public void setSnapPhotoEnabled(Boolean enable) {
        PhotoManager.getInstance().setEnabled(enable);
    }

    public Set<AppDetails> getLockedApps() {
        return ApplockManager.getInstance().getAppDetails();
    }

    public long getLockTimeout() {
        return AppLockSettings.getSettings().getTimeoutMillis();
    }

    /**
     * Enabling stamps the unlock time with the current clock and disabling writes 0. For example,
     * enabling at 5000 ms stores 5000, and a later disable stores 0.
     */
    public void setTimedUnlock(boolean enable) {
        AppLockSettings.getSettings().setTimedUnlockEnabled(enable);
        setUnlockTime(enable ? System.currentTimeMillis() : 0);
    }

    public void setUnlockTime(long time) {
        AppLockSettings.getSettings().setUnlockTimestamp(time);
    }

    public void setAutoLock(boolean enable) {
        AppLockSettings.getSettings().setAutoLockEnabled(enable);
    }

    public void setTrustedWifiOnly(boolean enable) {
        AppLockSettings.getSettings().setTrustedWifiOnly(enable);
    }

    public void removeTrustedWifi(String bssid, String ssid) {
        AppLockSettings.getSettings().removeTrustedWifi(bssid, ssid);
    }

    public boolean isUseRandomKeys() {
        return AppLockSettings.getSettings().isUseRandomKeys();
    }

    public void setUseRandomKeys(boolean enable) {
        AppLockSettings.getSettings().setUseRandomKeys(enable);
    }

    /**
     * All three conditions must hold to schedule polling. If any fails, for example when the last
     * locked app is unlocked, the service is stopped. The argument is only forwarded as the
     * worker's reason string.
     */
    public void refreshService(String erStatus) {
        if (isFeatureSupported() && canLockApps() && ApplockManager.getInstance().hasLockedApps()) {
            schedulePolling(erStatus);
        } else {
            stopPolling();
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // Only statuses -204 and 200 trigger a refresh with reason restart; every other status is
        // ignored.
        switch (status) {
            case -204:
            case 200:
                refreshService("restart");
                break;
        }
    }

    public void setIntruderPhotos(boolean enable) {
        AppLockSettings.getSettings().setIntruderPhotos(enable);
    }

    public void setBiometricsEnabled(boolean enable) {
        AppLockSettings.getSettings().setBiometricsEnabled(enable);
    }

    /**
     * Writes the cached field and the stored setting together so getLockMode and a rebuilt
     * instance agree.
     */
    public void setLockMode(LockMode lockModeName) {
        lockMode = lockModeName;
        AppLockSettings.getSettings().setLockMode(lockModeName);
    }
}
