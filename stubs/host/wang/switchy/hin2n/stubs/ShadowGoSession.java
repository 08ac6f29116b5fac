package wang.switchy.hin2n.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import wang.switchy.hin2n.gomobile.mobile.Config;
import wang.switchy.hin2n.gomobile.mobile.EventSink;
import wang.switchy.hin2n.gomobile.mobile.Session;
import wang.switchy.hin2n.gomobile.mobile.SocketProtector;

/**
 * Stand-in for the Go edge engine behind the gomobile binding's Session (the engine cannot run on
 * the JVM), as a Robolectric shadow of Session's native methods. It is plain: it is not a VPN and
 * moves no packets. A session keeps its Config, EventSink and fd and lives this life: start
 * reports "starting" and the address from LocalIP, then, after a registration round trip of
 * REGISTER_DELAY_MS on its own thread, "connected" as a registration; rebind reports
 * "reconnecting" and registers again; stop reports "stopped" and closes the fd it was given. The
 * queries answer from that state; statsJSON lists the peers heard (peerHeard); supernodeLost makes
 * the running sessions report a supernode timeout.
 */
@Implements(value = Session.class, isInAndroidSdk = false)
public class ShadowGoSession {
    public static final long REGISTER_DELAY_MS = 200;
    private static final ScheduledExecutorService ENGINE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "go-edge-standin");
        t.setDaemon(true);
        return t;
    });
    private static final List<Edge> RUNNING = new ArrayList<>();
    /** The Config of the session started last, as the engine was handed it. */
    public static volatile Config lastStartedConfig;

    @RealObject private Session real;

    @Implementation
    protected static int __NewSessionWithFD(Config cfg, int fd, EventSink event, SocketProtector protector) {
        return ShadowGoMobile.newGoObject(new Edge(cfg, fd, event));
    }

    private Edge edge() {
        return (Edge) ShadowGoMobile.goObject(real);
    }

    @Implementation protected void start() throws Exception { edge().start(); }
    @Implementation protected void rebind() throws Exception { edge().rebind(); }
    @Implementation protected void stop() { edge().stop(); }
    @Implementation protected boolean isRunning() { return edge().running; }
    @Implementation protected boolean isRegistered() { return edge().registered; }
    @Implementation protected String localIP() { return edge().cfg.getLocalIP(); }
    @Implementation protected String statsJSON() throws Exception { return edge().stats(); }
    @Implementation protected String healthJSON() throws Exception { return edge().health(); }

    /** A peer of the community heard through the supernode by every running session. */
    public static void peerHeard(String mac, String ip, String path, String pathDetail) throws Exception {
        synchronized (RUNNING) {
            for (Edge edge : RUNNING) {
                edge.peers.put(new JSONObject().put("mac", mac).put("ip", ip)
                        .put("path", path).put("path_detail", pathDetail));
            }
        }
    }

    /**
     * The supernode stops answering every running session: each stays registered from before but
     * reports the timeout, as an engine does until it is stopped and started again.
     */
    public static void supernodeLost() {
        synchronized (RUNNING) {
            for (Edge edge : RUNNING) {
                synchronized (edge) {
                    edge.state = "unhealthy";
                    edge.code = "supernode_timeout";
                }
                edge.sink.onLog("WARN", "supernode timeout");
            }
        }
    }

    private static final class Edge {
        final Config cfg;
        final int fd;
        final EventSink sink;
        volatile boolean running;
        volatile boolean registered;
        String state = "stopped";
        String code = "stopped";
        long startedAt;
        long lastRegisterAttempt;
        int registerAttempts;
        int rebinds;
        int generation;
        JSONArray peers = new JSONArray();

        Edge(Config cfg, int fd, EventSink sink) {
            this.cfg = cfg;
            this.fd = fd;
            this.sink = sink;
        }

        synchronized void start() throws Exception {
            if (running) {
                throw new Exception("session already started");
            }
            running = true;
            lastStartedConfig = cfg;
            startedAt = System.currentTimeMillis();
            state = "starting";
            synchronized (RUNNING) {
                RUNNING.add(this);
            }
            sink.onStateChanged("starting", "community " + cfg.getCommunity());
            sink.onAssignedAddress(cfg.getLocalIP());
            sink.onLog("INFO", "edge started: supernodes=" + cfg.getSupernodes() + " mtu=" + cfg.getMTU()
                    + " routes=" + cfg.getAcceptedRoutes());
            register("registering");
        }

        synchronized void rebind() throws Exception {
            if (!running) {
                throw new Exception("session is not running");
            }
            rebinds++;
            state = "starting";
            sink.onStateChanged("reconnecting", "rebind");
            register("rebinding");
        }

        void stop() {
            synchronized (this) {
                if (!running) {
                    return;
                }
                running = false;
                registered = false;
                state = "stopped";
                code = "stopped";
                generation++;
                peers = new JSONArray();
                closeFd(fd);
            }
            synchronized (RUNNING) {
                RUNNING.remove(this);
            }
            sink.onStateChanged("stopped", "");
        }

        private void register(String why) {
            registered = false;
            code = why;
            lastRegisterAttempt = System.currentTimeMillis();
            registerAttempts++;
            final int attempt = ++generation;
            ENGINE.schedule(() -> registered(attempt), REGISTER_DELAY_MS, TimeUnit.MILLISECONDS);
        }

        private void registered(int attempt) {
            synchronized (this) {
                if (!running || attempt != generation) {
                    return;
                }
                registered = true;
                state = "healthy";
                code = "ok";
            }
            sink.onLog("INFO", "registered with supernode " + cfg.getSupernodes().split(",")[0]);
            sink.onRegistrationUpdated("connected");
        }

        synchronized String health() throws Exception {
            long now = System.currentTimeMillis();
            return new JSONObject().put("running", running).put("registered", registered)
                    .put("healthy", running && registered).put("state", state).put("code", code)
                    .put("uptime_seconds", running ? (now - startedAt) / 1000 : 0)
                    .put("last_register_attempt_ago", lastRegisterAttempt == 0 ? -1 : (now - lastRegisterAttempt) / 1000)
                    .toString();
        }

        synchronized String stats() throws Exception {
            return new JSONObject().put("running", running).put("register_attempts", registerAttempts)
                    .put("rebinds", rebinds).put("peer_count", peers.length()).put("peers", peers).toString();
        }

        /** The engine owns the tun fd it was given and closes it when it stops. */
        private static void closeFd(int fd) {
            try {
                ShadowDetachableFd.close(fd);
            } catch (Exception ignored) {
                // already closed
            }
        }
    }
}
