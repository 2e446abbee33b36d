package loader

import android.content.Context
import java.io.IOException

/**
 * Reads a raw resource as UTF-8 text.
 */
class RawStringLoader(private val context: Context, private val resourceId: Int) {

    @Throws(IOException::class)
    fun load(): String {
        try {
            return context.resources.openRawResource(resourceId).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: android.content.res.Resources.NotFoundException) {
            throw IOException("raw resource $resourceId not found", e)
        }
    }
}
