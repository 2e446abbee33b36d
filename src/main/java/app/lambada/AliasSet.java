package app.lambada;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Links found in a text: each as it was written (original) and in its normalized form (alias).
 * Items that need no normalizing, such as IP addresses, are both.
 */
public class AliasSet {
    private final Set<String> originals = new LinkedHashSet<>();
    private final Set<String> aliases = new LinkedHashSet<>();

    public void addSingle(String value) {
        addPair(value, value);
    }

    public void addPair(String original, String alias) {
        if (original != null) {
            originals.add(original);
        }
        if (alias != null) {
            aliases.add(alias);
        }
    }

    public Set<String> getOriginals() {
        return originals;
    }

    public Set<String> getAliases() {
        return aliases;
    }
}
