/*
 * Reports device language changes as LMB_GLOBAL_LANGUAGE_CHANGED events and keeps the last
 * language under "device_language" in its own preferences store. start loads the stored language,
 * sends a snapshot through checkLanguage, then subscribes a listener to the context's language
 * monitor. Listener calls go through onLanguageChanged, which reports and stores only differences,
 * and stop removes the listener.
 */
package app.monitor;

import core.AppContext;
import platform.LanguageChangeListener;
import reporting.ErrorReporter;
import app.platform.Logger;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;

import event.Event2;
import event.EventKey;
import event.EventType;

public class LanguageSensor extends BaseMonitor {
	private static LanguageSensor instance;

	public static synchronized LanguageSensor getInstance() {
		if (instance == null) {
			instance = new LanguageSensor();
		}
		return instance;
	}

	private SharedPreferences preferences;
	/**
	 * Null until a language has been loaded or saved; it is sent as the old value in events.
	 */
	protected String language;
	private LanguageListener listener2;
	private final ErrorReporter crashLogger = ErrorReporter.getInstance();
	private final Logger tagFactory = Logger.getInstance();
	private final String logTag = tagFactory.getTag(this);

	private LanguageSensor() {
		super(new HashSet<>(Arrays.asList(EventType.LMB_GLOBAL_LANGUAGE_CHANGED)));
	}

	private class LanguageListener implements LanguageChangeListener {

		@Override
		public void onChanged(String language) {
			onLanguageChanged(language);
		}
	}

	private void onLanguageChanged(String newLanguage) {
		// newLanguage must be non-null. A null stored language compares unequal, so the first
		// change is reported with a null old value.
		if (!newLanguage.equals(language)) {
			sendEvent(new Event2(EventType.LMB_GLOBAL_LANGUAGE_CHANGED,
					true)
					.put2(EventKey.STRING_OLD_VALUE, language)
					.put2(EventKey.STRING_NEW_VALUE, newLanguage));
			saveLanguage(newLanguage);
		}
	}

	/**
	 * Reports the language provided by AppContext.getLanguage and stores it if it differs from the current one
	 */
	private void checkLanguage(AppContext context) {
		String newLanguage = context.getLanguage();
		// Unlike onLanguageChanged, this sends even when the language is unchanged, so each start
		// yields one event.
		sendEvent(new Event2(EventType.LMB_GLOBAL_LANGUAGE_CHANGED, true)
						.put2(EventKey.STRING_OLD_VALUE, language)
						.put2(EventKey.STRING_NEW_VALUE, newLanguage));
		if(language == null || !language.equals(newLanguage)) {
			saveLanguage(newLanguage);
		}
	}

	/**
	 * Returns null before start assigns preferences, or when nothing has been stored.
	 */
	private String loadLanguage() {
		if (preferences != null) {
			return preferences.getString("device_language", null);
		}
		return null;
	}

	/**
	 * Updates the field first, then persists asynchronously with apply; preferences must already
	 * be set by start.
	 */
	private void saveLanguage(String language) {
		this.language = language;
		preferences.edit().putString("device_language", this.language).apply();
	}

	@Override
	public void markNotRecreatable() {
		super.markNotRecreatable();
	}

	@Override
	public void stop(AppContext context) {
		try {
			context.getLanguageMonitor().removeListener(listener2);
		} catch (Exception unregisterException) {
			crashLogger.report(unregisterException);
		}
		// Cleared even if removal failed.
		listener2 = null;
	}

	@Override
	public void start(AppContext context) {
		preferences = context.getPreferences("LAMBADA_DEVICE_LANGUAGE_SHARED_PREFERENCES");
		language = loadLanguage();

		listener2 = new LanguageListener();
		// If checkLanguage throws, addListener is skipped and the error is reported, leaving the
		// sensor without a listener.
		try {
			checkLanguage(context);
			context.getLanguageMonitor().addListener(listener2);
		} catch (Exception registerException) {
			crashLogger.report(registerException);
		}
	}

}
