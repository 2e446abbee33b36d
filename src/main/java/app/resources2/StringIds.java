package app.resources2;

public final class StringIds {
    /**
     * Generated resource identifier; keep in sync with the resource table.
     */
    public static int stringId = 0x7f120489;
}
