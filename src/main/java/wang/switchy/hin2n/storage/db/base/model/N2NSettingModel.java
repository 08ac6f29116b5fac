/*
 * Holds one profile row as plain mutable fields with getters and setters and no logic of its own.
 * N2NSettingModelDao reads rows through the all-arguments constructor and the setters, and writes
 * them through the getters. The field order here is therefore the column order there. Boolean
 * getters use the get prefix, which is the name the DAO calls.
 */
package wang.switchy.hin2n.storage.db.base.model;

/**
 * One VPN profile (table N2_NSETTING_MODEL): what EdgeCmd and N2NSettingInfo are built from. The
 * constructor takes the columns in table order.
 */
public class N2NSettingModel {
    /**
     * Null until the row is inserted. The DAO then sets it to the new rowid, and a non-null value
     * is what marks the model as stored.
     */
    private Long id;
    /**
     * Int and boolean fields map to NOT NULL columns, so a model made with the no-argument
     * constructor stores 0 or false for each.
     */
    private int version;
    /**
     * String fields map to nullable TEXT columns, so a null value survives a save and reload.
     */
    private String name;
    private int ipMode;
    private String ip;
    private String netmask;
    private String community;
    private String password;
    private String devDesc;
    private String superNode;
    private boolean moreSettings;
    private String superNodeBackup;
    private String macAddr;
    /**
     * Any int is accepted here and by the DAO. No range is checked for mtu, localPort,
     * holePunchInterval or traceLevel.
     */
    private int mtu;
    private String localIP;
    private int holePunchInterval;
    private boolean resolveSupernodeIP;
    private int localPort;
    private boolean allowRouting;
    private boolean dropMuticast;
    private boolean useHttpTunnel;
    private int traceLevel;
    private boolean isSelcected;
    private String gatewayIp;
    private String dnsServer;
    private String encryptionMode;
    private boolean headerEnc;

    /**
     * Fields stay at Java defaults: id and the Strings null, the ints 0 and the booleans false.
     */
    public N2NSettingModel() {
    }

    /**
     * Arguments follow column order from _id to HEADER_ENC. N2NSettingModelDao.readEntity passes
     * cursor columns offset+0 to offset+26 in this order, so swapping two parameters of the same
     * type would silently swap their values.
     */
    public N2NSettingModel(Long id, int version, String name, int ipMode, String ip, String netmask, String community, String password, String devDesc, String superNode, boolean moreSettings, String superNodeBackup, String macAddr, int mtu, String localIP, int holePunchInterval, boolean resolveSupernodeIP, int localPort, boolean allowRouting, boolean dropMuticast, boolean useHttpTunnel, int traceLevel, boolean isSelcected, String gatewayIp, String dnsServer, String encryptionMode, boolean headerEnc) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.ipMode = ipMode;
        this.ip = ip;
        this.netmask = netmask;
        this.community = community;
        this.password = password;
        this.devDesc = devDesc;
        this.superNode = superNode;
        this.moreSettings = moreSettings;
        this.superNodeBackup = superNodeBackup;
        this.macAddr = macAddr;
        this.mtu = mtu;
        this.localIP = localIP;
        this.holePunchInterval = holePunchInterval;
        this.resolveSupernodeIP = resolveSupernodeIP;
        this.localPort = localPort;
        this.allowRouting = allowRouting;
        this.dropMuticast = dropMuticast;
        this.useHttpTunnel = useHttpTunnel;
        this.traceLevel = traceLevel;
        this.isSelcected = isSelcected;
        this.gatewayIp = gatewayIp;
        this.dnsServer = dnsServer;
        this.encryptionMode = encryptionMode;
        this.headerEnc = headerEnc;
    }

    /**
     * Null for a model that has never been inserted.
     */
    public Long getId() {
        return id;
    }

    /**
     * Called by the DAO after an insert with the new rowid. Setting it by hand makes greenDAO's
     * save update that row instead of inserting a new one.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * May be null, since nothing here requires a name before saving.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIpMode() {
        return ipMode;
    }

    public void setIpMode(int ipMode) {
        this.ipMode = ipMode;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Stored as any String, and nothing here checks the address format of ip, netmask or the other
     * address fields.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDevDesc() {
        return devDesc;
    }

    public void setDevDesc(String devDesc) {
        this.devDesc = devDesc;
    }

    public String getSuperNode() {
        return superNode;
    }

    public void setSuperNode(String superNode) {
        this.superNode = superNode;
    }

    /**
     * Named get rather than is, and the DAO calls it under this name.
     */
    public boolean getMoreSettings() {
        return moreSettings;
    }

    public void setMoreSettings(boolean moreSettings) {
        this.moreSettings = moreSettings;
    }

    public String getSuperNodeBackup() {
        return superNodeBackup;
    }

    public void setSuperNodeBackup(String superNodeBackup) {
        this.superNodeBackup = superNodeBackup;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public int getHolePunchInterval() {
        return holePunchInterval;
    }

    public void setHolePunchInterval(int holePunchInterval) {
        this.holePunchInterval = holePunchInterval;
    }

    public boolean getResolveSupernodeIP() {
        return resolveSupernodeIP;
    }

    public void setResolveSupernodeIP(boolean resolveSupernodeIP) {
        this.resolveSupernodeIP = resolveSupernodeIP;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public boolean getAllowRouting() {
        return allowRouting;
    }

    public void setAllowRouting(boolean allowRouting) {
        this.allowRouting = allowRouting;
    }

    public boolean getDropMuticast() {
        return dropMuticast;
    }

    public void setDropMuticast(boolean dropMuticast) {
        this.dropMuticast = dropMuticast;
    }

    public boolean getUseHttpTunnel() {
        return useHttpTunnel;
    }

    public void setUseHttpTunnel(boolean useHttpTunnel) {
        this.useHttpTunnel = useHttpTunnel;
    }

    public int getTraceLevel() {
        return traceLevel;
    }

    public void setTraceLevel(int traceLevel) {
        this.traceLevel = traceLevel;
    }

    public boolean getIsSelcected() {
        return isSelcected;
    }

    /**
     * Stored in column IS_SELCECTED as 1 or 0.
     */
    public void setIsSelcected(boolean isSelcected) {
        this.isSelcected = isSelcected;
    }

    public String getGatewayIp() {
        return gatewayIp;
    }

    public void setGatewayIp(String gatewayIp) {
        this.gatewayIp = gatewayIp;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    public void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }

    public String getEncryptionMode() {
        return encryptionMode;
    }

    /**
     * Any String is accepted, including null, which maps to a NULL ENCRYPTION_MODE column.
     */
    public void setEncryptionMode(String encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    public boolean getHeaderEnc() {
        return headerEnc;
    }

    /**
     * headerEnc is the last field and maps to the table's last column.
     */
    public void setHeaderEnc(boolean headerEnc) {
        this.headerEnc = headerEnc;
    }
}
