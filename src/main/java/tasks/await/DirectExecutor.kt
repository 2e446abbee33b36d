package tasks.await

import java.util.concurrent.Executor

/** Dispatches task callbacks inline instead of using any threads. */
internal val DirectExecutor = Executor { command: Runnable -> command.run() }
