/*
 * Static wrappers over framework WebResourceRequest getters that return the request URL and
 * whether the request targets the main frame.
 */
package app.webkit.compat;

import android.net.Uri;
import android.webkit.WebResourceRequest;

public class WebResourceRequestCompat {
    public static Uri getRequestUrl(WebResourceRequest webResourceRequest) {
        return webResourceRequest.getUrl();
    }

    public static boolean isMainFrameRequest(WebResourceRequest webResourceRequest) {
        return webResourceRequest.isForMainFrame();
    }
}
