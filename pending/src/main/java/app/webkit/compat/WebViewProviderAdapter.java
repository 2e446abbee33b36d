/*
 * Adapts a boundary-interface provider factory to the local WebViewProviderFactory interface. The
 * feature list is passed straight through, while the statics and converter objects returned by the
 * delegate are turned into typed boundary interfaces through HashUtils.castToInterface.
 */
package app.webkit.compat;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

import reflection.HashUtils;

public class WebViewProviderAdapter implements WebViewProviderFactory {
    /**
     * Set once in the constructor; every method forwards to this boundary factory.
     */
    final WebViewProviderFactoryBoundaryInterface delegate;

    public WebViewProviderAdapter(WebViewProviderFactoryBoundaryInterface webViewProviderFactoryBoundaryInterface) {
        this.delegate = webViewProviderFactoryBoundaryInterface;
    }

    @Override
    public String[] getSupportedFeatures() {
        return this.delegate.getSupportedFeatures();
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return HashUtils.castToInterface(StaticsBoundaryInterface.class, this.delegate.getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return HashUtils.castToInterface(WebkitToCompatConverterBoundaryInterface.class, this.delegate.getWebkitToCompatConverter());
    }
}
