package social;

import accessibility.AccessibilityEventListener;
import app.lambada.DeviceMonitor;
import events.PackageData;
import events.PackageEvent;
import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class MessageEventListener implements AccessibilityEventListener {
    private static DeviceMonitor settingsStore;
    private final ErrorReporter logger = ErrorReporter.getInstance();
    private final Logger tagFactory = Logger.getInstance();
    private final String tag = tagFactory.tagFor(this);
    /**
     * Volatile because the polling task reads it.
     */
    private volatile String currentPackage = "";
    private PollingTask pollTask;
    /**
     * Holds the default input method package so keyboard windows do not replace the current
     * package.
     */
    private String lastKey = "";
    private ScannerRegistry registry = null;
    private boolean running = false;
    private Handler handler;

    public MessageEventListener() {
    }

    private boolean isIgnored(String pack) {
        return lastKey.equals(pack) || settingsStore.isInSecondList(pack);
    }

    @Override
    public void onPackageChanged(String packageName) {
        if (!isIgnored(packageName))
            currentPackage = packageName;
    }

    @Override
    public void onEvent(AccessibilityService service, String pkg, String className,
                        AccessibilityEvent event, AccessibilityNodeInfo rootNode, boolean clear) {
        if (!running)
            return;
        try {
            boolean isEnabled = registry.isEnabled(pkg);
            if (!isEnabled) {
                return;
            }
            // A clear event publishes the package and restarts the 3-second poll; removing
            // callbacks first keeps a single pending poll.
            if (clear) {
                (new PackageEvent(new PackageData(pkg))).publish();
                if (handler == null)
                    handler = new Handler();
                if (pollTask == null)
                    pollTask = new PollingTask(service);

                handler.removeCallbacks(pollTask);
                handler.postDelayed(pollTask, 3000);
            }
            // Event scans never recurse into text-less children; only polling passes true.
            registry.scanAndCheck(service, rootNode, pkg, className, false);
        } catch (Exception ex) {
            logger.report(ex);
        }
    }

    /**
     * Dropping handler and pollTask lets the next start build new ones; a posted poll exits
     * because running is false.
     */
    public void stop() {
        running = false;
        currentPackage = "";
        pollTask = null;
        handler = null;
        ScannerRegistry.clearChecker();
    }

    public void start(AppContext ctx) {
        settingsStore = DeviceMonitor.getInstance();
        lastKey = settingsStore.getDefaultInputMethod();
        registry = ScannerRegistry.getInstance(ctx);
        running = true;
    }

    // Rescans the active window every 3 seconds while the current package is enabled
    private class PollingTask extends Thread {

        final AccessibilityService service;

        private PollingTask(AccessibilityService service) {
            this.service = service;
        }

        @Override
        public void run() {
            if (!running) {
                return;
            }

            if (registry.isEnabled(currentPackage)) {
                try {
                    AccessibilityNodeInfo rootNode = service.getRootInActiveWindow();
                    if (rootNode != null) {
                        CharSequence className = rootNode.getClassName();
                        if (className != null) {
                            registry.scanAndCheck(
                                    service,
                                    rootNode,
                                    currentPackage,
                                    className,
                                    true
                            );
                        }
                    }
                } catch (Exception ex) {
                    logger.report(ex);
                }

                // Rescheduled even after a failed scan.
                handler.postDelayed(this, 3000);
            }
        }
    }
}
