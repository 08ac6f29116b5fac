package go;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for gomobile's Java runtime package {@code go} (class Seq), which the generated binding
 * in wang.switchy.hin2n.gomobile.mobile calls. The real Seq loads the gojni library and counts the
 * Java references to each Go object; here there is no Go library: the binding's native methods are
 * given behaviour on the Robolectric host (stubs/host/.../ShadowGoConfig, ShadowGoSession,
 * ShadowGoMobile). This class only keeps the reference counts by refnum. Written from its callers.
 */
public final class Seq {

    /** A Java object standing for an object on the Go side, named by its refnum. */
    public interface Proxy {
        /** Raises the Go-side reference count and returns the refnum. */
        int incRefnum();
    }

    private static final Map<Integer, Integer> GO_REFS = new HashMap<>();

    private Seq() {
    }

    /** Loads the runtime; nothing to load in the stand-in. */
    public static void touch() {
    }

    /** Counts one more reference to the Go object refnum, handed over by obj. */
    public static synchronized void incGoRef(int refnum, Proxy obj) {
        Integer count = GO_REFS.get(refnum);
        GO_REFS.put(refnum, count == null ? 1 : count + 1);
    }

    /** Registers obj as the Java proxy of the Go object refnum. */
    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        if (!GO_REFS.containsKey(refnum)) {
            GO_REFS.put(refnum, 1);
        }
    }
}
