package vpn.wireguard;

/**
 * Stand-in for WireGuard's config parse/build errors ({@code com.wireguard.config.BadConfigException}): a field
 * of an interface or peer that is missing or not valid.
 */
public class ConfigBuildException extends RuntimeException {
    public ConfigBuildException(String message) {
        super(message);
    }
}
