/*
 * Holds one app's aggregated usage times; totalTimeVisible is null below Android Q.
 */
package usage

data class AppUsageStats(
    val packageName: String,
    val totalTimeInForeground: Long,
    val totalTimeVisible: Long?
)
