package koin.definition

/**
 * Data class for bean callbacks.
 *
 * @param onClose Callback to invoke when bean is closed.
 */
data class Callbacks<T>(
    val onClose: ((T) -> Unit)? = null
)
