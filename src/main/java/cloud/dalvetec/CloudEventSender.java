package cloud.dalvetec;

import core.AppContext;

import reporting.ErrorReporter;

import app.platform.Logger;

import app.lambada.DeviceMonitor;

import app.store.EventStore;

import app.store.StoredEntry;

import cloud.CloudCommException;

import cloud.DispatchClient;

import cloud.MessageCategory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudEventSender {

    /**
     * Static, so only one batch upload runs at a time across all senders in the process.
     */
    private static final Object lock = new Object();
    private final DeviceMonitor deviceInfo;
    private final EventStore eventStore;
    private final Logger logger;
    private final String tag;
    private final AppContext appContext;
    private int batchSize = 0;

    CloudEventSender(AppContext appContext, EventStore eventStore) {
        logger = Logger.getInstance();
        tag = logger.getTag(this);
        this.eventStore = eventStore;
        this.appContext = appContext;
        deviceInfo = DeviceMonitor.getInstance();
    }

    private void sendBatch() {
        synchronized (lock) {
            ArrayList<StoredEntry> entries;

            // Loops until the store returns null. The fetch size is 1024 unless the previous
            // response failed to decode, in which case that batch's size is reused.
            while ((entries = eventStore.fetchEntries(batchSize > 0 ? batchSize : 1024)) != null) {
                JSONArray jsonEntries = new JSONArray();
                ArrayList<String> sentEntries = new ArrayList<>();
                for (StoredEntry entry : entries) {
                    sentEntries.add(entry.id);
                    jsonEntries.put(entry.json);
                }

                JSONObject request = new JSONObject();
                try {
                    request.put("s", MessageCategory.EVENTS.getCode());
                    request.put("e", jsonEntries);
                    request.put("d", deviceInfo.getDeviceIdentifier());
                    // The version comes from the first entry, so each fetched list is expected to
                    // be non-empty.
                    request.put("v", entries.get(0).version);
                } catch (JSONException e) {
                    ErrorReporter.getInstance().report(e);
                    // Returning before deletion keeps these entries stored for a later call.
                    return;
                }

                DispatchClient client = DispatchClient.getInstance(
                        appContext, "https://cloud.example", CloudRequester.shouldSendData());
                try {
                    JSONObject response = client.post("lambada", request.toString().getBytes());
                    if (response == null) {
                        batchSize = entries.size();
                        return;
                    } else {
                        batchSize = 0;
                    }
                } catch (CloudCommException e) {
                    // A communication failure leaves the batch in the store.
                    return;
                }
                // Entries are deleted only after a decoded response, so a failed upload never
                // removes them.
                eventStore.deleteEntries(sentEntries);
            }
        }
    }

    void sendBatchAsync() {
        // Each call starts its own thread, and overlapping calls wait on the shared lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendBatch();
            }
        }).start();
    }

}
