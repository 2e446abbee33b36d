/*
 * Looks up Android string resources for any language tag and picks the app locale that best fits
 * the device's locale list. The constructor registers resourceLookup with the LocaleManager, and
 * onConfigurationChanged forwards each new device locale list to that same manager. findBestLocale
 * uses Locale.lookup on API 26 and above and a three-pass manual match below it. When nothing
 * matches, it falls back to the first app locale.
 */
package app.locale3;

import localization.LocaleManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleResolver {
    private final LocaleManager localeManager;

    /**
     * With a language tag, the string is read from a context whose configuration carries that
     * locale; otherwise it is read from the resolver's own context. Returns null when
     * getIdentifier finds no string of that name, which it reports as 0.
     */
    @SuppressLint({"AppBundleLocaleChanges", "DiscouragedApi"})
    final LocaleManager.StringResolver resourceLookup = new LocaleManager.StringResolver() {

        @Override
        public String resolve(final String resourceName, final String languageTag) {
            Context context = LocaleResolver.this.context;
            if (languageTag != null) {
                final Locale locale = parseLocale(languageTag);
                final Configuration config = new Configuration(LocaleResolver.this.context.getResources().getConfiguration());
                config.setLocale(locale);
                context = LocaleResolver.this.context.createConfigurationContext(config);
            }
            final String packageName = LocaleResolver.this.context.getPackageName();
            final int id = context.getResources().getIdentifier(resourceName, "string", packageName);
            return id != 0 ? context.getResources().getString(id) : null;
        }
    };

    /** Parses language[-script][-country]; a four-letter second part is passed as the Locale's variant. */
    public static Locale parseLocale(String languageTag) {
        // Underscores become hyphens before the split; for example, "zh_Hant_TW" gives [zh, Hant,
        // TW]. The four-letter "Hant" becomes the variant, i becomes 2, and "TW" becomes the
        // country.
        final String[] parts = languageTag.replace( '_', '-' ).split( "-", -1 );
        final String language = parts[ 0 ];
        int i = parts.length > 1 && parts[ 1 ].length() == 4 ? 2 : 1;
        final String variant = i == 2 ? parts[ 1 ] : "";
        // Only a 2–3 character part counts as a country: "es-419" gives country 419, while "en-x"
        // leaves the country empty.
        final String country = ( parts.length > i && ( parts[ i ].length() >= 2 && parts[ i ].length() <= 3 ) ) ? parts[ i ] : "";
        return new Locale(language, country, variant);
    }
    public LocaleResolver(final Context context, final LocaleManager localeManager){
        // The context is assigned before registering because resourceLookup reads it each time the
        // manager calls it.
        this.context = context;
        this.localeManager = localeManager;
        localeManager.register( resourceLookup );
    }

    private final Context context;
    /**
     * Returns null for a null or empty list. Otherwise it always returns one of the app locales.
     */
    public Locale findBestLocale(final List<Locale> appLocales) {
        if( appLocales == null || appLocales.isEmpty() ){
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // findBestLocale. on API26+.

            // For each device locale, three ranges are added in this order: the full tag, the bare
            // language, and language-*. For example, zh-Hant-TW adds zh-Hant-TW, zh and zh-*.
            // Earlier device locales and more exact forms are therefore tried first.
            final List<Locale.LanguageRange> languageRanges = new ArrayList<>();
            final LocaleList deviceLocales = context.getResources().getConfiguration().getLocales();
            for (int i = 0; i < deviceLocales.size(); i++) {
                final Locale deviceLocale = deviceLocales.get(i);

                String lang = deviceLocale.getLanguage();
                if (!deviceLocale.getScript().isEmpty()) {
                    lang += "-" + deviceLocale.getScript();
                }
                if (!deviceLocale.getCountry().isEmpty()) {
                    lang += "-" + deviceLocale.getCountry();
                }
                languageRanges.add(LanguageRangeFactory.createLanguageRange(lang));
                LocaleHelper.noop();
                languageRanges.add(LanguageRangeFactory.createLanguageRange(deviceLocale.getLanguage()));
                LocaleHelper.noop();
                languageRanges.add(LanguageRangeFactory.createLanguageRange(deviceLocale.getLanguage() + "-*"));
            }
            // Locale.lookup returns null when no range matches; execution then falls through to
            // the first app locale.
            final Locale ret = Locale.lookup(languageRanges, appLocales);
            if (ret != null)
                return ret;
        } else { // findBestLocale below API26. Manual algorithm
            // Device locales are tried in order, and each one gets three passes before the next
            // device locale is considered. So a loose match on an earlier device locale beats an
            // exact match on a later one.
            final LocaleList deviceLocales = context.getResources().getConfiguration().getLocales();
            for (int i = 0; i < deviceLocales.size(); i++) {
                final Locale deviceLocale = deviceLocales.get(i);
                for (final Locale appLocale : appLocales)
                    if (deviceLocale.equals(appLocale)) // fully equal ..
                        return appLocale;

                // Prefers an app locale whose whole tag is the bare language. With app locales
                // [fr-FR, fr] and device fr-CA, this pass returns fr, where the language-only pass
                // would have returned fr-FR.
                for (final Locale appLocale : appLocales)
                    if (deviceLocale.getLanguage().equals(appLocale.toLanguageTag()))
                        return appLocale;
                for (final Locale appLocale : appLocales)
                    if (deviceLocale.getLanguage().equals(appLocale.getLanguage()))
                        return appLocale;
            }
        }
        return appLocales.get(0);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Copies the new configuration's locales, keeping their order, into a plain list for the
        // manager.
        final List<Locale> ret = new ArrayList<>();
        final var locales = newConfig.getLocales();
        final int count = locales.size();
        for( int i = 0 ; i < count ; i++ )
            ret.add(locales.get(i));
        localeManager.updateLocales(ret);
    }
}
