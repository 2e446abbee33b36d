package app.flow

import app.vpn.config.AuthState
import app.vpn.config.UserAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEmpty

/** A cold flow of the one value. */
fun <T> singleValueFlow(value: T): Flow<T> = flowOf(value)

/** The value as a cold flow of itself. */
fun <T> T.asFlow(): Flow<T> = flowOf(this)

/** A cold flow that runs the action on each collection, then emits Unit once. */
fun actionFlow(action: suspend () -> Unit): Flow<Unit> = flow {
    action()
    emit(Unit)
}

/** Each session becomes its account; no session at all becomes one null. */
fun Flow<AuthState.ActiveSession>.toUserAccounts(): Flow<UserAccount?> =
    map<AuthState.ActiveSession, UserAccount?> { it.userAccount }.onEmpty { emit(null) }
