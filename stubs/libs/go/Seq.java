// Stands in for gomobile's go.Seq binding runtime: the prisazo classes run in Java here, so Seq only
// keeps, per refnum, the object registered under it (weakly, so it can be collected) and how often
// that refnum was handed out.
package go;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private static final class Ref {
        final WeakReference<Object> obj;
        int count;
        Ref(Object o) { obj = new WeakReference<>(o); }
    }

    private static final Map<Integer, Ref> refs = new HashMap<>();

    private Seq() {}

    /** An object that carries a refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Loads this class; nothing to set up. */
    public static void touch() {}

    /** Registers o as the object of refnum, dropping entries whose objects were collected. */
    public static synchronized void trackGoRef(int refnum, Object o) {
        refs.values().removeIf(r -> r.obj.get() == null);
        Ref r = refs.get(refnum);
        if (r == null || r.obj.get() != o) refs.put(refnum, r = new Ref(o));
        r.count++;
    }

    /** Counts one more hand-out of refnum. */
    public static synchronized void incGoRef(int refnum, Object o) {
        refs.computeIfAbsent(refnum, k -> new Ref(o)).count++;
    }
}
