/*
 * Holds two public static int values that any caller can read or reassign.
 */
package app.storage;

public final class LayoutResIds {
    public static int layoutFirst = 0x7f0c0095;
    public static int layoutSecond = 0x7f0c0097;
}
