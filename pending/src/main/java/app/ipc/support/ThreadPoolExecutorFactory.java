package app.ipc.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ThreadPoolExecutorFactory implements ExecutorFactory {

  /**
   * The parallelism argument is ignored; the result is always a single-thread pool.
   */
  @Override
  public final ExecutorService newExecutor(ThreadFactory threadFactory, int parallelism) {
    return newThreadPool(1, threadFactory, 1);
  }

  /**
   * maxThreads is not used; core and maximum size are both minThreads. Idle threads, core ones
   * included, end after 60 seconds, and the unbounded queue never rejects work.
   */
  public final ExecutorService newThreadPool(
      int minThreads, ThreadFactory threadFactory, int maxThreads) {
    var poolExecutor =
        new ThreadPoolExecutor(minThreads, minThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
    poolExecutor.allowCoreThreadTimeOut(true);
    return Executors.unconfigurableExecutorService(poolExecutor);
  }

  ThreadPoolExecutorFactory(DrawableIds ids) {
  }
}
