package com.vallazo.nativencrkeyption

import android.content.Context

/**
 * Public API for native key generation.
 *
 * The returned [ByteArray] contains sensitive cryptographic material.
 */
class KeyGenerator {

    /**
     * Generates a cryptographic key on-demand.
     *
     * If a key is already cached in memory, it is returned WITHOUT invoking native code.
     *
     * Behavior when [keepKeyInMemory] = true:
     * - The generated key is STORED IN MEMORY.
     * - Subsequent calls return the same in-memory key WITHOUT invoking native code.
     *
     * Behavior when [keepKeyInMemory] = false:
     * - The generated key is not cached.
     * - Each call without a cached key invokes native key generation and may fail.
     *
     * Thread-safety:
     * - The memory cache is NOT synchronized.
     * - Concurrent calls with [keepKeyInMemory] = true may trigger multiple native
     *   key generations and the last one wins.
     *
     * @param context Android Context used to obtain native key material.
     * @param keepKeyInMemory true = cache the generated key in memory;
     *                        false = do not cache the generated key.
     */
    @Throws(KeyGenerationException::class)
    fun getKey(context: Context, keepKeyInMemory: Boolean): ByteArray {
        // Native code runs only when no key is cached, and the cache is shared by every instance
        // through the companion object.
        var key = cachedKey
        if (key == null) {
            key = generate(context)

            // Error codes 1 to 15 map to exception types; any other code, including 0, counts as
            // success.
            when (getError()) {
                1, 2, 3, 4, 5, 6, 7 ->
                    throw ConfigurationException(getErrorString())
                8 ->
                    throw CertificateException(getErrorString())
                9, 10 ->
                    throw KeyStoreException2(getErrorString())
                11 ->
                    throw PermissionException(getErrorString())
                12 ->
                    throw NativeTimeoutException(getErrorString())
                13 ->
                    throw MemoryException(getErrorString())
                14 ->
                    throw KeyGenerationException(getErrorString())
                15 ->
                    throw UnknownErrorException(getErrorString())
                else ->
                    Unit
            }
            // The key is cached only after the error code is checked, so a failed generation's
            // result is never returned by later calls.
            cachedKey = if (keepKeyInMemory) key else null
        }
        // The non-null assertion fails if generate returned null and no error code was set.
        return key!!
    }

    /**
     * Base type of every exception thrown by getKey, so callers can catch this one type.
     */
    open class KeyGenerationException(message: String) : RuntimeException(message)

    class ConfigurationException(message: String) : KeyGenerationException(message)

    class CertificateException(message: String) : KeyGenerationException(message)

    class KeyStoreException2(message: String) : KeyGenerationException(message)

    class PermissionException(message: String) : KeyGenerationException(message)

    class NativeTimeoutException(message: String) : KeyGenerationException(message)

    class MemoryException(message: String) : KeyGenerationException(message)

    class UnknownErrorException(message: String) : KeyGenerationException(message)

    class ErrorStateException(message: String) :
        KeyGenerationException(message)

    // --- JNI ---
    private external fun getError(): Int

    private external fun getErrorString(): String
    /**
     * Executes native key generation logic.
     *
     * Called only when no in-memory cached key is available.
     * The returned byte array must be treated as sensitive material.
     */
    private external fun generate(context: Context): ByteArray

    private companion object {
        // In-memory key cache (not synchronized)
        private var cachedKey: ByteArray? = null

        /**
         * The native library loads the first time the companion object is used, before any JNI
         * call.
         */
        init {
            System.loadLibrary("native-keygen")
        }
    }
}
