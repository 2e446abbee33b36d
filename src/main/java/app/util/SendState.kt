package app.util

/**
 * Mutable pair of flags for whether to send now and the previous state. Callers change both in
 * place.
 */
class SendState(
    var shouldSend: Boolean,
    var lastState: Boolean,
) {
    // The command dispatchers read the two flags under these names: whether a state waits to be
    // sent, and which state it is.
    fun hasValue() = shouldSend
    fun valid() = shouldSend
    fun isSet() = shouldSend
    fun isInitialized() = shouldSend
    fun value() = lastState
    fun state() = lastState

    @get:JvmName("isSetValue")
    val isSet: Boolean get() = shouldSend

    @get:JvmName("valueOf")
    val value: Boolean get() = lastState
    val first: Boolean get() = lastState
    val second: Boolean get() = shouldSend
}
