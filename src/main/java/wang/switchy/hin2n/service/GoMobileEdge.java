/*
 * Runs an n2n edge through a gomobile Session bound to a VPN file descriptor that has already been
 * detached. start checks the EdgeCmd with unsupportedReason, builds a Config by reflection from
 * the command and the saved SettingInfo, then creates and starts the session. stop, stopForRestart
 * and rebind all act on that same session field. Status arrives two ways: session callbacks reach
 * updateStatus, which posts a report to the main looper, and getStatus polls the session's health
 * JSON and maps it to a RunningStatus. runningStatus is the shared last-known state that both
 * paths write.
 */
package wang.switchy.hin2n.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import wang.switchy.hin2n.event.ErrorEvent;
import wang.switchy.hin2n.gomobile.mobile.Config;
import wang.switchy.hin2n.gomobile.mobile.EventSink;
import wang.switchy.hin2n.gomobile.mobile.Mobile;
import wang.switchy.hin2n.gomobile.mobile.Session;
import wang.switchy.hin2n.gomobile.mobile.SocketProtector;
import wang.switchy.hin2n.model.EdgeCmd;
import wang.switchy.hin2n.model.EdgeStatus;
import wang.switchy.hin2n.model.PortForwardRule;
import wang.switchy.hin2n.model.SettingInfo;
import wang.switchy.hin2n.tool.RouteConfigHelper;
import wang.switchy.hin2n.user.UserSingleton;

final class GoMobileEdge {

    private static final String TAG = "GoMobileEdge";

    /**
     * Receives every log line, status report and socket protect request, and serves as the context
     * for loading routes.
     */
    private final N2NService service;
    /**
     * Handler on the main looper; updateStatus posts through it so reportEdgeStatus runs on the
     * main thread whatever thread the callback came from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Current session, or null. stopInternal clears it before stopping, and readers copy it to a
     * local first so a concurrent stop cannot null it during their call.
     */
    private Session session;
    /**
     * Set only by stopForRestart; once true, updateStatus neither records nor posts any change
     * from this instance.
     */
    private volatile boolean suppressStatusEvents;
    /**
     * Last known state, written by updateStatus, getStatus and stopInternal. It is volatile
     * because callbacks, polling and stop can run on different threads.
     */
    private volatile EdgeStatus.RunningStatus runningStatus = EdgeStatus.RunningStatus.DISCONNECT;
    /**
     * Lets the protect success message be logged once per start; start resets it.
     */
    private final AtomicBoolean socketProtectionLogged = new AtomicBoolean(false);
    /**
     * True once start has passed the point where the fd is handed to the session; stays false if
     * validation or config building fails.
     */
    private boolean fdConsumed;

    GoMobileEdge(N2NService service) {
        this.service = service;
    }

    /**
     * Always reports that this backend can be used; per-command limits are checked by
     * unsupportedReason.
     */
    static boolean isAvailable() {
        return true;
    }

    /**
     * Returns the message for the first check the command fails, or null when it can run here.
     * Checks run in a fixed order, so a command with a nonzero ipMode and a negative fd reports
     * only the IP mode. localIP passes when blank or "auto" in any case, e.g. " AUTO ". Supernodes
     * pass only if at least one non-blank endpoint remains after joining.
     */
    static String unsupportedReason(EdgeCmd cmd) {
        if (cmd == null) {
            return "missing EdgeCmd";
        }
        if (cmd.ipMode != 0) {
            return "dynamic IP bootstrap is not supported by Go mobile";
        }
        if (cmd.vpnFd < 0) {
            return "missing detached VPN fd";
        }
        if (isEmpty(cmd.ipAddr) || isEmpty(cmd.ipNetmask)) {
            return "fixed overlay IP and netmask are required";
        }
        if (isEmpty(cmd.macAddr)) {
            return "stable MAC address is required";
        }
        if (!cmd.dropMuticast) {
            return "multicast acceptance is not supported by Go mobile";
        }
        if (cmd.httpTunnel) {
            return "HTTP tunnel is not supported by Go mobile";
        }
        if (!isEmpty(cmd.gatewayIp)) {
            return "gateway/default-route mode is not supported by Go mobile";
        }
        if (!isEmpty(cmd.localIP) && !"auto".equalsIgnoreCase(cmd.localIP.trim())) {
            return "local physical bind IP is not supported by Go mobile";
        }
        if (isEmpty(joinSupernodes(cmd.supernodes))) {
            return "at least one supernode is required";
        }
        return null;
    }

    /**
     * Validates the command, builds the Config, creates and starts the session, then reports
     * CONNECTING and returns true. It never returns false; every failure leaves by exception.
     */
    boolean start(EdgeCmd cmd) throws Exception {
        String reason = unsupportedReason(cmd);
        if (reason != null) {
            throw new IllegalArgumentException(reason);
        }

        // Reset on each start so isFdConsumed and the one-time protect log reflect only this
        // attempt.
        fdConsumed = false;
        socketProtectionLogged.set(false);
        try {
            Config cfg = new Config();
            fillConfig(cfg, cmd);
            service.appendEdgeLog("INFO Go mobile config prepared: supernodes=" + joinSupernodes(cmd.supernodes)
                    + " localIP=" + nullToEmpty(cmd.ipAddr) + " netmask=" + nullToEmpty(cmd.ipNetmask)
                    + " mac=" + nullToEmpty(cmd.macAddr));

            // From here on the VPN fd belongs to the Go session.
            fdConsumed = true;
            service.appendEdgeLog("INFO invoking Go Mobile.newSessionWithFD fd=" + cmd.vpnFd);
            session = Mobile.newSessionWithFD(cfg, cmd.vpnFd, new EventSinkHandler(), new SocketProtectorHandler());
            session.start();
            service.appendEdgeLog("INFO Go mobile session started");
            updateStatus(EdgeStatus.RunningStatus.CONNECTING);
            return true;
        } catch (Exception e) {
            service.appendEdgeLog("ERROR Go mobile start error: " + errorMessage(e));
            // A session created before the failure, e.g. when session.start throws, is stopped
            // here. A failure in that stop is only logged, and the original exception is still
            // rethrown.
            if (fdConsumed && session != null) {
                try {
                    session.stop();
                } catch (Exception stopError) {
                    Log.w(TAG, "stop failed after Go mobile start error", stopError);
                }
            }
            session = null;
            // FAILED is published only when the fd was already handed over; an earlier failure
            // leaves status untouched and the exception alone reports it.
            if (fdConsumed) {
                updateStatus(EdgeStatus.RunningStatus.FAILED);
            }
            throw e;
        }
    }

    /**
     * Lets the caller learn after a failed start whether the fd was handed to the session.
     */
    boolean isFdConsumed() {
        return fdConsumed;
    }

    void stop() {
        stopInternal(true);
    }

    /**
     * Stops without a DISCONNECT report and silences this instance for good, so later callbacks
     * from this session cannot overwrite status reported by a replacement edge.
     */
    void stopForRestart() {
        suppressStatusEvents = true;
        stopInternal(false);
    }

    /**
     * Synchronized so two stops cannot both take the same session. The field is cleared first, so
     * getStatus, statsJSON and rebind called during the stop see no session. runningStatus is set
     * directly, so getStatus reports DISCONNECT even when publishStopped is false.
     */
    private synchronized void stopInternal(boolean publishStopped) {
        Session current = session;
        session = null;
        runningStatus = EdgeStatus.RunningStatus.DISCONNECT;
        if (current != null) {
            try {
                service.appendEdgeLog("INFO stopping Go mobile session");
                // A stop failure is logged and swallowed, so stopping always completes from the
                // caller's view.
                current.stop();
            } catch (Exception e) {
                Log.w(TAG, "Go mobile stop failed", e);
                service.appendEdgeLog("WARN Go mobile stop failed: " + errorMessage(e));
            }
        }
        if (publishStopped) {
            updateStatus(EdgeStatus.RunningStatus.DISCONNECT);
        }
    }

    /**
     * Returns false without action when no session exists. CONNECTING is reported before the
     * rebind call. If rebind throws, the status becomes SUPERNODE_DISCONNECT and the method
     * returns false; on success CONNECTING stays until a callback or a poll changes it.
     */
    boolean rebind(String reason) {
        Session current = session;
        if (current == null) {
            return false;
        }
        service.appendEdgeLog("INFO Go mobile network rebind requested: " + nullToEmpty(reason));
        updateStatus(EdgeStatus.RunningStatus.CONNECTING);
        try {
            current.rebind();
            service.appendEdgeLog("INFO Go mobile network rebind finished");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Go mobile rebind failed", e);
            service.appendEdgeLog("ERROR Go mobile rebind failed: " + errorMessage(e));
            updateStatus(EdgeStatus.RunningStatus.SUPERNODE_DISCONNECT);
            return false;
        }
    }

    /**
     * Polls the session: the health JSON decides the state when it maps to a result, otherwise
     * statusFromSession does. A failed query keeps the previous runningStatus. Unlike
     * updateStatus, the polled value is stored but not posted.
     */
    EdgeStatus getStatus() {
        Session current = session;
        if (current != null) {
            try {
                EdgeStatus.RunningStatus healthStatus = statusFromHealthJSON(current.healthJSON());
                runningStatus = healthStatus != null ? healthStatus : statusFromSession(current);
            } catch (Exception e) {
                Log.w(TAG, "Go mobile status query failed", e);
                service.appendEdgeLog("WARN Go mobile status query failed: " + errorMessage(e));
            }
        }
        return status(runningStatus);
    }

    /**
     * Fallback when the health JSON is blank or unparsable. Registered means CONNECTED. Running
     * but unregistered keeps an in-progress state such as SUPERNODE_DISCONNECT, but lifts
     * DISCONNECT or FAILED to CONNECTING. Anything else is DISCONNECT.
     */
    private EdgeStatus.RunningStatus statusFromSession(Session current) throws Exception {
        if (current.isRegistered()) {
            return EdgeStatus.RunningStatus.CONNECTED;
        }
        if (current.isRunning()) {
            return runningStatus == EdgeStatus.RunningStatus.DISCONNECT
                    || runningStatus == EdgeStatus.RunningStatus.FAILED
                    ? EdgeStatus.RunningStatus.CONNECTING
                    : runningStatus;
        }
        return EdgeStatus.RunningStatus.DISCONNECT;
    }

    /**
     * Maps health fields to a state by testing rules in order; the first match wins. Missing
     * fields default to false, empty or -1, and -1 turns off both 20-second windows. Returns null
     * for blank or unparsable input so the caller falls back to the session flags.
     */
    private EdgeStatus.RunningStatus statusFromHealthJSON(String healthJSON) {
        if (isEmpty(healthJSON)) {
            return null;
        }
        try {
            JSONObject health = new JSONObject(healthJSON);
            boolean running = health.optBoolean("running", false);
            boolean registered = health.optBoolean("registered", false);
            boolean healthy = health.optBoolean("healthy", false);
            String state = normalizeHealthValue(health.optString("state", ""));
            String code = normalizeHealthValue(health.optString("code", ""));
            long uptimeSeconds = health.optLong("uptime_seconds", -1L);
            long lastRegisterAttemptAgo = health.optLong("last_register_attempt_ago", -1L);
            // For the first 20 seconds of uptime, and for 20 seconds after a register attempt, an
            // unregistered edge is reported as CONNECTING rather than disconnected.
            boolean startupGrace = uptimeSeconds >= 0L && uptimeSeconds <= 20L;
            boolean recentRegisterAttempt = lastRegisterAttemptAgo >= 0L
                    && lastRegisterAttemptAgo <= 20L;
            // Stopped beats every other field, even registered=true.
            if (!running || "stopped".equals(state) || "stopped".equals(code)) {
                return EdgeStatus.RunningStatus.DISCONNECT;
            }
            // Examples: registered with code supernode_timeout gives SUPERNODE_DISCONNECT.
            // Registered with state degraded and healthy=false still gives CONNECTED. Registered
            // with state unhealthy and no listed code gives FAILED.
            if (registered) {
                if ("supernode_timeout".equals(code)
                        || "network_down".equals(code)
                        || "no_supernode".equals(code)) {
                    return EdgeStatus.RunningStatus.SUPERNODE_DISCONNECT;
                }
                return healthy || "healthy".equals(state) || "degraded".equals(state)
                        ? EdgeStatus.RunningStatus.CONNECTED
                        : EdgeStatus.RunningStatus.FAILED;
            }
            if ("starting".equals(state)
                    || "starting".equals(code)
                    || "registering".equals(code)
                    || "rebinding".equals(code)) {
                return EdgeStatus.RunningStatus.CONNECTING;
            }
            // Rejections are checked before the grace windows, so a rejected registration shows
            // FAILED even at uptime 5.
            if (code.startsWith("register_rejected") || "auth_response_failed".equals(code)) {
                return EdgeStatus.RunningStatus.FAILED;
            }
            // Example: code network_down with uptime_seconds 15 stays CONNECTING here. With uptime
            // 60 and the last attempt 45 seconds ago, it falls through to SUPERNODE_DISCONNECT
            // below.
            if (startupGrace || recentRegisterAttempt) {
                return EdgeStatus.RunningStatus.CONNECTING;
            }
            if ("network_down".equals(code)
                    || "no_supernode".equals(code)
                    || "supernode_timeout".equals(code)
                    || "not_registered".equals(code)) {
                return EdgeStatus.RunningStatus.SUPERNODE_DISCONNECT;
            }
            // Any other unregistered case, including an empty state, counts as CONNECTING unless
            // the state is unhealthy.
            return "unhealthy".equals(state)
                    ? EdgeStatus.RunningStatus.FAILED
                    : EdgeStatus.RunningStatus.CONNECTING;
        } catch (Exception e) {
            Log.w(TAG, "Go mobile health parse failed", e);
            service.appendEdgeLog("WARN Go mobile health parse failed: " + errorMessage(e));
            return null;
        }
    }

    /**
     * Trims and lowercases with Locale.US so the comparisons do not depend on the device locale;
     * null becomes empty.
     */
    private static String normalizeHealthValue(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns the session's stats JSON as given, or an empty string when no session exists or the
     * query throws.
     */
    String statsJSON() {
        Session current = session;
        if (current == null) {
            return "";
        }
        try {
            return current.statsJSON();
        } catch (Exception e) {
            Log.w(TAG, "Go mobile stats query failed", e);
            service.appendEdgeLog("WARN Go mobile stats query failed: " + errorMessage(e));
            return "";
        }
    }

    /**
     * Same contract as statsJSON, for the raw health JSON; getStatus queries the session itself
     * rather than calling this.
     */
    String healthJSON() {
        Session current = session;
        if (current == null) {
            return "";
        }
        try {
            return current.healthJSON();
        } catch (Exception e) {
            Log.w(TAG, "Go mobile health query failed", e);
            service.appendEdgeLog("WARN Go mobile health query failed: " + errorMessage(e));
            return "";
        }
    }

    /**
     * Copies the command and saved settings onto the Config through named setters. With no
     * SettingInfo the transport is P2P; IPv6, STUN, port mapping, TCP P2P, mesh relay and
     * peer-relay preference are on; willing and public relay are off. setValue fails the start if
     * a setter is missing, while setValueIfPresent skips it.
     */
    private void fillConfig(Object cfg, EdgeCmd cmd) throws Exception {
        SettingInfo settingInfo = UserSingleton.getInstance().getSettingInfo();
        SettingInfo.TransportType transportType = settingInfo == null
                ? SettingInfo.TransportType.P2P
                : settingInfo.getTransportType();
        int forcedTransferMode = settingInfo == null ? 0 : settingInfo.getForcedTransferMode();
        // Mode 2 forces UDP relay and mode 3 forces TCP relay; both disable P2P. A forced UDP
        // relay overrides a P2P_TCP transport, so UseTCP is false, while mode 3 sets UseTCP
        // whatever the transport.
        boolean forcedUdpRelay = forcedTransferMode == 2;
        boolean forcedTcpRelay = forcedTransferMode == 3;
        boolean forcedRelay = forcedUdpRelay || forcedTcpRelay;
        boolean udpOnly = transportType == SettingInfo.TransportType.P2P_UDP;
        boolean tcpSupernode = forcedTcpRelay || (!forcedUdpRelay && transportType == SettingInfo.TransportType.P2P_TCP);
        // A site ID above zero turns IPv6 on even when the IPv6 setting is off.
        boolean enableIPv6 = settingInfo == null || settingInfo.isEnableIPv6() || settingInfo.getSiteID() > 0;
        boolean enableTCPP2P = settingInfo == null || settingInfo.isEnableTcpP2P();
        String httpsRelayURL = settingInfo == null ? "" : settingInfo.getHttpsRelayUrl();
        // The setting is in KiB per second: 100 becomes 102400 bytes per second, and negative
        // values become 0.
        long rateLimitBytesPerSec = settingInfo == null
                ? 0L
                : Math.max(0L, settingInfo.getRateLimit()) * 1024L;
        boolean debugLogMode = settingInfo != null && settingInfo.isDebugLogMode();
        // Level "4" in debug log mode, "2" otherwise.
        String logLevel = debugLogMode ? "4" : "2";
        setValue(cfg, "Community", nullToEmpty(cmd.community));
        setValue(cfg, "Supernodes", joinSupernodes(cmd.supernodes));
        setValue(cfg, "LocalIP", nullToEmpty(cmd.ipAddr));
        setValue(cfg, "Netmask", nullToEmpty(cmd.ipNetmask));
        setValue(cfg, "MacAddr", nullToEmpty(cmd.macAddr));
        // Bind IP, preferred IP and credentials are always sent empty; unsupportedReason already
        // rejects a local bind IP other than auto.
        setValue(cfg, "BindIP", "");
        setValue(cfg, "PreferredLocalIP", "");
        setValue(cfg, "EncryptKey", nullToEmpty(cmd.encKey));
        setValue(cfg, "Username", "");
        setValue(cfg, "Password", "");
        setValue(cfg, "DeviceDescription", nullToEmpty(cmd.devDesc));
        // transformID yields 0 when the key is blank, so the encryption mode only matters when a
        // key is set.
        setValue(cfg, "TransformID", transformID(cmd.encryptionMode, cmd.encKey));
        setValue(cfg, "CompressionID", settingInfo == null ? 0 : settingInfo.getCompressionID());
        setValue(cfg, "HeaderEncryption", cmd.headerEnc);
        setValue(cfg, "MTU", cmd.mtu);
        setValue(cfg, "LocalPort", cmd.localPort);
        // Routing and multicast are fixed off; the multicast value matches unsupportedReason,
        // which requires dropMuticast.
        setValue(cfg, "AllowRouting", false);
        setValue(cfg, "AcceptedRoutes", acceptedRoutes());
        setValue(cfg, "AcceptMulticast", false);
        setValue(cfg, "DisableP2P", forcedRelay);
        setValue(cfg, "DisableIPv6", !enableIPv6);
        setValue(cfg, "EnableIPv6", enableIPv6);
        setValue(cfg, "EnableSTUN", settingInfo == null || settingInfo.isEnableStun());
        setValue(cfg, "STUNServers", settingInfo == null ? "" : settingInfo.getStunServers());
        setValue(cfg, "UseTCP", tcpSupernode);
        setValue(cfg, "EnablePortMapping", settingInfo == null || settingInfo.isEnablePortMapping());
        // TCP P2P is sent as enabled only when the setting is on, the transport is not P2P_UDP and
        // no relay is forced.
        setValue(cfg, "EnableTCPP2P", enableTCPP2P && !udpOnly && !forcedRelay);
        setValue(cfg, "HTTPSRelayURL", httpsRelayURL);
        setValue(cfg, "HTTPSRelayInsecure", settingInfo != null && settingInfo.isHttpsRelayInsecure());
        setValue(cfg, "HTTPSRelayProxy", settingInfo == null ? "" : settingInfo.getHttpsRelayProxy());
        setValue(cfg, "EnableMeshRelay", settingInfo == null || settingInfo.isEnableMeshRelay());
        setValue(cfg, "WillingRelay", settingInfo != null && settingInfo.isWillingRelay());
        setValue(cfg, "RelayMode", settingInfo == null ? "partial" : settingInfo.getRelayMode());
        setValue(cfg, "MaxRelayBandwidth", settingInfo == null ? 0L : settingInfo.getMaxRelayBandwidth());
        setValue(cfg, "MaxRelaySessions", settingInfo == null ? 0 : settingInfo.getMaxRelaySessions());
        setValue(cfg, "PreferPeerRelay", settingInfo == null || settingInfo.isPreferPeerRelay());
        setValue(cfg, "RelayLevel", settingInfo == null ? "same-community" : settingInfo.getRelayLevel());
        setValue(cfg, "TrustedCommunities", settingInfo == null ? "" : settingInfo.getTrustedCommunities());
        setValue(cfg, "PublicRelay", settingInfo != null && settingInfo.isPublicRelay());
        setValue(cfg, "PublicMaxSessions", settingInfo == null ? 0 : settingInfo.getPublicMaxSessions());
        setValue(cfg, "PublicBandwidth", settingInfo == null ? 0L : settingInfo.getPublicBandwidth());
        setValue(cfg, "PublicQuota", settingInfo == null ? 0L : settingInfo.getPublicQuota());
        setValue(cfg, "SiteID", settingInfo == null ? 0L : settingInfo.getSiteID());
        setValue(cfg, "DisableRelayPreWarm", settingInfo != null && settingInfo.isDisableRelayPreWarm());
        // These optional fields go through setValueIfPresent, so a binding without them still
        // starts.
        setValueIfPresent(cfg, "EnableHappyEyeballs", settingInfo != null && settingInfo.isEnableHappyEyeballs());
        setValueIfPresent(cfg, "HappyEyeballsDelay", settingInfo == null ? 0 : settingInfo.getHappyEyeballsDelay());
        setValueIfPresent(cfg, "EnableDynamicSwitch", settingInfo != null && settingInfo.isEnableDynamicSwitch());
        setValueIfPresent(cfg, "EnableRedundancy", settingInfo != null && settingInfo.isEnableRedundancy());
        setValueIfPresent(cfg, "RegisterTTL", settingInfo == null ? 0 : settingInfo.getRegisterTTL());
        setValueIfPresent(cfg, "RateLimitBytesPerSec", rateLimitBytesPerSec);
        setValue(cfg, "FilterRules", settingInfo == null ? "" : settingInfo.getFilterRules());
        // The result is only logged, showing whether port forwards reached the session config.
        boolean portForwardsSupported = setValueIfPresent(cfg, "PortForwards", portForwardsJSON(cmd.portForwardRules));
        setValue(cfg, "ManagementPort", 0);
        setValue(cfg, "LogLevel", logLevel);
        boolean verboseSupported = setValueIfPresent(cfg, "Verbose", debugLogMode);
        // Repeats the expressions used by the setters above; a change to one must be mirrored here
        // or the log will disagree with the config actually sent.
        service.appendEdgeLog("INFO Go mobile advanced config: transport=" + transportType
                + " stun=" + (settingInfo == null || settingInfo.isEnableStun())
                + " tcpP2P=" + (enableTCPP2P && !udpOnly && !forcedRelay)
                + " portMapping=" + (settingInfo == null || settingInfo.isEnablePortMapping())
                + " meshRelay=" + (settingInfo == null || settingInfo.isEnableMeshRelay())
                + " httpsRelay=" + !isEmpty(httpsRelayURL)
                + " compression=" + (settingInfo == null ? 0 : settingInfo.getCompressionID())
                + " ipv6=" + enableIPv6
                + " forcedTransfer=" + forcedTransferMode
                + " filterRules=" + (settingInfo != null && !isEmpty(settingInfo.getFilterRules()))
                + " portForwards=" + (cmd.portForwardRules == null ? 0 : cmd.portForwardRules.size())
                + " portForwardsSupported=" + portForwardsSupported
                + " logMode=" + (debugLogMode ? "DEBUG" : "INFO")
                + " verbose=" + (verboseSupported && debugLogMode));
    }

    /**
     * Builds a JSON array of the valid rules; a null list gives "[]". Rules with a blank target IP
     * or protocol, or with either port outside 1..65535, are dropped silently. For example,
     * listening port 0 or 70000 removes that rule while the rest are kept.
     */
    private static String portForwardsJSON(List<PortForwardRule> rules) throws Exception {
        JSONArray array = new JSONArray();
        if (rules == null) {
            return array.toString();
        }
        for (PortForwardRule rule : rules) {
            if (rule == null
                    || isEmpty(rule.getTargetIP())
                    || isEmpty(rule.getProtocol())
                    || !isValidPort(rule.getForwardingPort())
                    || !isValidPort(rule.getListeningPort())) {
                continue;
            }
            JSONObject object = new JSONObject();
            object.put("name", rule.getName());
            object.put("protocol", rule.getProtocol());
            object.put("target_ip", rule.getTargetIP());
            object.put("forwarding_port", rule.getForwardingPort());
            object.put("listening_port", rule.getListeningPort());
            array.put(object);
        }
        return array.toString();
    }

    /**
     * Any failure while loading routes sends an empty string, so a route problem never blocks
     * start.
     */
    private String acceptedRoutes() {
        try {
            return RouteConfigHelper.routesToString(RouteConfigHelper.loadRoutes(service));
        } catch (Exception e) {
            Log.w(TAG, "load accepted routes failed", e);
            return "";
        }
    }

    /**
     * Maps the mode name, trimmed and lowercased, to a transform id: twofish 2, aes or aes-cbc 3,
     * chacha20 4, speck or speck-ctr 5. A blank key, a null mode or an unknown name gives 0. For
     * example, (" AES ", "k") gives 3 and ("aes", "") gives 0.
     */
    private static int transformID(String encryptionMode, String encryptKey) {
        if (isEmpty(encryptKey)) {
            return 0;
        }
        if (encryptionMode == null) {
            return 0;
        }
        String mode = encryptionMode.trim().toLowerCase(Locale.US);
        if ("twofish".equals(mode)) {
            return 2;
        }
        if ("aes-cbc".equals(mode) || "aes".equals(mode)) {
            return 3;
        }
        if ("chacha20".equals(mode)) {
            return 4;
        }
        if ("speck-ctr".equals(mode) || "speck".equals(mode)) {
            return 5;
        }
        return 0;
    }

    // Config setters are resolved by name so differing gomobile bindings still work.
    private static void setValue(Object target, String field, Object value) throws Exception {
        // A missing required setter becomes NoSuchMethodException, which start catches, logs and
        // rethrows with fdConsumed still false.
        String setterName = "set" + field;
        Method setter = findSetter(target, setterName);
        if (setter == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + setterName);
        }
        // The value is converted to the setter's parameter type first, so callers may pass an int,
        // long, boolean or String.
        setter.invoke(target, convertValue(value, setter.getParameterTypes()[0]));
    }

    // Returns false when the binding has no setter for the field.
    private static boolean setValueIfPresent(Object target, String field, Object value) throws Exception {
        Method setter = findSetter(target, "set" + field);
        if (setter == null) {
            return false;
        }
        setter.invoke(target, convertValue(value, setter.getParameterTypes()[0]));
        return true;
    }

    /**
     * Takes the first public one-argument method with this name. getMethods has no defined order,
     * so same-name overloads would make the choice arbitrary.
     */
    private static Method findSetter(Object target, String setterName) {
        for (Method method : target.getClass().getMethods()) {
            if (method.getParameterTypes().length == 1 && method.getName().equals(setterName)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Converts to String, boolean or a numeric primitive or box. Other values bound for a boolean
     * are parsed, so "true" in any case gives true and anything else gives false. Non-Number
     * values bound for a numeric type go through Integer.valueOf, which throws for text such as
     * "abc" or numbers past int range. Narrowing truncates: a long 5000000000 sent to an int
     * setter wraps. Any other type gets the value unchanged.
     */
    private static Object convertValue(Object value, Class<?> type) {
        if (type == String.class) {
            return value == null ? "" : String.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
        }
        Number number = value instanceof Number ? (Number) value : Integer.valueOf(String.valueOf(value));
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == short.class || type == Short.class) {
            return number.shortValue();
        }
        if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        }
        return value;
    }

    /**
     * Ignored once suppressStatusEvents is set. The posted task reads runningStatus when it runs,
     * not the argument, so two quick updates may both report the later state.
     */
    private void updateStatus(final EdgeStatus.RunningStatus status) {
        if (suppressStatusEvents) {
            return;
        }
        runningStatus = status;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                service.reportEdgeStatus(status(runningStatus));
            }
        });
    }

    /**
     * Only runningStatus is filled in; the other EdgeStatus fields keep their defaults.
     */
    private EdgeStatus status(EdgeStatus.RunningStatus status) {
        EdgeStatus edgeStatus = new EdgeStatus();
        edgeStatus.runningStatus = status;
        return edgeStatus;
    }

    /**
     * Flattens entries, each possibly holding comma-separated endpoints, into one trimmed comma
     * list and skips blanks. For example, {"a:1, b:2", "", "c:3"} gives "a:1,b:2,c:3", and null
     * gives an empty string.
     */
    private static String joinSupernodes(String[] supernodes) {
        if (supernodes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String supernode : supernodes) {
            if (isEmpty(supernode)) {
                continue;
            }
            String[] endpoints = supernode.split(",");
            for (String endpoint : endpoints) {
                if (isEmpty(endpoint)) {
                    continue;
                }
                String trimmed = endpoint.trim();
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(trimmed);
            }
        }
        return builder.toString();
    }

    /**
     * A whitespace-only string counts as empty.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean isValidPort(int port) {
        return port >= 1 && port <= 65535;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Falls back to toString when the message is null or blank, so the log always names the
     * exception class.
     */
    private static String errorMessage(Throwable error) {
        if (error == null) {
            return "unknown error";
        }
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.toString() : message;
    }

    /**
     * Receives session callbacks. State and registration changes pass through mapState into
     * updateStatus, so they are dropped after stopForRestart.
     */
    private final class EventSinkHandler implements EventSink {
        @Override
        public void onStateChanged(String state, String detail) {
            service.appendEdgeLog("INFO state changed: " + state + " " + nullToEmpty(detail));
            updateStatus(mapState(state));
        }

        @Override
        public void onRegistrationUpdated(String state) {
            service.appendEdgeLog("INFO registration state: " + state);
            updateStatus(mapState(state));
        }

        @Override
        public void onAssignedAddress(String address) {
            Log.i(TAG, "assigned address: " + address);
            service.appendEdgeLog("INFO assigned address: " + nullToEmpty(address));
        }

        /**
         * Reports the message to EventBus subscribers as an ErrorEvent and also as FAILED status.
         */
        @Override
        public void onAuthError(String message) {
            Log.w(TAG, "auth error: " + message);
            service.appendEdgeLog("ERROR auth error: " + nullToEmpty(message));
            EventBus.getDefault().post(new ErrorEvent(message));
            updateStatus(EdgeStatus.RunningStatus.FAILED);
        }

        @Override
        public void onLog(String level, String message) {
            Log.d(TAG, message);
            service.appendEdgeLog(nullToEmpty(level) + " " + nullToEmpty(message));
        }

        /**
         * Case-insensitive match: connected, reconnecting, stopped and error have fixed mappings,
         * and any other text, including null, counts as CONNECTING.
         */
        private EdgeStatus.RunningStatus mapState(String state) {
            String s = state == null ? "" : state.toLowerCase(Locale.US);
            if ("connected".equals(s)) {
                return EdgeStatus.RunningStatus.CONNECTED;
            }
            if ("reconnecting".equals(s)) {
                return EdgeStatus.RunningStatus.CONNECTING;
            }
            if ("stopped".equals(s)) {
                return EdgeStatus.RunningStatus.DISCONNECT;
            }
            if ("error".equals(s)) {
                return EdgeStatus.RunningStatus.FAILED;
            }
            return EdgeStatus.RunningStatus.CONNECTING;
        }
    }

    /**
     * Passes each fd the session asks to protect to service.protect. Success is logged once per
     * start through socketProtectionLogged. Every failure is logged with its fd, and the false
     * result is returned to the session.
     */
    private final class SocketProtectorHandler implements SocketProtector {
        @Override
        public boolean protect(int fd) {
            boolean protectedSocket = service.protect(fd);
            if (protectedSocket) {
                if (socketProtectionLogged.compareAndSet(false, true)) {
                    service.appendEdgeLog("INFO protect socket enabled");
                }
            } else {
                service.appendEdgeLog("ERROR protect socket fd=" + fd + " result=false");
            }
            return protectedSocket;
        }
    }
}
