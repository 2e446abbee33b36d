package app.connect.settings

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.bd.android.connect.ConnectSource
import com.google.protobuf.InvalidProtocolBufferException
import crypto.LengthPrefixedCipher
import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException

/**
 * DataStore serializer of the older connect source file (connect_source.pb), encrypted with the length-prefixed
 * layout; kept so its data can still be read and cleared.
 */
internal class ConnectSourceLegacySerializer(private val cipher: LengthPrefixedCipher) : Serializer<ConnectSource> {
    override val defaultValue: ConnectSource = ConnectSource.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): ConnectSource {
        try {
            return ConnectSource.parseFrom(cipher.decrypt(input))
        } catch (exception: InvalidProtocolBufferException) {
            throw CorruptionException("Cannot read proto.", exception)
        } catch (exception: GeneralSecurityException) {
            throw CorruptionException("Cannot decrypt proto.", exception)
        }
    }

    override suspend fun writeTo(t: ConnectSource, output: OutputStream) {
        cipher.encrypt(t.toByteArray(), output)
    }
}
