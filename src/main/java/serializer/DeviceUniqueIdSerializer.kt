package serializer

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.google.protobuf.InvalidProtocolBufferException
import com.velvivia.vpnsdk.data.DeviceUniqueIdProto
import java.io.InputStream
import java.io.OutputStream

/** Reads and writes the VPN SDK's stored [DeviceUniqueIdProto]. */
object DeviceUniqueIdSerializer : Serializer<DeviceUniqueIdProto> {
    override val defaultValue: DeviceUniqueIdProto = DeviceUniqueIdProto.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): DeviceUniqueIdProto {
        try {
            return DeviceUniqueIdProto.parseFrom(input)
        } catch (exception: InvalidProtocolBufferException) {
            throw CorruptionException("Cannot read proto.", exception)
        }
    }

    override suspend fun writeTo(t: DeviceUniqueIdProto, output: OutputStream) = t.writeTo(output)
}
