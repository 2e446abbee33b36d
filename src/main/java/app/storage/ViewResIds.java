/*
 * Holds three public static int values that any caller can read or reassign.
 */
package app.storage;

public final class ViewResIds {
    public static int viewFirst = 0x7f09000e;
    public static int viewSecond = 0x7f09000f;
    public static int viewThird = 0x7f090223;
}
