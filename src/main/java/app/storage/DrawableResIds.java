/*
 * Holds two public static int values that any caller can read or reassign.
 */
package app.storage;

public final class DrawableResIds {
    public static int drawableFirst = 0x7f0800de;
    public static int drawableSecond = 0x7f080125;
}
