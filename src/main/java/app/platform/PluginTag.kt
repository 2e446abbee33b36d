package app.platform

import evrovio.plugin.EvrovioPlugin

/**
 * Shared log tag for every Logger call in this package.
 */
val pluginTag = EvrovioPlugin::class.java.name

/** The same tag, for callers that name it `tag`. */
val tag: String
    get() = pluginTag

/** The shared plugin log tag under each of the names its callers use. */
object PluginTag {
    val TAG: String
        get() = pluginTag

    @get:JvmName("tagValue")
    val tag: String
        get() = pluginTag

    fun tag(): String = pluginTag

    fun getTag(): String = pluginTag

    fun get(): String = pluginTag

    /** For callers that reach the tag through `PluginTag.Companion`. */
    object Companion {
        fun getTag(): String = pluginTag
    }
}
