package app.res2;

/**
 * Holds resource ids as mutable ints, so they are not compile-time constants.
 */
public final class DimenIds {
    public static int primaryDimen = 2131165267;
    public static int secondaryDimen = 2131165268;
}
