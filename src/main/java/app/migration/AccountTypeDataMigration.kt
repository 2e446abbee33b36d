package app.migration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import app.config.SdkConfiguration
import com.velvivia.vpnsdk.data.ActiveUserSessionProto
import com.velvivia.vpnsdk.data.AccountState as LegacyAccountType
import logging.AppLogger
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore

class AccountTypeDataMigration(
    private val legacyActiveUserSession: DataStore<ActiveUserSessionProto>,
    private val sdkConfiguration: SdkConfiguration,
) : DataMigration<ActiveUserSessionProto> {

    /**
     * Decides from the legacy store alone, ignoring currentData: the migration runs only when the
     * legacy session holds a non-blank access token, and an empty legacy flow counts as false.
     */
    override suspend fun shouldMigrate(currentData: ActiveUserSessionProto): Boolean {
        val shouldRunMigration = legacyActiveUserSession.data.map { it.accessToken.isNotBlank() }.firstOrNull() ?: false
        AppLogger.i("Should run account migration $shouldRunMigration")
        return shouldRunMigration
    }

    /**
     * The result comes entirely from the first legacy session, mapped by MigrateFlow, and
     * currentData is dropped; first() throws if the legacy flow completes without emitting.
     */
    override suspend fun migrate(currentData: ActiveUserSessionProto): ActiveUserSessionProto = MigrateFlow(
        upstream = legacyActiveUserSession.data,
        migration = this
    ).first()

    override suspend fun cleanUp() {
        legacyActiveUserSession.updateData {
            AppLogger.i("Cleaning legacy store")
            // Resetting every field to its default leaves a blank access token, so a later
            // shouldMigrate call returns false and the migration is not repeated.
            it.toBuilder().clear().build()
        }
    }

    // Re-emits each legacy session with its account type resolved through the SDK's mapper.
    class MigrateFlow(
        private val upstream: Flow<ActiveUserSessionProto>,
        private val migration: AccountTypeDataMigration,
    ) : Flow<ActiveUserSessionProto> {

        /**
         * Each collect subscribes to upstream anew, wrapping the caller's collector so that every
         * legacy value is mapped before it passes on.
         */
        override suspend fun collect(collector: FlowCollector<ActiveUserSessionProto>) {
            upstream.collect(
                MigrateCollector(
                    downstream = collector,
                    migration = migration
                )
            )
        }

        private class MigrateCollector(
            private val downstream: FlowCollector<ActiveUserSessionProto>,
            private val migration: AccountTypeDataMigration,
        ) : FlowCollector<ActiveUserSessionProto> {

            override suspend fun emit(value: ActiveUserSessionProto) {
                // The mapper is fetched from the SDK configuration on every emission rather than
                // cached.
                val mapAccount: (LegacyAccountType) -> Int =
                    migration.sdkConfiguration.vpnApi
                        .accountTypeMapper().mapAccount

                val currentAccount = value.userAccount.legacyAccountType
                val updatedAccount = mapAccount(currentAccount)

                AppLogger.apply {
                    i("Running account migration...")
                    i("Mapping account ${currentAccount.name} to $updatedAccount")
                }

                // The rebuilt session copies every field of value; only userAccount2 is set, built
                // from the old userAccount with legacyAccountType2 set to the mapped number.
                value.toBuilder().apply {
                    userAccount2 = value.userAccount.toBuilder().apply {
                        legacyAccountType2 = updatedAccount
                    }.build()
                }.build().let {
                    // Exactly one mapped session goes downstream per upstream value, and first()
                    // in migrate stops collection after it.
                    downstream.emit(it)
                }
            }
        }
    }
}
