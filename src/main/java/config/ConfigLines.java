package config;

import java.util.LinkedList;
import java.util.List;

/**
 * Ordered config lines where the first space-separated word is the key and each key appears at
 * most once.
 */
public abstract class ConfigLines {
    protected final List<String> lines = new LinkedList<>();

    public void addText(String data) {
        // Empty lines from blank input or doubled newlines are skipped by upsert.
        for (String line : data.split("\n")) {
            upsert(line);
        }
    }

    public void upsert(String line) {
        if (line != null && !line.isEmpty()) {
            int index = indexOfKey(keyOf(line));
            if (index != -1) {
                // A line whose key exists replaces it in place, keeping its position.
                lines.set(index, line);
            } else {
                lines.add(line);
            }
        }
    }

    public void addLine(String line) {
        upsert(line);
    }

    public int indexOfKey(String key) {
        for (int i = 0; i < lines.size(); i++) {
            // Keys match case-insensitively.
            if (keyOf(lines.get(i)).equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    public String keyOf(String line) {
        return line.split(" ")[0];
    }

    public List<String> getLines() {
        return lines;
    }

    public void copyFrom(ConfigLines config) {
        // Lines go through upsert, so keys already present take the copied values.
        addText(config.toText());
    }

    public abstract String toText();
}
