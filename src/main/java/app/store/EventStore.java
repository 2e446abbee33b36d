/*
 * Singleton entry store using the file Event.db at schema version 2; all storage, trimming and
 * reading come from JsonEntryStore.
 */
package app.store;

import core.AppContext;

public class EventStore extends JsonEntryStore {

    private static EventStore instance;

    public static synchronized EventStore getInstance(AppContext context) {
        if (instance == null) {
            instance = new EventStore(context);
        }
        return instance;
    }

    private EventStore(AppContext context) {
        super(context, "Event.db", 2);
    }
}
