// Stand-in for gomobile's Java runtime (go.Seq): the Go side of the generated proxies is not
// here, so reference tracking only counts the handles the proxies register.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** A Java proxy of a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> refs = new HashMap<>();

    private Seq() {}

    /** Forces class initialisation before a proxy class talks to Go. */
    public static void touch() {}

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        refs.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        refs.putIfAbsent(refnum, 0);
    }
}
