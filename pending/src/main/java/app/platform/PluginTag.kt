package app.platform

import app.res.EvrovioPlugin

/**
 * Shared log tag for every Logger call in this package.
 */
val pluginTag = EvrovioPlugin::class.java.name
