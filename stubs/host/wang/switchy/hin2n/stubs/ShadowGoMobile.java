package wang.switchy.hin2n.stubs;

import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import wang.switchy.hin2n.gomobile.mobile.Config;
import wang.switchy.hin2n.gomobile.mobile.EventSink;
import wang.switchy.hin2n.gomobile.mobile.Mobile;
import wang.switchy.hin2n.gomobile.mobile.Session;
import wang.switchy.hin2n.gomobile.mobile.SocketProtector;

/**
 * Stand-in for the Go side of the gomobile binding's package functions (Mobile), as a Robolectric
 * shadow of its native methods: the Go edge engine cannot run on the JVM. It also keeps the table
 * of Go objects (Config values, sessions) by refnum that ShadowGoConfig and ShadowGoSession use.
 */
@Implements(value = Mobile.class, isInAndroidSdk = false)
public class ShadowGoMobile {
    private static final Map<Integer, Object> GO_OBJECTS = new HashMap<>();
    private static int lastRefnum;

    static synchronized int newGoObject(Object object) {
        GO_OBJECTS.put(++lastRefnum, object);
        return lastRefnum;
    }

    /** The Go object a binding proxy (Config, Session) stands for. */
    static synchronized Object goObject(Object proxy) {
        return GO_OBJECTS.get(ReflectionHelpers.<Integer>getField(proxy, "refnum"));
    }

    @Implementation
    protected static void _init() {
    }

    /** Like the engine, refuses a session without a tun fd, an overlay address or a supernode. */
    @Implementation
    protected static Session newSessionWithFD(Config cfg, int fd, EventSink event, SocketProtector protector)
            throws Exception {
        if (fd < 0) {
            throw new Exception("invalid tun fd " + fd);
        }
        if (cfg.getLocalIP().isEmpty() || cfg.getSupernodes().isEmpty()) {
            throw new Exception("config needs LocalIP and Supernodes");
        }
        return new Session(cfg, fd, event, protector);
    }
}
