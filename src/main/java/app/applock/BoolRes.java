/*
 * One identifier, which AppLockUtils passes to Resources.getBoolean to pick the notification
 * color.
 */
package app.applock;

public final class BoolRes {

  public static int boolA = 0x7f050000;
}
