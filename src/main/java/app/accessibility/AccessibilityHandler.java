package app.accessibility;

import android.accessibilityservice.AccessibilityService;

import accessibility.events.EventContext;
import core.AppContext;
import event.EventType;
import wrapper.AccessibilityEventWrapper;

/**
 * One detection rule over accessibility events: it reports the event type it targets, and the
 * event processor hands it each event of an accepted package while it is active.
 */
public abstract class AccessibilityHandler {
    private final AppContext context;
    private final EventType target;
    private final boolean forced;
    private volatile boolean active;

    protected AccessibilityHandler(AppContext context, EventType target) {
        this(context, target, false, false);
    }

    /**
     * @param active whether the rule runs before the policy sets it
     * @param forced whether it runs whatever the policy sets
     */
    protected AccessibilityHandler(AppContext context, EventType target, boolean active, boolean forced) {
        this.context = context;
        this.target = target;
        this.active = active;
        this.forced = forced;
    }

    public abstract ScanOutcome evaluate(EventContext eventContext,
                                         AccessibilityService service,
                                         AccessibilityEventWrapper event);

    /** Whether events of this package go to the rule; all do unless a rule narrows it. */
    public boolean accepts(String packageName) {
        return true;
    }

    public EventType getTarget() {
        return target;
    }

    public AppContext getContext() {
        return context;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active || forced;
    }
}
