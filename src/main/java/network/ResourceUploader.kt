package network

import android.graphics.Bitmap
import app.network.FileUploader
import app.network.HttpResponse
import com.lantavia.epaassdk.core.EvroVioProvider
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * Uploads an image resource (a profile picture) to a cloud service: the bitmap is written as a
 * JPEG file and sent through [FileUploader]; the answer carries the stored resource's "id".
 */
object ResourceUploader {

    fun upload(cloudService: String, image: Bitmap, connectSource: JSONObject?): HttpResponse {
        val dir = EvroVioProvider.context?.cacheDir ?: File(System.getProperty("java.io.tmpdir"))
        val file = File.createTempFile("resource", ".jpg", dir)
        try {
            FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            return FileUploader.upload(cloudService, file, connectSource) ?: HttpResponse(-1, null)
        } finally {
            file.delete()
        }
    }
}
