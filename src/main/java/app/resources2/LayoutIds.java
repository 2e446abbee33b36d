package app.resources2;

public final class LayoutIds {
    /**
     * Generated resource identifier; keep in sync with the resource table.
     */
    public static int layoutId = 0x7f040146;
}
