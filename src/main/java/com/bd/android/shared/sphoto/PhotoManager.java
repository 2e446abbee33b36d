package com.bd.android.shared.sphoto;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.reflect.TypeToken;

import app.storage.BdUtils;
import app.storage.NetworkUtils;
import app.storage.LicenseManager;
import app.storage.ReportedException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Manager class for feature CameraIntruder
 */
public class PhotoManager {

    /**
     * Singleton that keeps photo records, photo limits, unlock handling and the upload thread for
     * each protection type.
     */
    private static final String TAG = "al-sphoto-" + PhotoManager.class.getSimpleName();

    /**
     * Generic list type used to deserialize stored PhotoRecord lists.
     */
    public final static Type photoListType = new TypeToken<LinkedList<PhotoRecord>>() {
    }.getType();

    // Number of photos that can be taken for App Lock
    private int appLockLimit = 3;

    // Number of photos that can be taken for Anti Theft
    private int antiTheftLimit = 3;

    // Context associated with this object
    private final Context context;

    // Upload thread
    private UploadThread uploadThread;

    // License activator
    private LicenseManager licenseActivator;

    // Instance of the settings object
    private SnapPhotoSettingsManager storage;

    // Boolean that shows if PhotoManager object is correctly initialized
    public final static AtomicBoolean initialized = new AtomicBoolean(false);

    // Object used as a lock for synchronizing the access to this object
    private final static Object lock = new Object();

    // PhotoManager instance, singleton
    private static PhotoManager instance;


    /**
     * Release the current PhotoManager instance
     */
    public static void release() {
        // Clears the stored preferences and drops the instance; getInstance returns null until
        // init runs again.
        synchronized (lock) {
            if (instance != null) {
                if (instance.uploadThread != null){
                    instance.uploadThread.release();
                }
                instance.storage.clearPreferences();
                instance.uploadThread = null;
                instance = null;
            }
        }
    }

    /**
     * Resolve the application name for the given package
     * @param packageName String parameter that holds the package name of the app with photo taken.
     * @return A string that represents the application name
     */
    private String resolveTarget(String packageName) {
        return NetworkUtils.getAppLabel(context, packageName);
    }


    /**
     * Get the singleton instance to work with
     * The instance is created when {@link #init(Context, LicenseManager, JSONObject)} is called
     *
     * @return Manager instance
     */
    public static PhotoManager getInstance() {
        return instance;
    }

    /**
     * This should be called upon application startup
     *
     * @param context         Application context
     * @param logicActivator License activator instance
     * @param features        JSON which contains the list of features and their associated limits
     */
    public static void init(Context context, LicenseManager logicActivator, JSONObject features) {
        // A second init does not rebuild the manager, it only reapplies the settings from the new
        // features.
        synchronized (lock) {
            if (instance == null)
                instance = new PhotoManager(context, logicActivator, features);
            else {
                SnapPhotoSettingsManager.initialize3(context, logicActivator, features);
            }
        }
    }

    /**
     * Initializes the snap photo feature
     *
     * Creates the directory for saving photos or checks it exists and initializes the settings manager
     * and the upload thread.
     * @param context Currently running logic intent
     * @param licenseActivator License activator
     */
    private PhotoManager(Context context, LicenseManager licenseActivator, JSONObject features) {
        this.context = context.getApplicationContext();
        this.licenseActivator = licenseActivator;

        // The upload thread and photo directory are set up only when at least one camera exists,
        // so uploadThread can stay null.
        if (this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            if (uploadThread == null) {
                uploadThread = new UploadThread(this.context);
            }

            if (!uploadThread.isAlive()) {
                uploadThread.start();
            }

            uploadThread.ensureHandler();
            File imageDir = getPhotoDirectory();

            if (!imageDir.exists() && !imageDir.mkdirs()) {
                BdUtils.logError(TAG, "Can't create directory to save images.");
                BdUtils.reportCrashUpload("SPhotoManager cannot create directory to save images.");
            }
        }

        SnapPhotoSettingsManager.initialize3(this.context, this.licenseActivator, features);
        storage = SnapPhotoSettingsManager.requireInstance();
        // Runs at every construction, deleting photos in the directory according to the settings
        // manager's rules.
        storage.deleteSnapPhotos(getPhotoDirectory());
    }

    /**
     * Process the notification event when an unlock occurs
     * Get the details about the occurred event, mark the relevant photos as seen and decide
     * if a broadcast should be sent.
     * For App Lock, the app unlock broadcast is sent if the unlocked app (indicated by the packageName)
     * has photos pending notification. For Anti-Theft, the device unlock broadcast is sent if there
     * are device photos pending notification.
     * @param protectionType APPLOCK or ANTITHEFT
     * @param packageName the package name of the app for which the user has entered pin, pattern or password.
     */
    private void processNotification(ProtectionType protectionType, String packageName) {
        LinkedList<PhotoRecord> photos = storage.getPhotos(protectionType);
        Intent broadcast = new Intent();
        // Anti-Theft photos are the ones without an app name; the first one pending notification
        // marks all of them seen.
        if (protectionType.equals(ProtectionType.ANTITHEFT)) {
            for (PhotoRecord photo : photos) {
                if (photo.showNotification && TextUtils.isEmpty(photo.appName)) {
                    storage.markPhotosSeen(protectionType, null);
                    broadcast.setAction("com.lantavia.applock.sdk.INTRUDER_DEVICE_UNLOCK");
                    break;
                }
            }
        }
        else if (protectionType.equals(ProtectionType.APPLOCK)) {
            Set<String> appNames = new HashSet<>();
            String resolvedTarget = resolveTarget(packageName);
            for (PhotoRecord photo : photos) {
                // Every app with pending photos is collected, even apps other than the unlocked
                // one.
                if (photo.showNotification) {
                    appNames.add(photo.appName);
                    if (TextUtils.equals(photo.appName, resolvedTarget)) {
                        storage.markPhotosSeen(protectionType, resolvedTarget);
                        broadcast.setAction("com.lantavia.applock.sdk.INTRUDER_APP_UNLOCK");
                    }
                }
            }
            // The app name is attached only when exactly one app has pending photos.
            if (appNames.size() == 1) {
                String title = appNames.iterator().next();
                broadcast.putExtra("APP_INTRUDED", title);
            }
        }

        // No broadcast is sent when nothing matched, because the action stays empty.
        if (!TextUtils.isEmpty(broadcast.getAction())) {
            BdUtils.reportCrashUpload("SPhotoManager.processNotification");
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
    }

    /**
     * Send a broadcast, limited to this application's package, when a photo has been taken for an app lock event.
     * The broadcast will have the parameter photo_details, which is an Json representation of {@link PhotoRecord}
     * @param photo The photo to be attached in the broadcast
     */
    private void sendPhotoTakenBroadcast(PhotoRecord photo) {
        JSONObject photoDetails = new JSONObject();
        try {
            photoDetails.put("file_name", photo.fileName);
            // Stores the File object, which JSONObject turns into its string form.
            photoDetails.put("file", photo.getFile());
            photoDetails.put("time", photo.timestamp);
            photoDetails.put("app_name", photo.appName);
            photoDetails.put("package_name", photo.packageName);

            Intent intent = new Intent("com.lantavia.applock.sdk.PHOTO_TAKEN");
            intent.setPackage(context.getPackageName());
            intent.putExtra("photo_details", photoDetails.toString());
            context.sendBroadcast(intent);
        } catch (JSONException e) {

        }
    }


    /**
     * Checks if the user has a license for using SnapPhoto. This doesn't mean that the user has necessarily enabled the feature.
     * @return true if the user has a license for using this feature
     */
    public boolean hasLicense() {
        if (licenseActivator == null) {
            throw new ReportedException("LicenseActivator isn't initialized , you must call 'setLicenseActivator(LicenseActivator)' before");
        }
        // 2048 is the license flag checked for this feature.
        return licenseActivator.isAllowed(2048);
    }


    /**
     * Create a PhotoRecord object. The generated file name is based on the current epoch with the format snaphoto-{epoch}.jpg
     * @param packageName The package name of the app for which the notification was generated. If this parameter is null, this means
     *                    that the generating event is an Anti-Theft one.
     * @return the newly created PhotoRecord which will be used by the client for saving the photo.
     */
    public PhotoRecord createPhoto(String packageName) {

        String appName = null;
        // The file name comes from the current time in milliseconds, so two photos taken in the
        // same millisecond collide.
        long timeOfOperation = org.joda.time.DateTimeUtils.currentTimeMillis();
        String fileName = "snaphoto-" + timeOfOperation + ".jpg";

        if (packageName != null) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;

            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {}
            // An app that cannot be found gets the label "(unknown)", which is not null, so it
            // still counts as App Lock.
            appName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
        }

        PhotoRecord result = new PhotoRecord();
        result.fileName = fileName;
        result.timestamp = timeOfOperation;
        result.appName = appName;
        result.showNotification = true;
        result.packageName = packageName;
        return result;
    }

    /**
     * Delete the photo specified by filename and uiid . It will also physically delete the file from the app private storage.
     * @param uiid either AntiTheft or AppLock feature
     * @param fileName the filename of the photo to be deleted.
     */
    public void deletePhoto(ProtectionType uiid, String fileName) {
        Collection<PhotoRecord> photos = getPhotosFor(uiid);

        ProtectionType protectionType = ProtectionType.APPLOCK;
        for (PhotoRecord photo : photos) {
            // The file is deleted first, and savePhoto then sees it missing and drops the record.
            if (photo.fileName.equals(fileName) && photo.getFile().exists()) {
                photo.getFile().delete();
                savePhoto(photo);
                break;
            }
        }
    }

    /**
     * Returns a list containing all the photos
     * @param uiid either AntiTheft or AppLock feature
     * @return A list of objects SnapPhotoDetails each object representing on photo. The order of the photos is from more recent (first item)
     * to older (last item).
     */
    public List<SnapPhotoDetails> getPhotoDetails(ProtectionType uiid) {
        List<PhotoRecord> photoRecordList = getPhotosFor(uiid);
        LinkedList<SnapPhotoDetails> photoDetailsList = new LinkedList<>();
        for (PhotoRecord photoRecord : photoRecordList) {
            photoDetailsList.add(new SnapPhotoDetails(photoRecord.fileName,
                    photoRecord.getFile(),
                    photoRecord.getTimestamp(),
                    photoRecord.packageName,
                    photoRecord.appName));
        }
        return photoDetailsList;
    }

    /**
     * Get the directory where the photos are stored in the private storage of the SDK.
     * @return A File object, representing the photo folder.
     */
    public File getPhotoDirectory() {
        return new File(context.getFilesDir(), "SnapPhotoPictures");
    }

    /**
     * Returns a list of the photos taken for the feature specified by {@param uiid}
     * @param uiid either AntiTheft or AppLock feature
     * @return The list of all the photos
     */

    public LinkedList<PhotoRecord> getPhotosFor(ProtectionType uiid) {
        return storage.getPhotos(uiid);
    }

    public SnapPhotoSettingsManager getStorage() {
        return storage;
    }


    /**
     * Method that checks if it has proper permissions for accessing the camera
     * @return A boolean value regarding this method has proper permissions
     */
    public boolean hasCameraPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns if the selected feature is enabled.
     * @param uiid AppLock or Anti-Theft. If the device lacks the back or front camera,
     *             this method will return false
     * @return A boolean value regarding if the {@param uiid} UI element is enabled
     */
    public boolean isEnabledFor(ProtectionType uiid) {
        return hasCamera() && storage.isEnabled(uiid);
    }

    /**
     * Method that checks if it has back camera and front camera
     * @return A boolean value regarding this method has front and back camera
     */
    public boolean hasCamera() {
        // Requires both cameras, unlike the constructor, which is satisfied by either one.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Returns the state of the shared preferences about the upload of the photo to Central.
     * @return A boolean value regarding if it is in upload state
     */
    public boolean isStorageReady() {
        return storage.isUploadToCentral();
    }

    /**
     * Counts a failed unlock attempt and launches the camera preview after three failed attempts
     * @param packageName Parameter that holds the package name of the app for which the user has intruded.
     */
    public void launchCameraPreview(String packageName){
        storage.incrementFailedUnlockAttempts();
        // The counter resets once the preview launches, so it opens on every third failure.
        if (storage.getFailedUnlockAttempts() >= 3) {

            Intent intent = new Intent(context, CameraXPreview.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("package_name", packageName);
            context.startActivity(intent);

            storage.resetFailedUnlockAttempts();

        }
    }

    public void handleUnlock(ProtectionType protectionType, String packageName) {
        storage.resetFailedUnlockAttempts();
        processNotification(protectionType, packageName);
    }

    /**
     * Save a photo to storage
     * In order to begin the uploading process the photo needs to be saved
     * @param photo photo to be saved
     */
    public synchronized void savePhoto(PhotoRecord photo) {
        // A null app name alone marks an Anti-Theft photo.
        ProtectionType protection =
                photo.appName == null ? ProtectionType.ANTITHEFT : ProtectionType.APPLOCK;
        int limit =
                protection == ProtectionType.ANTITHEFT ? antiTheftLimit : appLockLimit;
        LinkedList<PhotoRecord> photos = getPhotosFor(protection);
        boolean addPhoto = true;

        // When the file name is already stored, the upload flag is updated if the file still
        // exists, and the record is removed otherwise.
        for (Iterator<PhotoRecord> iterator = photos.iterator(); iterator.hasNext(); ) {
            PhotoRecord photoRecord = iterator.next();
            if (photoRecord.fileName.equals(photo.fileName)) {
                addPhoto = false;
                if (photo.getFile().exists()) {
                    photoRecord.uploaded = photo.uploaded;
                    break;
                }
                iterator.remove();
            }
        }

        if (addPhoto) {
            // The list is newest first, so at the limit the oldest photo and its file are evicted;
            // eviction repeats until the list is below the limit or empty.
            while (!photos.isEmpty() && photos.size() >= limit) {
                PhotoRecord removedPhoto = photos.removeLast();
                removedPhoto.getFile().delete();
            }

            photos.addFirst(photo);
        }


        storage.savePhotos(protection, photos);
        // Events and the broadcast fire only for new photos, not for updates.
        if (addPhoto) {
            storage.setNewEvent(true);
            storage.setFocusEvent(true);

            if (protection == ProtectionType.APPLOCK) {
                sendPhotoTakenBroadcast(photo);
            }
        }
    }

    /**
     * Enables the SnapPhoto feature.
     * The enabled flag will be set only if the device has both cameras and the camera permission is granted.
     * Example : <br><br>
     * {@code
     * <code>
     *     int result = enableProtection(PhotoManager.ProtectionType.ANTITHEFT, true);
     *     if (result == PhotoManager.FEATURE_CAMERA_FAIL){
     *          // user's phone camera is missing
     *     } else if (result == PhotoManager.FEATURE_WITHOUT_CAMERA_PERMISSION){
     *          // user's phone doesn't have any permission for the camera
     *     } else if (result == PhotoManager.FEATURE_ENABLED){
     *          // user's feature has been successfully enabled
     *     }
     *
     * </code>}
     * @param protectionType The AppLock feature or Anti-Theft feature
     * @param enabled enable the feature if it's true, disable it if it's false
     * @return FEATURE_CAMERA_FAIL, FEATURE_WITHOUT_CAMERA_PERMISSION or FEATURE_ENABLED
     */
    public int enableProtection(ProtectionType protectionType, boolean enabled) {

        // Camera presence is checked before permission, and disabling is blocked too when either
        // check fails.
        if (!hasCamera()) return FEATURE_CAMERA_FAIL;

        if (!hasCameraPermission()) return FEATURE_WITHOUT_CAMERA_PERMISSION;

        storage.setEnabled(protectionType, enabled);
        return FEATURE_ENABLED;
    }


    public static final int FEATURE_WITHOUT_CAMERA_PERMISSION = 3;

    public static final int FEATURE_CAMERA_FAIL = 2;

    public static final int FEATURE_ENABLED = 1;

    /**
     * Set a limit for the number of photos that can be saved-uploaded to Katastif
     * @param uiid Application lock or Anti-theft
     * @param limit limit of photos to be saved-uploaded to Katastif
     */
    public void setLimit(ProtectionType uiid, int limit) {
        if (uiid == ProtectionType.ANTITHEFT) {
            antiTheftLimit = limit;
        } else {
            appLockLimit = limit;
        }
    }

    /**
     * Enables or disables the upload of photos
     * @param enabled boolean value regarding enabling or disabling this feature
     */
    public void setEnabled(boolean enabled) {storage.setUploadToCentral(enabled);}

    // The names below are the ones the app lock and anti-theft callers use for the members above.

    /** Same as {@link #enableProtection}. */
    public int setProtectionEnabled(ProtectionType protectionType, boolean enabled) {
        return enableProtection(protectionType, enabled);
    }

    /** Same as {@link #enableProtection}. */
    public int setPhotoLimit(ProtectionType protectionType, boolean enabled) {
        return enableProtection(protectionType, enabled);
    }

    /** Same as {@link #isEnabledFor}. */
    public boolean isProtectionEnabled(ProtectionType protectionType) {
        return isEnabledFor(protectionType);
    }

    /** Same as {@link #isEnabledFor}. */
    public boolean isEnabled(ProtectionType protectionType) {
        return isEnabledFor(protectionType);
    }

    /** Same as {@link #getPhotoDetails}. */
    public List<SnapPhotoDetails> getPhotos(ProtectionType protectionType) {
        return getPhotoDetails(protectionType);
    }

    /** Same as {@link #deletePhoto}. */
    public void removePhoto(ProtectionType protectionType, String fileName) {
        deletePhoto(protectionType, fileName);
    }

    /** Same as {@link #setLimit}. */
    public void setMaxPhotos(ProtectionType protectionType, int limit) {
        setLimit(protectionType, limit);
    }

    /** Same as {@link #handleUnlock}. */
    public void onAppUnlocked(ProtectionType protectionType, String packageName) {
        handleUnlock(protectionType, packageName);
    }

    /** Same as {@link #handleUnlock}. */
    public void clearPhotoStatus(ProtectionType protectionType, String packageName) {
        handleUnlock(protectionType, packageName);
    }

    /**
     * Method that schedules an upload for a PhotoRecord
     *
     * @param photoRecord the PhotoRecord that needs to be scheduled for upload
     */
    public void scheduleUpload(PhotoRecord photoRecord) {
        // Throws when the device has no camera, because uploadThread is never created then.
        uploadThread.queueUpload(photoRecord);
    }

    /**
     * The type of the protection for which the picture will be taken
     * {@link #APPLOCK}
     * {@link #ANTITHEFT}
     */
    public enum ProtectionType {
        APPLOCK,
        ANTITHEFT
    }


}
