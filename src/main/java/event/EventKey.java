package event;

import org.json.JSONArray;

/**
 * Keys of the values an Event2 carries, each with its JSON key and the type of value it takes
 * (named by its prefix: STRING, BOOLEAN, INTEGER, LONG, ARRAY). The JSON keys of the payload's
 * top-level values are those of Event2.RESERVED_KEYS; the others are the key's name without its
 * type prefix, in lower case.
 */
public enum EventKey {
    ARRAY_ADDED_COMPONENTS("added_components", JSONArray.class),
    ARRAY_APP_DISABLED_COMPONENTS("app_disabled_components", JSONArray.class),
    ARRAY_CERTIFICATES("certs", JSONArray.class),
    ARRAY_LAST_FOREGROUND_PACKAGES("last_foreground_packages", JSONArray.class),
    ARRAY_OTHER_ACCESSIBILITY_SERVICES("other_accessibility_services", JSONArray.class),
    ARRAY_PERMISSIONS("permissions", JSONArray.class),
    ARRAY_POSSIBLE_PACKAGE_NAMES("pos_pkn", JSONArray.class),
    ARRAY_REMOVED_COMPONENTS("removed_components", JSONArray.class),
    ARRAY_SERVICES("services", JSONArray.class),
    ARRAY_SMS_BODY_MINHASH("sms_body_minhash", JSONArray.class),
    ARRAY_SMS_SENDER_APPS("sms_sender_apps", JSONArray.class),
    ARRAY_URLS("urls", JSONArray.class),
    BOOLEAN_APP_PKN_CONFLICT("pkn_conflict", Boolean.class),
    BOOLEAN_APP_WHITELISTED("wl", Boolean.class),
    BOOLEAN_HAS_ACCESSIBILITY_ENABLED("has_accessibility_enabled", Boolean.class),
    BOOLEAN_IS_APP_INSTALLED("is_app_installed", Boolean.class),
    BOOLEAN_IS_OVERLAY("is_overlay", Boolean.class),
    BOOLEAN_IS_SCREEN_ON("is_screen_on", Boolean.class),
    BOOLEAN_PACKAGE_DISABLED("package_disabled", Boolean.class),
    BOOLEAN_PREVIOUS_APP_DEFAULT_LAUNCHER("previous_app_default_launcher", Boolean.class),
    BOOLEAN_SMS_ADDRESS_HAS_ALPHA("sms_address_has_alpha", Boolean.class),
    BOOLEAN_SYSTEM_APP("sys_app", Boolean.class),
    BOOLEAN_TIME_AUTO("time_auto", Boolean.class),
    BOOLEAN_USB_ACCESSORY("usb_accessory", Boolean.class),
    BOOLEAN_USB_ADB("usb_adb", Boolean.class),
    BOOLEAN_USB_AUDIO_SOURCE("usb_audio_source", Boolean.class),
    BOOLEAN_USB_CONFIGURED("usb_configured", Boolean.class),
    BOOLEAN_USB_CONFIG_CHANGED("usb_config_changed", Boolean.class),
    BOOLEAN_USB_CONNECTED("usb_connected", Boolean.class),
    BOOLEAN_USB_CONN_GADGET("usb_conn_gadget", Boolean.class),
    BOOLEAN_USB_HOST_CONNECTED("usb_host_connected", Boolean.class),
    BOOLEAN_USB_MIDI("usb_midi", Boolean.class),
    BOOLEAN_USB_MTP("usb_mtp", Boolean.class),
    BOOLEAN_USB_NCM("usb_ncm", Boolean.class),
    BOOLEAN_USB_PTP("usb_ptp", Boolean.class),
    BOOLEAN_USB_RNDIS("usb_rndis", Boolean.class),
    BOOLEAN_USB_UNLOCKED("usb_unlocked", Boolean.class),
    INTEGER_ACTION("action", Integer.class),
    INTEGER_FALX_SCAN_CODE("falx_scan_code", Integer.class),
    INTEGER_FILE_EVENT("file_event", Integer.class),
    INTEGER_SMS_ADDRESS_LENGTH("sms_address_length", Integer.class),
    INTEGER_SMS_BODY_LENGTH("sms_body_length", Integer.class),
    INTEGER_SMS_BODY_WORD_COUNT("sms_body_word_count", Integer.class),
    INTEGER_SOURCE("source", Integer.class),
    INTEGER_STATE("state", Integer.class),
    INTEGER_STATUS("status", Integer.class),
    INTEGER_TYPE("type", Integer.class),
    INTEGER_UNINSTALL_PROMPT_COUNT("uninstall_prompt_count", Integer.class),
    INTEGER_USB_INTERFACE_CLASS("usb_interface_class", Integer.class),
    INTEGER_USER_PROFILE_HASH("user_profile_hash", Integer.class),
    INTEGER_VER_CODE("ver_code", Integer.class),
    LONG_DELAY("delay", Long.class),
    LONG_FILE_OPEN_TIME("file_open_time", Long.class),
    LONG_FIRST_RUN_TIME("first_run_time", Long.class),
    LONG_INSTALL_AGE("install_age", Long.class),
    LONG_INSTALL_TIME("it", Long.class),
    LONG_ORIGINAL_INSTALL_BOOT_COUNT("original_install_boot_count", Long.class),
    LONG_ORIGINAL_INSTALL_REAL_TIME("original_install_real_time", Long.class),
    LONG_SMS_BODY_MINHASH_CRC("sms_body_minhash_crc", Long.class),
    LONG_TEXT_CRC("text_crc", Long.class),
    LONG_TIME_AFTER("time_after", Long.class),
    LONG_TIME_BEFORE("time_before", Long.class),
    LONG_TIME_IN_CLEAN_STATE("time_in_clean_state", Long.class),
    LONG_TIME_SINCE_LAST_FOREGROUND("time_since_last_foreground", Long.class),
    LONG_TIME_SINCE_LAST_INSTALL_FROM_UNKNOWN_SOURCES_PROMPT("time_since_last_install_from_unknown_sources_prompt", Long.class),
    LONG_UPDATE_AGE("update_age", Long.class),
    LONG_UPDATE_TIME("ut", Long.class),
    STRING_ACCESSIBILITY_LABEL("accessibility_label", String.class),
    STRING_ACTION("action", String.class),
    STRING_APP("app", String.class),
    STRING_APPLICATION_LABEL("application_label", String.class),
    STRING_CAMERA_ID("camera_id", String.class),
    STRING_CLASS_NAME("class_name", String.class),
    STRING_DATE("date", String.class),
    STRING_DEX_MD5("dex", String.class),
    STRING_FALX_APK_PATH("falx_apk_path", String.class),
    STRING_FALX_SCAN_MESSAGE("falx_scan_message", String.class),
    STRING_FILE_EXTENSION("file_extension", String.class),
    STRING_FILE_PATH("file_path", String.class),
    STRING_FOREGROUND_PACKAGE("foreground_package", String.class),
    STRING_INSTALL_SOURCE("is", String.class),
    STRING_INSTALL_SOURCE_LEGACY("install_source_legacy", String.class),
    STRING_INSTALL_SOURCE_MD5("is_md5", String.class),
    STRING_INSTALL_SOURCE_MD5_LEGACY("install_source_md5_legacy", String.class),
    STRING_LABEL("label", String.class),
    STRING_MD5("md5", String.class),
    STRING_MESSAGE("message", String.class),
    STRING_MOUNT_POINT("mount_point", String.class),
    STRING_NEW_VALUE("new_value", String.class),
    STRING_OLD_VALUE("old_value", String.class),
    STRING_ORIGINAL_INSTALL_SOURCE("original_install_source", String.class),
    STRING_PACKAGE_NAME("pkn", String.class),
    STRING_PREVIOUS_FOREGROUND_PACKAGE_NAME("previous_foreground_package_name", String.class),
    STRING_PROCESS_ID("process_id", String.class),
    STRING_PROCESS_NAME("process_name", String.class),
    STRING_SMS_ADDRESS_COUNTRY_CODE("sms_address_country_code", String.class),
    STRING_SMS_CARRIER_ID("sms_carrier_id", String.class),
    STRING_SMS_CARRIER_NAME("sms_carrier_name", String.class),
    STRING_TRANSITION_FROM("transition_from", String.class),
    STRING_USB_MANUFACTURER("usb_manufacturer", String.class),
    STRING_USB_MODEL("usb_model", String.class),
    STRING_VER_NAME("ver_name", String.class);

    private final String key;
    private final Class<?> valueType;

    EventKey(String key, Class<?> valueType) {
        this.key = key;
        this.valueType = valueType;
    }

    public String getKey() {
        return key;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    /**
     * Whether the value has this key's type; LONG keys also take any integral number.
     */
    public boolean isValidValue(Object value) {
        if (value == null) {
            return false;
        }
        if (valueType == Long.class) {
            return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
        }
        return valueType.isInstance(value);
    }
}
