/*
 * Static helper over the ConnectPrefs singleton for account data. It clears the stored account
 * fields in one call and reads single values back. getUniqueIdOrNull and getConnectExtId return
 * null, and isAccountReady returns false, while ConnectPrefs.init has not yet created the
 * singleton.
 */
package app.connect;

public final class ConnectHelper {
    /**
     * Each field is set to null; in ConnectPrefs a null device id or token is cleared from the
     * connect source settings as well as from the preference file.
     */
    public static void clearAccountData() {
        ConnectPrefs prefs = ConnectPrefs.getInstance();
        prefs.setDeviceId(null);
        prefs.setUserToken(null);
        prefs.setConnectUserMail(null);
        prefs.setConnectUserName(null);
        prefs.setUserFingerprint(null);
        prefs.setProfileImageUrl(null);
    }

    public static String getUniqueIdOrNull() {
        return ConnectPrefs.getInstance() == null ? null : ConnectPrefs.getInstance().getUniqueId();
    }

    public static String getConnectExtId() {
        return ConnectPrefs.getInstance() == null ? null : ConnectPrefs.getInstance().getConnectExtId();
    }

    public static String getOrganizationName() {
        return ConnectPrefs.getInstance().getOrganizationName();
    }

    public static String getProfileImageUrl() {
        return ConnectPrefs.getInstance().getProfileImageUrl();
    }

    public static String getProviderId() {
        return ConnectPrefs.getInstance().getProviderId();
    }

    public static String getUserMail() {
        // The refresh runs before the read, so the mail returned may be newer than the stored one;
        // when no mail is stored this returns an empty string, not null.
        LoginManager.getInstance().refreshUserInfoIfNeeded();
        return ConnectPrefs.getInstance().getConnectUserMail();
    }

    public static String getConnectUserName() {
        return ConnectPrefs.getInstance().getConnectUserName();
    }

    public static boolean isAccountReady() {
        ConnectPrefs prefs = ConnectPrefs.getInstance();
        // Ready means a non-empty user token is held in the connect source settings, because
        // getContextId maps both a missing and an empty token to null.
        return (prefs == null || prefs.getContextId() == null) ? false : true;
    }
}
