/*
 * Tracks the package that resolves as the default handler for a plain http view intent and reports
 * LMB_PERM_DEFAULT_BROWSER when it changes. update compares the resolved package with lastBrowser,
 * which is seeded from preferences on the initial update. It then sends the old and new values
 * with the accessibility status and persists the new value through savePref.
 */
package app.monitor;

import core.AppContext;
import event.Event2;
import event.EventKey;
import event.EventType;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultBrowserSensor extends SharedPrefsSensor {

	private static DefaultBrowserSensor instance;
	private String lastBrowser = "";

	/**
	 * Returns "" for a null context, no resolution, or a result without activity info, so "" means
	 * no default. MATCH_DEFAULT_ONLY limits the match to activities that accept the default
	 * category.
	 */
	private String resolveBrowserPackage(AppContext context) {
		if (context == null) return "";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
		ResolveInfo res = context.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if ((res != null) && (res.activityInfo != null)) {
			return res.activityInfo.packageName;
		} else {
			return "";
		}
	}

	public static synchronized DefaultBrowserSensor getInstance() {
		if (instance == null) {
			instance = new DefaultBrowserSensor();
		}
		return instance;
	}

	private DefaultBrowserSensor() {
		super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEFAULT_BROWSER)),
				"LAMBADA_DEFAULT_BROWSER_KEY");
	}

	@Override
	protected void update(boolean initial) {
		if (initial) lastBrowser = getPrefs().getString("LAMBADA_DEFAULT_BROWSER_KEY", "");
		String browser = resolveBrowserPackage(getContext());
		// Resolution happens before the running check; if the sensor stopped meanwhile, the result
		// is dropped without an event or a save.
		if(!isRunning()) return;

		if (!lastBrowser.equals(browser)) {
			sendEvent(new Event2(EventType.LMB_PERM_DEFAULT_BROWSER, initial)
					.put2(EventKey.STRING_PACKAGE_NAME, browser).put2(EventKey.STRING_OLD_VALUE,
							lastBrowser).put2(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, AccessibilityServiceMonitor.getInstance().isServiceEnabled(browser)));
			lastBrowser = browser;
			savePref(browser);
		}
	}

}
