package app.ipc.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Builds executors from a thread factory and a requested parallelism.
 */
public interface ExecutorFactory {

  ExecutorService newExecutor(ThreadFactory threadFactory, int parallelism);
}
