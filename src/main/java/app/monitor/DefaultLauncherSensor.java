/*
 * Tracks the home-screen launcher package and reports LMB_PERM_DEFAULT_LAUNCHER when it changes.
 * update compares the result with currentLauncher, which is seeded from preferences on the initial
 * update, and persists it through savePref. refresh separately stores the resolved launcher in
 * lastLauncher, which isLauncher checks, before delegating to the parent refresh.
 */
package app.monitor;

import core.AppContext;
import event.Event2;
import event.EventKey;
import event.EventType;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultLauncherSensor extends SharedPrefsSensor {

	private static DefaultLauncherSensor instance;
	private String lastLauncher = "";
	private String currentLauncher = "";
	/**
	 * Last package accepted from resolution; null until the first resolution with activity info.
	 */
	private String fallbackLauncher = null;

	/**
	 * Returns "" for a null context or no resolution, and null when the result has no activity
	 * info.
	 */
	private String resolveLauncherPackage(AppContext context) {
		if (context == null) return "";
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
		if (res == null) return "";

		if ((res.activityInfo != null)) {
			String packageName = res.activityInfo.packageName;
			// Intercept "android" and "" and fall back to the last known launcher
			if (fallbackLauncher != null &&
					(packageName.equals("android") || packageName.equals(""))) {
				packageName = fallbackLauncher;
			} else {
				fallbackLauncher = packageName;
			}
			return packageName;
		} else return null;
	}

	public static synchronized DefaultLauncherSensor getInstance() {
		if (instance == null) {
			instance = new DefaultLauncherSensor();
		}
		return instance;
	}

	private DefaultLauncherSensor() {
		super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEFAULT_LAUNCHER)),
				"LAMBADA_DEFAULT_LAUNCHER_KEY");
	}

	@Override
	protected void update(boolean initial) {
		if (initial) currentLauncher = getPrefs().getString("LAMBADA_DEFAULT_LAUNCHER_KEY", "");
		// Unlike the browser sensor, the running check comes before the launcher lookup.
		if(!isRunning()) return;

		String launcher = resolveLauncherPackage(getContext());
		if (!currentLauncher.equals(launcher)) {
			sendEvent(new Event2(EventType.LMB_PERM_DEFAULT_LAUNCHER, initial)
					.put2(EventKey.STRING_PACKAGE_NAME, launcher)
					.put2(EventKey.STRING_OLD_VALUE, currentLauncher));
			currentLauncher = launcher;
			savePref(launcher);
		}
	}

	/**
	 * Checks against lastLauncher, set only by refresh, not against the currentLauncher that
	 * update reports.
	 */
	public boolean isLauncher(String pkg) {
		if (pkg == null) return false;
		return pkg.equals(lastLauncher);
	}

	@Override
	public void refresh(AppContext context) {
		// The launcher is resolved before the parent refresh runs.
		lastLauncher = resolveLauncherPackage(context);
		super.refresh(context);
	}
}
