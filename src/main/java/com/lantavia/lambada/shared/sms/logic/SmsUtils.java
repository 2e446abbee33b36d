package com.lantavia.lambada.shared.sms.logic;

/** Helpers for SMS addresses. */
public final class SmsUtils {
    private SmsUtils() {
    }

    /**
     * The address with spaces, dashes, dots and brackets dropped (a leading + kept); text that is
     * not a number (a sender name) comes back trimmed and unchanged otherwise; null stays null.
     */
    public static String normalizeAddress(String address) {
        if (address == null) {
            return null;
        }
        String stripped = address.replaceAll("[\\s().-]", "");
        return stripped.matches("\\+?[0-9]+") ? stripped : address.trim();
    }
}
