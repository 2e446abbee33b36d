package cloud.dalvetec;

import core.AppContext;

import app.store.EventStore;

class CloudEventsHolder {

    private static CloudEventsHolder instance;

    /**
     * Synchronized lazy creation keeps one holder per process.
     */
    static synchronized CloudEventsHolder getInstance() {
        if (instance == null) {
            instance = new CloudEventsHolder();
        }
        return instance;
    }

    public void onConfigured(AppContext context, EventStore eventStore) {
    }

    private CloudEventsHolder() {
    }

}
