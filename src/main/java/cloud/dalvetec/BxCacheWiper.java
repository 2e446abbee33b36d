package cloud.dalvetec;

import entries.BaseEntry;

import core.AppContext;

import reporting.ErrorReporter;

import app.platform.Logger;

import app.store.EventStore;

import app.lambada.TaskQueue;

import app.policy.ControlStageConfig;

import apps.InstalledApp;

import java.util.Locale;
import java.util.Objects;

import scan.report.ScanReporter;

/**
 * Process-wide singleton that wires together control requests, batched event upload and a queue of
 * live scan events.
 */
public class BxCacheWiper {

    private static BxCacheWiper instance;
    private final ControlStageConfig settings;
    private final EventStore eventStore;
    private final CloudEventSender cloudSender;
    private final CloudRequester cloudRequester;
    private final ScanReporter liveEventSender;
    private final ErrorReporter errorReporter;
    private final Logger logger;
    private final String tag;
    private final LiveEventQueue liveEventQueue;

    private BxCacheWiper(AppContext appContext) {
        // A null context fails here, before any collaborator is built.
        Objects.requireNonNull(appContext);
        errorReporter = ErrorReporter.getInstance();
        logger = Logger.getInstance();
        tag = logger.getTag(this);
        settings = ControlStageConfig.getInstance(appContext);
        eventStore = EventStore.getInstance(appContext);
        cloudSender = new CloudEventSender(appContext, eventStore);
        cloudRequester = new CloudRequester(appContext, settings);
        liveEventSender = new ScanReporter(appContext);
        CloudEventsHolder cloudEventsHolder = CloudEventsHolder.getInstance();
        // The holder is told about the event store once, when the singleton is first built.
        cloudEventsHolder.onConfigured(appContext, eventStore);
        liveEventQueue = new LiveEventQueue(appContext);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. Later calls ignore
     * their argument.
     */
    public static synchronized BxCacheWiper getInstance(AppContext appContext) {
        if (instance == null) {
            instance = new BxCacheWiper(appContext);
        }
        return instance;
    }

    public void startCloudSync() {
        // A control request goes out only when an update is due, and it runs on a new thread.
        if (settings.isUpdateDue()) {
            cloudRequester.sendRequestAsync();
        }
    }

    /**
     * Runs on the caller's thread. RetryAfterException reports how long until another request is
     * allowed.
     */
    public void sendCloudRequestNow() throws RetryAfterException {
        cloudRequester.sendRequest();
    }

    public void flushLiveEvents() {
        liveEventSender.clearScanCache();
    }

    public void cancelLiveEvent(String pkgName) {
        liveEventSender.removeCachedScan(pkgName);
    }

    public void sendBxEvent(InstalledApp e) {
        logger.info(tag, String.format(Locale.UK, "Will send %s BX event", e.getCategory()));
        liveEventQueue.enqueue(e);
    }

    public void sendEventsToCloud() {
        // While activation is unrestricted, stored events stay on the device and are not uploaded.
        if (settings.isActivationUnrestricted()) {
            logger.info(tag, "Sending to cloud is temporary disabled for this device");
            return;
        }
        cloudSender.sendBatchAsync();
    }

    private class LiveEventQueue extends TaskQueue<BaseEntry> {

        public LiveEventQueue(AppContext context) {
            super(context, "LiveEventSending", false, 100, 60);
        }

        @Override
        public void processItem(AppContext context, BaseEntry item) {
            // Exact class match: subclasses of InstalledApp and other entry types are dropped
            // without processing.
            if (InstalledApp.class.equals(item.getClass())) {
                liveEventSender.processScan((InstalledApp) item);
            }
        }

    }

}
