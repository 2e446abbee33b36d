// Stand-in for the gomobile package class dnsx.Dnsx of the DNS tunnel library: touch() only loads the package.
package dnsx;

public abstract class Dnsx {
    private Dnsx() {}

    public static void touch() {}
}
