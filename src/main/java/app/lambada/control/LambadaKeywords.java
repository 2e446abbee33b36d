package app.lambada.control;

import event.EventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Fixed event names and word lists used to match events and on-screen text.
 */
public class LambadaKeywords {

    /**
     * Public and non-final, so any code can reassign these state, type and level values.
     */
    public static int stateIdle = 0;
    public static int stateActive = 1;

    public static int typeNone = 0;
    public static int typeActive = 1;

    public static int levelLow = 0;
    public static int levelHigh = 1;
    public static int levelMax = 2;

    public static final String[] keyPressEvents = new String[]{
            EventType.LMB_ACC_KEY_PRESS.name()
    };

    /**
     * Both sets are wrapped unmodifiable; the word sets below are plain HashSets and stay mutable.
     */
    public static final Set<String> installEvents = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(new String[]{
                    EventType.LMB_GLOBAL_APP_INSTALL.name(),
                    EventType.LMB_GLOBAL_APP_UPDATE.name(),
                    EventType.LMB_DSTATE_PLAYPROTECT.name(),
                    EventType.LMB_FALX_INFECTED_SCAN.name()
            }))
    );

    public static final Set<String> monitoredEvents = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(new String[]{
                    EventType.LMB_ACC_KEY_PRESS.name(),
                    EventType.LMB_GLOBAL_APP_INSTALL.name(),
                    EventType.LMB_GLOBAL_APP_UPDATE.name(),
                    EventType.LMB_GLOBAL_APP_UNINSTALL.name(),
                    EventType.LMB_GLOBAL_NOTIFICATION.name(),
                    EventType.LMB_PERM_DEFAULT_KEYBOARD.name(),
                    EventType.LMB_PERM_DEFAULT_SMS.name(),
                    EventType.LMB_PERM_DEFAULT_PHONE.name(),
                    EventType.LMB_PERM_DEFAULT_LAUNCHER.name(),
                    EventType.LMB_PERM_DEFAULT_BROWSER.name(),
                    EventType.LMB_PERM_DEV_ADMIN.name(),
                    EventType.LMB_PERM_ACCESSIBILITY.name(),
                    EventType.LMB_PERM_DEVICE_OWNER.name(),
                    EventType.LMB_NOTIF_URL.name(),
                    EventType.LMB_NOTIF_QUICK_REMOVE.name(),
                    EventType.LMB_NOTIF_DOWNLOAD_COMPLETE.name(),
                    EventType.LMB_PERM_USER_PROFILE.name(),
                    EventType.LMB_SMS_RECEIVED.name(),
                    EventType.LMB_SMS_SENT.name()
            }))
    );

    /**
     * A List, so order is kept and duplicates would count; the HashSets below drop the repeated
     * "register" and "forgot".
     */
    public static final List<String> loginWords = Arrays.asList(
            "login", "sign in", "authenticate", "authentication",
            "account", "accounts", "validate", "review", "confirm",
            "complete", "activation", "recovery"
    );

    public static final Set<String> accountWords = new HashSet<>(Arrays.asList(
            "log", "login", "sign", "email", "account", "phone", "register",
            "user", "username", "password", "forgot", "register", "remember", "forgot"
    ));

    public static final Set<String> legalWords = new HashSet<>(Arrays.asList(
            "agree", "terms", "licence", "license", "licenced", "licensed",
            "conditions", "software", "agreement", "eula",
            "copyright", "trademark", "product",
            "information", "data", "personal", "applicable", "laws"
    ));

    public static final Set<String> adWords = new HashSet<>(Arrays.asList(
            "adcontainer", "ad-container", "ad-content", "ad-viewport", "ad-boot-screen",
            "gmsg-video-player", "mys-wrapper", "mys-content",
            "banner-nologo", "banner-logo", "al_adInfo", "al_oo_panel", "al_panel", "al_closeButton",
            "al-skip-button", "al-skip-button-click-target", "applovin-close-area",
            "al-cta-container", "applovin-close", "advertisement", "adware", "news-section",
            "close-menu", "close_button", "close-icon", "alrtb_ssp_centered_content",
            "myt_main_container", "cto_banner_content", "tresensa_ad", "tresensa_container"
    ));

    public static final Set<String> mytPrefixes = new HashSet<>(Arrays.asList(
            "myt_"
    ));

    public static final Set<String> clickWords = new HashSet<>(Arrays.asList(
            "visit page", "learn more", "open", "download", "download for free", "install",
            "free", "no thanks", "install now"
    ));

    public static final Set<String> adSdkNames = new HashSet<>(Arrays.asList(
            "unity ads webview", "you have (1) new app", "startapp", "unity ads logo icon"
    ));

    public static final Set<String> adNetworkCaches = new HashSet<>(Arrays.asList(
            "unityadscache", "adcolony", "adgroup"
    ));

    public static final Set<String> financeWords = new HashSet<>(Arrays.asList(
            "bank", "mastercard", "visa", "amex", "citibank", "card", "credit",
            "expire", "expiration", "expires", "number", "csc", "cvv", "cvc", "cvc2",
            "paypal", "pay"
    ));

    public static final Set<String> adminPromptTexts = new HashSet<>(Arrays.asList(
            "activate device admin app?", "activate device administrator?"
    ));

    public static final Set<String> browserPackages = new HashSet<>(Arrays.asList(
            "com.android.chrome", "com.chrome.beta", "com.chrome.dev",
            "org.mozilla.firefox", "org.mozilla.focus", "org.mozilla.firefox_beta",
            "com.opera.browser", "com.opera.mini.native", "com.opera.touch",
            "com.brave.browser", "com.brave.browser_beta", "com.brave.browser_nightly",
            "com.microsoft.emmx",
            "com.sec.android.app.sbrowser",
            "com.duckduckgo.mobile.android",
            "privacy.explorer.fast.safe.browser",
            "com.kiwibrowser.browser",
            "com.ucturbo"
    ));

    public static final Set<String> downloadDoneTexts = new HashSet<>(Arrays.asList(
            "download complete", "download finished"
    ));

    /**
     * Each pattern captures the name of the requesting app in group 1; matching is case-sensitive,
     * so the text being checked must already be lower case.
     */
    public static final List<Pattern> captureWarningPatterns = Arrays.asList(
            Pattern.compile("while recording or casting, (.*) can capture any sensitive information"),
            Pattern.compile("(.*) will start capturing everything that's displayed on your screen"),
            Pattern.compile("(.*) will have access to all of the information that is visible on your screen")
    );

    public static final List<Pattern> messagePatterns = Arrays.asList(
            Pattern.compile("(.*) would like to send a message to")
    );

    /**
     * Captures the app name and the requested action; the greedy first group takes the last " to "
     * in the text.
     */
    public static final Pattern permissionPattern = Pattern.compile("allow (.*) to (.*)\\?");
}
