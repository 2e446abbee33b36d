/*
 * Turns screen state changes into global screen-toggle events: start registers this singleton with
 * ScreenMonitor, each callback maps the state to an integer event, and stop unregisters it.
 */
package app.monitor;

import core.AppContext;
import app.screen.ScreenMonitor;
import app.screen.ScreenState;
import app.screen.ScreenStateListener;
import event.Event2;
import event.EventKey;
import event.EventType;

import java.util.Collections;
import java.util.HashSet;

public class ScreenStateSensor extends BaseMonitor implements ScreenStateListener {

    private static ScreenStateSensor instance;

    private ScreenStateSensor() {
        super(new HashSet<>(Collections.singletonList(EventType.LMB_GLOBAL_SCREEN_TOGGLE)));
    }

    /**
     * Lazily creates the single shared sensor; synchronized so two first callers cannot build two
     * instances.
     */
    public static synchronized ScreenStateSensor getInstance() {
        if (instance == null) {
            instance = new ScreenStateSensor();
        }

        return instance;
    }

    @Override
    public void onScreenStateChanged(ScreenState state) {
        Event2 event;

        // Only two states are reported: on-and-unlocked gives INTEGER_STATE 1 and off gives 0; any
        // other state, such as on but locked, returns without sending.
        if (state == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED) {
            event = new Event2(EventType.LMB_GLOBAL_SCREEN_TOGGLE).put2(EventKey.INTEGER_STATE, 1);
        } else if (state == ScreenState.SCREEN_STATE_OFF) {
            event = new Event2(EventType.LMB_GLOBAL_SCREEN_TOGGLE).put2(EventKey.INTEGER_STATE, 0);
        } else {
            return;
        }

        this.sendEvent(event);
    }

    @Override
    public void stop(AppContext context) {
        ScreenMonitor.getInstance(context).removeListener(this);
    }

    @Override
    public synchronized void start(AppContext context) {
        ScreenMonitor.getInstance(context).addListener(this);
    }
}
