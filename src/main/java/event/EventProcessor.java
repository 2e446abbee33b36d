/*
 * Turns Event2 objects into stored JSON records on a background TaskQueue: enqueue hands each
 * event to the worker, whose processItem calls handleEvent. handleEvent drops repeats seen within
 * a time window and events the ControlStageConfig blacklists. buildQueuedEvent then drops events
 * whose cache entry is invalid or a placeholder, and initial-state events whose filtered snapshot
 * InitStateStore already holds. Surviving records go to EventStore; when the type is not
 * foreground-skipped, the pending queue is drained into the store first. recentEvents is shared
 * across calls and guarded by isDuplicate's lock.
 */
package event;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import app.lambada.TaskQueue;
import app.policy.ControlStageConfig;
import app.store.EventStore;
import app.store.InitStateStore;
import app.store.StoredEntry;

import cloud.dralafen.CacheEntry;

import com.lantavia.lambada.cs.CleanState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class EventProcessor {
    /**
     * Top-level keys left out of the initial-state snapshot, so a new time, boot count, uuid or
     * hash value alone does not count as a changed state.
     */
    private static final HashSet<String> IGNORED_KEYS = new HashSet<>(Arrays.asList(
            "timestamp",
            "real_time",
            "boot",
            "init_state",
            "wl",
            "md5",
            "dex",
            "certs",
            "uuid"
    ));

    /**
     * Keys inside extras that are left out of the same snapshot.
     */
    private static final HashSet<String> IGNORED_EXTRA_KEYS = new HashSet<>(Arrays.asList(
            "inst_md5",
            "perms"
    ));

    /**
     * Pairs a type with the JSON taken from toJson; storeEvent writes that JSON.
     */
    private static class QueuedEvent {
        private final EventType type;
        private final JSONObject payload;

        private QueuedEvent(EventType type, JSONObject payload) {
            this.type = type;
            this.payload = payload;
        }

        private EventType getType() {
            return type;
        }

        private JSONObject getPayload() {
            return payload;
        }
    }

    private final EventWorker worker;
    /**
     * Pending records, drained in order by handleEvent before a flushing event is stored.
     */
    private final ConcurrentLinkedQueue<QueuedEvent> queue = new ConcurrentLinkedQueue<>();

    private final AppContext context;
    private final ControlStageConfig filter;
    private final EventStore store;
    private final InitStateStore rules;

    private final int maxQueueSize = 500;
    /**
     * Milliseconds, compared against Event2 wall-clock timestamps.
     */
    private final long dedupWindowMs = 10000;
    /**
     * Maps an event's hashCode to the timestamp of the last accepted event with that hash.
     * Insertion order lets isDuplicate evict the earliest keys first; re-putting an existing key
     * keeps its original position.
     */
    private final LinkedHashMap<Integer, Long> recentEvents = new LinkedHashMap<>(1000);

    private final ErrorReporter exceptionLog = ErrorReporter.getInstance();
    private final Logger logger = Logger.getInstance();
    private final String tag = logger.getTag(this);

    private class EventWorker extends TaskQueue<Event2> {

        public EventWorker(AppContext context) {
            super(context, "EventProcessor", false, 50_000, 120);
        }

        @Override
        public void processItem(AppContext ctx, Event2 item) {
            handleEvent(item);
        }
    }

    public EventProcessor(AppContext context, ControlStageConfig filter) {
        this.context = context;
        this.filter = filter;
        this.store = EventStore.getInstance(context);
        this.rules = InitStateStore.getInstance(context);
        this.worker = new EventWorker(context);
    }

    public synchronized void enqueue(Event2 event) {
        worker.enqueue(event);
    }

    private void handleEvent(Event2 event) {
        if (event == null) {
            return;
        }

        // The duplicate check runs before the blacklist, so a blacklisted event that passes it is
        // still recorded in recentEvents.
        if (isDuplicate(event)) {
            logger.log(tag, "Event already found in cache. Will drop " + event.getType());
            return;
        }

        if (filter.isBlacklisted(event)) {
            logger.log(tag, "Event not interesting enough. Will drop " + event.getType());
            return;
        }

        QueuedEvent queuedEvent = buildQueuedEvent(event);
        if (queuedEvent == null) {
            return;
        }

        // Foreground-skipped types are stored without draining, so earlier pending records stay
        // queued.
        boolean shouldFlush = !filter.isFgSkipped(queuedEvent.getType());

        if (shouldFlush) {
            // store previously queued events first
            Iterator<QueuedEvent> iterator = queue.iterator();
            while (iterator.hasNext()) {
                QueuedEvent event2 = iterator.next();
                // Each pending record is removed as it is stored, oldest first, so a full drain
                // leaves the queue empty.
                iterator.remove();
                if (event2 != null) {
                    storeEvent(event2);
                }
            }
        }

        storeEvent(queuedEvent);
    }

    private void storeEvent(QueuedEvent event) {
        logger.log(tag, String.format("inserting event %s into local db", event.getType()));

        store.addEntry(event.getPayload());
    }

    private EventProcessor.QueuedEvent buildQueuedEvent(Event2 event) {
        // getPackageName runs the migration before toJson, and toJson loads package details, so
        // json already holds the enriched fields.
        String packageName = event.getPackageName();
        JSONObject json = event.toJson(context);

        if (packageName != null) {
            CleanState cs = CleanState.getInstance(context);
            CacheEntry entry = null;
            // Infected-scan events skip the cache lookup and leave entry null, so the checks below
            // never drop them.
            if (!event.getType().equals(EventType.LMB_FALX_INFECTED_SCAN)) {
                entry = cs.getCacheEntryAndRescan(packageName, true, !event.isInitState());
            }

            // Whitelisted events skip these drops. Otherwise, with clean state enabled an invalid
            // entry drops the event; with it disabled a placeholder entry drops it. With no entry
            // the event is kept.
            if (!filter.isWhitelisted(event)) {
                if (entry != null) {
                    if (filter.isCleanStateEnabled()) {
                        if (!entry.isValid()) {
                            return null;
                        }
                    } else {
                        if (entry.isPlaceholder()) {
                            //do not upload event for whitelisted package
                            return null;
                        }
                    }
                }
            }
        }

        // Only initial-state and install events are compared with stored snapshots; a true result
        // means the same snapshot is already stored.
        if (event.isInitState() || event.getType().equals(EventType.LMB_GLOBAL_APP_INSTALL)) {
            if (processInitialState(event, json)) {
                logger.log(tag, String.format("dropping event (initial state unchanged since last init): %s", event.getType()));
                return null;
            }
        }

        return new QueuedEvent(event.getType(), json);
    }

    /**
     * Synchronized because recentEvents is a plain LinkedHashMap.
     */
    private synchronized boolean isDuplicate(Event2 event) {
        if (!filter.shouldDeduplicate(event)) {
            return false;
        }

        // Example: at 501 entries, the 50 earliest-inserted keys are removed, leaving 451 before
        // this event is checked.
        if (recentEvents.size() > 500) {
            Iterator<Integer> iterator = recentEvents.keySet().iterator();
            int c = 0;
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
                if (++c >= 50) {
                    // drop at most 50 of the oldest entries per call
                    break;
                }
            }
        }

        // Events are keyed only by hashCode, so distinct events with the same hash count as the
        // same. An earlier timestamp than the recorded one gives a negative difference and also
        // counts as a duplicate.
        Long lastSeen = recentEvents.get(event.hashCode());
        if (lastSeen != null
                && event.getTimestamp() - lastSeen <= dedupWindowMs) {
            return true;
        }

        // Only accepted events refresh the timestamp, so the window runs from the last accepted
        // event, not the last dropped one.
        recentEvents.put(event.hashCode(), event.getTimestamp());
        return false;
    }

    private LinkedHashMap<String, Object> filterKeys(JSONObject json, HashSet<String> ignoredKeys) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        ArrayList<String> keys = new ArrayList<>();
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (!ignoredKeys.contains(key)) {
                keys.add(key);
            }
        }

        // Sorting builds the map in alphabetical key order, whatever order the keys were added in.
        Collections.sort(keys);
        for (String key : keys) {
            try {
                map.put(key, json.get(key));
            } catch (JSONException ex) {
                // An unreadable key is reported and left out of the map.
                exceptionLog.report(ex);
            }
        }

        return map;
    }

    private JSONObject splitExtras(JSONObject json) {
        JSONObject moveExtras = null;
        try {
            // Without an "extras" object the exception is ignored and the result has no "extras"
            // key.
            JSONObject extras = json.getJSONObject("extras");
            LinkedHashMap<String, Object> sortedExtras =
                    filterKeys(extras, IGNORED_EXTRA_KEYS);
            moveExtras = new JSONObject(sortedExtras);
            // Removed so the filterKeys call below does not copy the unfiltered extras into the
            // top level.
            json.remove("extras");
        } catch (JSONException ignored) {
        }

        LinkedHashMap<String, Object> sortedJson =
                filterKeys(json, IGNORED_KEYS);
        JSONObject resultJson = new JSONObject(sortedJson);
        if (moveExtras != null) {
            try {
                resultJson.put("extras", moveExtras);
            } catch (JSONException e) {
                exceptionLog.report(e);
            }
        }

        return resultJson;
    }

    private boolean processInitialState(Event2 event, JSONObject json) {
        JSONObject entry = null;
        try {
            // Copied because splitExtras removes "extras" from its argument, and json is the
            // record that is later stored.
            entry = new JSONObject(json.toString());
        } catch (JSONException e) {
            exceptionLog.report(e);
        }

        if (entry == null) {
            return false;
        }

        JSONObject filteredEntry = splitExtras(entry);

        //search for an entry
        try {
            if (rules.hasEntry(filteredEntry)) {
                return true;
            }
        } catch (Exception e) {
            // A lookup failure is reported and treated as no match, so the new snapshot gets
            // stored.
            exceptionLog.report(e);
        }

        //delete the stored state for this event type and package, if present
        ArrayList<StoredEntry> rulesById = rules.fetchById(event.getType().getCode());

        // Replaces the previous snapshot of this type. With no "pkn" the first stored entry is
        // deleted; otherwise the first entry whose "pkn" matches is deleted, and entries without a
        // readable "pkn" are skipped.
        if (rulesById != null) {
            String pkn = null;
            try {
                pkn = filteredEntry.getString("pkn");
            } catch (JSONException ignored) {}

            if (pkn == null) {
                StoredEntry storedEntry = rulesById.get(0);
                rules.deleteEntries(Collections.singletonList(storedEntry.id));
            } else {
                for (StoredEntry storedEntry : rulesById) {
                    String pkn1 = null;
                    try {
                        pkn1 = storedEntry.json.getString("pkn");
                    } catch (Exception ex) {
                        continue;
                    }

                    if (pkn.equals(pkn1)) {
                        rules.deleteEntries(Collections.singletonList(storedEntry.id));
                        break;
                    }
                }
            }
        }

        //add the new state
        rules.addEntry(filteredEntry);
        // Returns false, so the caller goes on to store the event.
        return false;
    }
}
