package app.connect.result

import app.account.RefreshTokenResult
import kotlinx.coroutines.flow.FlowCollector

// Error handler of the multihop OpenVPN token refresh flow: the failure is ignored and nothing is emitted.
val refreshTokenMultihopResultLambda: suspend FlowCollector<RefreshTokenResult>.(Throwable) -> Unit = { }
