package app.control.zenlavex;

import accessibility.AccessibilityMonitor;

import core.AppContext;

import reporting.ErrorReporter;

import app.platform.Logger;

import sms.SmsFilterManager;

import android.content.SharedPreferences;

import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;

import social.ScannerRegistry;

import app.chat.ChatSessionManager;

import urlcheck.UrlChecker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rcs.RcsAppsManager;

/**
 * Process-wide holder of the scam alert control settings, loaded from preferences and updated by
 * server config.
 */
public class ZenlaVexControl {
    public static final Set<String> DEFAULT_SOCIAL_APPS =
            new HashSet<>(Arrays.asList(
                    "com.whatsapp",
                    "com.facebook.orca",
                    "org.telegram.messenger",
                    "com.discord"
            ));
    private static ZenlaVexControl instance = null;

    private final Logger logger = Logger.getInstance();
    private final String tag = logger.getTag(this);

    private final AppContext context;
    private final AccessibilityMonitor accessibility;
    private final UrlChecker urlWhitelist;
    private final ChatSessionManager contactsController;


    /**
     * Loaded with a default of 15 when no stored value exists.
     */
    private int sensorsMask;

    private long controlStagePeriod;
    private Set<String> socialApps;

    private ZenlaVexControl(AppContext context) {
        this.context = context;
        urlWhitelist = UrlChecker.getInstance(context);
        accessibility = AccessibilityMonitor.getInstance();

        SharedPreferences prefs = context.getPreferences("scam_alert_control_stage");
        // The default period is 5 * 3600 * 1000 = 18,000,000 ms, which is five hours.
        controlStagePeriod = prefs.getLong("CONTROL_STAGE_PERIOD", 5 * 3600 * 1000L);
        sensorsMask = prefs.getInt("ENABLED_SENSORS_MASK", 15);
        socialApps = prefs.getStringSet("ENABLED_SOCIAL_APPS_PACKAGES", ZenlaVexControl.DEFAULT_SOCIAL_APPS);
        contactsController = ChatSessionManager.getInstance();
        // The stored chat-submit flag is passed straight to setPaused, so true here means paused.
        contactsController.setPaused(prefs.getBoolean("ENABLE_WHATSAPP_CONTACTS_CONTROLLER", false));
        
        logger.log(tag, "Initiated Scam Alert CS with mask: " + sensorsMask);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * their context argument.
     */
    public static synchronized ZenlaVexControl getInstance(AppContext context) {
        if (instance == null) {
            instance = new ZenlaVexControl(context);
        }

        return instance;
    }

    /**
     * Duplicate names collapse into one entry; a non-string element makes getString throw, which
     * aborts the whole applyConfig.
     */
    private HashSet<String> parsePackageSet(JSONArray jarr) throws JSONException {
        HashSet<String> result = new HashSet<>();

        for(int i = 0;i < jarr.length(); ++i)
            result.add(jarr.getString(i));

        return result;
    }

    public long getControlStagePeriod() {
        return controlStagePeriod;
    }

    public int getSensorsMask() {
        return sensorsMask;
    }

    /**
     * Returns a copy, so callers cannot change the stored set.
     */
    public HashSet<String> getSocialApps() {
        return new HashSet<>(socialApps);
    }

    /**
     * Each key is optional and applied on its own; any exception stops the remaining steps, skips
     * the preference write and is only reported.
     */
    public void applyConfig(JSONObject config) {
        try {
            var prefEditor = context.getPreferences("scam_alert_control_stage").edit();

            if(config.has("csPeriod")) {
                controlStagePeriod = config.getLong("csPeriod");
                prefEditor.putLong("CONTROL_STAGE_PERIOD", controlStagePeriod);
            }

            if(config.has("accWl")) {
                var accWl = parsePackageSet(config.getJSONArray("accWl"));
                accessibility.saveWhitelist(context, accWl);
            }

            if(config.has("enableAcc")) {
                var accEn = config.getBoolean("enableAcc");
                accessibility.setEnabled(context, accEn);
            }

            if(config.has("socialApps")) {
                // The field is assigned before the registry update because updateEnabledPackages
                // is passed this object.
                socialApps = parsePackageSet(config.getJSONArray("socialApps"));
                prefEditor.putStringSet("ENABLED_SOCIAL_APPS_PACKAGES", socialApps);
                ScannerRegistry.updateEnabledPackages(context, this);
            }

            if(config.has("wipeUrlWl")) {
                urlWhitelist.clearWhitelist();
            }

            // Observers are told before the preference edit is applied at the end.
            if(config.has("sensors")) {
                sensorsMask = config.getInt("sensors");
                ZenlaVexObserverLogic.getInstance(context).applyFlags(sensorsMask);
                prefEditor.putInt("ENABLED_SENSORS_MASK", sensorsMask);
            }

            if(config.has("smsMask")) {
                // has() has already passed, so 1023 is used only when the value is not an int.
                final int mask = config.optInt("smsMask", 1023);
                SmsFilterManager.getInstance(context).setMask(mask);
            }

            final JSONArray rcsApps = config.optJSONArray("rcsApps");
            if(rcsApps != null) {
                HashSet<String> appsParsed = parsePackageSet(rcsApps);
                RcsAppsManager.getInstance().setApps(appsParsed);
            }

            if(config.has("chatSubmit")) {
                boolean enabled = config.getBoolean("chatSubmit");
                prefEditor.putBoolean("ENABLE_WHATSAPP_CONTACTS_CONTROLLER", enabled);

                // Like the constructor, the enabled flag is passed to setPaused unchanged.
                contactsController.setPaused(enabled);
            }

            // Preference changes are written asynchronously, and only when every earlier step
            // succeeded.
            prefEditor.apply();
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
    }
}
