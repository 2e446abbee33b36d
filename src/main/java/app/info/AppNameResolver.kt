/*
 * Turns a uid into a package name and a display label. getAppData strips the multi-user part of
 * the uid and asks PackageManager which packages own it. When a package exists, its label comes
 * from scanning the package list loaded once at construction, then from a direct lookup. When none
 * owns the uid, it falls back to UidMapping and leaves the package name empty.
 */
package app.info

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import logging.AppLogger
import app.filter.NetworkUtils
import app.filter.UidMapping

class AppNameResolver private constructor(private val context: Context) {

    private val installedPackages: List<PackageInfo> = loadInstalledPackages()

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: AppNameResolver? = null

        // Double-checked creation: only the context given on the first call is kept, and later
        // calls return that instance whatever context they pass.
        fun getInstance(context: Context): AppNameResolver {
            return instance ?: synchronized(this) {
                instance ?: AppNameResolver(context).also { instance = it }
            }
        }
    }

    fun getAppData(uid: Int, context: Context): AppData {
        // Strip the user part of a multi-user uid
        val androidUid = uid % 100000
        // For example, uid 1010123 becomes 10123; a uid of -1 stays -1 because Kotlin's % keeps
        // the dividend's sign, giving an empty package with the placeholder name.
        if (androidUid == -1) return AppData("", "unamed")

        val packagesForUid = queryPackagesForUid(context, androidUid)
        // Only the first package is used when several share the uid.
        val packageName = packagesForUid?.firstOrNull()

        return if (packageName != null) {
            AppData(packageName, resolveAppLabel(androidUid, packageName))
        } else {
            val info = UidMapping.find(androidUid)
            AppLogger.info("App name for the uid: $androidUid, AndroidUid: ${info.uid}, fileName: ${info.name}")

            // A uid of -1 in the mapping result is treated as no match, so the placeholder name is
            // used.
            AppData("", if (info.uid != -1) info.name else "unamed")
        }
    }

    private fun loadInstalledPackages(): List<PackageInfo> {
        // Android 13 takes flags as a PackageInfoFlags object; earlier versions use the int
        // overload.
        return (if (NetworkUtils.isAndroid13OrLater()) {
            context.packageManager?.getInstalledPackages(
                PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        } else {
            context.packageManager?.getInstalledPackages(PackageManager.GET_META_DATA)
        }) as List<PackageInfo>
    }

    /**
     * Linear scan over the cached list with one PackageManager call per package; returns the first
     * package whose ApplicationInfo uid equals the given uid, or null.
     */
    private fun findAppByUid(uid: Int): Pair<String, String>? {
        for (packageInfo in installedPackages) {
            val packageName = packageInfo.packageName
            val appInfo = loadApplicationInfo(packageName)
            if (appInfo != null && appInfo.uid == uid) {
                return Pair(packageInfo.packageName, packageInfo.applicationInfo.loadLabel(context.packageManager).toString())
            }
        }
        return null
    }

    private fun loadApplicationInfo(packageName: String): ApplicationInfo? {
        return try {
            if (NetworkUtils.isAndroid13OrLater()) {
                context.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            AppLogger.warn("ApplicationInfo is not available for package name: $packageName")
            null
        }
    }

    private fun queryPackagesForUid(context: Context, uid: Int): Array<String>? {
        return try {
            // PackageManager returns null when no package owns the uid, which sends getAppData to
            // its fallback.
            context.packageManager.getPackagesForUid(uid)
        } catch (e: PackageManager.NameNotFoundException) {
            AppLogger.error("getPackageInfoForUid Package Not Found - " + e.message)
            null
        }
    }

    // deal with untracked third party apps
    private fun resolveAppLabel(uid: Int, packageName: String): String {
        val pair = findAppByUid(uid)
        var appName = pair?.second

        if (appName.isNullOrEmpty()) {
            // If the package cannot be looked up either, an empty label is returned.
            val appInfo = loadApplicationInfo(packageName) ?: return ""

            AppLogger.info("app, $appName, in PackageManager's list not tracked by FirewallManager")
            // Fall back to the label from ApplicationInfo if no installed package matched the uid
            appName = context.packageManager.getApplicationLabel(appInfo).toString()
        }
        return appName!!
    }

}
