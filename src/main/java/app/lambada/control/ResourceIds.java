package app.lambada.control;

/**
 * Integer resource identifiers, each matching the hexadecimal in its name; for example 0x7f030000
 * is 2130903040.
 */
public final class ResourceIds {

    public static int res7f030000 = 2130903040;
    public static int res7f030001 = 2130903041;
    public static int res7f03000a = 2130903050;
    public static int res7f03000b = 2130903051;
    public static int res7f03000d = 2130903053;
    public static int res7f03000e = 2130903054;
    public static int res7f03000f = 2130903055;
    public static int res7f030010 = 2130903056;
    public static int res7f030011 = 2130903057;
    public static int res7f030012 = 2130903058;
    public static int res7f030013 = 2130903059;
}
