/*
 * Stores the active login session in a proto DataStore and rebuilds it on read. save() writes
 * tokens, account fields and, when present, VPN credentials in one updateData call. get() and
 * getUserAccount() read the first stored snapshot and map it back to domain types, and clear()
 * resets the record. Each method returns a cold Flow, so nothing is read or written until it is
 * collected. A session counts as present only when its refresh token is non-blank, so after
 * clear() both readers complete without emitting.
 */
package app.deviceid

import android.content.Context
import androidx.datastore.core.DataStore
import app.config.SdkConfiguration
import app.mapper.UserAccountFactory
import app.repository.ActiveUserSessionRepository
import app.vpn.config.AuthState
import app.vpn.config.UserAccount
import app.vpn.config.UserCredentials
import com.velvivia.vpnsdk.data.ActiveUserSessionProto
import com.velvivia.vpnsdk.data.UserAccountProto
import com.velvivia.vpnsdk.data.VpnCredentialsProto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class DataStoreActiveUserSessionRepository constructor(
    private val activeUserSessionStore: DataStore<ActiveUserSessionProto>,
    private val context: Context,
    private val sdkConfiguration: SdkConfiguration
) : ActiveUserSessionRepository {

    override fun getUserAccount() : Flow<UserAccount> =
        flow {
            // Only the first snapshot is taken, so the flow emits at most once and does not follow
            // later writes.
            emit(activeUserSessionStore.data.first())
        }.filter { it.refreshToken.isNotBlank() }
            .map {
                // Only account type, email and subscription end reach the factory here; tokens are
                // ignored.
                UserAccountFactory.create(sdkConfiguration, it.userAccount.accountType, it.userAccount.email, it.userAccount.subscriptionEndEpoch)
            }

    override fun save(activeUserSession: AuthState.ActiveSession): Flow<Unit> {
        return flow {
            // updateData applies the builder to the current record, and toBuilder keeps any field
            // not set below.
            activeUserSessionStore.updateData {
                it.toBuilder().apply {
                    expires = activeUserSession.expires
                    refreshToken = activeUserSession.refreshToken
                    accessToken = activeUserSession.accessToken
                    tokenCreationDate = activeUserSession.tokenCreatedDate
                    userAccount = UserAccountProto.newBuilder().apply {
                        email = activeUserSession.userAccount.email
                        subscriptionEndEpoch = activeUserSession.userAccount.subscriptionExpiresEpoch
                        accountType = activeUserSession.userAccount.type
                    }.build()
                    tokeAuthMode = activeUserSession.tokeAuthMode

                    // When credentials are null this block is skipped, so credentials from an
                    // earlier save stay in the record; engagementId below behaves the same way.
                    activeUserSession.vpnCredentials?.let {
                        vpnCredentials = VpnCredentialsProto.newBuilder().apply {
                            // Credentials are kept encrypted in the store (as the credentials store keeps
                            // its own) and opened again when read back in get().
                            username = it.username.encryptWithContext(context)
                            pass = it.password.encryptWithContext(context)
                        }.build()
                    }
                    activeUserSession.engagementId?.let {
                        engagementId = it
                    }
                }.build()
            }

            // Emitted only after updateData has finished writing.
            emit(Unit)
        }
    }

    override fun clear(): Flow<Unit> {
        return flow {
            activeUserSessionStore.updateData {
                // Resets every field to its proto default, including the refresh token that the
                // readers check.
                it.toBuilder().clear().build()
            }

            emit(Unit)
        }
    }

    override fun get(): Flow<AuthState.ActiveSession> {
        return flow {
            // A creation date of 0, the proto default, becomes the current time, and a blank
            // engagementId becomes null.
            emit(activeUserSessionStore.data.first())
        }.filter { it.refreshToken.isNotBlank() }
            .map { data ->

                AuthState.ActiveSession(
                    accessToken = data.accessToken,
                    refreshToken = data.refreshToken,
                    tokenCreatedDate = if (data.tokenCreationDate == 0L) System.currentTimeMillis() else data.tokenCreationDate,
                    expires = data.expires,
                    userAccount = UserAccountFactory.create(sdkConfiguration, data.userAccount.accountType, data.userAccount.email, data.userAccount.subscriptionEndEpoch),
                    vpnCredentials = if (!data.vpnCredentials.isDefaultInstance()) {
                        // Unset credentials read back as the default instance and map to null, so
                        // decryption runs only on credentials that were saved.
                        UserCredentials(data.vpnCredentials.username.decryptWithContext(context), data.vpnCredentials.pass.decryptWithContext(context))
                    } else {
                        null
                    },
                    engagementId =  if (data.engagementId.isNullOrBlank()) null else data.engagementId,
                    tokeAuthMode = data.tokeAuthMode
                )
            }
    }
}
