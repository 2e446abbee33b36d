/*
 * One public static int identifier, not final and so reassignable.
 */
package app.applock;

public final class DrawableRes {

  public static int drawableA = 0x7f0400f7;
}
