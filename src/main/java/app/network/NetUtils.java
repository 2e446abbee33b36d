/*
 * Static string helpers that normalize and join URLs and build the User-Agent header value.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.storage.BdUtils;

/**
 * A class to hold some util functions
 * 
 */
class NetUtils {
	private static final String TAG = "h";

	static String ensureTrailingSlash(String url) {
		if (!url.endsWith("/")) {
			url = url + "/";
		}

		return url;
	}

	/**
	 * Produces "package/versionName (Android release; model/buildId)". If the package lookup
	 * fails, the fallback version string is used.
	 */
	static String getUserAgent(Context context) {
		if (context == null) {
			return null;
		}

		String packageName = context.getPackageName();
		String appVer;

		try {
			appVer = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			BdUtils.logError(TAG, ex.toString());
			appVer = "1.0_default_version";
		}
		String androidVersion = "Android " + android.os.Build.VERSION.RELEASE;

		return packageName + "/" + appVer + " (" + androidVersion + "; " + Build.MODEL + "/" + Build.ID + ")";
	}

	static String joinUrl(String url, String suffix) {
		if (suffix != null) {
			if (!suffix.isEmpty()) {
				url = url.endsWith("/") ? (url + (suffix.startsWith("/") ? suffix.substring(1) : suffix))
						: (url + (suffix.startsWith("/") ? suffix : ("/" + suffix)));
				url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
			}
		}

		return url;
	}
}
