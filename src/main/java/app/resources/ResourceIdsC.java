/*
 * Holds one resource identifier as a public, non-final static int.
 */
package app.resources;

public final class ResourceIdsC {
    public static int styleId = 2131886368;
}
