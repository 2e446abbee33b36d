/*
 * Single string check, registrable through Doh.setWhitelistManager; may throw
 * InterruptedException.
 */
package doh;

public interface IWhitelistManager {
    boolean isWhitelisted(String p0) throws java.lang.InterruptedException;
}
