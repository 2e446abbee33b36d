/*
 * Twenty-two public static int identifiers, styleA through styleV. None is final, so any class may
 * reassign one, and every later read sees the new value; nothing here checks the values.
 */
package app.applock;

public final class StyleRes {

  public static int styleA = 0x7f110045;

  public static int styleB = 0x7f110086;

  public static int styleC = 0x7f110087;

  public static int styleD = 0x7f11008a;

  public static int styleE = 0x7f11008c;

  public static int styleF = 0x7f11008d;

  public static int styleG = 0x7f1100ad;

  public static int styleH = 0x7f1100df;

  public static int styleI = 0x7f1100ec;

  public static int styleJ = 0x7f110129;

  public static int styleK = 0x7f11019a;

  public static int styleL = 0x7f11019b;

  public static int styleM = 0x7f11019c;

  public static int styleN = 0x7f11019d;

  public static int styleO = 0x7f11019e;

  public static int styleP = 0x7f11019f;

  public static int styleQ = 0x7f1101a0;

  public static int styleR = 0x7f1101af;

  public static int styleS = 0x7f1101b0;

  public static int styleT = 0x7f1101b1;

  public static int styleU = 0x7f11044e;

  public static int styleV = 0x7f110469;
}
