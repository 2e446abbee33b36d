package config

/** Build-wide switches of the web-protection tunnel. */
object AppConstants {
    /** Extra per-flow logging; off in release builds. */
    const val DEBUG: Boolean = false
}
