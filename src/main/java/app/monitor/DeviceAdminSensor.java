/*
 * Compares the active device-admin packages from DevicePolicyManager with a persisted set and
 * reports each difference as LMB_PERM_DEV_ADMIN, with state 0 for removed and 1 for added. A
 * removed package is reported only if AppInstallSensor still tracks it. Events carry install
 * timing from AppInfoStore when it is known, and the set is saved once at the end if anything
 * changed.
 */
package app.monitor;

import event.Event2;
import event.EventKey;
import event.EventType;
import app.store.AppInfoStore;
import app.store.AppInfoStore.AppInstallInfo;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeviceAdminSensor extends SharedPrefsSensor {
	private static DeviceAdminSensor instance;
	public synchronized static DeviceAdminSensor getInstance() {
		if (instance == null) {
			instance = new DeviceAdminSensor();
		}
		return instance;
	}

	private DeviceAdminSensor() {
		super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEV_ADMIN)),
				"LAMBADA_DEVICE_ADMIN_KEY");
	}

	/**
	 * Fetched lazily on the first update that has a context.
	 */
	private AppInfoStore adminHelper;
	private Set<String> knownAdmins = new HashSet<>();

	@Override
	protected void update(boolean initial) {
		// The set is replaced by a copy of the stored one on the initial update; later updates mutate it in
		// place.
		if (initial) knownAdmins = new HashSet<>(getPrefs().getStringSet("LAMBADA_DEVICE_ADMIN_KEY", new HashSet<>()));
		if(getContext() == null) return;
		if(!isRunning()) return;

		if (adminHelper == null) {
			adminHelper = AppInfoStore.getInstance(getContext());
		}

		DevicePolicyManager dpm = getContext().getDevicePolicyManager();
		List<ComponentName> adminList = dpm.getActiveAdmins();
		boolean changed=false;
		// Admins are reduced to package names, so several admin components from one package count
		// once.
		Set<String> admins = new HashSet<>();
		if (adminList != null) {
			for (ComponentName c : adminList) {
				admins.add(c.getPackageName());
			}
		}
		// The iterator's remove drops entries during the loop; a removal happens even when no
		// event is sent for it.
		Iterator<String> iterator = knownAdmins.iterator();
		while (iterator.hasNext()) {
			String knownAdmin = iterator.next();
			if (!admins.contains(knownAdmin)) {
				changed=true;
				iterator.remove();			
				// An untracked removed package is dropped silently but still marks the set as
				// changed.
				if (AppInstallSensor.getInstance().isPackageTracked(knownAdmin)) {
					Event2 e = new Event2(EventType.LMB_PERM_DEV_ADMIN, initial).put2(
							EventKey.STRING_PACKAGE_NAME, knownAdmin)
							.put2(EventKey.INTEGER_STATE, 0)
							.put2(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, AccessibilityServiceMonitor.getInstance().isServiceEnabled(knownAdmin));
					AppInstallInfo install = adminHelper.getInfo(knownAdmin);
					if (install != null) {
						e.put2(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME,
								install.timing.getRealTime());
						e.put2(EventKey.LONG_ORIGINAL_INSTALL_BOOT_COUNT,
								install.timing.getBootCount());
					}
					sendEvent(e);
				}
			}
		}
		for (String admin : admins) {
			// A stop mid-loop returns before savePref, so changes made in this pass stay in memory
			// only.
			if(!isRunning()) return;
			if(!knownAdmins.contains(admin)) {
				changed=true;
				Event2 e = new Event2(EventType.LMB_PERM_DEV_ADMIN, initial).put2(
						EventKey.STRING_PACKAGE_NAME, admin).put2(
								EventKey.INTEGER_STATE, 1)
								.put2(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, AccessibilityServiceMonitor.getInstance().isServiceEnabled(admin));
				AppInstallInfo install = adminHelper.getInfo(admin);
				if (install != null) {
					e.put2(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME,
							install.timing.getRealTime());
					e.put2(EventKey.LONG_ORIGINAL_INSTALL_BOOT_COUNT,
							install.timing.getBootCount());
				}
				sendEvent(e);
				knownAdmins.add(admin);
			}
		}
		// Example: known {a, b} and active {b, c} give a state 0 event for a (if tracked) and a
		// state 1 event for c, and {b, c} is saved.
		if(changed) savePref(knownAdmins);
	}

}
