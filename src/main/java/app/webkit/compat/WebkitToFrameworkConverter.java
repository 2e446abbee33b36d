/*
 * Wraps a boundary converter to move WebView objects between framework types and InvocationHandler
 * proxies. Methods named to cast the converter's Object result to the framework type, and methods
 * named from pass the framework object and return its handler. WebMessagePort is converted only in
 * the handler-to-framework direction.
 */
package app.webkit.compat;

import android.webkit.SafeBrowsingResponse;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/** Converts between framework WebView objects and their support library boundary handlers. */
public class WebkitToFrameworkConverter {
    /**
     * Supplied at construction; every conversion goes through it.
     */
    private final WebkitToCompatConverterBoundaryInterface converter;

    public WebkitToFrameworkConverter(WebkitToCompatConverterBoundaryInterface webkitToCompatConverterBoundaryInterface) {
        this.converter = webkitToCompatConverterBoundaryInterface;
    }

    public SafeBrowsingResponse toSafeBrowsingResponse(InvocationHandler invocationHandler) {
        // The cast throws ClassCastException if the converter returns an object of another type.
        return (SafeBrowsingResponse) this.converter.convertSafeBrowsingResponse(invocationHandler);
    }

    public InvocationHandler fromSafeBrowsingResponse(SafeBrowsingResponse safeBrowsingResponse) {
        return this.converter.convertSafeBrowsingResponse(safeBrowsingResponse);
    }

    public WebMessagePort toWebMessagePort(InvocationHandler invocationHandler) {
        return (WebMessagePort) this.converter.convertWebMessagePort(invocationHandler);
    }

    public WebResourceError toWebResourceError(InvocationHandler invocationHandler) {
        return (WebResourceError) this.converter.convertWebResourceError(invocationHandler);
    }

    public InvocationHandler fromWebResourceError(WebResourceError webResourceError) {
        return this.converter.convertWebResourceError(webResourceError);
    }
}
