package serializer

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.google.protobuf.InvalidProtocolBufferException
import com.velvivia.vpnsdk.data.UserCredentialsProto
import java.io.InputStream
import java.io.OutputStream

/** Reads and writes the VPN SDK's stored [UserCredentialsProto]. */
object UserCredentialsSerializer : Serializer<UserCredentialsProto> {
    override val defaultValue: UserCredentialsProto = UserCredentialsProto.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): UserCredentialsProto {
        try {
            return UserCredentialsProto.parseFrom(input)
        } catch (exception: InvalidProtocolBufferException) {
            throw CorruptionException("Cannot read proto.", exception)
        }
    }

    override suspend fun writeTo(t: UserCredentialsProto, output: OutputStream) = t.writeTo(output)
}
