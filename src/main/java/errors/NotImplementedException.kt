package errors

/**
 * Thrown by an operation that this build does not provide.
 */
class NotImplementedException(message: String) : UnsupportedOperationException(message)
