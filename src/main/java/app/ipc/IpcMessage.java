package app.ipc;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A message passed between the app and its scan services in a Bundle, tagged with the id of the
 * request it belongs to. Ids come from one counter per process, so no two requests of a process
 * share an id.
 */
public abstract class IpcMessage {
    private static final AtomicInteger lastRequestId = new AtomicInteger(0);

    public int requestId;

    protected int nextRequestId() {
        return lastRequestId.incrementAndGet();
    }

    public abstract Bundle toBundle();
}
