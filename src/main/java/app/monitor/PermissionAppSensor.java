/*
 * Passes events from a Preferences listener on to this monitor's event stream. start gets the
 * Preferences for the context and a new listener, and on the first start loads the preferences on
 * a new thread. markNotRecreatable registers this monitor with that listener only after that
 * thread has run; a restart request from the listener reloads the preferences.
 */
package app.monitor;

import java.util.Arrays;
import java.util.HashSet;

import core.AppContext;
import app.platform.Logger;
import event.Event2;
import event.EventType;
import permission.Preferences;

public class PermissionAppSensor extends BaseMonitor{
    private static PermissionAppSensor instance = null;
    /**
     * True until the load thread clears it, so only the first start spawns that thread, and
     * markNotRecreatable returns early before then.
     */
    private volatile boolean started = true;
    private final Logger helper = Logger.getInstance();
    private final String logTag = helper.tagFor(this);
    Preferences sensor = null;
    SensorListener listener4 = null;

    public static synchronized PermissionAppSensor getInstance(){
        if(instance == null)
            instance = new PermissionAppSensor();
        return instance;
    }

    private PermissionAppSensor(){
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_PERM_APP
        )));
    }

    private void restart() {
        stop(null);
        // sensor is assigned in start, so restart needs start to have run first.
        sensor.load();
    }

    @Override
    public synchronized void markNotRecreatable() {
        if(started)
            return;
        Preferences.forContext(AppContext.current()).register(this, listener4);
    }


    @Override
    public void stop(AppContext context) {  }
    @Override
    public synchronized void start(AppContext context){
        sensor = Preferences.forContext(context);
        listener4 = new SensorListener();
        if(started){
            new Thread(){
                @Override
                public void run(){
                    PermissionAppSensor.this.started = false;
                    Preferences.forContext(AppContext.current()).load();
                }
            }.start();
        }
    }

    private class SensorListener implements Preferences.Listener {
        @Override
        public void onEvent(Event2 event) {
            // Send event.
            sendEvent(event);
        }

        @Override
        public void onRestart() {
            restart();
        }
    };
}
