/*
 * Models WebView features as objects that report whether they are enabled by combining a
 * subclass-specific platform check with membership in the feature names reported by the provider
 * factory. Each constructed instance adds itself to a shared static registry, which getAllFeatures
 * exposes read-only. The supported-names set is built lazily inside a nested holder class, so the
 * factory is queried only the first time some feature fails its platform check.
 */
package app.webkit.compat;

import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import reflection.HashUtils;

/**
 * All the public WebView feature classes.
 */
public abstract class WebViewFeature implements FeatureFlag {
    /**
     * Filled only as a side effect of the constructor, so every feature instance created anywhere
     * becomes reachable through getAllFeatures.
     */
    private static final Set<WebViewFeature> allFeatures = new HashSet<>();

    private final String name;
    /**
     * The alias is the key looked up in the provider's supported names; the name is only returned
     * by getName.
     */
    private final String alias;
    WebViewFeature(String name, String alias) {
        this.name = name;
        this.alias = alias;
        allFeatures.add(this);
    }


    /**
     * Collections.unmodifiableSet returns a read-only view rather than a snapshot, so features
     * constructed later also appear in the returned set.
     */
    public static Set<WebViewFeature> getAllFeatures() {
        return Collections.unmodifiableSet(allFeatures);
    }

    @Override
    public boolean isEnabled() {
        // The platform check runs first and short-circuits, so the provider's name set is
        // consulted only when the device's OS level alone does not enable the feature.
        return isPlatformSupported() || isInSupportedNames();
    }

    @Override
    public String getName() {
        return this.name;
    }

    public boolean isInSupportedNames() {
        return HashUtils.containsFeature(SupportedFeatureNames.supportedNames, this.alias);
    }


    /**
     * Java initializes this holder class on the first access to supportedNames, so getFactory and
     * getSupportedFeatures run once, lazily, and the resulting set is reused by every later
     * lookup.
     */
    private static class SupportedFeatureNames {
        static final Set<String> supportedNames = new HashSet<>(Arrays.asList(ProviderFactoryHolder.getFactory().getSupportedFeatures()));
    }


    public abstract boolean isPlatformSupported();

    public static class UnsupportedFeature extends WebViewFeature {
        UnsupportedFeature(String str, String str2) {
            super(str, str2);
        }

        @Override
        public final boolean isPlatformSupported() {
            return false;
        }
    }

    /**
     * Reports platform support unconditionally, so isEnabled is true without consulting the
     * provider names; its behaviour is the same as AlwaysSupportedFeature.
     */
    public static class AlwaysEnabledFeature extends WebViewFeature {
        AlwaysEnabledFeature(String str, String str2) {
            super(str, str2);
        }

        @Override
        public final boolean isPlatformSupported() {
            return true;
        }
    }

    public static class AlwaysSupportedFeature extends WebViewFeature {
        AlwaysSupportedFeature(String str, String str2) {
            super(str, str2);
        }

        @Override
        public final boolean isPlatformSupported() {
            return true;
        }
    }

    /**
     * Enabled by platform level alone on API 33 and above; on an API 31 device, for example, the
     * check fails and isEnabled falls back to the alias lookup.
     */
    public static class Sdk33Feature extends WebViewFeature {
        Sdk33Feature(String str, String str2) {
            super(str, str2);
        }

        @Override
        public final boolean isPlatformSupported() {
            return Build.VERSION.SDK_INT >= 33;
        }
    }

    /**
     * The SdkNN subclasses differ only in the minimum SDK_INT they compare against; here a device
     * on API 25 fails the check and depends on the provider names.
     */
    public static class Sdk26Feature extends WebViewFeature {
        Sdk26Feature(String str, String str2) {
            super(str, str2);
        }

        @Override
        public final boolean isPlatformSupported() {
            return Build.VERSION.SDK_INT >= 26;
        }
    }

    public static class Sdk27Feature extends WebViewFeature {
        Sdk27Feature(String str, String str2) {
            super(str, str2);
        }

        @Override
        public final boolean isPlatformSupported() {
            return Build.VERSION.SDK_INT >= 27;
        }
    }

    public static class Sdk28Feature extends WebViewFeature {
        Sdk28Feature(String str, String str2) {
            super(str, str2);
        }

        @Override
        public final boolean isPlatformSupported() {
            return Build.VERSION.SDK_INT >= 28;
        }
    }

    public static class Sdk29Feature extends WebViewFeature {
        Sdk29Feature(String str, String str2) {
            super(str, str2);
        }

        @Override
        public final boolean isPlatformSupported() {
            return Build.VERSION.SDK_INT >= 29;
        }
    }
}
