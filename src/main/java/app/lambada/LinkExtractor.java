package app.lambada;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class LinkExtractor {

    /**
     * A matched IPv6 string and its offset in the scanned text, so neighbours and adjacent matches
     * can be checked; without equals/hashCode, set membership is by identity, so equal texts at
     * different offsets stay distinct.
     */
    private static class Candidate {
        public final String text;
        public final int start;

        public Candidate(String text, int start) {
            this.text = text;
            this.start = start;
        }
    }

    /**
     * indexOfScheme takes the earliest position of any of these, while stripToScheme cuts at
     * whichever one is found first in this list order.
     */
    private static final String[] schemes = {
            "https://",
            "http://",
            "ftp://",
            "rtsp://"
    };
    private static final int[] invisibleChars = {
            0x2000, 0x2001, 0x2002, 0x2003, 0x2004, 0x2005, 0x2006, 0x2008,
            0x2009, 0x200A, 0x2028, 0x200B, 0x200C, 0x200D, 0x205F, 0x3000
    };

    /**
     * Group 1 is two letters, two digits and an optional space or hyphen; the lookahead needs 9 to
     * 30 more alphanumerics to the end; then come 2 to 7 blocks of 3 to 5, and an optional tail of
     * 1 to 3. Example: "AB12CDEF34567890" splits as "AB12", "CDEF3"+"45678", "90".
     */
    private static final Pattern ibanPattern =
            Pattern.compile("^([A-Z]{2}[ \\-]?[0-9]{2})" +
                    "(?=(?:[ \\-]?[A-Z0-9]){9,30}$)" +
                    "((?:[ \\-]?[A-Z0-9]{3,5}){2,7})" +
                    "([ \\-]?[A-Z0-9]{1,3})?$");

    /**
     * Whole match includes the square brackets and an optional "%" zone suffix, and it covers
     * full, compressed and dotted-IPv4-tail forms, case-insensitively.
     */
    private static Pattern ipv6Pattern =
            Pattern.compile("\\[((?:(?:[0-9a-fA-F]{1,4}):){7}(?:(?:[0-9a-fA-F]{1,4})|:)" +
                    "|(?:(?:[0-9a-fA-F]{1,4}):){6}(?:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])[.])" +
                    "{3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|:(?:[0-9a-fA-F]{1,4})|:)" +
                    "|(?:(?:[0-9a-fA-F]{1,4}):){5}(?::((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])[.]){3}" +
                    "(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(:(?:[0-9a-fA-F]{1,4})){1,2}|:)" +
                    "|(?:(?:[0-9a-fA-F]{1,4}):){4}(?:(:(?:[0-9a-fA-F]{1,4})){0,1}:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|" +
                    "[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(:(?:[0-9a-fA-F]{1,4}))" +
                    "{1,3}|:)|(?:(?:[0-9a-fA-F]{1,4}):){3}(?:(:(?:[0-9a-fA-F]{1,4})){0,2}:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|" +
                    "[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(:(?:[0-9a-fA-F]{1,4}))" +
                    "{1,4}|:)|(?:(?:[0-9a-fA-F]{1,4}):){2}(?:(:(?:[0-9a-fA-F]{1,4})){0,3}:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|" +
                    "[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(:(?:[0-9a-fA-F]{1,4}))" +
                    "{1,5}|:)|(?:(?:[0-9a-fA-F]{1,4}):){1}(?:(:(?:[0-9a-fA-F]{1,4})){0,4}:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|" +
                    "[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(:(?:[0-9a-fA-F]{1,4})){1,6}|:)" +
                    "|(?::((?::(?:[0-9a-fA-F]{1,4})){0,5}:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])[.])" +
                    "{3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(?::(?:[0-9a-fA-F]{1,4})){1,7}|:)))(%[0-9a-zA-Z-.:]{1,})?\\]", Pattern.CASE_INSENSITIVE);


    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Runs the full extraction and returns only the AliasSet's getAliases result.
     */
    public static Set<String> findLinks(Pattern linkPattern, Pattern hostPattern, TldChecker tldChecker, String text) {
        return extractLinks(linkPattern, hostPattern, tldChecker, text).getAliases();
    }

    public static String extractHost(Pattern linkPattern, String text) {
        Matcher m = linkPattern.matcher(text);
        if (!m.find()) {
            return null;
        }

        String host = m.group(3);
        if (host == null) {
            return null;
        }

        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }

    private static String normalizeUrl(String url) {
        // \p{C} drops control and format characters anywhere; then at most one trailing slash is
        // cut, so "a.com//" becomes "a.com/".
        url = url.trim().replaceAll("\\p{C}", ""); // some invisible characters still maybe
        if (url.endsWith("/"))
            return url.substring(0, url.length() - 1);
        else
            return url;
    }

    private static String normalizeHost(String host, String url) {
        if (startsWithScheme(url))
            return host; // url starts with a scheme, host is kept as is

        if (containsScheme(host)) { // removing protocol schemes
            return stripToScheme(host);
        }

        // possible dummy input before "www." in host
        return trimBeforeWww(host, url);
    }

    public static AliasSet extractLinks(Pattern linkPattern, Pattern hostPattern, TldChecker tldChecker, String text) {
        AliasSet result = new AliasSet();
        if (text == null || text.length() == 0) {
            return result;
        }

        // Replace invisible characters with spaces
        for (int invisibleChar : invisibleChars) {
            text = text.replace((char) invisibleChar, ' ');
        }

        // Special case, replace fullwidth colons with regular ones
        char[] fullWidthColon = {'\uff1a'};
        // Each colon gains a following space, so the text grows by one char per replacement and
        // the match offsets below refer to this rewritten text.
        text = text.replace(String.valueOf(fullWidthColon), ": ");

        // IP addresses are found in the same rewritten text and go in before any link pairs.
        for (String ip : findIpAddresses(text)) {
            result.addSingle(ip);
        }

        Matcher m = linkPattern.matcher(text);
        while (m.find()) {
            // Check for null group to prevent crash
            String hostMaybeWithScheme = m.group(3);
            // The link pattern may match without a host group; such matches are skipped rather
            // than dereferenced.
            if (hostMaybeWithScheme == null) continue;

            String host = hostMaybeWithScheme.toLowerCase();
            String url = m.group(0);
            boolean isPrivate = isPrivateHost(hostPattern, host);
            // The TLD lookup only runs for hosts that are not private.
            boolean containsKnownTld = !isPrivate && isKnownDomain(tldChecker, host, url);

            if (!(isPrivate || containsKnownTld)) {
                continue;
            }

            if (url == null) continue;

            boolean containsAt = isInEmail(linkPattern, m, text, url);
            if (containsAt && !containsScheme(host) && !containsWww(hostMaybeWithScheme)) {
                continue;
            }

            // Check if the host could be an IBAN.
            if (containsKnownTld && hostMaybeWithScheme.equals(url) && looksLikeIban(hostMaybeWithScheme)) {
                continue;
            }

            String newUrl = stripDummy(url);
            String newHost = normalizeHost(host, newUrl);
            String normalizedUrl = newUrl.replace(hostMaybeWithScheme, newHost);

            result.addPair(newUrl, normalizeUrl(normalizedUrl));
        }

        return result;
    }

    private static boolean looksLikeIban(String host) {
        // String.split drops trailing empties, so an empty array only arises for a host made of
        // dots.
        String[] cPartsValidHostnames = host.split("\\.");
        if (cPartsValidHostnames.length == 0) {
            return false;
        }
        String maybeIban = cPartsValidHostnames[0].toUpperCase();
        int ibanLen = maybeIban.length();

        // The 15 to 41 length window is a cheap filter applied before the regex.
        if (ibanLen < 15 || ibanLen > 41) {
            return false;
        }

        Matcher m = ibanPattern.matcher(maybeIban);
        return m.find();
    }


    private static boolean containsScheme(String url) {
        for (String s : schemes) {
            if (url.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfScheme(String url) {
        // Starts at the length as a sentinel, since no scheme can begin there, and keeps the
        // smallest index found; -1 when none occurs.
        int pos = url.length();
        for (String scheme : schemes) {
            int index = url.indexOf(scheme);
            if (index != -1 && index < pos) {
                pos = index;
            }
        }
        return (pos != url.length()) ? pos : -1;
    }

    private static String stripToScheme(String url) {
        for (String scheme : schemes) {
            if (url.contains(scheme)) {
                int index = url.indexOf(scheme);
                url = url.substring(index);
                break;
            }
        }
        return url;
    }

    private static boolean startsWithScheme(String url) {
        for (String scheme : schemes) {
            if (url.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }

    private static int countChar(String string, char c) {
        int result = 0;
        int length = string.length();
        for (int i = 0; i < length; i++) {
            if (string.charAt(i) == c) {
                result++;
            }
        }
        return result;
    }

    private static boolean isKnownDomain(TldChecker tldChecker, String host, String url) {
        // Cheap checks first!
        if (host.length() < 4) {
            return false;
        }

        if (host.startsWith("www.")) {
            return true;
        }

        String[] hostParts = host.split("\\.");

        if (hostParts.length < 2) {
            return false;
        }

        String topDomain = hostParts[hostParts.length - 1];
        boolean hasPageScheme = containsScheme(url);

        // Max len of all known TLDs is 63 chars
        return tldChecker.containsTld(topDomain) || hasPageScheme && topDomain.length() < 64;
    }

    private static boolean isInEmail(Pattern linkPattern, Matcher matcher, String text, String url) {
        // A url with a slash is never treated as an e-mail part.
        if (url.contains("/")) {
            return false;
        }

        // Check for full-width at symbol
        int fullWidthAtCount = countChar(text, '\uff20');
        // Only when exactly one fullwidth '@' occurs is it turned into '@' and the text
        // re-matched; the re-match starts at the current link.
        if (fullWidthAtCount == 1) {
            // Replacing one char with one char keeps offsets equal, so matcher.start() from the
            // original text is a valid start in the simplified one.
            String simplifiedChar = text.replace('\uff20', '@');
            Matcher simplifiedMatcher = linkPattern.matcher(simplifiedChar);
            if (simplifiedMatcher.find(matcher.start())) {
                return hasAtSignAdjacent(simplifiedMatcher, simplifiedChar);
            } else {
                return false;
            }
        } else {
            return hasAtSignAdjacent(matcher, text);
        }
    }

    private static boolean hasAtSignAdjacent(Matcher m, String text) {
        int start = m.start();
        if (start > 0) {
            char beforeMatch = text.charAt(start - 1);
            if (beforeMatch == '@') {
                return true;
            }
        }
        int end = m.end(0);
        if (end >= text.length()) {
            return false;
        } else {
            char afterMatch = text.charAt(end);
            return afterMatch == '@';
        }
    }

    public static Set<String> findIpAddresses(String text) {
        Matcher m = ipv6Pattern.matcher(text);
        ArrayList<Candidate> ipAddresses = new ArrayList<>();

        while (m.find()) {
            String ipAddress = m.group();
            // Drops short candidates, e.g. "[::1]" is 5 chars with brackets and is never reported.
            if (ipAddress == null || ipAddress.length() < 7) {
                continue;
            }
            int start = m.start();
            ipAddresses.add(new Candidate(ipAddress, start));
        }

        // Candidates are first filtered by position and neighbours, then kept only if they
        // resolve.
        return keepResolvable(filterCandidates(ipAddresses, text));
    }

    private static Set<String> filterCandidates(ArrayList<Candidate> ipAddresses, String text) {
        // The loop compares entries in match order, so neighbours in the list are neighbours in
        // the text.
        if (ipAddresses.size() == 0) {
            return new HashSet<>();
        }

        // Remove invalid candidates
        Set<Candidate> invalidCandidates = new HashSet<>();
        for (int i = 0; i < ipAddresses.size(); i++) {
            Candidate current = ipAddresses.get(i);
            if (i + 1 < ipAddresses.size()) {
                Candidate next = ipAddresses.get(i + 1);
                // Two matches touching end to start are both discarded, since neither can be
                // trusted as a standalone address.
                if (areAdjacent(current, next)) {
                    invalidCandidates.add(current);
                    invalidCandidates.add(next);
                }
            }
            if (isFalsePositive(text, current)) {
                invalidCandidates.add(current);
            }
        }
        // Removal is by identity, so only the flagged Candidate objects leave the list.
        ipAddresses.removeAll(invalidCandidates);

        return toStringSet(ipAddresses);
    }

    private static boolean areAdjacent(Candidate a, Candidate b) {
        // Example: a at offset 0 with 10 chars and b at offset 10 are adjacent.
        return b.start == a.start + a.text.length();
    }

    private static boolean isFalsePositive(String text, Candidate ip) {
        // A candidate is rejected when followed by a port-like ":" or preceded by a hex digit.
        return (hasPortSuffix(ip, text) || !isValidStart(ip, text));
    }

    private static boolean hasPortSuffix(Candidate ip, String text) {
        // Two chars must exist past the match so both charAt calls stay in range.
        if (text.length() < ip.start + ip.text.length() + 2) {
            return false;
        }
        char maybeColon = text.charAt(ip.start + ip.text.length());
        if (maybeColon == ':') {
            // Decimal port digits are hex digits too, so "[2001:db8::1]:80" is flagged.
            char maybeHexDigit = text.charAt(ip.start + ip.text.length() + 1);
            return isHexDigit(maybeHexDigit);
        }
        return false;
    }

    private static boolean isValidStart(Candidate ip, String text) {
        if (ip.text.length() < 2) {
            return false;
        }
        char v1 = ip.text.charAt(0);
        char v2 = ip.text.charAt(1);
        if (v1 == ':' && v2 != ':') {
            return false;
        }
        // An offset of -1 means the match starts the text, which is a valid start.
        final int textIndex = ip.start - 1;
        return textIndex < 0 || !isHexDigit(text.charAt(textIndex));
    }

    /**
     * Each string goes to InetAddress.getByName; those that throw UnknownHostException are left
     * out of the new set.
     */
    private static Set<String> keepResolvable(Set<String> ipCandidates) {
        Set<String> resolvable = new HashSet<>();
        for (String ip : ipCandidates) {
            try {
                InetAddress.getByName(ip);
                resolvable.add(ip);
            } catch (UnknownHostException ignored) {
            }

        }
        return resolvable;
    }

    private static HashSet<String> toStringSet(ArrayList<Candidate> ipAddresses) {
        HashSet<String> result = new HashSet<>();
        for (Candidate ip : ipAddresses) {
            result.add(ip.text);
        }
        return result;
    }

    /**
     * Sorting makes the value independent of the set's iteration order; bytes come from the
     * platform default charset, and an empty set gives 0.
     */
    public static long computeSetChecksum(Set<String> set) {
        if (set.size() == 0) {
            return 0;
        }
        List<String> elements = new ArrayList<>(set);
        Collections.sort(elements);
        CRC32 crc32Digest = new CRC32();
        for (String elt : elements) {
            crc32Digest.update(elt.getBytes());
        }
        return crc32Digest.getValue();
    }

    public static long computeChecksum(String input) {
        // Null and empty both give 0, which equals the CRC32 of no bytes.
        if (input == null || input.length() == 0) {
            return 0;
        }
        CRC32 crc32Digest = new CRC32();
        crc32Digest.update(input.getBytes());
        return crc32Digest.getValue();
    }

    public static int countWords(String input) {
        if (input == null || input.length() == 0) {
            return 0;
        }
        // StringTokenizer splits on space, tab, newline, carriage return and form feed, so "a
        // b\tc" counts 3.
        StringTokenizer tokenizer = new StringTokenizer(input);
        return tokenizer.countTokens();
    }

    // Drops everything before the first scheme, if there is one
    private static String stripDummy(String url) {
        int pos = indexOfScheme(url);
        return pos != -1 ? url.substring(pos) : url;
    }

    private static boolean containsWww(String host) {
        return host.contains("www.");
    }

    private static boolean isEmojiOrSymbol(final char ch) {
        // Widens the single char through a one-element array and tests it against fixed inclusive
        // ranges plus one single value.
        int codepoint = Character.codePointAt(new char[]{ch}, 0);
        return ((codepoint >= 128512) && (codepoint <= 128591))
                || ((codepoint >= 127744) && (codepoint <= 128511))
                || ((codepoint >= 129280) && (codepoint <= 129535))
                || ((codepoint >= 129648) && (codepoint <= 129791))
                || ((codepoint >= 688) && (codepoint <= 767))
                || ((codepoint >= 768) && (codepoint <= 879))
                || ((codepoint >= 8192) && (codepoint <= 8303))
                || (codepoint == 180);
    }

    // Removes emoji, symbols or a surrogate pair directly in front of "www."
    private static String trimBeforeWww(String host, String url) {
        int first = host.indexOf("www.");
        if (first <= 0) {
            return host;
        }
        if (first == 1) {
            char v1 = host.charAt(0);
            if (isEmojiOrSymbol(v1))
                return host.substring(1);
        } else if (first == 2) {
            char v1 = host.charAt(0);
            char v2 = host.charAt(1);
            if (isEmojiOrSymbol(v1) && isEmojiOrSymbol(v2))
                return host.substring(2);
        }
        if (first >= 2) {
            char v1 = host.charAt(first - 2);
            char v2 = host.charAt(first - 1);
            if (Character.isHighSurrogate(v1) && Character.isLowSurrogate(v2)) {
                return host.substring(first);
            }
        }
        return host;
    }

    public static boolean isPrivateHost(Pattern p, String host) {
        // Hosts longer than a dotted IPv4 string (15 chars) are never private; "localhost" always
        // is, and otherwise the pattern may match anywhere unless it is anchored.
        if (host.length() > ("xxx.xxx.xxx.xxx".length())) {
            return false;
        }
        if ("localhost".equals(host)) {
            return true;
        }
        return p.matcher(host).find();
    }
}
