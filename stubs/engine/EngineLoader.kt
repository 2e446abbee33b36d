package engine

/**
 * Stand-in for the loader of the native Falx antivirus engine library (no registry serves the
 * engine): the stand-in engine is plain Java, so there is no library to load; prepare only records
 * that loading was asked for.
 */
class EngineLoader {
    companion object {
        @Volatile
        var prepared: Boolean = false
            private set

        fun prepare() {
            prepared = true
        }
    }
}
