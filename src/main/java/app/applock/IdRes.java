/*
 * Public static int identifiers in two groups, idA to idI and idLa to idLz. None is final, so an
 * assignment anywhere changes what every later read sees.
 */
package app.applock;

public final class IdRes {

  /**
   * First group: nine fields, idA through idI.
   */
  public static int idA = 0x7f090188;

  public static int idB = 0x7f090189;

  public static int idC = 0x7f09018a;

  public static int idD = 0x7f0901c5;

  public static int idE = 0x7f0901ce;

  public static int idF = 0x7f09020d;

  public static int idG = 0x7f09021f;

  public static int idH = 0x7f090223;

  public static int idI = 0x7f090226;

  /**
   * Second group: twenty-six fields, idLa through idLz.
   */
  public static int idLa = 0x7f090055;

  public static int idLb = 0x7f090061;

  public static int idLc = 0x7f09006c;

  public static int idLd = 0x7f09007f;

  public static int idLe = 0x7f0900c2;

  public static int idLf = 0x7f0900c3;

  public static int idLg = 0x7f0900c4;

  public static int idLh = 0x7f0900c5;

  public static int idLi = 0x7f0900d1;

  public static int idLj = 0x7f0900d2;

  public static int idLk = 0x7f0900d3;

  public static int idLl = 0x7f0900f3;

  public static int idLm = 0x7f090102;

  public static int idLn = 0x7f090103;

  public static int idLo = 0x7f090104;

  public static int idLp = 0x7f090105;

  public static int idLq = 0x7f090106;

  public static int idLr = 0x7f090107;

  public static int idLs = 0x7f090108;

  public static int idLt = 0x7f090109;

  public static int idLu = 0x7f09010a;

  public static int idLv = 0x7f09010b;

  public static int idLw = 0x7f09010c;

  public static int idLx = 0x7f09016a;

  public static int idLy = 0x7f090180;

  public static int idLz = 0x7f090187;
}
