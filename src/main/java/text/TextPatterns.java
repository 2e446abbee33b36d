package text;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The patterns the detection rules match on system dialog texts (after {@link #normalize}): each
 * captures, in group 1, the app or number the dialog names. They follow the English wording of the
 * platform's dialogs.
 */
public final class TextPatterns {
    private static TextPatterns instance;

    private final List<Pattern> permissionPatterns;
    private final List<Pattern> smsPatterns;
    private final List<Pattern> recordPatterns;

    private TextPatterns() {
        // "Allow <app> to access your contacts?"
        permissionPatterns = Collections.unmodifiableList(Arrays.asList(
                Pattern.compile("^Allow (.+?) to ")));
        // "<app> would like to send a message to <number>, which may cause charges ..."
        smsPatterns = Collections.unmodifiableList(Arrays.asList(
                Pattern.compile("would like to send a message to ([^,\\s]+)")));
        // The screen capture prompt, in the wordings of the platform's releases.
        recordPatterns = Collections.unmodifiableList(Arrays.asList(
                Pattern.compile("^(.+?) will start capturing everything"),
                Pattern.compile("^(.+?) will have access to all of the information"),
                Pattern.compile("^Start recording or casting with (.+?)\\?")));
    }

    public static synchronized TextPatterns getInstance(Context context) {
        if (instance == null) {
            instance = new TextPatterns();
        }
        return instance;
    }

    /**
     * Drops formatting characters (such as the direction marks around app names), turns every run
     * of white space (no-break spaces too) into one space and trims.
     */
    public static String normalize(String text) {
        String stripped = text.replaceAll("\\p{Cf}", "");
        return stripped.replaceAll("[\\s\\u00A0\\u2007\\u202F]+", " ").trim();
    }

    public List<Pattern> getPermissionPatterns() {
        return permissionPatterns;
    }

    public List<Pattern> getSmsPatterns() {
        return smsPatterns;
    }

    public List<Pattern> getRecordPatterns() {
        return recordPatterns;
    }
}
