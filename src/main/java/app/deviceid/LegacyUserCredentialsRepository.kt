/*
 * Reads a username and password that older versions stored in SharedPreferences, decrypts each
 * with CredentialCipher, and offers them as a cold Flow. clear removes the two credential keys.
 * save writes nothing; it only logs and emits Unit. get emits nothing if either value is absent or
 * fails to decrypt. Exceptions in get and clear are logged and caught, so their flows then
 * complete without emitting.
 */
package app.deviceid

import android.app.Application
import android.content.SharedPreferences
import logging.AppLogger
import app.vpn.config.UserCredentials
import app.repository.CredentialsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Reads credentials stored by older versions; saving is not supported.
 */
class LegacyUserCredentialsRepository(
    private val legacyPreferences: SharedPreferences,
    private val application: Application
) :
    CredentialsRepository {
    companion object {
        const val NAME_KEY = "vpn:auth:user_name"

        const val PASSWORD_KEY = "vpn:auth:user_password"
    }

    override fun save(userCredentials: UserCredentials): Flow<Unit> =
        flow {
            AppLogger.logger.debug("Attempting to save into legacy repository, skipping.")
            emit(Unit)
        }

    override fun clear() =
        flow {
            legacyPreferences
                .edit()
                .remove(NAME_KEY)
                .remove(PASSWORD_KEY)
                .apply()
            emit(Unit)
        }.catch {
            AppLogger.logger.error(it, "Error trying to clear legacy data.")
        }

    override fun get() =
        flow {
            // The name is read and decrypted before the password, so a missing or undecryptable
            // name stops the flow without touching the password.
            val encName =
                readPreference(NAME_KEY) ?: return@flow
            val decryptedName =
                CredentialCipher.decrypt(encName, application) ?: return@flow

            val encPass =
                readPreference(PASSWORD_KEY) ?: return@flow
            val decryptedPassword =
                CredentialCipher.decrypt(encPass, application) ?: return@flow

            // A stored "null" marks invalid legacy data, so everything is wiped
            if (decryptedName == "null" || decryptedPassword == "null") {
                // clear() wipes every key in this preferences file, not only NAME_KEY and
                // PASSWORD_KEY.
                legacyPreferences.edit().clear().apply()
                return@flow
            }

            emit(
                UserCredentials(
                    username = decryptedName,
                    password = decryptedPassword
                )
            )
        }.catch {
            AppLogger.logger.error(it, "Error trying to access legacy data.")
        }

    private fun readPreference(key: String) =
        legacyPreferences.getString(key, null)
}
