/*
 * Maps a method-name string to its enum constant, giving null for a null or unmatched name.
 */
package mediastore

enum class MediaStoreMethod(val methodName: String) {
    SAVE_FILE_TO_DOWNLOADS_WITH_MEDIA_STORE("saveFileToDownloadsWithMediaStore");

    companion object {
        fun fromMethodName(methodName: String?): MediaStoreMethod? {
            return methodName?.let { name ->
                entries.find { it.methodName == name }
            }
        }
    }
}
