package app.deviceid

import android.content.Context
import com.velvivia.vpnsdk.data.VpnCredentialsProto
import crypto.aes.AesCrypto

fun String.encryptWithContext(context: Context): String =
    AesCrypto.encryptString(context, this)

fun String.decryptWithContext(context: Context): String =
    AesCrypto.decryptString(context, this)

/** Opens the credentials the app's older versions kept in its preferences; null when they do not open. */
object CredentialCipher {
    fun decrypt(value: String, context: Context): String? =
        runCatching { AesCrypto.decryptString(context, value) }.getOrNull()
}

/**
 * Identity check. An equal proto that was built separately returns false.
 */
fun VpnCredentialsProto.isDefaultInstance(): Boolean =
    this === VpnCredentialsProto.getDefaultInstance()
