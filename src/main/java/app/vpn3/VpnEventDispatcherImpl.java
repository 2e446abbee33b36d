/*
 * Keeps a set of event listeners per instance and one protocol listener shared by all instances.
 * Every notification calls each listener on the notifying thread while holding the instance's
 * monitor. waitForProtocolListener and setProtocolListener coordinate through the static lock, so
 * a thread can block until a protocol listener is set or three seconds pass.
 */
package app.vpn3;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class VpnEventDispatcherImpl implements VpnEventDispatcher {
    private static final Object lock = new Object();
    /**
     * Static, so setting it on any instance replaces it for all of them.
     */
    private static VpnProtocolListener protocolListener;
    private final Set<VpnEventListener> listeners;

    public VpnEventDispatcherImpl() {
        this.listeners = new HashSet<>();
    }

    public static void notifyProtocolChanged(VpnProtocolListener.VpnProtocol protocol) {
        // Read into a local once so the null check and the call use the same listener. If none is
        // set, the change is dropped.
        VpnProtocolListener listener = protocolListener;
        if (listener != null)
            listener.onProtocolChanged(protocol);
    }

    // Waits up to three seconds for a protocol listener to be registered
    public static void waitForProtocolListener() {
        synchronized (lock) {
            try {
                if(protocolListener == null){
                    // Returns on a notifyAll from setProtocolListener, after 3000 ms, or when
                    // interrupted. If a listener is already set, it returns at once.
                    lock.wait(3000L);
                }
            }catch (InterruptedException ignored) {}
        }
    }

    @Override
    public void addListener(VpnEventListener vpnEventListener) {
        synchronized (this) {
            // Because this is a HashSet, adding the same listener again has no effect.
            this.listeners.add(vpnEventListener);
            return;
        }
    }

    @Override
    public void setProtocolListener(VpnProtocolListener listener) {
        protocolListener = listener;
        synchronized (lock) {
            // Wakes every thread blocked in waitForProtocolListener. notifyAll must be called
            // while holding lock.
            lock.notifyAll();
            return;
        }
    }

    @Override
    public void notifyStatsChanged(int error, int errorType) {
        synchronized (this) {
            // Iterates a copy, so a listener that calls addListener from its callback does not
            // disturb the loop.
            Iterator<VpnEventListener> iterator = new HashSet<>(this.listeners).iterator();
            while (iterator.hasNext()) {
                ((VpnEventListener)iterator.next()).onStatsChanged(error, errorType);
            }
            return;
        }
    }

    @Override
    public void notifyStateChanged(VpnLog vpnLog) {
        synchronized (this) {
            // Iterates the live set under the same monitor that addListener takes, so other
            // threads cannot add during the loop.
            Iterator<VpnEventListener> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((VpnEventListener)iterator.next()).onStateChanged(vpnLog);
            }
            return;
        }
    }

    @Override
    public void notifyDataTransferred(DataTransferredInfo dataTransferredInfo) {
        synchronized (this) {
            Iterator<VpnEventListener> iterator = new HashSet<>(this.listeners).iterator();
            while (iterator.hasNext()) {
                ((VpnEventListener)iterator.next()).onDataTransferred(dataTransferredInfo);
            }
            return;
        }
    }
}
