/*
 * Tracks the default input method in Settings.Secure and reports LMB_PERM_DEFAULT_KEYBOARD when
 * its package changes. start runs the parent start, reads the setting once with boot true, then
 * registers a content observer on that setting's URI. Later changes arrive through onChange with
 * boot false. update is empty, so the work is done in onSettingChanged and readInputMethod. stop
 * unregisters the observer before the parent stop.
 */
package app.monitor;

import core.AppContext;
import event.Event2;
import event.EventKey;
import event.EventType;
import reporting.ErrorReporter;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;

public class DefaultInputSensor extends SharedPrefsSensor {

	private static DefaultInputSensor instance;
	private String lastInputMethod = "";
	/**
	 * Created in start and set to null in stop.
	 */
	private DefaultInputSensor.SettingsObserver observer;

	public static synchronized DefaultInputSensor getInstance() {
		if (instance == null) {
			instance = new DefaultInputSensor();
		}
		return instance;
	}

	private DefaultInputSensor() {
		super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEFAULT_KEYBOARD)),
				"LAMBADA_DEFAULT_INPUT_KEY");
	}

	@Override
	void update(boolean initial) {

	}

	private class SettingsObserver extends ContentObserver {

		private String settingKey;

		public SettingsObserver(Handler handler) {
			super(handler);
		}

		/**
		 * settingKey is a Settings.Secure name, turned into a URI only in register.
		 */
		public SettingsObserver(Handler handler, String settingKey) {
			this(handler);
			this.settingKey = settingKey;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// boot is false here, so lastInputMethod is not reloaded from preferences.
			onSettingChanged(uri, false);
		}

		public void register(ContentResolver cr) {
			// notifyForDescendants is false, so only this exact URI triggers onChange.
			cr.registerContentObserver(Settings.Secure.getUriFor(settingKey),
					false, this);
		}

		public void unregister(ContentResolver cr) {
			cr.unregisterContentObserver(this);
		}
	}

	/**
	 * The cursor is closed in finally on every path. Rows are read only when the cursor has at
	 * least one row and the URI is the default input method one.
	 */
	private void onSettingChanged(Uri uri, boolean boot) {
		if (getContext() == null) {
			return;
		}
		ContentResolver cResolver = getContext().getContentResolver();
		Cursor c = null;

		try {
			c = cResolver.query(uri, null, null, null, null);

			if ((c != null) && c.moveToFirst()) {
				if (uri.equals(Settings.Secure
						.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD))) {
					readInputMethod(c, boot);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void readInputMethod(Cursor c, boolean initial) {

		// The initial read seeds lastInputMethod from preferences, so a restart with the same
		// keyboard sends nothing.
		if (initial) lastInputMethod = getPrefs().getString("LAMBADA_DEFAULT_INPUT_KEY", "");

		c.moveToFirst();
		do {
			String s_raw = c.getString(2);
			// The setting holds a component such as "com.example.ime/.ImeService"; only the part
			// before the first slash is kept, here "com.example.ime".
			String inputPkgName = s_raw.split("/")[0];

			// Each row is compared in turn, and each differing row sends an event and becomes the
			// new last value.
			if (!lastInputMethod.equals(inputPkgName)) {
				sendEvent(new Event2(
						EventType.LMB_PERM_DEFAULT_KEYBOARD, initial)
								.put2(EventKey.STRING_PACKAGE_NAME,
										inputPkgName).put2(EventKey.STRING_OLD_VALUE,
												lastInputMethod));
				lastInputMethod = inputPkgName;
				savePref(inputPkgName);
			}

		} while (c.moveToNext());
	}

	@Override
	public synchronized void markNotRecreatable() {
		// Sets the inherited flag directly without calling the parent's markNotRecreatable.
		recreatable = false;
	}

	@Override
	public void stop(AppContext context) {
		try {
			// A failure is reported, and stop still clears the observer and runs the parent stop.
			observer.unregister(getResolver());
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}
		observer = null;
		super.stop(context);
	}

	@Override
	public void start(AppContext context) {
		super.start(context);
		// Runs after the parent start; onSettingChanged returns early if getContext is still null.
		onSettingChanged(Settings.Secure.getUriFor(Settings.Secure
						.DEFAULT_INPUT_METHOD), true);
		observer = new DefaultInputSensor.SettingsObserver(null, Settings.Secure
				.DEFAULT_INPUT_METHOD);
		observer.register(getResolver());
	}
}
