/*
 * Contract for sending account metadata and reporting the outcome as a flow of
 * PutAccountMetadataResult values.
 */
package app.interactor.user

import app.vpn.config.AccountMetadata
import kotlinx.coroutines.flow.Flow

interface AccountMetadataWriter {
    fun execute(accountMetadata: AccountMetadata): Flow<PutAccountMetadataResult>
}
