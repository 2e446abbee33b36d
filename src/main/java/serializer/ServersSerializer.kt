package serializer

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.google.protobuf.InvalidProtocolBufferException
import com.velvivia.vpnsdk.data.ServersProto
import java.io.InputStream
import java.io.OutputStream

/** Reads and writes the VPN SDK's stored [ServersProto]. */
object ServersSerializer : Serializer<ServersProto> {
    override val defaultValue: ServersProto = ServersProto.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): ServersProto {
        try {
            return ServersProto.parseFrom(input)
        } catch (exception: InvalidProtocolBufferException) {
            throw CorruptionException("Cannot read proto.", exception)
        }
    }

    override suspend fun writeTo(t: ServersProto, output: OutputStream) = t.writeTo(output)
}
