package com.bd.android.shared.sphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BdUtils;

import app.network.FileUploader;
import app.network.HttpClient;
import app.network.HttpResponse;

/**
 * Upload to central thread and its handler class
 */
public class UploadThread extends HandlerThread {

    protected final static String TAG = "al-sphoto-" + UploadThread.class.getSimpleName();
    private static final Object lock = new Object();
    private Context context;

    private ConnectivityReceiver receiver;
    private Handler handler;

    private final String uploadAction = "send_pic";

    private Exception createUploadException(String errorMessage) {
        return new Exception("snap_photo_send_pic_fail:" + errorMessage);
    }


    /**
     * Method that attempts a photo upload
     *
     * @param photo the PhotoRecord that is attempted to upload to central
     */
    private void performUpload(PhotoRecord photo) {
        if (!photo.uploaded) {
            BdUtils.logInfo(TAG, "Receiver : Photo upload attempt for photo " + photo.fileName);
            // Compresses repeatedly until the file is at most 3 MiB, with each pass shrinking to
            // 80%.
            while(photo.isTooLarge()) {
                photo.compressImage();
            }
            sendPhoto(photo);
        }
    }

    /**
     * Method that uploads a list formed from all pending PhotoRecords from all Protection Types
     */
    private void uploadPendingPhotos() {
        PhotoManager instance = PhotoManager.getInstance();
        if ( null == instance ) {
            return;
        }

        boolean shouldProceedUpload = false;
        // Uploads run only when a feature is enabled and uploading to central is switched on.
        if(instance.isEnabledFor(PhotoManager.ProtectionType.APPLOCK) || instance.isEnabledFor(PhotoManager.ProtectionType.ANTITHEFT)) {
            if(instance.isStorageReady()) {
                shouldProceedUpload = true;
            }
        }

        if( !shouldProceedUpload ) {
            return;
        }

        // Already uploaded photos are queued too, and performUpload skips them.
        List<PhotoRecord> pending = new ArrayList<>();
        for (PhotoManager.ProtectionType type : PhotoManager.ProtectionType.values()) {
            pending.addAll(instance.getPhotosFor(type));
        }

        for (PhotoRecord photo : pending) {
            queueUpload(photo);
        }
    }


    /**
     * Parsing JSON response in order to verify if the photo has already been uploaded
     *
     * @param srcJSONObject the object that comes as a server response
     * @return true if the error message data is file_exists, false otherwise
     */
    private boolean isAlreadyUploaded(JSONObject srcJSONObject) {
        JSONObject errorJSONObject = srcJSONObject.optJSONObject("error");

        if (errorJSONObject == null) return false;

        // "file_exists" means the server already holds the file, so the photo counts as uploaded
        // without sending its info.
        return errorJSONObject.optString("data").equals("file_exists");
    }

    /**
     * Send the Runnable object to the MessageQueue of the associated Handler
     */
    private void postUploadPending() {
        handler.post(this::uploadPendingPhotos);
    }

    /**
     * Uploads photo file to Katastif and upon success sends photo info to connect as well
     *
     * @param photo the PhotoRecord that belongs to the uploaded photo
     */
    private void sendPhoto(PhotoRecord photo) {
        File photoFile = photo.getFile();
        String errorMessage = "unknown error parsing Katastif response";
        SnapPhotoSettingsManager.requireInstance();

        JSONObject connectSource = SnapPhotoSettingsManager.getConnectSource();

        if(connectSource != null) {
            HttpResponse httpResponse = FileUploader.upload("snap-photo", photoFile, connectSource);
            if(httpResponse != null && httpResponse.getStatusCode() == 200) {
                JSONObject result = httpResponse.getBody();
                if(result != null) {
                    if (isAlreadyUploaded(result)) {
                        BdUtils.logInfo(TAG, "Photo already uploaded. Will mark it as uploaded");
                        photo.uploaded = true;
                        PhotoManager.getInstance().savePhoto(photo);
                        return;
                    }

                    String fileId = result.optString("file_uid");
                    // A missing file id ends the attempt without logging, and the photo stays
                    // pending.
                    if (TextUtils.isEmpty(fileId)) {
                        return;
                    }

                    BdUtils.logInfo(TAG, "Photo uploaded successfully , katastif ID = " + fileId);

                    try {
                        JSONObject eventData = new JSONObject();
                        eventData.put("katastif_id", fileId);
                        // The timestamp is sent in seconds; the record keeps milliseconds.
                        eventData.put("timestamp", photo.timestamp / 1000);
                        if (photo.appName != null) {
                            // app lock
                            eventData.put("event_type", "app");
                            eventData.put("app_name", photo.appName);
                        } else {
                            // anti-theft
                            eventData.put("event_type", "device");
                        }

                        HttpResponse resp = new HttpClient().post("connect/antitheft_mgmt", "send_pic_info", eventData, connectSource);
                        if (resp == null || resp.getStatusCode() != 200) {
                            BdUtils.logError(TAG, "Sending photo info to connect failed, http error");
                            BdUtils.reportCrashUpload("snap_photo:send_pic:fail:http error");
                            return;
                        }

                        JSONObject result2 = resp.getJsonBody();
                        if (result2 == null) {
                            BdUtils.logError(TAG, "Sending photo info failed, connect error, response = " + resp.getErrorMessage());
                            BdUtils.logThrowable(createUploadException(resp.getErrorMessage()));
                            return;
                        }
                        // A missing or non-numeric status throws NumberFormatException, which the
                        // catch below handles together with JSONException.
                        int status = Integer.valueOf(result2.optString("status"));
                        if (status != 0) {
                            return;
                        }

                        BdUtils.logInfo(TAG, "Sending photo info to connect successful");
                        photo.uploaded = true;

                    } catch (JSONException | NumberFormatException e) {
                        BdUtils.logError(TAG, "Upload photo error : " + e.toString());
                        errorMessage = e.toString();
                        BdUtils.logThrowable(createUploadException(errorMessage));
                        return;
                    }

                    // Saved on every path that reaches here, so the uploaded flag is written to
                    // storage.
                    PhotoManager.getInstance().savePhoto(photo);
                }
                return;
            }
        } else {
            errorMessage = "connectSource is null";
        }

        BdUtils.logThrowable(createUploadException(errorMessage));
    }

    /**
     * Stops the running handler and releases the connectivity receiver and any resources taken by the thread
     */
    void release(){
        synchronized (lock){
            // A null token removes every pending callback and message.
            handler.removeCallbacksAndMessages(null);
            if (receiver != null){
                context.unregisterReceiver(receiver);
                receiver = null;
            }

            // Once released, queueUpload or postUploadPending would fail on the null handler.
            handler = null;
            context = null;

        }
    }

    /**
     * Prepares the internal handler
     */
    void ensureHandler(){
        synchronized (lock){
            if (handler == null){
                handler = new Handler(getLooper());
            }
        }
    }

    /**
     * Create a Runnable with the upload task
     *
     * @param photo the PhotoRecord that will be passed to performUpload method
     */
    void queueUpload(final PhotoRecord photo) {
        // Offline photos are dropped from the queue here; the connectivity receiver queues them
        // again later.
        if (!BdUtils.isNetworkAvailable(context)) {
            BdUtils.logInfo(TAG, "No internet, will retry later");
            return;
        }

        handler.post(() -> performUpload(photo));
    }

    /**
     * BroadcastReceiver that informs about connectivity changes on device. Used to detect when a internet connection
     * is available or not
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        UploadThread owner;

        ConnectivityReceiver(UploadThread owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || context == null) {
                return;
            }

            // No uploads happen without an initialized manager and a license.
            if (PhotoManager.getInstance() == null || !PhotoManager.getInstance().hasLicense()) return;

            String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                if (!BdUtils.isNetworkAvailable(context.getApplicationContext())) {
                    BdUtils.logInfo(TAG, "Receiver : No internet, will retry later");
                    return;
                }

                owner.postUploadPending();
            }

        }
    }

    /**
     * Constructor that initializes the connectivity receiver
     */
    public UploadThread(Context context) {
        super("UploadTask");
        this.context = context;
        // The lock is static, but receiver is per instance, so each new thread registers its own
        // receiver.
        synchronized (lock){
            if (receiver == null) {
                receiver = new ConnectivityReceiver(this);
                this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }
}
