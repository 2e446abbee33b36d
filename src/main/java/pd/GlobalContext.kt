/*
 * Holds one process-wide Koin, started and stopped under a lock on the object and read through
 * get. startKoin creates the application, registers it, runs the caller's declaration and then
 * creates the eager instances. stopKoin closes and clears the Koin so that a later startKoin can
 * succeed.
 */
package pd

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.error.KoinAppAlreadyStartedException

public object GlobalContext : KoinContext {
    private var koinApplication: KoinApplication? = null
    private var koin: Koin? = null

    private fun register(koinApplication: KoinApplication) {
        // Only the koin field decides whether an application counts as started.
        if (koin != null) {
            throw KoinAppAlreadyStartedException("A Koin Application has already been started")
        } else {
            this.koinApplication = koinApplication
            koin = koinApplication.koin
        }
    }

    public fun startKoin(appDeclaration: KoinApplication.() -> Unit): KoinApplication {
        synchronized(this) {
            val koinApplication = KoinApplication.Companion.init()
            // Registering before the declaration means a second start throws before any of its
            // declaration runs.
            register(koinApplication)
            appDeclaration(koinApplication)
            koinApplication.createEagerInstances()
            return koinApplication
        }
    }

    /**
     * Closes the held Koin and clears it so startKoin can start again; koinApplication itself is kept.
     */
    public fun stopKoin() {
        synchronized(this) {
            koin?.close()
            koin = null
        }
    }

    /**
     * Throws IllegalStateException when called before startKoin or after stopKoin.
     */
    override fun get(): Koin {
        return checkNotNull(koin) {
            "KoinApplication has not been started"
        }
    }
}
