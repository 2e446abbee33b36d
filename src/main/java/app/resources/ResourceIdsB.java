/*
 * Holds two resource identifiers as public, non-final static ints.
 */
package app.resources;

public final class ResourceIdsB {
    public static int firstId = 2131099705;
    public static int secondId = 2131099706;
}
