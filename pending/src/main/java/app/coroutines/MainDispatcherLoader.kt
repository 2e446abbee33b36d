/*
 * Loads the Main dispatcher and turns any loading failure into a thrown error, rethrowing the
 * original cause when there is one. isMissingDispatcher checks whether a dispatcher resolves to
 * the missing-dispatcher type.
 */
package app.coroutines

import app.coroutines.core.CoroutineDispatcher

// Rethrows the cause when there is one, otherwise fails with the missing Main dispatcher error.
private fun createMissingDispatcher(
    cause: Throwable? = null,
    errorHint: String? = null,
): MissingMainDispatcher {
    if (cause != null) {
        throw cause
    }
    // Never returns, so the declared return type is met through Nothing.
    throwMissingDispatcher()
}

public fun CoroutineDispatcher.isMissingDispatcher(): Boolean =
    resolveDelegate() is MissingMainDispatcher

internal fun throwMissingDispatcher(): Nothing =
    throw IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'")

internal fun Main.loadMainDispatcher(factories: List<Main>): CoroutineDispatcher =
    try {
        load(factories)
    } catch (e: Throwable) {
        // Every Throwable from loading lands here and is rethrown unchanged by
        // createMissingDispatcher.
        createMissingDispatcher(e, errorHint)
    }
