package app.state

/**
 * Counts the VPN provider's failed logins and connects in a row. Once some failed the provider
 * migration check runs on a connect; once [MAX_ATTEMPTS] failed, migration checks come more often
 * and are reported as disaster recovery. A success resets the count.
 */
object AttemptTracker {

    private const val MAX_ATTEMPTS = 3

    @Volatile
    private var attempts = 0

    @Synchronized
    fun incrementAttempts() {
        attempts++
    }

    /** At least one attempt failed since the last reset. */
    fun isActive(): Boolean = attempts > 0

    fun isExhausted(): Boolean = attempts >= MAX_ATTEMPTS

    @Synchronized
    fun reset() {
        attempts = 0
    }
}
