package app.deviceid

import android.content.Context
import com.velvivia.vpnsdk.data.VpnCredentialsProto
import crypto.aes.AesCrypto

fun String.encryptWithContext(context: Context): String =
    AesCrypto.encryptString(context, this)

fun String.decryptWithContext(context: Context): String =
    AesCrypto.decryptString(context, this)

/**
 * Identity check. An equal proto that was built separately returns false.
 */
fun VpnCredentialsProto.isDefaultInstance(): Boolean =
    this === VpnCredentialsProto.getDefaultInstance()
