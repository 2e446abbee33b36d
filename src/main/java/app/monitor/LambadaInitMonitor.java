/*
 * Sends an LMB_GLOBAL_LAMBADA_INIT event with the process name suffix and process id each time
 * reportInit is called, through the usual sendEvent filtering. start2 does nothing. Both stop and
 * clearInstance drop the singleton, so the next getInstance builds a new monitor.
 */
package app.monitor;

import java.util.Collections;
import java.util.HashSet;

import core.AppContext;
import app.lambada.ProcessUtil;
import event.Event2;
import event.EventKey;
import event.EventType;

public class LambadaInitMonitor extends BaseMonitor {
    private static LambadaInitMonitor instance = null;

    protected LambadaInitMonitor() {
        super(new HashSet(Collections.singletonList(EventType.LMB_GLOBAL_LAMBADA_INIT)));
    }

    public static void clearInstance() {
        instance = null;
    }

    private void reportProcessInfo() {
        Event2 event = new Event2(EventType.LMB_GLOBAL_LAMBADA_INIT, false);
        event.put(EventKey.STRING_PROCESS_NAME, ProcessUtil.getProcessSuffix(AppContext.getInstance()));
        event.put(EventKey.STRING_PROCESS_ID, ProcessUtil.getMyPidString());
        sendEvent(event);
    }

    public static synchronized LambadaInitMonitor getInstance() {
        LambadaInitMonitor lambadaInitMonitor;
        synchronized (LambadaInitMonitor.class) {
            if (instance == null) {
                instance = new LambadaInitMonitor();
            }
            lambadaInitMonitor = instance;
        }
        return lambadaInitMonitor;
    }

    public void reportInit() {
        reportProcessInfo();
    }

    @Override
    public void stop(AppContext context) {
        // Only the static reference is cleared; callers still holding the old object keep using
        // it.
        instance = null;
    }

    @Override
    public void start2(AppContext context) {
    }
}
