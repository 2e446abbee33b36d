package serializer

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.google.protobuf.InvalidProtocolBufferException
import com.velvivia.vpnsdk.data.ActiveUserSessionProto
import java.io.InputStream
import java.io.OutputStream

/** Reads and writes the VPN SDK's stored [ActiveUserSessionProto]. */
object ActiveUserSessionSerializer : Serializer<ActiveUserSessionProto> {
    override val defaultValue: ActiveUserSessionProto = ActiveUserSessionProto.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): ActiveUserSessionProto {
        try {
            return ActiveUserSessionProto.parseFrom(input)
        } catch (exception: InvalidProtocolBufferException) {
            throw CorruptionException("Cannot read proto.", exception)
        }
    }

    override suspend fun writeTo(t: ActiveUserSessionProto, output: OutputStream) = t.writeTo(output)
}
