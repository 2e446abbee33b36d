/*
 * Holds nine public static int values. Eight are literals, and serviceName is copied from the R
 * class when this class is initialized. Any caller can read or reassign them.
 */
package app.storage;

public final class StringResIds {
    public static int stringFirst = 0x7f110003;
    public static int stringSecond = 0x7f110004;
    public static int stringThird = 0x7f110058;
    public static int stringFourth = 0x7f1100df;
    public static int stringFifth = 0x7f1102ac;
    public static int stringSixth = 0x7f1102ad;
    public static int stringSeventh = 0x7f1102b2;
    public static int stringEighth = 0x7f1102b3;
    public static int serviceName = R.string.service_name;
}
