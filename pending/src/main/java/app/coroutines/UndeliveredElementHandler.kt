/*
 * Runs a callback for elements that were never delivered and reports its failures. The closure
 * factory defers the call, callUndeliveredHandler routes any failure to the context's exception
 * handling, and tryInvokeUndelivered wraps or accumulates failures.
 */
package app.coroutines

import app.coroutines.core.handleException
import kotlin.coroutines.CoroutineContext

internal fun <E> ((E) -> Unit).createUndeliveredHandler(
    element: E,
    context: CoroutineContext,
): (Throwable) -> Unit = { _: Throwable -> callUndeliveredHandler(element, context) }

internal fun <E> ((E) -> Unit).callUndeliveredHandler(
    element: E,
    context: CoroutineContext,
) {
    // Passing null means the result is non-null only when the callback itself threw.
    val exception = tryInvokeUndelivered(element, null)
    exception?.let { handleException(context, it) }
}

internal fun <E> ((E) -> Unit).tryInvokeUndelivered(
    element: E,
    undeliveredElementException: UndeliveredElementException? = null,
): UndeliveredElementException? =
    try {
        invoke(element)
        undeliveredElementException
    } catch (throwable: Throwable) {
        // A new wrapper is made when none exists yet or the existing one already has this
        // throwable as its cause; otherwise the failure is added as suppressed.
        if (undeliveredElementException == null || undeliveredElementException.cause === throwable) {
            UndeliveredElementException(
                "Exception in undelivered element handler for $element",
                throwable,
            )
        } else {
            undeliveredElementException
                .apply { addSuppressed(throwable) }
        }
    }
