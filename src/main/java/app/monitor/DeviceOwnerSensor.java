/*
 * Follows which active admin package is the device owner and reports LMB_PERM_DEVICE_OWNER
 * transitions. State 1 carries the previous owner when a new owner appears, and state 0 is sent
 * when the remembered owner no longer holds the role. owner and ownerSeen are restored from
 * preferences on the initial update, and each transition is persisted through savePref.
 */
package app.monitor;

import event.Event2;
import event.EventKey;
import event.EventType;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DeviceOwnerSensor extends SharedPrefsSensor {
	private static DeviceOwnerSensor instance;

	public synchronized static DeviceOwnerSensor getInstance() {
		if (instance == null) {
			instance = new DeviceOwnerSensor();
		}
		return instance;
	}

	private DeviceOwnerSensor() {
		super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEVICE_OWNER)),
				"LAMBADA_DEVICE_OWNER_KEY");
	}

	private String owner = "";
	/**
	 * True once a non-empty owner is known; only then can a removal be reported.
	 */
	private boolean ownerSeen = false;

	@Override
	protected void update(boolean initial) {
		if (initial) {
			owner = getPrefs().getString("LAMBADA_DEVICE_OWNER_KEY", "");
			if (!owner.equals("")) ownerSeen=true;
		}
		if(!isRunning()) return;

		DevicePolicyManager dp = getContext().getDevicePolicyManager();
		List<ComponentName> activeList = dp.getActiveAdmins();
		if (activeList != null) {
			// Set when the stored owner is still among the active admins.
			boolean found = false;
			for (ComponentName component : activeList) {
				if (!isRunning()) return;
				String packageName = component.getPackageName();
				if (owner.equals(packageName)) {
					found = true;
				}
				// The first listed admin that is device owner and differs from owner wins: its
				// event is sent, it is saved, and update returns.
				if (dp.isDeviceOwnerApp(packageName)
						&& !owner.equals(packageName)) {
					sendEvent(new Event2(EventType.LMB_PERM_DEVICE_OWNER, initial)
									.put2(EventKey.STRING_PACKAGE_NAME, packageName)
									.put2(EventKey.INTEGER_STATE, 1)
									.put2(EventKey.STRING_TRANSITION_FROM, owner)
									.put2(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, AccessibilityServiceMonitor.getInstance().isServiceEnabled(packageName)));
					owner = packageName;
					savePref(owner);
					ownerSeen=true;
					return;
				}

			}
			// The stored owner is still an admin and no new owner appeared, so the removal check
			// below is skipped.
			if (found) {
				return;
			}
		}
		// Catch if device owner is removed
		if(ownerSeen && !dp.isDeviceOwnerApp(owner) && !owner.equals("")) {
			sendEvent(new Event2(EventType.LMB_PERM_DEVICE_OWNER, initial)
					.put2(EventKey.STRING_PACKAGE_NAME, owner)
					.put2(EventKey.INTEGER_STATE, 0).put2(
							EventKey.STRING_TRANSITION_FROM, "")
							.put2(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, AccessibilityServiceMonitor.getInstance().isServiceEnabled(owner)));
			owner = "";
			savePref("");
			ownerSeen = false;
		}
	}
}
