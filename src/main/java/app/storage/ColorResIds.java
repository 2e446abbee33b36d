/*
 * Holds two public static int values that any caller can read or reassign.
 */
package app.storage;

public final class ColorResIds {
    public static int colorPrimary = 0x7f050000;
    public static int colorSecondary = 0x7f050001;
}
