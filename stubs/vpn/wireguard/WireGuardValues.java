package vpn.wireguard;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Parsing shared by the WireGuard config stand-ins ({@link Peer}, {@link ClientInterface}): keys are 32 bytes in
 * base64, addresses are IP literals with an optional prefix length, lists are comma separated.
 */
final class WireGuardValues {
    private WireGuardValues() {
    }

    static String key(String field, String value) {
        if (value == null) throw new ConfigBuildException(field + " is missing");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(value.trim());
        } catch (IllegalArgumentException e) {
            throw new ConfigBuildException(field + " is not base64: " + value);
        }
        if (bytes.length != 32) throw new ConfigBuildException(field + " is not a 32-byte key");
        return value.trim();
    }

    static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        if (value == null) return out;
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) out.add(part.trim());
        }
        return out;
    }

    static String cidr(String field, String value) {
        String[] parts = value.split("/", 2);
        boolean v6 = ipLiteral(field, parts[0]);
        if (parts.length == 2) {
            int prefix;
            try {
                prefix = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                throw new ConfigBuildException(field + " has a bad prefix: " + value);
            }
            if (prefix < 0 || prefix > (v6 ? 128 : 32)) throw new ConfigBuildException(field + " has a bad prefix: " + value);
        }
        return value;
    }

    /** @return true for IPv6 */
    static boolean ipLiteral(String field, String value) {
        if (value.contains(":")) {
            if (!value.matches("[0-9a-fA-F:.]+")) throw new ConfigBuildException(field + " is not an address: " + value);
            return true;
        }
        String[] octets = value.split("\\.");
        if (octets.length != 4) throw new ConfigBuildException(field + " is not an address: " + value);
        for (String octet : octets) {
            try {
                int n = Integer.parseInt(octet);
                if (n < 0 || n > 255) throw new ConfigBuildException(field + " is not an address: " + value);
            } catch (NumberFormatException e) {
                throw new ConfigBuildException(field + " is not an address: " + value);
            }
        }
        return false;
    }
}
