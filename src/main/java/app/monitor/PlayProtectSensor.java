/*
 * Singleton monitor declared for the Play Protect device-state event type; its start, stop and
 * markNotRecreatable have empty bodies, and it makes no send call itself.
 */
package app.monitor;

import java.util.Collections;
import java.util.HashSet;

import core.AppContext;
import app.platform.Logger;
import event.EventType;

public class PlayProtectSensor extends BaseMonitor {
    private static PlayProtectSensor instance = null;
    private static final String logTag = Logger.getInstance().tagForClass(PlayProtectSensor.class);
    private static final String EMPTY_STRING = "";

    private int playProtectState = -1;
    private boolean enabled = true;

    public static synchronized PlayProtectSensor getInstance(){
        if(instance == null)
            instance = new PlayProtectSensor();
        return instance;
    }

    private PlayProtectSensor(){
        // The base class is given a one-element set, the only event type this monitor declares.
        super(new HashSet<>(Collections.singletonList(
                EventType.LMB_DSTATE_PLAYPROTECT
        )));
    }

    @Override
    public synchronized void markNotRecreatable() { }
    @Override
    public synchronized void start(AppContext context){

    }

    @Override
    public void stop(AppContext context)   {

    }

    
}
