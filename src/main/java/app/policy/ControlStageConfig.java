package app.policy;

import core.AppContext;


import reporting.ErrorReporter;

import app.platform.Logger;

import sms.SmsFilterManager;

import accessibility.AccessibilityMonitor;

import android.content.SharedPreferences;

import app.detection.rules.RuleRegistry;

import app.lambada.control.LambadaKeywords;

import com.lantavia.lambada.cs.CleanState;

import cloud.dralafen.CloudCache;

import event.Event2;

import event.EventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import cloud.dalvetec.BxCacheWiper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.action.ActionRunner;

/**
 * Remote configuration received at control stage, persisted in the "control_stage" preferences.
 */
public class ControlStageConfig {
	/**
	 * Created once by getInstance; the AppContext passed on later calls is ignored.
	 */
	private static ControlStageConfig instance = null;
	private final AppContext settings;

	private final ErrorReporter logger = ErrorReporter.getInstance();
	private final Logger keyProvider = Logger.getInstance();
	/**
	 * Taken from the logger during field initialization, so it is computed before the constructor
	 * body runs.
	 */
	private final String instanceKey = keyProvider.getKey(this);

	private boolean cleanStateEnabled;
	private long localEventsDbLimit;
	private Set<EventType> blacklistedEvents;
	private Set<EventType> cleanStateTriggers;
	private Set<EventType> whitelistedEvents;
	private Set<String> fgSkipEvents;
	private int fgKeepCount;
	private long eventSendingPeriod;
	private long controlStagePeriod;
	private long forcedCleanStateTime;
	private long longTermFgStatsTime;
	private long shortTermFgStatsTime;
	private boolean bxScanEnabled;
	private ActivationState minActivation;
	private ActivationState maxActivation;
	private long lastUpdate;
	private Set<EventType> bxEvents;

	/**
	 * These event types are fixed in code and cannot be changed by remote configuration.
	 */
	public final Set<EventType> protectedEvents = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			EventType.LMB_FS_SDCARD,
			EventType.LMB_NOTIF_FOREGROUND,
			EventType.LMB_GLOBAL_NOTIFICATION
	)));

	private static final Set<String> accessibilityEvents = new HashSet<>(Arrays.asList(
			EventType.LMB_ACC_WEBVIEW_LAUNCHED.name(),
			EventType.LMB_ACC_LOGIN.name(),
			EventType.LMB_ACC_OVERLAY.name()
	));

	/**
	 * Loads every value from the "control_stage" preferences, falling back to the built-in
	 * defaults when a key has never been stored.
	 */
	private ControlStageConfig(AppContext settings) {
		this.settings = settings;
		SharedPreferences prefs = settings.getPrefs("control_stage");
		cleanStateEnabled = prefs.getBoolean("CLEAN_STATE_ENABLED", true);
		// Default is 10 * 1024 = 10240.
		localEventsDbLimit = prefs.getLong("LOCAL_EVENTS_DB_LIMIT", 10L * 1024L);
		blacklistedEvents = EventType.fromNames(prefs.getStringSet("BLACKLISTED_EVENTS", new HashSet<>()));
		cleanStateTriggers = EventType.fromNames(prefs.getStringSet("CLEAN_STATE_TRIGGERS", LambadaKeywords.installEvents));
		whitelistedEvents = EventType.fromNames(prefs.getStringSet("WHITELISTED_EVENTS", LambadaKeywords.monitoredEvents));
		fgSkipEvents = prefs.getStringSet("FG_SKIP_EVENTS", new HashSet<>(Arrays.asList(LambadaKeywords.keyPressEvents)));
		fgKeepCount = prefs.getInt("FG_KEEP_CNT", 5);
		// Defaults: 15 minutes = 900000 ms for sending, 5 hours = 18000000 ms for control stage,
		// 30 minutes = 1800000 ms for forced clean state.
		eventSendingPeriod = prefs.getLong("EVENT_SENDING_PERIOD", 15 * 60 * 1000L);
		controlStagePeriod = prefs.getLong("CONTROL_STAGE_PERIOD", 5 * 60 * 60 * 1000L);
		forcedCleanStateTime = prefs.getLong("FORCED_CLEAN_STATE_TIME", 30 * 60 * 1000L);
		longTermFgStatsTime = prefs.getLong("LONG_TERM_FG_STATS_TIME", 0L);
		shortTermFgStatsTime = prefs.getLong("SHORT_TERM_FG_STATS_TIME", 0L);
		bxScanEnabled = prefs.getBoolean("BX_SCAN_ENABLED", false);
		String minActivationJson = prefs.getString("MIN_ACTIVATION_STATE", null);
		String maxActivationJson = prefs.getString("MAX_ACTIVATION_STATE", null);
		// A missing or unparsable stored string yields an empty state, so these fields are never
		// null.
		minActivation = ActivationState.parse(minActivationJson);
		maxActivation = ActivationState.parse(maxActivationJson);
		bxEvents = EventType.fromNames(prefs.getStringSet("BX_EVENTS", accessibilityEvents));
		// Not persisted, so the first isUpdateDue after a process start is true whenever the
		// period is positive.
		lastUpdate = 0L;
	}

	public static synchronized ControlStageConfig getInstance(AppContext settings) {
		if (ControlStageConfig.instance == null) {
			instance = new ControlStageConfig(settings);
		}
		return instance;
	}

	private HashSet<String> parseStringSet(JSONArray arr) throws JSONException {
		HashSet<String> jsonValue = new HashSet<>();
		for (int i = 0; i < arr.length(); i++) {
			jsonValue.add(arr.getString(i));
		}
		return jsonValue;
	}

	public Set<EventType> getBxEvents() {
		return bxEvents;
	}

	public Set<EventType> getBlacklistedEvents() {
		return blacklistedEvents;
	}

	public Set<EventType> getCleanStateTriggers() {
		return cleanStateTriggers;
	}

	public long getControlStagePeriod() {
		return controlStagePeriod;
	}

	public long getEventSendingPeriod() {
		return eventSendingPeriod;
	}

	public long getForcedCleanStateTime() {
		return forcedCleanStateTime;
	}

	public long getLocalEventsDbLimit() {
		return localEventsDbLimit;
	}

	public long getLongTermFgStatsTime() {
		return longTermFgStatsTime;
	}

	public ActivationState getMaxActivation() {
		return maxActivation;
	}

	public ActivationState getMinActivation() {
		return minActivation;
	}

	public long getShortTermFgStatsTime() {
		return shortTermFgStatsTime;
	}

	public boolean isBxScanEnabled() {
		return bxScanEnabled;
	}

	public boolean isBxEvent(Event2 event) {
		return isBxEventType(event.getType());
	}

	/**
	 * Guards against a null set even though the constructor always assigns one.
	 */
	public boolean isBxEventType(EventType type) {
		if (bxEvents == null) return false;
		return bxEvents.contains(type);
	}

	public boolean isBlacklisted(Event2 event) {
		if (blacklistedEvents.contains(event.getType())) {
			return true;
		}
		return false;
	}

	public boolean isCleanStateEnabled() {
		return cleanStateEnabled;
	}

	public boolean isProtected(Event2 event) {
		return protectedEvents.contains(event.getType());
	}

	/**
	 * Protected events are never dropped as duplicates.
	 */
	public boolean shouldDeduplicate(Event2 event) {
		return !isProtected(event);
	}

	public boolean isWhitelisted(Event2 event) {
		return whitelistedEvents.contains(event.getType());
	}

	public boolean isFgSkipped(EventType eventType) {
		return fgSkipEvents.contains(eventType.name());
	}

	/**
	 * True only when neither bound lists any level.
	 */
	public boolean isActivationUnrestricted() {
		return minActivation.isEmpty() && maxActivation.isEmpty();
	}

	public boolean isUpdateDue() {
		// With lastUpdate at 0 this compares against the full epoch time.
		return System.currentTimeMillis() - lastUpdate > controlStagePeriod;
	}

	/**
	 * Applies only the keys present in the response; absent keys leave both memory and preferences
	 * unchanged. Any exception stops processing and is reported, and the editor is then never
	 * applied, so earlier in-memory changes stay in place but are not persisted.
	 */
	public void applyRemoteConfig(JSONObject response) {
		try {
			SharedPreferences.Editor settingsEditor = this.settings.getPrefs("control_stage").edit();
			// rules are restarted when the bx scan setting is received
			boolean doRestart = false;

			JSONArray blEventsArr = response.optJSONArray("blEvents");
			if (blEventsArr != null) {
				HashSet<String> jsonValue = parseStringSet(blEventsArr);
				settingsEditor.putStringSet("BLACKLISTED_EVENTS", jsonValue);
				blacklistedEvents = EventType.fromNames(jsonValue);
			}

			JSONArray cwPackagesArr = response.optJSONArray("wlEvents");
			if (cwPackagesArr != null) {
				HashSet<String> jsonValue = parseStringSet(cwPackagesArr);
				settingsEditor.putStringSet("WHITELISTED_EVENTS", jsonValue);
				whitelistedEvents = EventType.fromNames(jsonValue);
			}

			JSONArray fgSkipEventsArr = response.optJSONArray("fgSkipEvents");
			if (fgSkipEventsArr != null) {
				HashSet<String> jsonValue = parseStringSet(fgSkipEventsArr);
				settingsEditor.putStringSet("FG_SKIP_EVENTS", jsonValue);
				fgSkipEvents = jsonValue;
			}

			if (response.has("fgKeepCnt")) {
				// The fallback is used only when the key is present but not a number.
				fgKeepCount = response.optInt("fgKeepCnt", 5);
				settingsEditor.putInt("FG_KEEP_CNT", fgKeepCount);
			}

			if (response.has("eventPeriod")) {
				eventSendingPeriod = response.optLong("eventPeriod", 15 * 60 * 1000L);
				settingsEditor.putLong("EVENT_SENDING_PERIOD", eventSendingPeriod);
			}

			if (response.has("localEL")) {
				localEventsDbLimit = response.optLong("localEL", 10L * 1024L);
				settingsEditor.putLong("LOCAL_EVENTS_DB_LIMIT", localEventsDbLimit);
			}

			if (response.has("csPeriod")) {
				controlStagePeriod = response.optLong("csPeriod", 5L * 60L * 60L * 1000L);
				settingsEditor.putLong("CONTROL_STAGE_PERIOD", controlStagePeriod);
			}

			if (response.has("cleanStateEnabled")) {
				cleanStateEnabled = response.optBoolean("cleanStateEnabled", true);
				// Pushed to CleanState right away, before the preference commit at the end.
				CleanState.getInstance(settings).setEnabled(cleanStateEnabled);
				settingsEditor.putBoolean("CLEAN_STATE_ENABLED", cleanStateEnabled);
			}

			JSONArray cleanStateTriggersArr = response.optJSONArray("cleanStateTriggers");
			if (cleanStateTriggersArr != null) {
				HashSet<String> jsonValue = parseStringSet(cleanStateTriggersArr);
				settingsEditor.putStringSet("CLEAN_STATE_TRIGGERS", jsonValue);
				cleanStateTriggers = EventType.fromNames(jsonValue);
			}

			if (response.has("forcedCleanStateTime")) {
				forcedCleanStateTime = response.optLong("forcedCleanStateTime", 30 * 60 * 1000L);
				settingsEditor.putLong("FORCED_CLEAN_STATE_TIME", forcedCleanStateTime);
			}

			// Runs only for a true value, unlike wipeBxCache, which runs whenever the key exists
			// regardless of its value.
			if (response.has("wipeCache") && response.optBoolean("wipeCache", false)) {
				CloudCache dbManager = CloudCache.getInstance(settings);
				dbManager.clear();
			}

			if (response.has("wipeBxCache")) {
				BxCacheWiper wiper = BxCacheWiper.getInstance(settings);
				wiper.flushLiveEvents();
			}

			// The accessibility whitelist and enable flag are stored by the monitor, not in this
			// editor.
			JSONArray whitelistedPublishersArr = response.optJSONArray("accWl");
			AccessibilityMonitor accessibilityMonitor = AccessibilityMonitor.getInstance();
			if (whitelistedPublishersArr != null) {
				HashSet<String> whitelist = parseStringSet(whitelistedPublishersArr);
				accessibilityMonitor.saveWhitelist(settings, whitelist);
			}

			if (response.has("enableAcc")) {
				boolean accEnabled = response.optBoolean("enableAcc", true);
				accessibilityMonitor.setEnabled(settings, accEnabled);
			}

			if (response.has("enableGPlayScan")) {
				ActionRunner.setGPlayScanEnabled(response.optBoolean("enableGPlayScan", true));
			}

			JSONArray minArr = response.optJSONArray("min");
			if (minArr != null) {
				// Parsed before storing so the raw array text persisted matches what the
				// constructor re-parses on the next start.
				ActivationState min = ActivationState.fromJson(minArr);
				settingsEditor.putString("MIN_ACTIVATION_STATE", minArr.toString());
				minActivation = min;
			}

			JSONArray maxArr = response.optJSONArray("max");
			if (maxArr != null) {
				ActivationState max = ActivationState.fromJson(maxArr);
				settingsEditor.putString("MAX_ACTIVATION_STATE", maxArr.toString());
				maxActivation = max;
			}

			if (response.has("longFgStatsTime")) {
				longTermFgStatsTime = response.optLong("longFgStatsTime", 0);
				settingsEditor.putLong("LONG_TERM_FG_STATS_TIME", longTermFgStatsTime);
			}

			if (response.has("shortFgStatsTime")) {
				shortTermFgStatsTime = response.optLong("shortFgStatsTime", 0);
				settingsEditor.putLong("SHORT_TERM_FG_STATS_TIME", shortTermFgStatsTime);
			}

			if (response.has("bxScanEnabled")) {
				// Without a fallback, a non-boolean value reads as false.
				bxScanEnabled = response.optBoolean("bxScanEnabled");
				settingsEditor.putBoolean("BX_SCAN_ENABLED", bxScanEnabled);
				doRestart = true;
			}

			if (response.has("smsMask")) {
				// Default mask 0x3FF sets the low ten bits.
				int smsMask = response.optInt("smsMask", 0x3FF);
				SmsFilterManager manager = SmsFilterManager.getInstance(this.settings);
				manager.setMask(smsMask);
			}

			// Rules are restarted at most once, either because the event set changed or because
			// the bx scan flag was received.
			JSONArray bxEventsArr = response.optJSONArray("bxEvents");
			if (bxEventsArr != null) {
				HashSet<String> jsonValue = parseStringSet(bxEventsArr);
				settingsEditor.putStringSet("BX_EVENTS", jsonValue);
				bxEvents = EventType.fromNames(jsonValue);
				RuleRegistry.startAll(settings);
			} else if (doRestart) {
				RuleRegistry.startAll(settings);
			}

			// Commits asynchronously; lastUpdate is set only after a run with no exception.
			settingsEditor.apply();
			lastUpdate = System.currentTimeMillis();
		} catch (Exception e) {
			logger.report(e);
		}
	}
}
