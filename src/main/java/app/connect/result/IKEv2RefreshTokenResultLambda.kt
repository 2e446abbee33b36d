package app.connect.result

import app.account.RefreshTokenResult
import kotlinx.coroutines.flow.FlowCollector

// Error handler of the IKEv2 token refresh flow: the failure is ignored and nothing is emitted.
val ikev2RefreshTokenResultLambda: suspend FlowCollector<RefreshTokenResult>.(Throwable) -> Unit = { }
