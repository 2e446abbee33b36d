/*
 * Keeps one process-wide manager that wires the anti-theft features together and hands most calls
 * on to InternalSettingsManager, PhotoManager, AtUtils, LockManager, WipeManager and
 * LocationTracker. initialize reads the context and push ids from EvroVioProvider and refreshes
 * the license status. It then builds the manager, or updates the one already there, sets the alarm
 * sound and registers a battery receiver. The constructor sets up the settings, photo storage,
 * command client push registration, a local push receiver and the daily upload.
 * handleInvalidCredentials undoes those registrations, resets state and drops the instance, so the
 * next getInstance builds everything again.
 */
package com.lantavia.antitheft.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.core.EvroVioSettings;
import com.lantavia.epaassdk.core.PhotoDetails;

import com.bd.android.shared.sphoto.PhotoManager;
import com.bd.android.shared.sphoto.SnapPhotoDetails;
import com.bd.android.shared.sphoto.SnapPhotoSettingsManager;

import java.util.ArrayList;
import java.util.List;

import app.command.CommandsManager;
import app.connect.ConnectHelper;
import app.connect.PdiBuilder;
import app.network.HttpResponse;
import app.push.PushReceiver;
import app.storage.BdUtils;
import app.storage.LicenseManager;
import app.storage.ReportedException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressWarnings("unused")
public class AntitheftManager {
    @SuppressLint("StaticFieldLeak")
    private static AntitheftManager instance;
    /**
     * Storage handle, taken from PhotoManager only after the constructor has initialized it.
     */
    private SnapPhotoSettingsManager photoManager;
    private Context context;
    private CommandsManager commandClient;
    private InternalSettingsManager settings;
    /**
     * Non-null exactly while the receiver is registered; registerBatteryReceiver and
     * handleInvalidCredentials keep the two in step.
     */
    private BatteryStateReceiver batteryReceiver;
    /**
     * Registered with LocalBroadcastManager in the constructor and unregistered in
     * handleInvalidCredentials.
     */
    private PushReceiver receiver;

    private void registerBatteryReceiver() {
        // initialize calls this every time, so the null check stops a second registration of the
        // same kind of receiver.
        if (batteryReceiver == null) {
            batteryReceiver = new BatteryStateReceiver();
            context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public static void handleInvalidCredentials() {
        BdUtils.logInfo("EVENTBUS", "Antitheft Manager received Invalid Credentials event");
        // Does nothing when the manager was never initialized or was already torn down.
        if(instance != null) {
            if (instance.batteryReceiver != null) {
                instance.context.unregisterReceiver(instance.batteryReceiver);
                instance.batteryReceiver = null;
            }
            // Unregisters the push receiver that the constructor registered with the same LocalBroadcastManager
            // instance.
            LocalBroadcastManager.getInstance(instance.context).unregisterReceiver(instance.receiver);
            // Cancels the schedule that the constructor set up with scheduleDailyUpload.
            DailyAlarmReceiver.cancelDailyUpload(instance.context);
            instance.reset();
            // With the instance cleared, the next getInstance runs initialize and the full
            // constructor again, so every registration is redone.
            instance = null;
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public static AntitheftManager getInstance() {
        // Initialization can throw ReportedException when EvroVioProvider has no context.
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    public static AntitheftManager initialize() {
        EvroVioProvider provider = EvroVioProvider.INSTANCE;
        Context context = provider.getContext();

        // The context is needed for every registration, so initialization stops here and reports
        // whether the account was logged in.
        if (context == null) {
            String info = "loggedIn = " + ConnectHelper.isAccountReady();
            throw new ReportedException("AntitheftManager cannot be initialized, EvroVioProvider context is null")
                    .report(info);
        }

        String senderId = provider.getSenderId();
        String atClientId = provider.getNimbusClientId();
        String atPushId = provider.getAppId();

        // The license status is refreshed from EvroVioSettings on every call, including
        // reinitialization.
        LicenseManager licenseManager = LicenseManager.init(context, atClientId, true, 0, null);
        LicenseManager.getInstance().setLicenseStatus(EvroVioSettings.INSTANCE.getAntitheftState());

        // An existing manager only gets a new context, push registration and license listener, so
        // the constructor's receiver and daily schedule are not registered twice.
        if (instance != null && instance.settings != null) {
            instance.updateConfig(context, licenseManager, senderId, atPushId);
        } else {
            instance = new AntitheftManager(context, licenseManager, senderId, atPushId);
        }

        // Falls back to "beep.mp3" when the config has no anti-theft section or no sound;
        // getInstance returns the instance just set, so it does not recurse.
        if(provider.getConfig().getAntiTheft() != null && provider.getConfig().getAntiTheft().getSound() != null) {
            getInstance().setSound(provider.getConfig().getAntiTheft().getSound());
        } else {
            getInstance().setSound("beep.mp3");
        }

        // Runs after instance is assigned, because registerBatteryReceiver is an instance method
        // and the receiver itself calls getInstance.
        instance.registerBatteryReceiver();
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private void refreshData() {
        AtUtils.sendAtSettings(context);
    }

    /**
     * A null context or license manager leaves the current one in place, and push registration is
     * skipped unless both ids are present.
     */
    private void updateConfig(Context context, LicenseManager licenseManager, String senderId, String atPushId) {
        if(context != null) {
            this.context = context;
        }

        if(commandClient != null) {
            if(senderId != null && atPushId != null) {
                // Passes no callback, so unlike the constructor nothing here stores the returned
                // token.
                commandClient.registerPush(senderId, atPushId, null);
            }
        }

        if(licenseManager != null) {
            settings.setStatusListener(licenseManager);
        }
    }

    private AntitheftManager(Context context, LicenseManager licenseManager, String senderId, String atPushId) {
        this.context = context;
        // Settings must exist first, since the license listener, push token and later the push
        // filter all go through them.
        settings = InternalSettingsManager.getOrCreateInstance(context);
        settings.setStatusListener(licenseManager);
        settings.setPushToken(atPushId);

        // PhotoManager must be initialized before getInstance is used on it below.
        PhotoManager.init(context, licenseManager, PdiBuilder.getSpecificPdi(atPushId));

        EvroVioProvider provider = EvroVioProvider.INSTANCE;
        if(provider.getConfig().getAntiTheft() != null) {
            PhotoManager.getInstance().setMaxPhotos(PhotoManager.ProtectionType.ANTITHEFT,
                    provider.getConfig().getAntiTheft().getMaxPhotos());
        }

        photoManager = PhotoManager.getInstance().getStorage();

        //init client
        commandClient = new CommandsManager(context);
        // The callback stores any non-null token as the push id; null tokens are ignored.
        commandClient.registerPush(senderId, atPushId, new CommandsManager.CommandCallback() {

            @Override
            public void onResponse(HttpResponse response) {
                //only if at init time
            }

            @Override
            public void onToken(String token) {
                //only if at init time
                if (token != null) {
                    // AntitheftManager.this names the enclosing manager, since this would be the
                    // anonymous callback.
                    getSettings(AntitheftManager.this).setPushIdAt(token);
                }
            }
        });

        receiver = new PushReceiver();
        // Starts a background thread, so the settings upload runs while the constructor goes on.
        refreshDataAsync();

        //add push listener
        IntentFilter filter = new IntentFilter("com.lantavia.fcm.intent.RECEIVE");
        filter.addDataScheme("bdpush");
        filter.addDataAuthority(settings.getPushToken(), null);

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Cancelled again in handleInvalidCredentials.
        DailyAlarmReceiver.scheduleDailyUpload(context);
    }

    public interface StateListener {
        void onStateChanged(int newState);
    }

    /**
     * Package-level access to a manager's settings, used from the token callback above.
     */
    static InternalSettingsManager getSettings(AntitheftManager manager) {
        return manager.settings;
    }

    public void setStateListener(StateListener listener) {
        settings.addListener(listener);
    }

    /**
     * Each call starts a new thread; calls are not merged or queued.
     */
    public void refreshDataAsync() {
        new Thread(this::refreshData).start();
    }

    public void setLocationEnabled(boolean enabled) {
        settings.setLocateEnabled(enabled);
    }

    public boolean isSirenEnabled() {
        return settings.isLockEnabled();
    }

    /**
     * Stored in the settings' lock-enabled flag, the same flag isSirenEnabled reads.
     */
    public void setSirenEnabled(boolean enabled) {
        settings.setLockEnabled(enabled);
    }

    public boolean isWipeEnabled() {
        return settings.isWipeEnabled();
    }

    public void setWipeEnabled(boolean enabled) {
        settings.setWipeEnabled(enabled);
    }

    /** A remote lock (LockManager.lockWithPassword's codes: 200, 702 no device admin, 703, 706 no password). */
    public int lockDevice(String password, boolean enableAlarm) {
        return LockManager.getInstance(context).lockWithPassword(password, enableAlarm);
    }

    /** A remote wipe through the device admin; false without an active admin. */
    public boolean wipeDevice() {
        return new WipeManager().wipeDevice();
    }

    public void setSound(String filename) {
        // Written straight into the settings field; initialize sets it on every call.
        settings.alarmSoundFile = filename;
    }

    public int capturePhotos(boolean enable) {
        return PhotoManager.getInstance().setPhotoLimit(PhotoManager.ProtectionType.ANTITHEFT, enable);
    }

    public Boolean isCameraEnabled() {
        return PhotoManager.getInstance().isStorageReady();
    }

    public void setCameraEnabled(Boolean enabled) {
        PhotoManager.getInstance().setEnabled(enabled);
    }

    /**
     * Removes a listener that setStateListener added.
     */
    public void setPendingListener(StateListener listener) {
        settings.removeListener(listener);
    }

    public boolean isFeatureEnabled(int feature) {
       // False whenever the account is not ready, whatever the settings allow.
       return ConnectHelper.isAccountReady() && settings.isFeatureAllowed(feature);
    }

    public void deletePhoto(String name) {
        PhotoManager.getInstance().removePhoto(PhotoManager.ProtectionType.ANTITHEFT, name);
    }

    public void showLockScreen(Activity activity) {
        settings.requestDeviceAdmin(activity);
    }

    public List<PhotoDetails> getPhotos() {
        List<SnapPhotoDetails> snapPhotoDetails = PhotoManager.getInstance().getPhotos(PhotoManager.ProtectionType.ANTITHEFT);
        ArrayList<PhotoDetails> photoDetails = new ArrayList<>();

        // Copies each photo into a fresh list, so the caller gets an empty list when there are no
        // anti-theft photos.
        for(SnapPhotoDetails details: snapPhotoDetails) {
            photoDetails.add(new PhotoDetails(details.getName(), details.getPath(), details.getTimestamp(), details.getLocation(), details.getSource()));
        }

        return photoDetails;
    }

    public boolean isActive() {
        return settings.isDeviceAdminActive();
    }

    public List<String> getContacts() {
        return AtUtils.getMissingPermissions(context);
    }

    public boolean hasPhotos() {
        return PhotoManager.getInstance().isStorageReady();
    }

    public boolean isDeviceSecured() {
        // Returns false when the keyguard service is not available.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null) return false;

        return km.isDeviceSecure();
    }

    public boolean isAdminActive() {
        return AtUtils.isLocateFeatureEnabled();
    }

    public boolean isLocationEnabled() {
        return LocationTracker.getInstance(context).isLocationProviderEnabled();
    }

    public boolean isSimAvailable() {
        return AtUtils.isLockFeatureEnabled();
    }

    public boolean isPhotoEnabled() {
        return PhotoManager.getInstance().isEnabled(PhotoManager.ProtectionType.ANTITHEFT);
    }

    public boolean isPasswordSet() {
        return AtUtils.isWipeFeatureEnabled();
    }

    public boolean isDeviceAdmin() {
        return AtUtils.hasMissingPermissions(context);
    }

    public void clearPhotos() {
        // Opens the camera preview, with no argument, only while anti-theft photo protection is
        // enabled; otherwise it does nothing.
        PhotoManager snapPhotoHelper = PhotoManager.getInstance();
        if (snapPhotoHelper.isEnabled(PhotoManager.ProtectionType.ANTITHEFT)) {
            snapPhotoHelper.launchCameraPreview(null);
        }
    }

    public void clearPhotoStatus() {
        PhotoManager snapPhotoHelper = PhotoManager.getInstance();
        if (snapPhotoHelper.isEnabled(PhotoManager.ProtectionType.ANTITHEFT)) {
            snapPhotoHelper.clearPhotoStatus(PhotoManager.ProtectionType.ANTITHEFT, null);
        }
    }

    /**
     * Called by handleInvalidCredentials after the receivers are unregistered; clears settings,
     * then shuts down CloudMessageManager.
     */
    public void reset() {
        clearState();
        CloudMessageManager.shutdown(context);
    }

    public void clearState() {
        // Returns early when there are no settings, so nothing is cleared.
        if (settings == null) {
            return;
        }

        settings.disableDeviceAdmin();
        settings.clearAtSettings();
        settings.setPushIdAt(null);
    }
}
