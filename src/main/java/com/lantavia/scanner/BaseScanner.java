/*
 * Runs scans through a bound scan service and keeps a local queue of files to upload. Every scan
 * method funnels into dispatchScan, which checks the license status and binds the service with a
 * ScanRequest. For database and installed-app scans it may also claim a single timing slot,
 * guarded by a one-permit semaphore, and start a per-listener RepeatingTimer that reports the
 * shared progress fields. onScanFinished must be called for each listener to record the elapsed
 * time, free that slot and stop its timer. handleScanRequest queues flagged results in
 * LocalDatabase, and startUpload drains that queue on a background AsyncTask.
 */
package com.lantavia.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import database.LocalDatabase;
import database.ScanEntry;
import app.network.FileUploader;
import app.network.HttpResponse;
import app.scan2.ScanCallback;
import app.scan2.ScanResult2;
import app.storage.BdUtils;
import app.storage.LicenseManager;

import com.lantavia.scanner.server.BDScanService;
import com.lantavia.scanner.server.ScanRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

class BaseScanner {
    ScanServiceManager serviceConnector;
    protected Context context;
    private LicenseManager statusChecker;
    private ScanPreferences settings;
    private AsyncTask<Void, Void, Void> uploadTask = null;
    /**
     * One permit: the first database or installed-app scan to acquire it becomes scanCallback and
     * owns timing until onScanFinished releases it; resetScanLock swaps in an empty semaphore.
     */
    private Semaphore scanLock = new Semaphore(1);
    private ScanCallback scanCallback = null;
    /**
     * One timer per listener. dispatchScan adds entries and cancelTimer removes them. FalxScanner
     * hands the whole map to a replacement scanner through getTimers and restoreTimers.
     */
    private ConcurrentHashMap<ScanCallback, RepeatingTimer> timers = new ConcurrentHashMap<>();
    private LocalDatabase localDatabase;
    /**
     * Taken from elapsedRealtime, which keeps counting through deep sleep and ignores wall-clock
     * changes, so the measured duration cannot go backwards.
     */
    private long timeElapsedStart;
    /**
     * Cleared by cancelScan so that a cancelled scan's duration is not stored as the last scan
     * duration.
     */
    private boolean timingEnabled = true;
    private String scanTag = "";

    /**
     * Package-visible so other code in this package can update them; each timer tick in
     * dispatchScan reads all three.
     */
    int resultCode = 0;
    int progressValue = 0;
    int progressMax = 0;

    BaseScanner(Context context) {
        this.context = context.getApplicationContext();
        statusChecker = LicenseManager.getInstance();
        settings = ScanPreferences.getInstance(context);
        localDatabase = LocalDatabase.getInstance();
        serviceConnector = createServiceConnector();
    }

    void setProgress(int value, int max) {
        this.progressValue = value;
        this.progressMax = max;
    }

    /**
     * Stores the duration that getTimerDelay later returns, so the next timed scan builds its
     * timer from the previous scan's length.
     */
    private void recordElapsed(long elapsed) {
        ScanPreferences.getInstance(context).setLastScanDuration(elapsed);
    }

    /**
     * Queues only files that exist, are readable and are at most 100 * 1024 * 1024 = 104857600
     * bytes. A 104857601-byte file is logged and skipped.
     */
    private void addToLocalDb(File resource, String path, int type, String packageName) {
        if (resource.exists() && resource.canRead() && resource.length() <= 100 * 1024 * 1024) {
            BdUtils.logInfo("KATASTIF", "+++++++addtoLocalDB " + path);
            localDatabase.add(path, type, packageName);
        } else {
            BdUtils.logInfo("KATASTIF", "FILE NOT ADDED IN UPLOAD_DB: file.exists() " + resource.exists() + " file.canRead()=" + resource.canRead() + " file.length()=" + resource.length());
        }
    }

    /**
     * Returns -1000 when there is no context, otherwise the license key status; dispatchScan
     * proceeds only when this is 200.
     */
    private int getStatusCode() {
        if (context == null) {
            return -1000;
        }
        return statusChecker.getKeyStatus();
    }

    /**
     * Stops and forgets the listener's timer. A null listener, or one with no timer, is a no-op.
     */
    private void cancelTimer(ScanCallback scanCallback) {
        if (scanCallback == null) {
            return;
        }
        RepeatingTimer timer = timers.get(scanCallback);
        if (timer != null) {
            timer.cancel();
            timers.remove(scanCallback);
        }
    }

    /**
     * Example: an installed-app scan (type 3) with status 200 binds the service, takes the timing
     * slot if it is free, and starts a timer whose delay is the last recorded scan duration. Any
     * other status yields one ScanResult2 carrying that status, and nothing is bound.
     */
    private void dispatchScan(final int type, final ArrayList<String> arguments, final ScanCallback listener) {
        final int code = getStatusCode();

        if (code != 200) {
            ScanResult2 result = new ScanResult2();
            result.resultCode = code;
            ArrayList<ScanResult2> results = new ArrayList<>();
            results.add(result);
            if (listener != null) {
                listener.onResults(results);
            }
            return;
        }

        serviceConnector.bindScanService(new ScanRequest(type, getScanType(), arguments), listener);

        // Only types 5 and 3, from scanDatabase and scanInstalledApps, are timed and get progress
        // ticks.
        if (type == 5 || type == 3) {
            // If another timed scan already holds the permit, this listener still gets a timer,
            // but its duration will not be recorded.
            if (scanLock.tryAcquire()) {
                scanCallback = listener;
                timeElapsedStart = SystemClock.elapsedRealtime();
                timingEnabled = true;
            }
            // A delay of zero or less means no timer. The containsKey check keeps a listener that
            // scans twice from getting a second timer.
            if (getTimerDelay() > 0 && listener != null && !timers.containsKey(listener)) {
                RepeatingTimer timer = new RepeatingTimer(97, getTimerDelay(), new RepeatingTimer.TickListener() {
                    @Override
                    public void onTick(int counter) {
                        // Each tick reports the instance-wide progress fields and tag, so
                        // concurrent listeners all see the same values.
                        listener.onScanCount(progressValue, progressMax);
                        listener.onProgress(resultCode, scanTag, counter);
                    }
                });
                timers.put(listener, timer);
                timer.start();
            }
        }
    }

    private void unregisterCallback(ScanCallback scanCallback) {
        serviceConnector.cancelScan(scanCallback);
    }

    /**
     * Starts a new UploadTask only when uploads are enabled and no earlier task is still pending
     * or running, so this instance runs at most one drain at a time.
     */
    void startUpload() {
        if (settings.isUploadEnabled()) {
            if (uploadTask == null || uploadTask.getStatus() == AsyncTask.Status.FINISHED) {
                uploadTask = new UploadTask().execute();
            }
        }
    }

    void scanDatabase(final ScanCallback listener) {
        dispatchScan(5, null, listener);
    }

    void scanInstalledApps(final ScanCallback listener) {
        dispatchScan(3, null, listener);
    }

    void scanFile(final String target, final ScanCallback listener) {
        dispatchScan(1, new ArrayList<>(Arrays.asList(target)), listener);
    }

    void scanFiles(final ArrayList<String> target, final ScanCallback listener) {
        dispatchScan(6, target, listener);
    }

    void scanRunningProcesses(final ScanCallback listener) {
        dispatchScan(4, null, listener);
    }

    /**
     * Clears the instance-wide timingEnabled before unregistering, so onScanFinished skips
     * recording the timed scan's duration. The timer itself is stopped only by onScanFinished.
     */
    public void cancelScan(ScanCallback listener) {
        if (listener == null) {
            return;
        }
        timingEnabled = false;
        unregisterCallback(listener);
    }

    /**
     * Copies the entries in, replacing any timer already held for the same listener.
     */
    void restoreTimers(ConcurrentHashMap<ScanCallback, RepeatingTimer> timers) {
        if (timers == null) {
            return;
        }
        this.timers.putAll(timers);
    }

    /**
     * Only the listener holding the timing slot records a duration and releases the permit; every
     * listener's timer is cancelled regardless.
     */
    void onScanFinished(ScanCallback listener) {
        if (listener == scanCallback) {
            long executionTime = SystemClock.elapsedRealtime() - timeElapsedStart;
            // The positive check keeps a zero from being stored, which dispatchScan would treat as
            // no timer.
            if (timingEnabled && executionTime > 0) {
                recordElapsed(executionTime);
            }
            scanLock.release();
        }
        cancelTimer(listener);
    }

    void scanPackage(final String target, final ScanCallback listener) {
        dispatchScan(7, new ArrayList<>(Collections.singletonList(target)), listener);
    }

    @SuppressLint("InlinedApi")
    protected void handleScanRequest(final ScanResult2 result) {
        if (result == null) {
            return;
        }

        String successPath = result.path;
        if ((successPath == null) || (!result.shouldSend)) {
            return;
        }
        if (!settings.isUploadEnabled()) {
            return;
        }

        int type = successPath.startsWith("/") ? 1 : 0;

        // Without read permission, the missing permission is broadcast and nothing is queued.
        if (type == 1 && !ScanUtils.hasStoragePermission(context)) {
            BdUtils.PermissionBroadcaster.broadcastPermissionStatus(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                false,
                null
            );
            return;
        }

        String sourceDir = result.sourceDir;
        if (sourceDir == null && type == 0) {
            sourceDir = ScanUtils.getApkSourceDir(context, successPath);
        }
        // Nothing is queued when no file location is known, including a type 1 result with no
        // sourceDir.
        if (sourceDir == null) {
            return;
        }
        File resource = new File(sourceDir);
        addToLocalDb(resource, sourceDir, type, result.packageName);
    }

    /**
     * With zero permits, tryAcquire in dispatchScan fails, so scans started on this instance do
     * not claim the timing slot unless a permit is released first.
     */
    void resetScanLock() {
        scanLock = new Semaphore(0);
    }

    /**
     * Returns the tick count of the listener's timer, or 0 when the listener is null or has no
     * timer.
     */
    int getProgress(ScanCallback listener) {
        if (listener == null) {
            return 0;
        }
        RepeatingTimer timer = timers.get(listener);
        if (timer != null) {
            return timer.getCount();
        }
        return 0;
    }

    long getTimerDelay() {
        return ScanPreferences.getInstance(context).getLastScanDuration();
    }

    ConcurrentHashMap<ScanCallback, RepeatingTimer> getTimers() {
        return timers;
    }

    /**
     * Overridable factory called from the constructor. A subclass override runs before the
     * subclass's own field initializers, so it may use only state this class has already set.
     */
    protected ScanServiceManager createServiceConnector() {
        return new ScanServiceManager<>(context, new ScanMessageHandler(context, this), BDScanService.class);
    }

    ScanServiceManager getServiceConnector() {
        return serviceConnector;
    }

    /**
     * Sent in each ScanRequest; FalxScanner returns its scanType field instead.
     */
    protected int getScanType() {
        return 0;
    }

    void setScanTag(String scanTag) {
        if (scanTag != null) {
            this.scanTag = scanTag;
        }
    }

    private class UploadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Drains LocalDatabase one entry at a time. Entries whose files are unreadable are
         * removed. Type 1 entries without storage permission are skipped but kept. The whole drain
         * stops once the network is metered or the battery is low, leaving the remaining entries
         * for the next startUpload.
         */
        @SuppressLint("InlinedApi")
        @Override
        protected Void doInBackground(Void... zero) {
            BdUtils.logInfo("KATASTIF", "<<<< UploadTask doInBackground ENTERED>>>>");
            ArrayList<ScanEntry> list = localDatabase.getEntries();
            if (list != null) {
                BdUtils.logInfo("KATASTIF", "<<<< UploadTask list size " + list.size() + " >>>>");
            }
            if (list == null || list.isEmpty()) {
                if (BdUtils.isDebugEnabled()) {
                    BdUtils.logInfo("KATASTIF", " <<< UPLOAD TASK FINISHED LOCAL DATABASE REMAINING: " + localDatabase.size() + " >>>");
                }
                return null;
            }

            for (ScanEntry entry : list) {
                if (entry.getType() == 1) {
                    if (!ScanUtils.hasStoragePermission(context)) {
                        BdUtils.PermissionBroadcaster.broadcastPermissionStatus(
                            context,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            false,
                            null
                        );
                        continue;
                    }
                }

                JSONObject jsonExtras = new JSONObject();

                if (!TextUtils.isEmpty(entry.getBundleId())) {
                    try {
                        jsonExtras.put("bundle_id", entry.getBundleId());
                    } catch (JSONException e){

                    }
                }

                String fileName = entry.getPackageName();
                // Type 0 entries not stored as absolute paths are resolved to the installed APK
                // location; a null result skips the entry but keeps it.
                if (entry.getType() == 0 && !fileName.startsWith("/")) {
                    fileName = ScanUtils.getApkSourceDir(context, entry.getPackageName());
                }
                if (fileName == null) {
                    continue;
                }

                File file = new File(fileName);
                if (!file.exists() || !file.canRead()) {
                    localDatabase.removeEntry(entry.getPackageName());
                    if (BdUtils.isDebugEnabled()) {
                        BdUtils.logInfo("KATASTIF", "UploadTask delete from DB - cannot access file: ISFILE =  " + entry.getType() + " PKG NAME: " + entry.getPackageName());
                    }
                    continue;
                }

                if (BdUtils.isDebugEnabled()) {
                    BdUtils.logInfo("KATASTIF", "++++UploadTask file upload : size delta: " + (104857600 - file.length()) + " ISFILE =  " + entry.getType() + " PKG NAME: " + entry.getPackageName());
                }

                // Checked before each upload, so a drain can stop partway through the list when
                // conditions change.
                if (!(ScanUtils.isUnmeteredNetwork(context) && ScanUtils.hasEnoughBattery(context))) {
                    break;
                }
                String dbType = "apk-reaper";
                HttpResponse response = FileUploader.uploadWithMetadata(dbType, file, settings.getConfig(), jsonExtras);
                // Only a 200 response changes the queue. JSON whose data is file_exists removes
                // the entry, and any other JSON keeps it. A reply with no JSON counts as completed
                // and removes it. A failed or non-200 upload keeps the entry for a later run.
                if (response != null && (response.getStatusCode() == 200)) {
                    JSONObject json = response.getJson();
                    if (json != null) {
                        String result = json.optString("data");
                        if (result == null || !result.equals("file_exists")) {
                            continue;
                        }
                        localDatabase.removeEntry(entry.getPackageName());
                        if (BdUtils.isDebugEnabled()) {
                            BdUtils.logInfo("KATASTIF", "UploadTask file already EXISTS: ISFILE =  " + entry.getType() + " PKG NAME: " + entry.getPackageName());
                        }
                    } else {
                        localDatabase.removeEntry(entry.getPackageName());
                        if (BdUtils.isDebugEnabled()) {
                            BdUtils.logInfo("KATASTIF", "UploadTask file upload COMPLETED: ISFILE =  " + entry.getType() + " PKG NAME: " + entry.getPackageName());
                        }
                    }
                }
            }
            if (BdUtils.isDebugEnabled()) {
                BdUtils.logInfo("KATASTIF", " <<< UPLOAD TASK FINISHED LOCAL DATABASE REMAINING: " + localDatabase.size() + " >>>");
            }
            return null;
        }
    }
}
