/*
 * Tells DataStore how to read and write VpnPermissionProto as protobuf bytes, and uses the proto's
 * default instance when nothing is stored.
 */
package vpn.permission

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.google.protobuf.InvalidProtocolBufferException
import com.velvivia.killswitch.data.VpnPermissionProto
import java.io.InputStream
import java.io.OutputStream

internal object VpnPermissionSerializer : Serializer<VpnPermissionProto> {
    override val defaultValue: VpnPermissionProto = VpnPermissionProto.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): VpnPermissionProto {
        try {
            return VpnPermissionProto.parseFrom(input)
        } catch (exception: InvalidProtocolBufferException) {
            // Wrapping parse failures in CorruptionException makes DataStore treat the stored data
            // as corrupted rather than as an ordinary read error.
            throw CorruptionException("Cannot read proto.", exception)
        }
    }

    override suspend fun writeTo(
        t: VpnPermissionProto,
        output: OutputStream
    ) = t.writeTo(output)
}
