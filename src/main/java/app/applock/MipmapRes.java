/*
 * Four public static int identifiers, not final and reassignable at runtime.
 */
package app.applock;

public final class MipmapRes {

  public static int mipmapA = 0x7f0800a2;

  public static int mipmapB = 0x7f0800a3;

  public static int mipmapC = 0x7f0800a6;

  public static int mipmapD = 0x7f080135;
}
