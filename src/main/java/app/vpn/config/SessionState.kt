package app.vpn.config

/**
 * Loading and failure are separate singletons from the empty state, so callers can distinguish
 * them.
 */
sealed class SessionState {
    /**
     * Session is unauthenticated.
     */
    object EmptyState: SessionState()

    /**
     * Session request is in progress.
     */
    object LoadingState: SessionState()

    /**
     * Session request failed.
     */
    object FailedState: SessionState()
}
