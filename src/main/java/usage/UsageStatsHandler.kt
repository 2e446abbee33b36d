/*
 * Answers the "getUsageStats" Flutter method call with per-app usage times as JSON.
 * resolveMethodCall returns false for any name UsageMethod does not recognize. queryUsageStats
 * answers permission or argument problems with result.error. Otherwise it aggregates
 * UsageStatsManager data over the requested range and sends it through Moshi as a JSON string.
 */
package usage

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import app.applock.AppLockSettings
import com.tremend.oabd.oabd.MethodCallResolver
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import com.squareup.moshi.Types
import com.squareup.moshi.Moshi

class UsageStatsHandler(private val moshi: Moshi) : MethodCallResolver {
    companion object {
        private val TAG = javaClass.simpleName
    }

    override fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity,
        channel: MethodChannel?,
    ): Boolean {
        val method = UsageMethod.fromMethodName(call.method) ?: return false

        return when (method) {
            UsageMethod.GET_USAGE_STATS -> queryUsageStats(call, result, activity)
        }
    }

    private fun queryUsageStats(call: MethodCall, result: MethodChannel.Result, context: Context): Boolean {
        if (!AppLockSettings.hasUsageAccess(context)) {
            result.error(
                "usageAccessPermissionNotGranted",
                "Usage Access permission is required in order to get app usage stats",
                null
            )

            // Returning true after result.error marks the call as handled even though it failed.
            return true
        }

        // as? Long yields null for a value the channel decodes as Int or any other type, which
        // takes the missing-params path; a small number sent from Dart may arrive as Int.
        val startMillis = call.argument<Any>("startMillis") as? Long
        val endMillis = call.argument<Any>("endMillis") as? Long

        if (startMillis == null || endMillis == null) {
            result.error(
                "missingRequiredParams",
                "startMillis and endMillis are required in order to get app usage stats",
                null
            )

            return true
        }

        val usageStatsManager =
            context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

        // queryAndAggregateUsageStats returns a map keyed by package name, so each package yields
        // one entry.
        val appUsageStats = usageStatsManager
            .queryAndAggregateUsageStats(startMillis, endMillis)
            .map {
                AppUsageStats(
                    packageName = it.key,
                    totalTimeInForeground = it.value.totalTimeInForeground,
                    totalTimeVisible = when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> it.value.totalTimeVisible
                        else -> null
                    }
                )
            }

        // The parameterized List type lets Moshi build an adapter for the generic list; the result
        // is sent as a JSON string.
        result.success(
            moshi
                .adapter<List<AppUsageStats>>(
                    Types.newParameterizedType(
                        MutableList::class.java,
                        AppUsageStats::class.java
                    )
                )
                .toJson(appUsageStats)
        )

        return true
    }
}
