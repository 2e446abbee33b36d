/*
 * Stores user credentials in a proto DataStore, encrypting them with AesCrypto on save and
 * decrypting them on read. Each method returns a cold Flow, so nothing is read or written until it
 * is collected, and every collection repeats the work.
 */
package app.deviceid

import android.app.Application
import app.vpn.config.UserCredentials
import com.velvivia.vpnsdk.data.UserCredentialsProto
import crypto.aes.AesCrypto
import app.repository.CredentialsRepository
import androidx.datastore.core.DataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class DataStoreUserCredentialsRepository(
  private val application: Application,
  private val userCredentialsStore: DataStore<UserCredentialsProto>
) : CredentialsRepository {

  override fun save(userCredentials: UserCredentials): Flow<Unit> = flow {
    userCredentialsStore.updateData { proto ->
      proto.toBuilder()
        .setUsername2(AesCrypto.encryptString(application, userCredentials.username))
        .setPassword2(AesCrypto.encryptString(application, userCredentials.password))
        .build()
    }
    // Emits only after updateData has finished, so a collector knows the write is done.
    emit(Unit)
  }

  override fun clear(): Flow<Unit> = flow {
    userCredentialsStore.updateData { proto ->
      proto.toBuilder().clear().build()
    }
    // Proto clear() resets every field to its default before this signal is sent.
    emit(Unit)
  }

  override fun get(): Flow<UserCredentials> =
    flow {
      emit(userCredentialsStore.data.first()) // only the current stored value is read
    }
      .filter {
        // If either stored field is blank, the flow completes without emitting, so callers get no
        // value rather than empty credentials.
        it.username.isNotBlank() && it.password.isNotBlank()
      }
      .map {
        val decryptedUsername =
          AesCrypto.decryptString(application, it.username)
        val decryptedPassword =
          AesCrypto.decryptString(application, it.password)
        UserCredentials(
          username = decryptedUsername,
          password = decryptedPassword
        )
      }
}
