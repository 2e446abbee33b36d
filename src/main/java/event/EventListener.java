/*
 * Callbacks for receiving either an Event2 or an InstalledApp signal.
 */
package event;

import apps.InstalledApp;

public interface EventListener {
    void onEvent(Event2 event);
    void onSignal(InstalledApp installedApp);
}
