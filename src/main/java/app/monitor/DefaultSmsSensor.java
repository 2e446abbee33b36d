/*
 * Reports LMB_PERM_DEFAULT_SMS when Telephony.Sms.getDefaultSmsPackage differs from lastSms, which
 * is seeded from preferences on the initial update; the new package is then saved. refresh
 * separately caches the current default in currentSms, which getCurrentSms and isSms read.
 */
package app.monitor;

import core.AppContext;
import event.Event2;
import event.EventKey;
import event.EventType;

import android.provider.Telephony;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultSmsSensor extends SharedPrefsSensor {
	private static DefaultSmsSensor instance;
	private String lastSms = "";
	/**
	 * Assigned only by refresh; "" until the first refresh.
	 */
	private String currentSms = "";

	public static synchronized DefaultSmsSensor getInstance() {
		if(instance==null) {
			instance = new DefaultSmsSensor();
		}
		return instance;
	}

	private DefaultSmsSensor() {
		super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEFAULT_SMS)),
				"LAMBADA_DEFAULT_SMS_KEY");
	}
	
	@Override protected void update(boolean initial) {
		if (initial) lastSms = getPrefs().getString("LAMBADA_DEFAULT_SMS_KEY", "");
		String sms = Telephony.Sms.getDefaultSmsPackage(getContext());
		// A null package means no default is reported; lastSms is kept and nothing is sent.
		if (sms == null) return;
		if(!isRunning()) return;

		if (!lastSms.equals(sms)) {
			sendEvent(new Event2(EventType.LMB_PERM_DEFAULT_SMS, initial)
					.put2(EventKey.STRING_PACKAGE_NAME, sms)
					.put2(EventKey.STRING_OLD_VALUE, lastSms)
					.put2(EventKey.BOOLEAN_HAS_ACCESSIBILITY_ENABLED, AccessibilityServiceMonitor.getInstance().isServiceEnabled(sms)));
			lastSms = sms;
			savePref(sms);
		}
	}

	public String getCurrentSms() {
		return currentSms;
	}

	/**
	 * A null pkg never matches, and the answer reflects the last refresh, not the last update.
	 */
	public boolean isSms(String pkg) {
		if (pkg == null) return false;
		return pkg.equals(currentSms);
	}

	@Override
	public void refresh(AppContext context) {
		currentSms = Telephony.Sms.getDefaultSmsPackage(context);
		super.refresh(context);
	}
}
