package textformat;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills a string resource's {key} placeholders with values; keys the text does not name are
 * ignored, placeholders left without a value stay as they are.
 */
public final class UrlBuilder {

    private final String pattern;
    private final Map<String, CharSequence> values = new LinkedHashMap<>();

    private UrlBuilder(String pattern) {
        this.pattern = pattern;
    }

    public static UrlBuilder create(Context context, int resId) {
        return new UrlBuilder(context.getString(resId));
    }

    public UrlBuilder put(String key, CharSequence value) {
        values.put(key, value);
        return this;
    }

    public CharSequence build() {
        String out = pattern;
        for (Map.Entry<String, CharSequence> e : values.entrySet()) {
            out = out.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        return out;
    }
}
