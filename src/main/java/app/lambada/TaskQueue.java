package app.lambada;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import core.AppContext;
import reporting.ErrorReporter;

/**
 * A bounded queue of items handled one by one on a worker thread of its own (named after the
 * queue). The worker starts with the first item; unless keepAlive is set it ends after idleMillis
 * without items and starts again with the next one. Items beyond maxItems waiting are dropped.
 * processItem gets the context given at construction, or the shared AppContext when none was.
 */
public abstract class TaskQueue<T> {
    private final AppContext context;
    private final String name;
    private final boolean keepAlive;
    private final long idleMillis;
    private final LinkedBlockingQueue<T> queue;
    private Thread worker;
    private volatile boolean stopped = false;

    protected TaskQueue(AppContext context, String name, boolean keepAlive, long idleMillis, int maxItems) {
        this.context = context;
        this.name = name;
        this.keepAlive = keepAlive;
        this.idleMillis = idleMillis;
        this.queue = new LinkedBlockingQueue<>(Math.max(1, maxItems));
    }

    public abstract void processItem(AppContext context, T item);

    /**
     * Adds the item; false when the queue is full or stopped.
     */
    public synchronized boolean enqueue(T item) {
        if (item == null) {
            return false;
        }
        stopped = false;
        boolean added = queue.offer(item);
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::run, name);
            worker.setDaemon(true);
            worker.start();
        }
        return added;
    }

    /**
     * Stops the worker; items still waiting are dropped.
     */
    public synchronized void stopWorker() {
        stopped = true;
        queue.clear();
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    public int size() {
        return queue.size();
    }

    private void run() {
        while (!stopped) {
            T item;
            try {
                item = keepAlive ? queue.take() : queue.poll(idleMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (item == null) {
                synchronized (this) {
                    if (queue.isEmpty()) {
                        worker = null;
                        return;
                    }
                }
                continue;
            }
            try {
                processItem(context != null ? context : AppContext.get(), item);
            } catch (RuntimeException e) {
                ErrorReporter.getInstance().report(e);
            }
        }
    }
}
