/*
 * Holds transport, logging, STUN, relay and related settings as a mutable bean in which every
 * field starts at a default. Most settings are stored in boxed, string or enum fields. Their
 * getters turn null back into the same default the field is initialised with, using the four
 * private helpers at the end, so callers get a primitive or non-null result. No getter or setter
 * checks ranges or string contents; values are kept as given.
 */
package wang.switchy.hin2n.model;

public class SettingInfo {

    /**
     * getTransportType repeats P2P as its fallback, so a null stored through setTransportType
     * reads the same as a new instance.
     */
    private TransportType transportType = TransportType.P2P;
    private LogMode logMode = LogMode.INFO;
    /**
     * port, autoNetworking and alwaysStart are primitives; they cannot be null, so their getters
     * return the field directly with no fallback.
     */
    private int port = 0;
    private boolean autoNetworking = false;
    private boolean alwaysStart = false;
    /**
     * From here on each initial value must match the default passed in its getter (true here and
     * in isEnableStun). Otherwise a field that became null would read differently from a fresh
     * one.
     */
    private Boolean enableStun = true;
    private String stunServers = "";
    private Boolean enableTcpP2P = true;
    private Boolean enablePortMapping = true;
    private String httpsRelayUrl = "";
    private Boolean httpsRelayInsecure = false;
    private String httpsRelayProxy = "";
    private Integer compressionID = 0;
    private Boolean enableIPv6 = true;
    private Boolean enableMeshRelay = true;
    private Boolean willingRelay = false;
    /**
     * The two string-valued modes default to non-empty words, "partial" here and "same-community"
     * for relayLevel, and their getters repeat these exact strings. No set of allowed words is
     * checked.
     */
    private String relayMode = "partial";
    /**
     * Bandwidth, quota, siteID and rateLimit are Long and surface as long, while session counts,
     * delays and codes stay Integer. Setter parameters follow the same split, so widening a value
     * means changing field, getter and setter together.
     */
    private Long maxRelayBandwidth = 0L;
    private Integer maxRelaySessions = 0;
    private Boolean preferPeerRelay = true;
    private String relayLevel = "same-community";
    private String trustedCommunities = "";
    private Boolean publicRelay = false;
    private Integer publicMaxSessions = 0;
    private Long publicBandwidth = 0L;
    private Long publicQuota = 0L;
    private Long siteID = 0L;
    private Boolean disableRelayPreWarm = false;
    private Boolean enableHappyEyeballs = false;
    private Integer forcedTransferMode = 0;
    private Boolean enableMulticast = false;
    private Boolean enableDynamicSwitch = false;
    private Boolean enableRedundancy = false;
    private Integer happyEyeballsDelay = 0;
    private Integer registerTTL = 0;
    private Long rateLimit = 0L;
    private String filterRules = "";

    public enum TransportType {
        P2P,
        P2P_UDP,
        P2P_TCP
    }

    public enum LogMode {
        INFO,
        DEBUG
    }

    public TransportType getTransportType() {
        // Maps null to P2P, so setTransportType(null) is accepted and acts as a reset to the
        // default.
        return transportType == null ? TransportType.P2P : transportType;
    }

    public void setTransportType(TransportType transportType) {
        this.transportType = transportType;
    }

    public LogMode getLogMode() {
        // Uses the same null-to-default rule with INFO, so a null log mode counts as not debug.
        return logMode == null ? LogMode.INFO : logMode;
    }

    public void setLogMode(LogMode logMode) {
        this.logMode = logMode;
    }

    public boolean isDebugLogMode() {
        // Goes through getLogMode rather than the field, so the null fallback applies before the
        // identity comparison.
        return getLogMode() == LogMode.DEBUG;
    }

    public int getPort() {
        return port;
    }

    /**
     * No range check is applied, so a negative value or one above 65535 is stored as is.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public boolean isAutoNetworking() {
        return autoNetworking;
    }

    public void setAutoNetworking(boolean autoNetworking) {
        this.autoNetworking = autoNetworking;
    }

    public boolean isAlwaysStart() {
        return alwaysStart;
    }

    public void setAlwaysStart(boolean alwaysStart) {
        this.alwaysStart = alwaysStart;
    }

    public boolean isEnableStun() {
        return defaultBoolean(enableStun, true);
    }

    /**
     * Takes a primitive, so autoboxing always stores a non-null Boolean. The fallback in
     * isEnableStun only matters for values placed in the field some other way.
     */
    public void setEnableStun(boolean enableStun) {
        this.enableStun = enableStun;
    }

    public String getStunServers() {
        return defaultString(stunServers, "");
    }

    /**
     * Unlike the boolean and number setters, string setters accept null; getStunServers then
     * returns the empty string.
     */
    public void setStunServers(String stunServers) {
        this.stunServers = stunServers;
    }

    public boolean isEnableTcpP2P() {
        return defaultBoolean(enableTcpP2P, true);
    }

    public void setEnableTcpP2P(boolean enableTcpP2P) {
        this.enableTcpP2P = enableTcpP2P;
    }

    public boolean isEnablePortMapping() {
        return defaultBoolean(enablePortMapping, true);
    }

    public void setEnablePortMapping(boolean enablePortMapping) {
        this.enablePortMapping = enablePortMapping;
    }

    public String getHttpsRelayUrl() {
        return defaultString(httpsRelayUrl, "");
    }

    public void setHttpsRelayUrl(String httpsRelayUrl) {
        this.httpsRelayUrl = httpsRelayUrl;
    }

    public boolean isHttpsRelayInsecure() {
        return defaultBoolean(httpsRelayInsecure, false);
    }

    public void setHttpsRelayInsecure(boolean httpsRelayInsecure) {
        this.httpsRelayInsecure = httpsRelayInsecure;
    }

    public String getHttpsRelayProxy() {
        return defaultString(httpsRelayProxy, "");
    }

    public void setHttpsRelayProxy(String httpsRelayProxy) {
        this.httpsRelayProxy = httpsRelayProxy;
    }

    public int getCompressionID() {
        return defaultInteger(compressionID, 0);
    }

    public void setCompressionID(int compressionID) {
        this.compressionID = compressionID;
    }

    public boolean isEnableIPv6() {
        return defaultBoolean(enableIPv6, true);
    }

    public void setEnableIPv6(boolean enableIPv6) {
        this.enableIPv6 = enableIPv6;
    }

    public boolean isEnableMeshRelay() {
        return defaultBoolean(enableMeshRelay, true);
    }

    public void setEnableMeshRelay(boolean enableMeshRelay) {
        this.enableMeshRelay = enableMeshRelay;
    }

    public boolean isWillingRelay() {
        return defaultBoolean(willingRelay, false);
    }

    public void setWillingRelay(boolean willingRelay) {
        this.willingRelay = willingRelay;
    }

    public String getRelayMode() {
        // Returns "partial" for null, so setRelayMode(null) restores the default while
        // setRelayMode("") keeps an empty mode.
        return defaultString(relayMode, "partial");
    }

    public void setRelayMode(String relayMode) {
        this.relayMode = relayMode;
    }

    public long getMaxRelayBandwidth() {
        return defaultLong(maxRelayBandwidth, 0L);
    }

    public void setMaxRelayBandwidth(long maxRelayBandwidth) {
        this.maxRelayBandwidth = maxRelayBandwidth;
    }

    public int getMaxRelaySessions() {
        return defaultInteger(maxRelaySessions, 0);
    }

    public void setMaxRelaySessions(int maxRelaySessions) {
        this.maxRelaySessions = maxRelaySessions;
    }

    public boolean isPreferPeerRelay() {
        return defaultBoolean(preferPeerRelay, true);
    }

    public void setPreferPeerRelay(boolean preferPeerRelay) {
        this.preferPeerRelay = preferPeerRelay;
    }

    public String getRelayLevel() {
        return defaultString(relayLevel, "same-community");
    }

    public void setRelayLevel(String relayLevel) {
        this.relayLevel = relayLevel;
    }

    public String getTrustedCommunities() {
        return defaultString(trustedCommunities, "");
    }

    public void setTrustedCommunities(String trustedCommunities) {
        this.trustedCommunities = trustedCommunities;
    }

    public boolean isPublicRelay() {
        return defaultBoolean(publicRelay, false);
    }

    public void setPublicRelay(boolean publicRelay) {
        this.publicRelay = publicRelay;
    }

    public int getPublicMaxSessions() {
        return defaultInteger(publicMaxSessions, 0);
    }

    public void setPublicMaxSessions(int publicMaxSessions) {
        this.publicMaxSessions = publicMaxSessions;
    }

    public long getPublicBandwidth() {
        return defaultLong(publicBandwidth, 0L);
    }

    public void setPublicBandwidth(long publicBandwidth) {
        this.publicBandwidth = publicBandwidth;
    }

    public long getPublicQuota() {
        return defaultLong(publicQuota, 0L);
    }

    public void setPublicQuota(long publicQuota) {
        this.publicQuota = publicQuota;
    }

    public long getSiteID() {
        return defaultLong(siteID, 0L);
    }

    public void setSiteID(long siteID) {
        this.siteID = siteID;
    }

    public boolean isDisableRelayPreWarm() {
        return defaultBoolean(disableRelayPreWarm, false);
    }

    public void setDisableRelayPreWarm(boolean disableRelayPreWarm) {
        this.disableRelayPreWarm = disableRelayPreWarm;
    }

    public boolean isEnableHappyEyeballs() {
        return defaultBoolean(enableHappyEyeballs, false);
    }

    public void setEnableHappyEyeballs(boolean enableHappyEyeballs) {
        this.enableHappyEyeballs = enableHappyEyeballs;
    }

    /**
     * A plain int with default 0; this class gives the numbers no meaning and passes any value
     * through.
     */
    public int getForcedTransferMode() {
        return defaultInteger(forcedTransferMode, 0);
    }

    public void setForcedTransferMode(int forcedTransferMode) {
        this.forcedTransferMode = forcedTransferMode;
    }

    public boolean isEnableMulticast() {
        return defaultBoolean(enableMulticast, false);
    }

    public void setEnableMulticast(boolean enableMulticast) {
        this.enableMulticast = enableMulticast;
    }

    public boolean isEnableDynamicSwitch() {
        return defaultBoolean(enableDynamicSwitch, false);
    }

    public void setEnableDynamicSwitch(boolean enableDynamicSwitch) {
        this.enableDynamicSwitch = enableDynamicSwitch;
    }

    public boolean isEnableRedundancy() {
        return defaultBoolean(enableRedundancy, false);
    }

    public void setEnableRedundancy(boolean enableRedundancy) {
        this.enableRedundancy = enableRedundancy;
    }

    /**
     * Zero is both the initial value and the null fallback here, as for registerTTL and rateLimit
     * below, so a reader cannot tell an unset value from an explicit 0.
     */
    public int getHappyEyeballsDelay() {
        return defaultInteger(happyEyeballsDelay, 0);
    }

    public void setHappyEyeballsDelay(int happyEyeballsDelay) {
        this.happyEyeballsDelay = happyEyeballsDelay;
    }

    public int getRegisterTTL() {
        return defaultInteger(registerTTL, 0);
    }

    public void setRegisterTTL(int registerTTL) {
        this.registerTTL = registerTTL;
    }

    public long getRateLimit() {
        return defaultLong(rateLimit, 0L);
    }

    public void setRateLimit(long rateLimit) {
        this.rateLimit = rateLimit;
    }

    public String getFilterRules() {
        return defaultString(filterRules, "");
    }

    public void setFilterRules(String filterRules) {
        this.filterRules = filterRules;
    }

    /**
     * The conditional unboxes value only on the non-null branch, so a null Boolean never reaches
     * unboxing and cannot throw.
     */
    private static boolean defaultBoolean(Boolean value, boolean defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Replaces only null; an empty string is kept and returned as is.
     */
    private static String defaultString(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Follows the same pattern for Integer: only a non-null value is unboxed.
     */
    private static int defaultInteger(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Used by every long getter; its result is a primitive long, so callers need no null check
     * before arithmetic.
     */
    private static long defaultLong(Long value, long defaultValue) {
        return value == null ? defaultValue : value;
    }
}
