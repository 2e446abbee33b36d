package serializer

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.google.protobuf.InvalidProtocolBufferException
import com.velvivia.vpnsdk.data.ApiConfigurationProto
import java.io.InputStream
import java.io.OutputStream

/** Reads and writes the VPN SDK's stored [ApiConfigurationProto]. */
object ApiConfigurationSerializer : Serializer<ApiConfigurationProto> {
    override val defaultValue: ApiConfigurationProto = ApiConfigurationProto.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): ApiConfigurationProto {
        try {
            return ApiConfigurationProto.parseFrom(input)
        } catch (exception: InvalidProtocolBufferException) {
            throw CorruptionException("Cannot read proto.", exception)
        }
    }

    override suspend fun writeTo(t: ApiConfigurationProto, output: OutputStream) = t.writeTo(output)
}
