/*
 * Static pass-throughs to the framework Safe Browsing APIs on WebView and SafeBrowsingResponse;
 * each forwards its arguments unchanged.
 */
package app.webkit.compat;

import android.content.Context;
import android.net.Uri;
import android.webkit.SafeBrowsingResponse;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;

/** Safe Browsing API */
public class SafeBrowsingCompat {
    /**
     * In this and the other respond methods, z is the framework's report argument, which says
     * whether to send a threat report.
     */
    public static void respondBackToSafety(SafeBrowsingResponse safeBrowsingResponse, boolean z) {
        safeBrowsingResponse.backToSafety(z);
    }

    public static Uri getPrivacyPolicyUrl() {
        return WebView.getSafeBrowsingPrivacyPolicyUrl();
    }

    public static void respondProceed(SafeBrowsingResponse safeBrowsingResponse, boolean z) {
        safeBrowsingResponse.proceed(z);
    }

    public static void setWhitelist(List<String> list, ValueCallback<Boolean> valueCallback) {
        WebView.setSafeBrowsingWhitelist(list, valueCallback);
    }

    public static void respondShowInterstitial(SafeBrowsingResponse safeBrowsingResponse, boolean z) {
        safeBrowsingResponse.showInterstitial(z);
    }

    /**
     * The framework invokes the callback with true when Safe Browsing initialized successfully.
     */
    public static void startSafeBrowsing(Context context, ValueCallback<Boolean> valueCallback) {
        WebView.startSafeBrowsing(context, valueCallback);
    }
}
