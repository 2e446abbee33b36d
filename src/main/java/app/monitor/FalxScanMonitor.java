/*
 * Turns scan results into LMB_FALX_INFECTED_SCAN events. start2 registers a ScanEventListener with
 * ScanEventDispatcher, and its callbacks only enqueue each ScanEvent into FalxScanProcessor. The
 * queue's worker calls reportInfectedScan, which skips zero scan codes, copies the payload's
 * fields into an Event2 and sends it through sendEvent. stop unregisters the listener and stops
 * the worker.
 */
package app.monitor;

import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;

import core.AppContext;
import reporting.ErrorReporter;
import scanevents.ScanEvent;
import scanevents.ScanResultListener;
import app.lambada.DeviceMonitor;
import app.lambada.TaskQueue;
import app.scan.ScanPayload;
import com.lantavia.antimalware.falx.events.ScanEventDispatcher;
import event.Event2;
import event.EventKey;
import event.EventType;

public class FalxScanMonitor extends BaseMonitor {
    private static FalxScanMonitor instance;
    private final DeviceMonitor packageCache;
    private final FalxScanProcessor scanProcessor;
    private ScanEventDispatcher falxEvents;
    private ScanEventListener scanListener;
    private PackageManager packageManager;

    private FalxScanMonitor() {
        super(new HashSet<>(Collections.singletonList(EventType.LMB_FALX_INFECTED_SCAN)));
        packageCache = DeviceMonitor.getInstance();
        scanProcessor = new FalxScanProcessor();
    }

    private class FalxScanProcessor extends TaskQueue<ScanEvent> {
        public FalxScanProcessor() {
            super(null, "FalxScan", false, 10000, 60);
        }

        @Override
        public void processItem(AppContext context, ScanEvent item) {
            reportInfectedScan(item);
        }
    }

    private class ScanEventListener implements ScanResultListener {
        @Override
        public void onScanResult(ScanEvent event) {
            // Enqueuing hands the result off, so the work happens on the queue's worker and not on
            // the dispatcher's callback thread.
            scanProcessor.enqueue(event);
        }
    }

    private void reportInfectedScan(ScanEvent event) {
        // A scan code of 0 produces no event; any other value is reported.
        if (event.scanCode == 0) {
            return;
        }
        ScanPayload apkInfo = event.payload;
        if (apkInfo == null) {
            ErrorReporter.getInstance().report(new NullPointerException("apkInfo"));
            return;
        }
        Event2 falxEvent = new Event2(EventType.LMB_FALX_INFECTED_SCAN);
        String packageName = apkInfo.owner;
        String path = apkInfo.id;

        boolean isPackageInstalled = false;
        if (packageName != null) {
            // A null owner leaves the flag false; otherwise the package must be tracked by
            // AppInstallSensor before the path check below.
            isPackageInstalled = AppInstallSensor.getInstance().isPackageTracked(packageName);
        }

        String[] certs = apkInfo.categories;
        JSONArray certsArray = new JSONArray();
        for (String s : certs) {
            certsArray.put(s);
        }

        falxEvent.put(EventKey.STRING_PACKAGE_NAME, packageName).put(EventKey.STRING_FALX_APK_PATH, path)
                .put(EventKey.STRING_MD5, apkInfo.type).put(EventKey.STRING_DEX_MD5, apkInfo.description)
                .put(EventKey.ARRAY_CERTIFICATES, certsArray).put(EventKey.INTEGER_FALX_SCAN_CODE, event.scanCode)
                .put(EventKey.STRING_FALX_SCAN_MESSAGE, event.scanMessage);
        // Only counts as installed when the installed APK is the scanned one
        if (isPackageInstalled) {
            // The flag is true here only when the package was tracked. A null APK path from the
            // cache, or a path different from the scanned one, turns the flag false.
            String installedApkPath = packageName != null ? packageCache.getApkPath(packageName) : null;
            isPackageInstalled = installedApkPath != null && installedApkPath.equals(path);
        }

        falxEvent.put(EventKey.BOOLEAN_IS_APP_INSTALLED, isPackageInstalled);
        sendEvent(falxEvent);
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized FalxScanMonitor getInstance() {
        if (instance == null)
            instance = new FalxScanMonitor();

        return instance;
    }

    @Override
    public void stop(AppContext context) {
        // refresh calls stop only while created is set, which follows a start2 that registered the
        // listener; the fields are cleared so the next start2 builds fresh ones.
        falxEvents.removeListener(scanListener);
        scanProcessor.stopWorker();
        this.scanListener = null;
        this.falxEvents = null;
        this.packageManager = null;
    }

    @Override
    public void start2(AppContext context) {
        packageManager = context.getPackageManager();
        falxEvents = ScanEventDispatcher.getInstance();
        scanListener = new ScanEventListener();
        falxEvents.addListener(scanListener);
    }
}
