/*
 * Pairs a package name with the display name resolved for it.
 */
package app.info

data class AppData(val packageName: String, val appName: String)
