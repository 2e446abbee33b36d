/*
 * Keeps a device id and a user token in a ConnectSource message stored by DataStore, encrypted
 * through a keystore-backed cipher in the serializer. Every accessor blocks the caller with
 * runBlocking until the first emitted value is read or the update is written. The older file is
 * only read and cleared, while all reads and writes of the two values go to the newer file.
 */
package app.connect.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import com.bd.android.connect.ConnectSource
import crypto.IvPrefixedCipher
import crypto.KeystoreCipherProvider
import crypto.LengthPrefixedCipher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

internal class ConnectSourceSettings(private val context: Context) {
    private val userTokenKey = "user.token"
    private val deviceIdKey = "user.device.id"
    private val dataStoreName = "bd.connect"
    private val connectFileName = "connect.pb"
    private val connectSourceFileName = "connect_source.pb"

    private val Context.dataStore: DataStore<ConnectSource> by dataStore(
        fileName = connectFileName,
        serializer = ConnectSourceSerializer(IvPrefixedCipher(KeystoreCipherProvider()))
    )

    /**
     * Older file, read through the legacy serializer with a length-prefixed cipher rather than an
     * IV-prefixed one.
     */
    private val Context.oldDataStore: DataStore<ConnectSource> by dataStore(
        fileName = connectSourceFileName,
        serializer = ConnectSourceLegacySerializer(LengthPrefixedCipher(KeystoreCipherProvider()))
    )

    // connect source kept in the old data store
    fun getOldConnectSource(): ConnectSource = runBlocking { context.oldDataStore.data.map { it }.first() }
    /**
     * Resets every field of the old message to its default and writes that back, so the file
     * itself remains.
     */
    fun clearOldConnectSource() { runBlocking { context.oldDataStore.updateData { it.toBuilder().clear().build() } } }

    // deviceId
    fun containsDeviceId(): Boolean = runBlocking { context.dataStore.data.map { it.deviceId != ConnectSource.getDefaultInstance().deviceId }.first() }
    fun getDeviceId(): String = runBlocking { context.dataStore.data.map { it.deviceId }.first() }
    /**
     * updateData applies the transform to the latest stored message and suspends until the result
     * is persisted.
     */
    fun setDeviceId(deviceId: String) { runBlocking { context.dataStore.updateData { it.toBuilder().setDeviceId2(deviceId).build() } } }
    fun clearDeviceId() { runBlocking { context.dataStore.updateData { it.toBuilder().clearDeviceId2().build() } } }

    // userToken
    fun containsUserToken(): Boolean = runBlocking { context.dataStore.data.map { it.userToken != ConnectSource.getDefaultInstance().userToken }.first() }
    fun getUserToken(): String = runBlocking { context.dataStore.data.map { it.userToken }.first() }
    fun setUserToken(userToken: String) { runBlocking { context.dataStore.updateData { it.toBuilder().setUserToken2(userToken).build() } } }
    /**
     * After clearing, the field holds its default again, so containsUserToken returns false.
     */
    fun clearUserToken() { runBlocking { context.dataStore.updateData { it.toBuilder().clearUserToken2().build() } } }
}
