package app.lambada;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The top-level domains counted as known when links are looked for in a text (compared without
 * case and without a leading dot).
 */
public class TldChecker {
    private final Set<String> tlds = new HashSet<>();

    public TldChecker(Collection<String> knownTlds) {
        if (knownTlds != null) {
            for (String tld : knownTlds) {
                String normalized = normalize(tld);
                if (!normalized.isEmpty()) {
                    tlds.add(normalized);
                }
            }
        }
    }

    private static String normalize(String tld) {
        if (tld == null) {
            return "";
        }
        String t = tld.trim().toLowerCase(Locale.ROOT);
        return t.startsWith(".") ? t.substring(1) : t;
    }

    public boolean containsTld(String tld) {
        return tlds.contains(normalize(tld));
    }
}
