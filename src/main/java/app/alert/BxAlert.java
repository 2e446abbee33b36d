package app.alert;

import app.base.BaseAlert;
import apps.InstalledApp;

/**
 * BxAlert is a concrete alert data model that extends BaseAlert.
 *
 * It maps the score of an InstalledApp to a level and its category
 * to a numeric action code.
 */
public class BxAlert extends BaseAlert {
    /** Action codes. */
    private final static int ACT_DEFAULT = 0;
    private final static int ACT_LOGIN_ALERT = 1;
    private final static int ACT_PASSWORD_POPUP = 2;
    private final static int ACT_WEBVIEW_PASSWORD = 3;
    private final static int ACT_FINANCIAL = 4;
    private final static int ACT_MALICIOUS_ADD = 5;
    private final static int ACT_ACC_OBSCURE = 6;
    private final static int ACT_HIDDEN = 7;
    private final static int ACT_ICON = 8;
    private final static int ACT_LABEL = 9;
    private final static int ACT_PERM_CHANGED = 10;

    /** Level derived from the app score. */
    private final int level;

    /** The package name of the application that triggered the alert. */
    private final String appPackage;

    /** The mapped action code. */
    private final int action;

    /**
     * Internal constructor to build an alert from an InstalledApp model.
     * @param appInfo The model object containing app state.
     */
    BxAlert(InstalledApp appInfo) {
        // Event type and timestamp go to BaseAlert; the timestamp later feeds AlertFilter
        // throttling.
        super(appInfo.getCategory(), appInfo.getTimestamp());
        appPackage = appInfo.getPackageName();

        int appScore = appInfo.getScore();
        // Only scores 0 and 1 keep their value; every other score, including negatives, maps to
        // level 4, so AlertFilter throttles it as a non-zero level.
        switch (appScore) {
            case 0: level = 0; break;
            case 1: level = 1; break;
            default: level = 4; break;
        }

        // Several categories share codes: all permission and device-admin prompt categories
        // collapse to ACT_PERM_CHANGED, and any unlisted category gives ACT_DEFAULT.
        switch (appInfo.getCategory()) {
            case LMB_ACC_WEBVIEW_LAUNCHED: action = ACT_LOGIN_ALERT; break;
            case LMB_ACC_LOGIN: action = ACT_PASSWORD_POPUP; break;
            case LMB_ACC_OVERLAY: action = ACT_WEBVIEW_PASSWORD; break;
            case LMB_ACC_PAYMENT: action = ACT_FINANCIAL; break;
            case LMB_ACC_ADVERTISEMENT: action = ACT_MALICIOUS_ADD; break;
            case LMB_ACC_ACTIVITY_OBSCURE: action = ACT_ACC_OBSCURE; break;
            case LMB_APP_HIDDEN_APP: action = ACT_HIDDEN; break;
            case LMB_APP_ICON_CHANGED: action = ACT_ICON; break;
            case LMB_APP_LABEL_CHANGED: action = ACT_LABEL; break;
            case LMB_ACC_DEVICE_ADMIN_PROMPT:
            case LMB_PERM_DEV_ADMIN:
            case LMB_PERM_ACCESSIBILITY:
            case LMB_PERM_INSTALL_FROM_UNKNOWN_SOURCES:
            case LMB_PERM_DEFAULT_SMS:
            case LMB_PERM_OVERLAY:
            case LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS: action = ACT_PERM_CHANGED; break;
            default: action = ACT_DEFAULT; break;
        }
    }

    /**
     * Gets the alert level.
     * @return 0 or 1 for the matching app scores, 4 otherwise.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Retrieves the package name associated with this alert.
     * @return The Android package string.
     */
    public String getAppPackage() {
        return appPackage;
    }

    /**
     * Retrieves the numeric action code.
     * @return One of the ACT_* constants defined in this class.
     */
    public int getAction() {
        return action;
    }

    /**
     * Provides a human-readable identifier for debugging.
     * @return A formatted string containing the alert source package.
     */
    @Override
    public String toString() {
        return "BX alert: " + appPackage;
    }
}
