/*
 * Holds the process-wide scanner facade. The first initializeScanner call creates the singleton,
 * which stores the configuration, picks an engine, registers the broadcast receiver, clears stored
 * results and creates the notification channel; later calls only re-run the engine choice. That
 * choice combines an incomplete-scan counter, a one-minute window after fallbackToLegacy and a
 * stored scanner type to keep or replace the BaseScanner or FalxScanner in use. Scan, listener and
 * setting methods forward to that engine or to ScanPreferences, and the enabled checks combine a
 * license flag with a stored setting.
 */
package com.lantavia.scanner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;

import bootstrap.SdkBootstrap;
import org.greenrobot.eventbus.EventBus;
import callbacks.InitCallback;
import app.storage.LicenseManager;
import app.storage.ReportedException;
import app.storage.BdUtils;
import app.storage.BdUtils;
import app.storage.StringResIds;
import compat.ChannelApiGuard;
import compat.NotificationChannelFactory;
import events.FallbackEvent;
import crash.CrashReporter;
import app.scan.CallbackRegistrar;
import scanning.AppInfo;
import app.scan2.ScanCallback;

public class Scanner {
    /**
     * Set once under the class lock in initializeScanner and never cleared in this class.
     */
    private static Scanner instance;
    /**
     * When true, initScanner uses BaseScanner and skips every other step; initialize() resets it
     * to false.
     */
    private static boolean forceV2 = false;

    /**
     * Holds either a BaseScanner or a FalxScanner, which is a subtype of it; only initScanner
     * replaces it.
     */
    private BaseScanner scanner;
    private Context context;
    private LicenseManager featureFlags;
    private ScanPreferences settings;

    private CrashReporter logger;

    /**
     * reverted and revertTime record the last fallbackToLegacy call. revertTime starts at 0, so
     * without a fallback the one-minute window in initScanner is not hit.
     */
    private boolean reverted = false;
    private long revertTime = 0;

    public static Collection<String> getPendingPackages() {
        return ScanUtils.getExternalStoragePaths();
    }

    private Scanner(Context context, JSONObject extendedConfiguration, InitCallback fatCallback, CrashReporter logger) {
        // The application context is kept, so the singleton does not hold on to an activity or
        // service.
        this.context = context.getApplicationContext();
        this.logger = logger;

        featureFlags = LicenseManager.getInstance();
        settings = ScanPreferences.getInstance(context);
        // Config is stored before initScanner, so the settings read during engine selection
        // already include it.
        settings.setConfig(extendedConfiguration);

        initScanner();
        ScanReceiver.register(context);
        ScanUtils.clearScanResults(context);

        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (Android O); earlier versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        List<NotificationChannel> notificationChannels = new ArrayList<>();
        ChannelApiGuard.verify();
        NotificationChannel notificationChannel = NotificationChannelFactory.create(context.getString(AppInfo.appName),
                context.getString(StringResIds.stringFifth), NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription(context.getString(StringResIds.stringSixth).replace("{app_name_long}", context.getString(StringResIds.stringThird)));
        notificationChannels.add(notificationChannel);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannels(notificationChannels);
        }
    }

    private void initScanner() {
        // Forced mode skips the incomplete-scan check, the revert window, the use query and the
        // stored type.
        if (forceV2) {
            BdUtils.logInfo("INS", "V2 scanner forced at initialization");
            BdUtils.sendCrashUpload(logger, "V2 scanner forced at initialization");
            scanner = new BaseScanner(context);
            return;
        }

        int countIncompleteScans = ScannerHelper.getScanCounter(context);
        // A positive counter means earlier scans did not complete, so the counter is reset and a
        // new scanner-type query starts in the background.
        if (countIncompleteScans > 0) {
            BdUtils.logInfo("INS", "countIncompleteScans = "+countIncompleteScans+" app got killed during scan ! ");
            BdUtils.sendCrashUpload(logger, "app got killed during scan");
            BdUtils.sendCrashUpload(logger, "countIncompleteScans=" +countIncompleteScans);
            BdUtils.sendCrashUpload(logger, BdUtils.getDeviceId(context,true).toLowerCase(Locale.ENGLISH));
            // reset counter
            ScannerHelper.resetScanCounter(context);
            ScannerHelper.queryScannerToUseAsync(context, logger);
        }
        else {
            BdUtils.logInfo("INS", "countIncompleteScans = "+countIncompleteScans);
        }

        // Example: fallbackToLegacy at time T then initScanner at T+30 s gives 30000 ms, inside
        // the 60000 ms window, so the legacy type is stored; at T+90 s Falx is stored again. abs()
        // also treats a clock moved back by under a minute as inside the window.
        long revertInterval = TimeUnit.MINUTES.toMillis(1);
        long intervalBetweenReversions = DateTimeUtils.currentTimeMillis() - revertTime;
        if (Math.abs(intervalBetweenReversions) > revertInterval) {
            reverted = false;
        } else {
            reverted = true;
        }

        // Runs before the type is stored and read back; it returns at once unless a day has passed
        // since the last query.
        scheduleUseQuery(context.getApplicationContext());
        // scanner type 1 is falx, 0 is legacy
        if (! reverted) {
            BdUtils.sendCrashUpload(logger, "set FALX scanner");
            ScannerHelper.setScannerType(context, 1);
        }
        else {
            BdUtils.sendCrashUpload(logger, "reverting to legacy scanner");
            ScannerHelper.setScannerType(context, 0);
        }

        // Check if old scanner or new scanner
        if (ScannerHelper.getScannerType(context) == 0) {
            // A FalxScanner is also a BaseScanner, so the instanceof test is what tells the legacy
            // case apart.
            if (scanner == null || scanner instanceof FalxScanner) {

                BdUtils.logInfo("INS", "forcing scanner to use: legacy");
                BdUtils.logException(logger, new RuntimeException("forcing scanner to use:legacy"));
                scanner = new BaseScanner(context);
            } else {
                BdUtils.logInfo("INS", "already legacy scanner");
            }
        } else {
            if (!(scanner instanceof FalxScanner)) {

                // Nothing is logged on first creation, only when an existing legacy engine is
                // replaced.
                if (scanner != null) {
                    BdUtils.logInfo("INS", "forcing scanner to use: falx");
                    BdUtils.logException(logger, new RuntimeException("forcing scanner to use: falx"));
                }
                scanner = new FalxScanner(context);
            } else {
                BdUtils.logInfo("INS", "already using falx based scanner");
            }
        }
    }

    public static Scanner getInstance() {
        // Throws instead of returning null; code running from receivers and handlers checks
        // isInitialized first.
        if (instance == null) {
            throw new ReportedException("ScanSDK was called in a receiver while Scanner hasn't been yet initialized. This should be fixed in your code. Either the call to Scanner.initialize() is missing, or it happens too late. It should be called before service is started, generally in your Application onCreate method");
        }
        return instance;
    }

    public static void initialize(final Context context) {
        forceV2 = false;
        Scanner.initializeScanner(context, null, null, null);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized void initializeScanner(final Context context, JSONObject extendedConfiguration, InitCallback fatCallback, CrashReporter logger) {
        if (instance == null) {
            SdkBootstrap.init(context);
            instance = new Scanner(context, extendedConfiguration, fatCallback, logger);
            CallbackRegistrar.registerListener(context, logger);
            ApkFileListener.Companion.startListening(context);
        } else {
            // Later calls ignore the new configuration, callback and logger and only re-run the
            // engine selection.
            instance.initScanner();
        }
    }

    static boolean isInitialized() {
        return instance != null;
    }

    public CrashReporter getLogger() {
        return logger;
    }

    public boolean isAppScanEnabled() {
        // Each enabled check needs both the license feature flag and the stored setting;
        // isRealtimeEnabled uses the same flag 16 as this check but reads a different setting.
        return featureFlags.canUse(16) && settings.isStorageScan();
    }

    public boolean isWebScanEnabled() {
        return featureFlags.canUse(16384) && settings.isOnDownload();
    }

    public boolean isInstallScanEnabled() {
        return featureFlags.canUse(8) && settings.isOnInstall();
    }

    public boolean isMountScanEnabled() {
        return featureFlags.canUse(4) && settings.isOnMount();
    }

    public boolean isRealtimeEnabled() {
        return featureFlags.canUse(16) && settings.isScanAtBoot();
    }

    public void scanPackage(String pkgName, ScanCallback scanCallback) {
        scanner.scanPackage(pkgName, scanCallback);
    }

    public void stopScan(ScanCallback scanCallback) {
        scanner.scanRunningProcesses(scanCallback);
    }

    public void scanFile(String filePath, ScanCallback scanCallback) {
        scanner.scanFile(filePath, scanCallback);
    }

    public void scanFiles(ArrayList<String> filePathList, ScanCallback scanCallback) {
        scanner.scanFiles(filePathList, scanCallback);
    }

    public void addListener(ScanCallback scanCallback) {
        scanner.scanDatabase(scanCallback);
    }

    public void removeListener(ScanCallback scanCallback) {
        scanner.cancelScan(scanCallback);
    }

    public void scanStorage(ScanCallback scanCallback) {
        scanner.scanInstalledApps(scanCallback);
    }

    public void setScanEnabled(boolean value) {
        settings.setOnDownload(value);
    }

    public void setOnlineScanEnabled(boolean value) {
        if (context == null) {
            return;
        }

        settings.setOnInstall(value);
    }

    public void setCloudScanEnabled(boolean value) {
        if (context == null) {
            return;
        }

        settings.setOnMount(value);
    }

    public void setInstallScanEnabled(boolean value) {
        if (context == null) {
            return;
        }

        settings.setStorageScan(value);
    }

    public void setMountScanEnabled(boolean value) {
        settings.setStoragePermissionGranted(value);
    }

    public void setPrivacyScanEnabled(boolean value) {
        if (context == null) {
            return;
        }

        settings.setScanAtBoot(value);
    }

    public void setRealtimeEnabled(boolean value) {
        if (context == null  ) {
            return;
        }

        settings.setUploadEnabled(value);
    }

    public boolean isOnlineScanEnabled() {
        return settings.isStoragePermissionGranted();
    }

    public boolean isUploadEnabled() {
        if (context == null) {
            return false;
        }
        BdUtils.logInfo("KATASTIF", "SETTING UPLOAD STATUS: " + settings.isUploadEnabled());
        return settings.isUploadEnabled();
    }

    public boolean isConnected() {
        return (ScanUtils.hasStoragePermission(context));
    }

    /**
     * Called by ScanReceiver when connectivity returns on an unmetered network with enough
     * battery.
     */
    void resumeScans() {
        scanner.startUpload();
    }

    /**
     * Does not swap the current engine. It records the time and stores type 0, so the engine
     * changes only when initScanner next runs, and a run within one minute keeps legacy.
     */
    void fallbackToLegacy(Throwable throwable, String lastFilePath) {
        reverted = true;
        revertTime = DateTimeUtils.currentTimeMillis();

        EventBus.getDefault().post(new FallbackEvent(throwable, lastFilePath));

        BdUtils.sendCrashUpload(logger, "reverting to legacy engine");
        BdUtils.sendCrashUpload(logger,BdUtils.getDeviceId(context,true).toLowerCase(Locale.ENGLISH));
        BdUtils.sendCrashUpload(logger, "last file:"+ lastFilePath);

        // A throwable without a message is logged as a generic incomplete-scan exception instead.
        if (throwable.getMessage() == null) {
            BdUtils.logException(logger, new RuntimeException("reverting to legacy scanner because of an incomplete scan"));
        } else {
            BdUtils.logException(logger, throwable);
        }

        BdUtils.report(context, "Fallback to legacy scanner-v2");
        ScannerHelper.setScannerType(context, 0);
    }

    private void scheduleUseQuery(final Context context) {

        // Example: a last query 23 hours ago is under TimeUnit.DAYS.toMillis(1), 86400000 ms, so
        // nothing is scheduled; after 25 hours a query runs. A stored timestamp in the future
        // gives a negative value and also returns.
        long countDownTime = DateTimeUtils.currentTimeMillis() - settings.getLastQueryScannerToUse();
        if (countDownTime < TimeUnit.DAYS.toMillis(1)) {
            return;
        }
        BdUtils.logInfo("INS", "scheduling scanner use query");
        BdUtils.sendCrashUpload(logger, "scheduling scanner use query");

        // Uses a plain thread so the synchronous query stays off the caller's thread, which during
        // initialization is holding the class lock in initializeScanner.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                BdUtils.logInfo("INS", "querying for scanner type");
                BdUtils.sendCrashUpload(logger, "querying for scanner type");
                ScannerHelper.queryScannerToUseSync(context, logger);
            }
        });

        worker.start();
    }
}
