/*
 * Public static int identifiers; not final, so every read sees any reassignment.
 */
package app.applock;

public final class AnimRes {

  public static int animA = 0x7f0c0035;

  public static int animB = 0x7f0c0039;

  public static int animC = 0x7f0c0094;
}
