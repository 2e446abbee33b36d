package config;

import android.text.TextUtils;

/**
 * Config holding one scramble line built from the given type.
 */
public class ScrambleConfig extends ConfigLines {
    public ScrambleConfig(String type, String word) {
        String firstLine;

        switch (type) {
            case "xorptrpos":
                // fall through
            case "reverse":
                firstLine = "scramble " + type;
                break;
            case "obfuscate":
                // fall through
            case "xormask":
                if (!TextUtils.isEmpty(word)) {
                    firstLine = "scramble obfuscate " + word;
                } else {
                    // A null or empty word is rejected with NullPointerException.
                    throw new NullPointerException("Required scramble word is empty");
                }
                break;
            default:
                // Any other type, including unknown spellings, is rejected.
                throw new IllegalArgumentException("Unknown scramble type " + type);
        }

        addLine(firstLine);
    }

    @Override
    public String toText() {
        StringBuilder builder = new StringBuilder();
        for (String s : getLines()) {
            // Each line is preceded by a newline, so output starts with "\n"; addText skips the
            // empty first part when reading it back.
            builder.append("\n").append(s);
        }

        return builder.toString();
    }
}
