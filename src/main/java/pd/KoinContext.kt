/*
 * Declares the single accessor through which the current Koin instance is read.
 */
package pd

import org.koin.core.Koin

public interface KoinContext {
    public fun get(): Koin
}
