package app.locale;

import java.util.Locale;

/**
 * WhatsApp's own labels, as they appear in a chat header, in the languages the scanner knows.
 */
public final class LocalizedLabels {
    private static final String[] BUSINESS_ACCOUNT = {
            "business account", "cuenta de empresa", "compte professionnel", "conta comercial",
            "geschäftskonto", "account business", "cont de business", "zakelijk account"
    };
    private static final String[] GROUP_INFO_PROMPT = {
            "tap here for group info", "toca aquí para ver la info. del grupo",
            "appuyez ici pour les infos du groupe", "toque aqui para dados do grupo",
            "hier tippen für gruppeninfo", "tocca qui per info gruppo",
            "atinge aici pentru informații despre grup", "tik hier voor groepsinfo"
    };

    private LocalizedLabels() {
    }

    public static boolean isBusinessAccountName(CharSequence text) {
        return matches(text, BUSINESS_ACCOUNT);
    }

    public static boolean isGroupInfoPrompt(CharSequence text) {
        return matches(text, GROUP_INFO_PROMPT);
    }

    private static boolean matches(CharSequence text, String[] labels) {
        if (text == null) {
            return false;
        }
        String value = text.toString().trim().toLowerCase(Locale.ROOT);
        for (String label : labels) {
            if (value.equals(label)) {
                return true;
            }
        }
        return false;
    }
}
