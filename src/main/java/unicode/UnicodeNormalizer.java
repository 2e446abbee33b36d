package unicode;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Unicode normalization (java.text.Normalizer) together with the patterns the text checks use to
 * find links in normalized text: the link pattern (group 3 is the host, possibly with its scheme)
 * and the pattern of private hosts.
 */
public class UnicodeNormalizer {
    public enum Form {
        NFC(Normalizer.Form.NFC),
        NFD(Normalizer.Form.NFD),
        NFKC(Normalizer.Form.NFKC),
        NFKD(Normalizer.Form.NFKD);

        final Normalizer.Form form;

        Form(Normalizer.Form form) {
            this.form = form;
        }
    }

    private final Pattern linkPatterns;
    private final Pattern linkSettings;

    public UnicodeNormalizer(Pattern linkPatterns, Pattern privateHostPattern) {
        this.linkPatterns = linkPatterns;
        this.linkSettings = privateHostPattern;
    }

    public String normalize(Form form, String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, form.form);
    }

    public Pattern getLinkPatterns() {
        return linkPatterns;
    }

    /**
     * The pattern of private hosts (links to them are kept even without a known top-level domain).
     */
    public Pattern getLinkSettings() {
        return linkSettings;
    }
}
