/*
 * Each Config's fields live in a HashMap that is registered in ShadowGoMobile's object table.
 * __New hands back the refnum the Java proxy keeps, and values(real) finds that same map again for
 * each getter and setter. Setters box their argument into the map under the field's name. Getters
 * cast the value back, falling back to their type's zero when the key is missing.
 */
package wang.switchy.hin2n.stubs;

import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import wang.switchy.hin2n.gomobile.mobile.Config;

/**
 * Stand-in for the Go side of the gomobile binding's Config (the Go edge engine cannot run on the
 * JVM). A Robolectric shadow of Config's native methods: each Config is a Go object, a map of its
 * values kept under its refnum in ShadowGoMobile's object table. An unset value reads as Go's zero
 * value ("", 0, false), and a null string is stored as "" as gomobile does.
 */
@Implements(value = Config.class, isInAndroidSdk = false)
public class ShadowGoConfig {
    @RealObject private Config real;

    /**
     * The map starts empty, so a new Config reads all zero values until a setter runs.
     */
    @Implementation protected static int __New() { return ShadowGoMobile.newGoObject(new HashMap<String, Object>()); }

    /** The values of the Go object this Config names. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> values(Config config) { return (Map<String, Object>) ShadowGoMobile.goObject(config); }

    private void set(String key, Object value) { values(real).put(key, value == null ? "" : value); }
    /**
     * A key that was never set yields the zero argument. For example, getMTU before any setMTU
     * passes 0L and returns 0, while after setMTU(1400) the stored Long 1400 comes back.
     */
    private Object get(String key, Object zero) { Object v = values(real).get(key); return v == null ? zero : v; }
    private String str(String key) { return (String) get(key, ""); }
    private long num(String key) { return (Long) get(key, 0L); }
    private boolean bool(String key) { return (Boolean) get(key, false); }

    @Implementation protected void setCommunity(String v) { set("Community", v); }
    @Implementation protected String getCommunity() { return str("Community"); }
    @Implementation protected void setSupernodes(String v) { set("Supernodes", v); }
    @Implementation protected String getSupernodes() { return str("Supernodes"); }
    @Implementation protected void setLocalIP(String v) { set("LocalIP", v); }
    @Implementation protected String getLocalIP() { return str("LocalIP"); }
    @Implementation protected void setNetmask(String v) { set("Netmask", v); }
    @Implementation protected String getNetmask() { return str("Netmask"); }
    @Implementation protected void setAcceptedRoutes(String v) { set("AcceptedRoutes", v); }
    @Implementation protected String getAcceptedRoutes() { return str("AcceptedRoutes"); }
    @Implementation protected void setFilterRules(String v) { set("FilterRules", v); }
    @Implementation protected String getFilterRules() { return str("FilterRules"); }
    @Implementation protected void setMacAddr(String v) { set("MacAddr", v); }
    @Implementation protected String getMacAddr() { return str("MacAddr"); }
    @Implementation protected void setBindIP(String v) { set("BindIP", v); }
    @Implementation protected String getBindIP() { return str("BindIP"); }
    @Implementation protected void setPreferredLocalIP(String v) { set("PreferredLocalIP", v); }
    @Implementation protected String getPreferredLocalIP() { return str("PreferredLocalIP"); }
    @Implementation protected void setEncryptKey(String v) { set("EncryptKey", v); }
    @Implementation protected String getEncryptKey() { return str("EncryptKey"); }
    @Implementation protected void setUsername(String v) { set("Username", v); }
    @Implementation protected String getUsername() { return str("Username"); }
    @Implementation protected void setPassword(String v) { set("Password", v); }
    @Implementation protected String getPassword() { return str("Password"); }
    @Implementation protected void setFederationPublicKey(String v) { set("FederationPublicKey", v); }
    @Implementation protected String getFederationPublicKey() { return str("FederationPublicKey"); }
    @Implementation protected void setDeviceDescription(String v) { set("DeviceDescription", v); }
    @Implementation protected String getDeviceDescription() { return str("DeviceDescription"); }
    @Implementation protected void setTransformID(long v) { set("TransformID", v); }
    @Implementation protected long getTransformID() { return num("TransformID"); }
    @Implementation protected void setCompressionID(long v) { set("CompressionID", v); }
    @Implementation protected long getCompressionID() { return num("CompressionID"); }
    @Implementation protected void setHeaderEncryption(boolean v) { set("HeaderEncryption", v); }
    @Implementation protected boolean getHeaderEncryption() { return bool("HeaderEncryption"); }
    @Implementation protected void setMTU(long v) { set("MTU", v); }
    @Implementation protected long getMTU() { return num("MTU"); }
    @Implementation protected void setLocalPort(long v) { set("LocalPort", v); }
    @Implementation protected long getLocalPort() { return num("LocalPort"); }
    @Implementation protected void setAllowRouting(boolean v) { set("AllowRouting", v); }
    @Implementation protected boolean getAllowRouting() { return bool("AllowRouting"); }
    @Implementation protected void setAcceptMulticast(boolean v) { set("AcceptMulticast", v); }
    @Implementation protected boolean getAcceptMulticast() { return bool("AcceptMulticast"); }
    @Implementation protected void setDisableP2P(boolean v) { set("DisableP2P", v); }
    @Implementation protected boolean getDisableP2P() { return bool("DisableP2P"); }
    @Implementation protected void setDisableIPv6(boolean v) { set("DisableIPv6", v); }
    @Implementation protected boolean getDisableIPv6() { return bool("DisableIPv6"); }
    @Implementation protected void setEnableIPv6(boolean v) { set("EnableIPv6", v); }
    @Implementation protected boolean getEnableIPv6() { return bool("EnableIPv6"); }
    @Implementation protected void setEnableSTUN(boolean v) { set("EnableSTUN", v); }
    @Implementation protected boolean getEnableSTUN() { return bool("EnableSTUN"); }
    @Implementation protected void setSTUNServers(String v) { set("STUNServers", v); }
    @Implementation protected String getSTUNServers() { return str("STUNServers"); }
    @Implementation protected void setUseTCP(boolean v) { set("UseTCP", v); }
    @Implementation protected boolean getUseTCP() { return bool("UseTCP"); }
    @Implementation protected void setEnablePortMapping(boolean v) { set("EnablePortMapping", v); }
    @Implementation protected boolean getEnablePortMapping() { return bool("EnablePortMapping"); }
    @Implementation protected void setEnableTCPP2P(boolean v) { set("EnableTCPP2P", v); }
    @Implementation protected boolean getEnableTCPP2P() { return bool("EnableTCPP2P"); }
    @Implementation protected void setHTTPSRelayURL(String v) { set("HTTPSRelayURL", v); }
    @Implementation protected String getHTTPSRelayURL() { return str("HTTPSRelayURL"); }
    @Implementation protected void setHTTPSRelayInsecure(boolean v) { set("HTTPSRelayInsecure", v); }
    @Implementation protected boolean getHTTPSRelayInsecure() { return bool("HTTPSRelayInsecure"); }
    @Implementation protected void setHTTPSRelayProxy(String v) { set("HTTPSRelayProxy", v); }
    @Implementation protected String getHTTPSRelayProxy() { return str("HTTPSRelayProxy"); }
    @Implementation protected void setEnableMeshRelay(boolean v) { set("EnableMeshRelay", v); }
    @Implementation protected boolean getEnableMeshRelay() { return bool("EnableMeshRelay"); }
    @Implementation protected void setWillingRelay(boolean v) { set("WillingRelay", v); }
    @Implementation protected boolean getWillingRelay() { return bool("WillingRelay"); }
    @Implementation protected void setRelayMode(String v) { set("RelayMode", v); }
    @Implementation protected String getRelayMode() { return str("RelayMode"); }
    @Implementation protected void setMaxRelayBandwidth(long v) { set("MaxRelayBandwidth", v); }
    @Implementation protected long getMaxRelayBandwidth() { return num("MaxRelayBandwidth"); }
    @Implementation protected void setMaxRelaySessions(long v) { set("MaxRelaySessions", v); }
    @Implementation protected long getMaxRelaySessions() { return num("MaxRelaySessions"); }
    @Implementation protected void setPreferPeerRelay(boolean v) { set("PreferPeerRelay", v); }
    @Implementation protected boolean getPreferPeerRelay() { return bool("PreferPeerRelay"); }
    @Implementation protected void setRelayLevel(String v) { set("RelayLevel", v); }
    @Implementation protected String getRelayLevel() { return str("RelayLevel"); }
    @Implementation protected void setTrustedCommunities(String v) { set("TrustedCommunities", v); }
    @Implementation protected String getTrustedCommunities() { return str("TrustedCommunities"); }
    @Implementation protected void setPublicRelay(boolean v) { set("PublicRelay", v); }
    @Implementation protected boolean getPublicRelay() { return bool("PublicRelay"); }
    @Implementation protected void setPublicMaxSessions(long v) { set("PublicMaxSessions", v); }
    @Implementation protected long getPublicMaxSessions() { return num("PublicMaxSessions"); }
    @Implementation protected void setPublicBandwidth(long v) { set("PublicBandwidth", v); }
    @Implementation protected long getPublicBandwidth() { return num("PublicBandwidth"); }
    @Implementation protected void setPublicQuota(long v) { set("PublicQuota", v); }
    @Implementation protected long getPublicQuota() { return num("PublicQuota"); }
    @Implementation protected void setSiteID(long v) { set("SiteID", v); }
    @Implementation protected long getSiteID() { return num("SiteID"); }
    @Implementation protected void setDisableRelayPreWarm(boolean v) { set("DisableRelayPreWarm", v); }
    @Implementation protected boolean getDisableRelayPreWarm() { return bool("DisableRelayPreWarm"); }
    @Implementation protected void setManagementPort(long v) { set("ManagementPort", v); }
    @Implementation protected long getManagementPort() { return num("ManagementPort"); }
    @Implementation protected void setLogLevel(String v) { set("LogLevel", v); }
    @Implementation protected String getLogLevel() { return str("LogLevel"); }
    @Implementation protected void setVerbose(boolean v) { set("Verbose", v); }
    @Implementation protected boolean getVerbose() { return bool("Verbose"); }
}
