/*
 * Static entry point to the native side: class initialization calls go.Seq.touch() and then the
 * native _init(), and Config and Session call touch() from their static blocks to trigger that
 * first. The two newSession factories return a Session built from a Config plus either a Tun or a
 * file descriptor, together with an EventSink and a SocketProtector, and declare Exception. The
 * three private proxy classes let a native-side EventSink, SocketProtector or Tun be used through
 * the Java interface: each holds a refnum registered with go.Seq and implements every interface
 * method natively.
 */
package wang.switchy.hin2n.gomobile.mobile;

public abstract class Mobile {
    private Mobile() {
    } // uninstantiable
    // touch is called from other bound packages to initialize this package
    public static void touch() {
    }

    private static native void _init();

    public static native Session newSession(Config cfg, Tun tun, EventSink event, SocketProtector protector) throws Exception;

    public static native Session newSessionWithFD(Config cfg, int fd, EventSink event, SocketProtector protector) throws Exception;

    static {
        // go.Seq.touch() forces go.Seq's class initialization before _init() runs.
        go.Seq.touch();
        _init();
    }

    /**
     * Java face of a native EventSink; each callback is a native call on the object named by
     * refnum.
     */
    private static final class proxyEventSink implements go.Seq.Proxy, EventSink {
        @Override
        public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        ;
        private final int refnum;

        proxyEventSink(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void onStateChanged(String oldState, String newState);

        @Override
        public native void onAuthError(String message);

        @Override
        public native void onAssignedAddress(String address);

        @Override
        public native void onRegistrationUpdated(String event);

        @Override
        public native void onLog(String level, String message);
    }

    private static final class proxySocketProtector implements go.Seq.Proxy, SocketProtector {
        @Override
        public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        ;
        private final int refnum;

        proxySocketProtector(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native boolean protect(int fd);
    }

    private static final class proxyTun implements go.Seq.Proxy, Tun {
        @Override
        public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        ;
        private final int refnum;

        proxyTun(int refnum) {
            this.refnum = refnum;
            go.Seq.trackGoRef(refnum, this);
        }

        @Override
        public native String name();

        @Override
        public native long read(byte[] value) throws Exception;

        @Override
        public native long write(byte[] value) throws Exception;

        @Override
        public native void close() throws Exception;
    }
}
