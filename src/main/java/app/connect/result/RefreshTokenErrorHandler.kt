package app.connect.result

import app.account.RefreshTokenResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ignores errors raised by the refresh token flow without emitting anything.
 */
class RefreshTokenErrorHandler {
    /**
     * Swallows every throwable and emits nothing, so the collecting flow completes without a
     * result.
     */
    suspend operator fun invoke(
        collector: FlowCollector<RefreshTokenResult>,
        throwable: Throwable
    ) {
    }
}
