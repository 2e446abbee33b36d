/*
 * Suspends a coroutine until a Play services Task completes, then returns its result, rethrows its
 * exception, or cancels if the task was cancelled.
 */
package tasks.await

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.await(): T = awaitWithCancel(cancellationToken = null)

private suspend fun <T> Task<T>.awaitWithCancel(cancellationToken: CancellationTokenSource?): T {
  // Fast path: a finished task is read directly without suspending.
  if (isComplete) {
    val e = exception
    return if (e == null) {
      if (isCanceled) throw CancellationException("Task $this was cancelled normally.")
      else result
    } else {
      throw e
    }
  }
  return suspendCancellableCoroutine { cont ->
    addOnCompleteListener(
      DirectExecutor,
      {
        val e = it.exception
        if (e == null) {
          // The listener runs on DirectExecutor, so it runs inline on whichever thread completes
          // the task.
          if (it.isCanceled) cont.cancel() else cont.resume(it.result)
        } else cont.resumeWithException(e)
      },
    )
    // await passes null, so through await, cancelling the coroutine does not cancel the task.
    if (cancellationToken != null) {
      cont.invokeOnCancellation { cancellationToken.cancel() }
    }
  }
}
