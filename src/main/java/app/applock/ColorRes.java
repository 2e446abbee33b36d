/*
 * Int identifiers; AppLockUtils uses colorB as the foreground notification color.
 */
package app.applock;

public final class ColorRes {

  public static int colorA = 0x7f060028;

  public static int colorB = 0x7f06030c;
}
