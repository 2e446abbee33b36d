/*
 * Gives each event-type monitor a shared lifecycle and filtering path. A subclass builds Event2
 * objects and calls sendEvent, which first turns bx events into InstalledApp data for the
 * listener's onAppInfo. It then drops every event while activation is unrestricted, events from
 * the device's own package, events from a stopped monitor, and events outside the activation
 * policy or on the blacklist; the rest go to onEvent. The blacklist and policy are static, so all
 * monitors share them, and update rewrites them under this instance's write lock. refresh drives
 * start2 and stop from the computed active flag, the permission check and the created and
 * recreatable flags.
 */
package app.monitor;

import com.lantavia.lambada.cs.CleanState;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import sensor.Sensor;
import sensor.SensorBase;
import app.lambada.DeviceMonitor;
import app.policy.ActivationState;
import app.policy.ControlStageConfig;
import apps.InstalledApp;
import event.Event2;
import event.EventKey;
import event.EventType;

public abstract class BaseMonitor extends SensorBase {
    private static final ErrorReporter log = ErrorReporter.getInstance();

    private static final Logger idGenerator = Logger.getInstance();
    /**
     * Null means no blacklist; otherwise listed types are never dispatched by any monitor, and the
     * most recent update call on any instance decides the contents.
     */
    private static Set<EventType> filterTypes;
    /**
     * Chosen by update from the minimum or maximum activation; while it is empty, dispatch drops
     * every event.
     */
    private static ActivationState policy;
    /**
     * Taken only by refresh with tryLock, so a refresh that overlaps another one is skipped rather
     * than queued.
     */
    private final ReentrantLock lock;
    /**
     * The read lock guards reads of policy and filterTypes in dispatch and getPolicyTypes; update
     * holds the write lock while replacing them and recomputing active.
     */
    private final ReentrantReadWriteLock stateLock;
    private final Set<EventType> eventTypes;
    private final String id;
    private MonitorListener listener;
    private volatile boolean created;
    private volatile boolean destroyed;
    /**
     * Cleared by markNotRecreatable once refresh finds the monitor already created and still
     * active, after which further active refreshes leave it alone; a subclass that overrides
     * markNotRecreatable may keep it set.
     */
    protected boolean recreatable;
    private boolean active;
    /**
     * Once forceActive sets it, update stops changing active and isRunning ignores active; nothing
     * in this class clears it.
     */
    private boolean forced;
    /**
     * Holds what cleanState.matchesSettings reported for this monitor in update; it gates both
     * clean-state activation and the rescan path.
     */
    private boolean inCleanState;

    static {
        filterTypes = null;
        policy = ActivationState.empty();
    }

    protected BaseMonitor(Set<EventType> eventTypes) {
        this(eventTypes, null);
    }

    protected BaseMonitor(Set<EventType> eventTypes, String[] permissions) {
        super(permissions);
        this.created = false;
        this.destroyed = false;
        this.recreatable = true;
        this.active = false;
        this.forced = false;
        this.lock = new ReentrantLock();
        this.stateLock = new ReentrantReadWriteLock();
        this.inCleanState = false;
        // A null set fails here with NullPointerException; the set is kept by reference, and
        // getEventTypes returns that same set.
        Objects.requireNonNull(eventTypes);
        this.eventTypes = eventTypes;
        this.id = idGenerator.createTag(this);
    }

    /**
     * True when bx scanning is enabled and any of this monitor's types is among the bx events.
     * Example: types {A} with bx events {A, B} gives true; a null bx set or disabled scanning
     * gives false. In update a true result activates the monitor without consulting shouldRun.
     */
    private boolean matchesTypes(ControlStageConfig config) {
        if (!config.isBxScanEnabled()) {
            return false;
        }
        Set<EventType> bxEvents = config.getBxEvents();
        if (bxEvents == null) {
            return false;
        }
        for (EventType eventType : eventTypes) {
            if (bxEvents.contains(eventType)) {
                return true;
            }
        }
        return false;
    }

    // Runs unless every event type is blacklisted; otherwise needs an enabled type or clean-state activation
    private boolean shouldRun(ControlStageConfig controlStageConfig, CleanState cleanState) {
        // With unrestricted activation this yields false, and handleEvent likewise drops every
        // event in that mode.
        if (controlStageConfig.isActivationUnrestricted()) {
            return false;
        }
        // isBlacklisted starts true only if a blacklist exists, and the first type not on it
        // clears it; the first type the policy matches sets checksEnabled, and the loop ends once
        // both have been seen. Example: types {A, B}, blacklist {A}, policy matching only A: A
        // sets checksEnabled, then B clears isBlacklisted and breaks, so the result is true.
        boolean isBlacklisted = filterTypes != null;
        boolean checksEnabled = false;
        for (var eventType : eventTypes) {
            if (filterTypes != null && !filterTypes.contains(eventType)) {
                isBlacklisted = false;
                if (checksEnabled) {
                    break;
                }
            }
            if (policy.matches(eventType)) {
                checksEnabled = true;
                if (!isBlacklisted) {
                    break;
                }
            }
        }
        if (isBlacklisted) {
            return false;
        }

        // Clean-state activation needs both a settings match for this monitor and the device
        // currently being clean; it then wins even when no type matches the policy.
        if (inCleanState && cleanState.isInCleanState()) {
            return true;
        }

        return checksEnabled;
    }

    /**
     * All parts must hold: a non-null clean state that is active, settings matching this monitor,
     * an event that CleanState.isAppClean accepts, and an event not in init state.
     */
    private boolean shouldDelay(Event2 event2, CleanState cleanState) {
        return cleanState != null && cleanState.isInCleanState() && this.inCleanState && CleanState.isAppClean(event2) && !event2.isInitState();
    }

    /**
     * Events without a package are never excluded; events whose package DeviceMonitor reports as
     * its own are dropped.
     */
    private boolean isExcluded(String packageName) {
        if (packageName == null) {
            return false;
        }

        return DeviceMonitor.getInstance().isOwnPackage(packageName);
    }

    /**
     * The checks run under the read lock so update cannot swap policy or blacklist midway; an
     * empty policy, a type the policy rejects or a blacklisted type stops the event.
     */
    private void dispatch(Event2 event) {
        stateLock.readLock().lock();
        try {
            if (policy.isEmpty()) {
                return;
            }
            if (!policy.matches(event.getType())) {
                return;
            }
            // Blacklisted event types are not dispatched
            if (filterTypes != null && filterTypes.contains(event.getType())) {
                return;
            }
        } finally {
            stateLock.readLock().unlock();
        }
        // The listener runs after the read lock is released, so a slow listener does not hold off
        // update's write lock; a missing listener is reported rather than thrown.
        if (this.listener == null) {
            log.report(new IllegalStateException("No listener"));
        } else {
            this.listener.onEvent(event, this);
        }
    }

    /**
     * Config and package checks come first, then the running check; only events that pass all of
     * them reach dispatch.
     */
    private void handleEvent(AppContext context, Event2 event) {
        ControlStageConfig config = ControlStageConfig.getInstance(context);
        if (config.isActivationUnrestricted())
            return;
        if (this.isExcluded(event.getPackageName()))
            return;
        var state = CleanState.getInstance(context);
        if (!this.isRunning())
            return;
        boolean shouldDelay = this.shouldDelay(event, state);
        // Time spent clean is attached before dispatch so the listener receives it on the same
        // event.
        if (shouldDelay) {
            long elapsedCleanTime = state.getElapsedCleanTime();
            event.put(EventKey.LONG_TIME_IN_CLEAN_STATE, elapsedCleanTime);
        }

        this.dispatch(event);
        // The rescan is scheduled only after dispatch; if reading the package name throws, null is
        // passed to scheduleRescan.
        if (shouldDelay) {
            String packageName = null;
            try {
                packageName = event.getPackageName();
            } catch (Exception e) {
            }
            state.scheduleRescan(packageName);
        }
    }

    /**
     * Runs regardless of running state, policy or blacklist: only bx scanning being enabled and
     * the event being a bx event matter. JSON or missing-field failures while building the
     * InstalledApp are reported, and the event is skipped.
     */
    private void dispatchResult(AppContext context, Event2 event2) {
        InstalledApp create;
        ControlStageConfig controlStageConfig = ControlStageConfig.getInstance(context);
        if (!controlStageConfig.isBxScanEnabled()) {
            return;
        }
        if (!controlStageConfig.isBxEvent(event2)) {
            return;
        }
        try {
            create = InstalledApp.create(context, event2);
        } catch (JSONException | NoSuchFieldException e) {
            log.report(e);
            return;
        }
        if (this.listener == null) {
            log.report(new IllegalStateException("No listener"));
        } else {
            this.listener.onAppInfo(create, this);
        }
    }

    void setActive(boolean z) {
        this.active = z;
    }

    /**
     * The shared blacklist and policy are replaced first, even for a forced monitor; the minimum
     * activation applies while the device is clean and the maximum otherwise. Then active becomes
     * true if matchesTypes holds, else whatever shouldRun returns.
     */
    public void update(ControlStageConfig controlStageConfig, CleanState cleanState) {
        stateLock.writeLock().lock();
        try {
            filterTypes = controlStageConfig.getBlacklistedEvents();
            policy = cleanState.isInCleanState() ? controlStageConfig.getMinActivation() : controlStageConfig.getMaxActivation();
            this.inCleanState = cleanState.matchesSettings(this);
            if (this.forced) {
                return;
            }
            if (matchesTypes(controlStageConfig)) {
                setActive(true);
            } else {
                setActive(shouldRun(controlStageConfig, cleanState));
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    public void markNotRecreatable() {
        recreatable = false;
    }

    /**
     * Returns the subset of this monitor's types that the current policy allows, read under the
     * read lock.
     */
    Set<EventType> getPolicyTypes() {
        stateLock.readLock().lock();
        try {
            return policy.filter(eventTypes);
        } finally {
            stateLock.readLock().unlock();
        }
    }

    public Set<EventType> getEventTypes() {
        return eventTypes;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * destroyed overrides both flags, so a stopped monitor drops events even when forced.
     */
    public boolean isRunning() {
        return (this.active || this.forced) && !destroyed;
    }

    public boolean isForced() {
        return this.forced;
    }

    public boolean isCreated() {
        return this.created;
    }

    /**
     * Cases after update: inactive or missing permissions with created set calls stop, then
     * markDestroyed. Active and not created calls start2 and sets created only if it returns
     * normally, so a throwing start2 is retried on the next refresh. Active, created and
     * recreatable calls markNotRecreatable. Active, created and not recreatable does nothing.
     */
    public void refresh(AppContext context) {
        if (!this.lock.tryLock()) {
            return;
        }
        try {
            ControlStageConfig controlStageConfig = ControlStageConfig.getInstance(context);
            CleanState cleanState = CleanState.getInstance(context);
            update(controlStageConfig, cleanState);
            if (!this.active || isMissingPermissions(context)) {
                if (this.created) {
                    idGenerator.log(this.id, "Calling onDestroy for " + getClass().getSimpleName());
                    stop(context);
                    markDestroyed();
                }
            } else if (!this.created || this.recreatable) {
                if (this.created) {
                    markNotRecreatable();
                } else {
                    try {
                        // destroyed is cleared before start2 so isRunning is already true during
                        // startup, which work begun in start2 may check.
                        this.destroyed = false;
                        idGenerator.log(this.id, "Calling onCreate");
                        start2(context);
                        this.created = true;
                    } catch (Exception e) {
                        log.report(e);
                    }
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Not taken under either lock; besides marking the monitor active, forced makes update return
     * before recomputing active.
     */
    public void forceActive() {
        forced = true;
        setActive(true);
    }

    /**
     * Clearing created lets a later active refresh call start2 again; setting destroyed makes
     * isRunning false until then.
     */
    public void markDestroyed() {
        created = false;
        destroyed = true;
    }

    public void setListener(MonitorListener listener) {
        this.listener = listener;
    }

    /**
     * Each stage catches and reports its own exceptions, so a failure while building app info does
     * not stop the event from being filtered and dispatched.
     */
    protected void sendEvent(Event2 event) {
        AppContext context = AppContext.getInstance();
        try {
            dispatchResult(context, event);
        } catch (Exception e) {
            log.report(e);
        }
        try {
            handleEvent(context, event);
        } catch (Exception e) {
            log.report(e);
        }
    }

    /**
     * onEvent receives events that passed the filters in handleEvent and dispatch; onAppInfo
     * receives InstalledApp objects built from bx events.
     */
    public interface MonitorListener {
        void onEvent(Event2 event, Sensor monitor);

        void onAppInfo(InstalledApp installedApp, Sensor monitor);
    }
}
