package app.util

/**
 * Mutable pair of flags for whether to send now and the previous state. Callers change both in
 * place.
 */
class SendState(
    var shouldSend: Boolean,
    var lastState: Boolean,
)
