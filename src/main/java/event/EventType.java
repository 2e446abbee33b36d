package event;

import reporting.ErrorReporter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The codes group types by source in steps of 256: 0x100 global broadcasts, 0x200 notifications,
 * and so on. Code 0x900 is unused, so accessibility types start at 0x901.
 */
public enum EventType {
    LMB_UNKNOWN(1),

    //Global broadcasts
    LMB_GLOBAL_APP_INSTALL(256),        // 0x100
    LMB_GLOBAL_APP_UPDATE(257),         // 0x101
    LMB_GLOBAL_APP_UNINSTALL(258),      // 0x102
    LMB_GLOBAL_SCREEN_TOGGLE(259),    // 0x103
    LMB_GLOBAL_CONN_CHANGE(260),      // 0x104
    LMB_GLOBAL_DEVICE_BOOT(261),      // 0x105
    LMB_GLOBAL_NOTIFICATION(262),     // 0x106
    LMB_GLOBAL_TIME_CHANGED(263),     // 0x107
    LMB_GLOBAL_LANGUAGE_CHANGED(264), // 0x108
    LMB_GLOBAL_LAMBADA_INIT(265),     // 0x109

    //Notifications events
    LMB_NOTIF_CREDENTIALS_PROMPT(512),    // 0x200
    LMB_NOTIF_URL(513),                   // 0x201
    LMB_NOTIF_QUICK_REMOVE(514),          // 0x202
    LMB_NOTIF_FOREGROUND(515),            // 0x203
    LMB_NOTIF_OVERLAY(516),               // 0x204
    LMB_NOTIF_DOWNLOAD_COMPLETE(517),     // 0x205

    //USB events
    LMB_USB_DEVICE(768),             // 0x300
    LMB_USB_ACCESSORY(769),          // 0x301
    LMB_USB_STATE(770),              // 0x302

    //SMS events
    LMB_SMS_RECEIVED(1024),          // 0x400
    LMB_SMS_SENT(1025),              // 0x401

    //Device State events
    LMB_DSTATE_BATTERY(1280),              // 0x500
    LMB_DSTATE_PLAYPROTECT(1281),          // 0x501
    LMB_DSTATE_ADB(1282),                  // 0x502
    LMB_DSTATE_AIRPLANE_MODE(1283),        // 0x503
    LMB_DSTATE_BLUETOOTH(1284),            // 0x504
    LMB_DSTATE_USB_MSTORAGE(1285),         // 0x505
    LMB_DSTATE_CAMERA(1286),               // 0x506


    //Filesystem Observer
    LMB_FS_SDCARD(1536),             // 0x600

    //Perms granted
    LMB_PERM_DEV_ADMIN(1792),                   // 0x700
    LMB_PERM_ACCESSIBILITY(1793),               // 0x701
    LMB_PERM_OVERLAY(1794),                     // 0x702
    LMB_PERM_IGNORE_BATTERY_OPTIMIZATIONS(1795),// 0x703
    LMB_PERM_DEFAULT_KEYBOARD(1796),            // 0x704
    LMB_PERM_DEFAULT_SMS(1797),                 // 0x705
    LMB_PERM_DEFAULT_LAUNCHER(1798),            // 0x706
    LMB_PERM_NOTIFICATION_ACCESS(1799),         // 0x707
    LMB_PERM_MANAGED_PROVISIONING(1800),        // 0x708
    LMB_PERM_DEVICE_OWNER(1801),                // 0x709
    LMB_PERM_APP(1802),                         // 0x70A
    LMB_PERM_USER_PROFILE(1803),                // 0x70B
    LMB_PERM_INSTALL_FROM_UNKNOWN_SOURCES(1804),// 0x70C
    LMB_PERM_MODIFY_SYSTEM_SETTINGS(1805),      // 0x70D
    LMB_PERM_DEFAULT_PHONE(1806),               // 0x70E
    LMB_PERM_DEFAULT_BROWSER(1807),             // 0x70F

    //Package Manager Observer
    LMB_APP_PROC_STARTED(2048),      // 0x800
    LMB_APP_LABEL_CHANGED(2049),     // 0x801
    LMB_APP_ICON_CHANGED(2050),      // 0x802
    LMB_APP_HIDDEN_APP(2051),        // 0x803

    //Accessibility signals
    LMB_ACC_SCREEN_RECORD_REQUEST(2305),              // 0x901
    LMB_ACC_WEBVIEW_LAUNCHED(2306),                   // 0x902
    LMB_ACC_LOGIN(2307),                              // 0x903
    LMB_ACC_EULA(2308),                               // 0x904
    LMB_ACC_PAYMENT(2309),                            // 0x905
    LMB_ACC_OVERLAY(2310),                            // 0x906
    LMB_ACC_ADVERTISEMENT(2311),                      // 0x907
    LMB_ACC_ALERT(2312),                              // 0x908
    LMB_ACC_ALERT_CREDENTIALS_PROMPT(2313),           // 0x909
    LMB_ACC_ALERT_PREMIUM_SMS(2314),                  // 0x90A
    LMB_ACC_ACTIVITY_OBSCURE(2315),                   // 0x90B
    LMB_ACC_UNINSTALL_PROMPT(2316),                   // 0x90C
    LMB_ACC_PERMISSION_PROMPT(2317),                  // 0x90D
    LMB_ACC_DEVICE_ADMIN_PROMPT(2318),                // 0x90E
    LMB_ACC_KEY_PRESS(2319),                          // 0x90F
    LMB_ACC_SETTINGS_PAGE(2320),                      // 0x910
    LMB_ACC_UNINSTALL_DEVICE_ADMIN_PROMPT(2321),      // 0x911
    LMB_ACC_TOAST(2322),                              // 0x912
    LMB_ACC_POSSIBLE_LOGIN(2323),                     // 0x913

    //Falx observer
    LMB_FALX_INFECTED_SCAN(2560);         //      0xa00

    /**
     * Neither map nor lock is used by the shown code.
     */
    private static final HashMap<Integer, String> CODE_NAMES = new HashMap<>();
    private static final Object LOCK = new Object();

    /**
     * Assigned only in the constructor. Event2 compares these codes and writes them to JSON as
     * "id", so changing one changes stored data and the hashCode of events.
     */
    private int code;

    EventType(int code) {
        this.code = code;
    }

    /**
     * Takes enum constant names, not codes. Unknown names are reported and skipped, so the result
     * can be smaller than the input and is empty for an empty set; a null input throws.
     */
    public static Set<EventType> fromNames(Set<String> eventNames) {
        Set<EventType> eventTypes = new HashSet<>();
        for (String eventString : eventNames) {
            try {
                EventType type = EventType.valueOf(eventString);
                eventTypes.add(type);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);
            }
        }
        return eventTypes;
    }

    public int getCode() {
        return code;
    }
}
