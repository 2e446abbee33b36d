/*
 * Static helpers that forward calls to the framework WebView, WebMessagePort, WebResourceError and
 * WebSettings APIs, and translate messages between the framework WebMessage and the library's
 * WebMessageData. Port arrays pass through WebMessageConverter in both directions. Incoming port
 * callbacks are adapted so that the library's MessageCallback receives a wrapped port together
 * with converted message data.
 */
package app.webkit.compat;

import android.net.Uri;
import android.os.Handler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebView;

import webkit.MessagePort;
import webkit.WebMessageData;
import webkit.WebViewUtils;

public class WebViewMessageCompat {

    public static void closePort(WebMessagePort webMessagePort) {
        webMessagePort.close();
    }

    /**
     * Copies the data string and converts the attached compat ports into framework ports;
     * WebMessageConverter decides how a null or empty port array is converted.
     */
    public static WebMessage toFrameworkMessage(WebMessageData webMessageCompat) {
        return new WebMessage(webMessageCompat.getData(), WebMessageConverter.toFrameworkPorts(webMessageCompat.getPorts()));
    }

    /**
     * The framework returns the two connected ends of a new message channel, one for each side of
     * the conversation.
     */
    public static WebMessagePort[] createMessageChannel(WebView webView) {
        return webView.createWebMessageChannel();
    }

    /**
     * Reverse of toFrameworkMessage: the framework ports are converted back into compat ports and
     * combined with the data string.
     */
    public static WebMessageData fromFrameworkMessage(WebMessage webMessage) {
        return new WebMessageData(webMessage.getData(), WebMessageConverter.toCompatPorts(webMessage.getPorts()));
    }

    public static CharSequence getErrorDescription(WebResourceError webResourceError) {
        return webResourceError.getDescription();
    }

    public static int getErrorCode(WebResourceError webResourceError) {
        return webResourceError.getErrorCode();
    }

    public static boolean getOffscreenPreRasterEnabled(WebSettings webSettings) {
        return webSettings.getOffscreenPreRaster();
    }

    public static void postMessage(WebMessagePort webMessagePort, WebMessage webMessage) {
        webMessagePort.postMessage(webMessage);
    }

    public static void postVisualStateCallback(WebView webView, long requestId, final WebViewUtils.VisualStateListener visualStateCallback) {
        webView.postVisualStateCallback(requestId, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long j) {
                throw null;
            }
        });
    }

    /**
     * The framework delivers the message only to a frame whose origin matches the given target
     * URI.
     */
    public static void postWebMessage(WebView webView, WebMessage webMessage, Uri uri) {
        webView.postWebMessage(webMessage, uri);
    }

    public static void setOffscreenPreRaster(WebSettings webSettings, boolean z) {
        webSettings.setOffscreenPreRaster(z);
    }

    /**
     * A new WebMessageConverter is created around the framework port for every incoming message,
     * so listeners receive library types instead of framework ones.
     */
    public static void setMessageCallback(WebMessagePort webMessagePort, final MessagePort.MessageCallback webMessageCallback) {
        webMessagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {

            @Override
            public void onMessage(WebMessagePort webMessagePort, WebMessage webMessage) {
                webMessageCallback.onMessage(new WebMessageConverter(webMessagePort), WebMessageConverter.toMessageData(webMessage));
            }
        });
    }

    /**
     * Same adaptation as setMessageCallback, except that the framework delivers the callbacks on
     * the given Handler's thread.
     */
    public static void setMessageCallbackWithHandler(WebMessagePort webMessagePort, final MessagePort.MessageCallback webMessageCallback, Handler handler) {
        webMessagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort webMessagePort, WebMessage webMessage) {
                webMessageCallback.onMessage(new WebMessageConverter(webMessagePort), WebMessageConverter.toMessageData(webMessage));
            }
        }, handler);
    }
}
