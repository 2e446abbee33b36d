package app.events.adapters

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Turns image bytes received from the Flutter side into a Bitmap.
 */
object BitmapCodec {

    /** Null when the bytes are empty or not a decodable image. */
    fun decodeBitmap(bytes: ByteArray): Bitmap? =
        if (bytes.isEmpty()) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
