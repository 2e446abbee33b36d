package pd

import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.error.KoinAppAlreadyStartedException

public object a_2 : b_2 {
    private var c: KoinApplication? = null
    private var b: Koin? = null

    /**
     * Only one application may be held at a time; a second start throws instead of replacing the
     * first.
     */
    private fun a(koinApplication: KoinApplication) {
        if (b != null) {
            throw KoinAppAlreadyStartedException("A Koin Application has already been started")
        } else {
            c = koinApplication
            b = koinApplication.koin
        }
    }

    /**
     * The application is registered before the declaration runs, so modules are set up on the held
     * instance, and eager instances are created only after all declarations apply.
     */
    public fun b(appDeclaration: KoinApplication.() -> Unit): KoinApplication {
        synchronized(this) {
            val koinApplication = KoinApplication.Companion.init()
            a(koinApplication)
            appDeclaration(koinApplication)
            koinApplication.createEagerInstances()
            return koinApplication
        }
    }

    /**
     * Closes the held Koin and clears it so b can start again; c itself is kept.
     */
    public fun c() {
        synchronized(this) {
            b?.close()
            b = null
        }
    }

    /**
     * Throws IllegalStateException when called before b or after c.
     */
    override fun get(): Koin {
        return checkNotNull(b) {
            "KoinApplication has not been started"
        }
    }
}
