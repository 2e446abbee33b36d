/*
 * Five public static int identifiers, not final, read as plain values by other classes.
 */
package app.applock;

public final class LayoutRes {

  public static int layoutA = 0x7f030003;

  public static int layoutB = 0x7f030007;

  public static int layoutC = 0x7f030008;

  public static int layoutD = 0x7f030009;

  public static int layoutE = 0x7f03000c;
}
