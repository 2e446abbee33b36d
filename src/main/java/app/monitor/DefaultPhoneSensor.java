/*
 * Reports LMB_PERM_DEFAULT_PHONE when the default dialer package from the telecom manager differs
 * from lastDialer. lastDialer is seeded from preferences on the initial update, and each new
 * package is persisted through savePref with its accessibility status attached to the event.
 */
package app.monitor;

import app.platform.Logger;
import reporting.ErrorReporter;

import java.util.Arrays;
import java.util.HashSet;

import event.Event2;
import event.EventKey;
import event.EventType;

public class DefaultPhoneSensor extends SharedPrefsSensor {
	private static DefaultPhoneSensor instance;
	private static final String tag =
			Logger.getInstance().getClassTag(DefaultPhoneSensor.class);
	private String lastDialer = "";

	public static synchronized DefaultPhoneSensor getInstance() {
		if(instance==null) {
			instance = new DefaultPhoneSensor();
		}
		return instance;
	}

	private DefaultPhoneSensor() {
		super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEFAULT_PHONE)),
				"LAMBADA_DEFAULT_PHONE_KEY");
	}

	@Override protected void update(boolean initial) {
		if (initial) lastDialer = getPrefs().getString("LAMBADA_DEFAULT_PHONE_KEY",  "");
		// Any exception from the lookup, event or save is reported and swallowed, so update does
		// not throw.
		try {
			String dialerPackage = getContext().getTelecomManager().getDefaultDialerPackage();
			// A null dialer leaves lastDialer unchanged and sends nothing.
			if (dialerPackage == null) {
				return;
			}
			// The running check comes after the lookup, so a stop in between drops the result.
			if(!isRunning()) return;

			if (!lastDialer.equals(dialerPackage)) {
				sendEvent(new Event2(EventType.LMB_PERM_DEFAULT_PHONE, initial)
										.put2(EventKey.STRING_PACKAGE_NAME, dialerPackage)
										.put2(EventKey.STRING_OLD_VALUE, lastDialer)
										.put2(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, AccessibilityServiceMonitor.getInstance().isServiceEnabled(dialerPackage)));
				lastDialer = dialerPackage;
				savePref(dialerPackage);
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}
	}
}
