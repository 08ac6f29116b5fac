/*
 * Java handle to a native session, identified like Config by a reference number registered with
 * go.Seq. Each public constructor calls a native factory with a Config, either a Tun or a raw file
 * descriptor, an EventSink and a SocketProtector, and stores the returned refnum; start, rebind,
 * stop and the status queries then run natively on that object.
 */
package wang.switchy.hin2n.gomobile.mobile;

public final class Session implements go.Seq.Proxy {
    static {
        Mobile.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Builds the session around a Tun object.
     */
    public Session(Config cfg, Tun tun, EventSink event, SocketProtector protector) {
        this.refnum = __NewSession(cfg, tun, event, protector);
        go.Seq.trackGoRef(refnum, this);
    }

    /**
     * Same as above, but passes an int file descriptor instead of a Tun.
     */
    public Session(Config cfg, int fd, EventSink event, SocketProtector protector) {
        this.refnum = __NewSessionWithFD(cfg, fd, event, protector);
        go.Seq.trackGoRef(refnum, this);
    }

    Session(int refnum) {
        this.refnum = refnum;
        go.Seq.trackGoRef(refnum, this);
    }

    private static native int __NewSession(Config cfg, Tun tun, EventSink event, SocketProtector protector);

    private static native int __NewSessionWithFD(Config cfg, int fd, EventSink event, SocketProtector protector);

    public native void start() throws Exception;

    public native void rebind() throws Exception;

    public native void stop();

    public native boolean isRunning();

    public native boolean isRegistered();

    public native String localIP();

    public native String statsJSON();

    public native String healthJSON();

    /**
     * Returns true for any non-null Session, whichever native object it wraps.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Session)) {
            return false;
        }
        Session that = (Session) o;
        return true;
    }

    /**
     * Arrays.hashCode of an empty array is 1, so every Session hashes to 1.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Session").append("{");
        return b.append("}").toString();
    }
}
