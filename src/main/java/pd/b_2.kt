package pd

import org.koin.core.Koin

/**
 * Supplies the one Koin instance callers resolve dependencies from.
 */
public interface b_2 {
    public fun get(): Koin
}
