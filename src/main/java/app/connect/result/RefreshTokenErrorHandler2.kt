package app.connect.result

import app.account.RefreshTokenResult
import kotlinx.coroutines.flow.FlowCollector

class RefreshTokenErrorHandler2 {

    /**
     * Being operator invoke, it is called like a function: handler(collector, error).
     */
    suspend operator fun invoke(collector: FlowCollector<RefreshTokenResult>, throwable: Throwable){
        // The error is swallowed; nothing is emitted.
    }
}
