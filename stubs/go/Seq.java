// Stand-in for gomobile's go.Seq runtime (the bridge the generated doh/dnsx bindings use to reach the Go side of
// the DNS tunnel library). Only the members the bindings call; reference numbers are tracked in memory.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    private static final Map<Integer, Proxy> refs = new ConcurrentHashMap<>();

    private Seq() {}

    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {}

    public static void incGoRef(int refnum, Proxy p) {
        refs.put(refnum, p);
    }

    public static void trackGoRef(int refnum, Proxy p) {
        refs.put(refnum, p);
    }
}
