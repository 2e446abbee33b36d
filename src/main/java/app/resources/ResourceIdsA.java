/*
 * Holds one resource identifier as a public, non-final static int.
 */
package app.resources;

public final class ResourceIdsA {
    public static int valueId = 2130968746;
}
