package com.lantavia.applock.sdk.ui;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

/**
 * Puts HTML text with links in a TextView and makes the links open when tapped.
 */
public final class HtmlLinkUtils {
    private HtmlLinkUtils() {}

    public static void setHtmlLinks(TextView view, String html) {
        view.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
