/*
 * Java handle to a configuration object that lives in native code and is reached through go.Seq;
 * the only Java state is an integer reference number. Every property is a native setter/getter
 * pair, so a read always goes to the native side for the current value rather than to a Java copy.
 * equals, hashCode and toString are built by calling every getter, so they reflect whatever was
 * set last. Loading the class first initializes Mobile, whose static block prepares the native
 * side before any native method here can run. A Config is handed to Mobile.newSession,
 * Mobile.newSessionWithFD or the Session constructors.
 */
package wang.switchy.hin2n.gomobile.mobile;

/**
 * Implementing go.Seq.Proxy exposes incRefnum to go.Seq. The static block calls Mobile.touch(),
 * which does nothing itself but forces Mobile's class initialization (go.Seq.touch() and then
 * _init()) before any Config method can run.
 */
public final class Config implements go.Seq.Proxy {
    static { Mobile.touch(); }
    
    /**
     * Names the native-side object this proxy wraps; it is fixed at construction and is the only
     * Java field, so equality below depends on property values and never on which refnum two
     * proxies hold.
     */
    private final int refnum;
    
    /**
     * Raises the native reference count for refnum through go.Seq.incGoRef, passing this proxy,
     * and returns the same number so it can be handed across the native boundary.
     */
    @Override public final int incRefnum() {
    	go.Seq.incGoRef(refnum, this);
    	return refnum;
    }
    
    /**
     * Wraps an object that already exists natively, given its refnum, without creating a new one;
     * being package-private, only code in this package can wrap a raw number. trackGoRef registers
     * this proxy with go.Seq under that number.
     */
    Config(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    /**
     * Creates a fresh native config through __New and registers the new proxy with go.Seq; the
     * starting property values are whatever the native side gives, since nothing in Java sets
     * them.
     */
    public Config() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this);  }
    
    /**
     * Native factory returning the reference number of a newly created object; called only from
     * the public constructor.
     */
    private static native int __New();
    
    /**
     * Like every accessor below, this setter has no Java body: the value goes straight to native
     * code and nothing is cached here, so getCommunity() afterwards returns what the native side
     * holds.
     */
    public final native void setCommunity(String v);
    
    /**
     * Compared null-safely in equals: two null values match, while null against any string does
     * not.
     */
    public final native String getCommunity();
    
    public final native void setSupernodes(String v);
    
    public final native String getSupernodes();
    
    /**
     * Passed as a plain String; nothing in Java checks its format, so any text, empty included,
     * reaches native code unchanged.
     */
    public final native void setLocalIP(String v);
    
    public final native String getLocalIP();
    
    public final native void setNetmask(String v);
    
    public final native String getNetmask();
    
    public final native void setAcceptedRoutes(String v);
    
    public final native String getAcceptedRoutes();
    
    public final native void setFilterRules(String v);
    
    public final native String getFilterRules();
    
    public final native void setMacAddr(String v);
    
    public final native String getMacAddr();
    
    public final native void setBindIP(String v);
    
    public final native String getBindIP();
    
    public final native void setPreferredLocalIP(String v);
    
    public final native String getPreferredLocalIP();
    
    /**
     * Like the other String properties, this value is compared with String.equals in equals and
     * hashed with String.hashCode in hashCode.
     */
    public final native void setEncryptKey(String v);
    
    public final native String getEncryptKey();
    
    public final native void setUsername(String v);
    
    public final native String getUsername();
    
    public final native void setPassword(String v);
    
    public final native String getPassword();
    
    public final native void setFederationPublicKey(String v);
    
    public final native String getFederationPublicKey();
    
    public final native void setDeviceDescription(String v);
    
    public final native String getDeviceDescription();
    
    /**
     * First long-typed property: long properties are compared with != in equals and boxed to Long
     * in hashCode.
     */
    public final native void setTransformID(long v);
    
    public final native long getTransformID();
    
    public final native void setCompressionID(long v);
    
    public final native long getCompressionID();
    
    /**
     * First boolean property: booleans are compared with != in equals and boxed to Boolean in
     * hashCode, where true contributes 1231 and false 1237.
     */
    public final native void setHeaderEncryption(boolean v);
    
    public final native boolean getHeaderEncryption();
    
    /**
     * The Java side does no range check, so 0 or a negative value passes to native code exactly as
     * given.
     */
    public final native void setMTU(long v);
    
    public final native long getMTU();
    
    /**
     * No range check here either; a value such as 70000 or -1 is handed to native code unchanged.
     */
    public final native void setLocalPort(long v);
    
    public final native long getLocalPort();
    
    public final native void setAllowRouting(boolean v);
    
    public final native boolean getAllowRouting();
    
    public final native void setAcceptMulticast(boolean v);
    
    public final native boolean getAcceptMulticast();
    
    public final native void setDisableP2P(boolean v);
    
    public final native boolean getDisableP2P();
    
    public final native void setDisableIPv6(boolean v);
    
    public final native boolean getDisableIPv6();
    
    public final native void setEnableIPv6(boolean v);
    
    public final native boolean getEnableIPv6();
    
    public final native void setEnableSTUN(boolean v);
    
    public final native boolean getEnableSTUN();
    
    /**
     * Although it sits among the boolean flags, this property is a String and uses the null-safe
     * comparison in equals.
     */
    public final native void setSTUNServers(String v);
    
    public final native String getSTUNServers();
    
    public final native void setUseTCP(boolean v);
    
    public final native boolean getUseTCP();
    
    public final native void setEnablePortMapping(boolean v);
    
    public final native boolean getEnablePortMapping();
    
    public final native void setEnableTCPP2P(boolean v);
    
    public final native boolean getEnableTCPP2P();
    
    public final native void setHTTPSRelayURL(String v);
    
    public final native String getHTTPSRelayURL();
    
    public final native void setHTTPSRelayInsecure(boolean v);
    
    public final native boolean getHTTPSRelayInsecure();
    
    public final native void setHTTPSRelayProxy(String v);
    
    public final native String getHTTPSRelayProxy();
    
    public final native void setEnableMeshRelay(boolean v);
    
    public final native boolean getEnableMeshRelay();
    
    public final native void setWillingRelay(boolean v);
    
    public final native boolean getWillingRelay();
    
    public final native void setRelayMode(String v);
    
    public final native String getRelayMode();
    
    /**
     * A signed long; Java applies no limit or unit conversion before the native call.
     */
    public final native void setMaxRelayBandwidth(long v);
    
    public final native long getMaxRelayBandwidth();
    
    public final native void setMaxRelaySessions(long v);
    
    public final native long getMaxRelaySessions();
    
    public final native void setPreferPeerRelay(boolean v);
    
    public final native boolean getPreferPeerRelay();
    
    public final native void setRelayLevel(String v);
    
    public final native String getRelayLevel();
    
    public final native void setTrustedCommunities(String v);
    
    public final native String getTrustedCommunities();
    
    public final native void setPublicRelay(boolean v);
    
    public final native boolean getPublicRelay();
    
    public final native void setPublicMaxSessions(long v);
    
    public final native long getPublicMaxSessions();
    
    public final native void setPublicBandwidth(long v);
    
    public final native long getPublicBandwidth();
    
    public final native void setPublicQuota(long v);
    
    public final native long getPublicQuota();
    
    /**
     * Numeric like the other IDs; equals compares it with != and hashCode boxes it to Long.
     */
    public final native void setSiteID(long v);
    
    public final native long getSiteID();
    
    public final native void setDisableRelayPreWarm(boolean v);
    
    public final native boolean getDisableRelayPreWarm();
    
    /**
     * As with the other numeric settings, no validation happens before the value reaches native
     * code.
     */
    public final native void setManagementPort(long v);
    
    public final native long getManagementPort();
    
    public final native void setLogLevel(String v);
    
    public final native String getLogLevel();
    
    /**
     * Last property: it is the final check in equals, the last element of the hashCode array and
     * the last entry in toString.
     */
    public final native void setVerbose(boolean v);
    
    public final native boolean getVerbose();
    
    /**
     * Compares two configs by value: it reads each property from both objects through the native
     * getters, in declaration order, and returns false at the first mismatch, so it costs up to
     * two native calls per property. Identity and refnum play no part, so two distinct native
     * objects with the same settings are equal. Example: if every string matches but this MTU is
     * 1400 and that one 1280, the checks pass the strings, TransformID, CompressionID and
     * HeaderEncryption, then return false at the MTU check.
     */
    @Override public boolean equals(Object o) {
        // Null or a non-Config argument returns false before any native call is made.
        if (o == null || !(o instanceof Config)) {
            return false;
        }
        Config that = (Config)o;
        String thisCommunity = this.getCommunity();
        String thatCommunity = that.getCommunity();
        // Null-safe pattern used for each String property: both null is a match, exactly one null
        // is a mismatch, otherwise String.equals decides, case-sensitively, so "Net" and "net"
        // differ.
        if (thisCommunity == null) {
        	if (thatCommunity != null) {
            	return false;
           	}
       	} else if (!thisCommunity.equals(thatCommunity)) {
            return false;
        }
        String thisSupernodes = this.getSupernodes();
        String thatSupernodes = that.getSupernodes();
        if (thisSupernodes == null) {
        	if (thatSupernodes != null) {
            	return false;
           	}
       	} else if (!thisSupernodes.equals(thatSupernodes)) {
            return false;
        }
        String thisLocalIP = this.getLocalIP();
        String thatLocalIP = that.getLocalIP();
        if (thisLocalIP == null) {
        	if (thatLocalIP != null) {
            	return false;
           	}
       	} else if (!thisLocalIP.equals(thatLocalIP)) {
            return false;
        }
        String thisNetmask = this.getNetmask();
        String thatNetmask = that.getNetmask();
        if (thisNetmask == null) {
        	if (thatNetmask != null) {
            	return false;
           	}
       	} else if (!thisNetmask.equals(thatNetmask)) {
            return false;
        }
        String thisAcceptedRoutes = this.getAcceptedRoutes();
        String thatAcceptedRoutes = that.getAcceptedRoutes();
        if (thisAcceptedRoutes == null) {
        	if (thatAcceptedRoutes != null) {
            	return false;
           	}
       	} else if (!thisAcceptedRoutes.equals(thatAcceptedRoutes)) {
            return false;
        }
        String thisFilterRules = this.getFilterRules();
        String thatFilterRules = that.getFilterRules();
        if (thisFilterRules == null) {
        	if (thatFilterRules != null) {
            	return false;
           	}
       	} else if (!thisFilterRules.equals(thatFilterRules)) {
            return false;
        }
        String thisMacAddr = this.getMacAddr();
        String thatMacAddr = that.getMacAddr();
        if (thisMacAddr == null) {
        	if (thatMacAddr != null) {
            	return false;
           	}
       	} else if (!thisMacAddr.equals(thatMacAddr)) {
            return false;
        }
        String thisBindIP = this.getBindIP();
        String thatBindIP = that.getBindIP();
        if (thisBindIP == null) {
        	if (thatBindIP != null) {
            	return false;
           	}
       	} else if (!thisBindIP.equals(thatBindIP)) {
            return false;
        }
        String thisPreferredLocalIP = this.getPreferredLocalIP();
        String thatPreferredLocalIP = that.getPreferredLocalIP();
        if (thisPreferredLocalIP == null) {
        	if (thatPreferredLocalIP != null) {
            	return false;
           	}
       	} else if (!thisPreferredLocalIP.equals(thatPreferredLocalIP)) {
            return false;
        }
        // Compared with the same null-safe pattern; the key text must match exactly, character for
        // character.
        String thisEncryptKey = this.getEncryptKey();
        String thatEncryptKey = that.getEncryptKey();
        if (thisEncryptKey == null) {
        	if (thatEncryptKey != null) {
            	return false;
           	}
       	} else if (!thisEncryptKey.equals(thatEncryptKey)) {
            return false;
        }
        String thisUsername = this.getUsername();
        String thatUsername = that.getUsername();
        if (thisUsername == null) {
        	if (thatUsername != null) {
            	return false;
           	}
       	} else if (!thisUsername.equals(thatUsername)) {
            return false;
        }
        String thisPassword = this.getPassword();
        String thatPassword = that.getPassword();
        if (thisPassword == null) {
        	if (thatPassword != null) {
            	return false;
           	}
       	} else if (!thisPassword.equals(thatPassword)) {
            return false;
        }
        String thisFederationPublicKey = this.getFederationPublicKey();
        String thatFederationPublicKey = that.getFederationPublicKey();
        if (thisFederationPublicKey == null) {
        	if (thatFederationPublicKey != null) {
            	return false;
           	}
       	} else if (!thisFederationPublicKey.equals(thatFederationPublicKey)) {
            return false;
        }
        String thisDeviceDescription = this.getDeviceDescription();
        String thatDeviceDescription = that.getDeviceDescription();
        if (thisDeviceDescription == null) {
        	if (thatDeviceDescription != null) {
            	return false;
           	}
       	} else if (!thisDeviceDescription.equals(thatDeviceDescription)) {
            return false;
        }
        // From here, numeric and boolean properties are compared with !=, which has no null case;
        // the null-safe string pattern returns only for String properties such as STUNServers and
        // HTTPSRelayURL.
        long thisTransformID = this.getTransformID();
        long thatTransformID = that.getTransformID();
        if (thisTransformID != thatTransformID) {
            return false;
        }
        long thisCompressionID = this.getCompressionID();
        long thatCompressionID = that.getCompressionID();
        if (thisCompressionID != thatCompressionID) {
            return false;
        }
        boolean thisHeaderEncryption = this.getHeaderEncryption();
        boolean thatHeaderEncryption = that.getHeaderEncryption();
        if (thisHeaderEncryption != thatHeaderEncryption) {
            return false;
        }
        long thisMTU = this.getMTU();
        long thatMTU = that.getMTU();
        if (thisMTU != thatMTU) {
            return false;
        }
        long thisLocalPort = this.getLocalPort();
        long thatLocalPort = that.getLocalPort();
        if (thisLocalPort != thatLocalPort) {
            return false;
        }
        boolean thisAllowRouting = this.getAllowRouting();
        boolean thatAllowRouting = that.getAllowRouting();
        if (thisAllowRouting != thatAllowRouting) {
            return false;
        }
        boolean thisAcceptMulticast = this.getAcceptMulticast();
        boolean thatAcceptMulticast = that.getAcceptMulticast();
        if (thisAcceptMulticast != thatAcceptMulticast) {
            return false;
        }
        boolean thisDisableP2P = this.getDisableP2P();
        boolean thatDisableP2P = that.getDisableP2P();
        if (thisDisableP2P != thatDisableP2P) {
            return false;
        }
        boolean thisDisableIPv6 = this.getDisableIPv6();
        boolean thatDisableIPv6 = that.getDisableIPv6();
        if (thisDisableIPv6 != thatDisableIPv6) {
            return false;
        }
        boolean thisEnableIPv6 = this.getEnableIPv6();
        boolean thatEnableIPv6 = that.getEnableIPv6();
        if (thisEnableIPv6 != thatEnableIPv6) {
            return false;
        }
        boolean thisEnableSTUN = this.getEnableSTUN();
        boolean thatEnableSTUN = that.getEnableSTUN();
        if (thisEnableSTUN != thatEnableSTUN) {
            return false;
        }
        // The first String property after the numeric and boolean block, so the null-safe pattern
        // is used again.
        String thisSTUNServers = this.getSTUNServers();
        String thatSTUNServers = that.getSTUNServers();
        if (thisSTUNServers == null) {
        	if (thatSTUNServers != null) {
            	return false;
           	}
       	} else if (!thisSTUNServers.equals(thatSTUNServers)) {
            return false;
        }
        boolean thisUseTCP = this.getUseTCP();
        boolean thatUseTCP = that.getUseTCP();
        if (thisUseTCP != thatUseTCP) {
            return false;
        }
        boolean thisEnablePortMapping = this.getEnablePortMapping();
        boolean thatEnablePortMapping = that.getEnablePortMapping();
        if (thisEnablePortMapping != thatEnablePortMapping) {
            return false;
        }
        boolean thisEnableTCPP2P = this.getEnableTCPP2P();
        boolean thatEnableTCPP2P = that.getEnableTCPP2P();
        if (thisEnableTCPP2P != thatEnableTCPP2P) {
            return false;
        }
        String thisHTTPSRelayURL = this.getHTTPSRelayURL();
        String thatHTTPSRelayURL = that.getHTTPSRelayURL();
        if (thisHTTPSRelayURL == null) {
        	if (thatHTTPSRelayURL != null) {
            	return false;
           	}
       	} else if (!thisHTTPSRelayURL.equals(thatHTTPSRelayURL)) {
            return false;
        }
        boolean thisHTTPSRelayInsecure = this.getHTTPSRelayInsecure();
        boolean thatHTTPSRelayInsecure = that.getHTTPSRelayInsecure();
        if (thisHTTPSRelayInsecure != thatHTTPSRelayInsecure) {
            return false;
        }
        String thisHTTPSRelayProxy = this.getHTTPSRelayProxy();
        String thatHTTPSRelayProxy = that.getHTTPSRelayProxy();
        if (thisHTTPSRelayProxy == null) {
        	if (thatHTTPSRelayProxy != null) {
            	return false;
           	}
       	} else if (!thisHTTPSRelayProxy.equals(thatHTTPSRelayProxy)) {
            return false;
        }
        boolean thisEnableMeshRelay = this.getEnableMeshRelay();
        boolean thatEnableMeshRelay = that.getEnableMeshRelay();
        if (thisEnableMeshRelay != thatEnableMeshRelay) {
            return false;
        }
        boolean thisWillingRelay = this.getWillingRelay();
        boolean thatWillingRelay = that.getWillingRelay();
        if (thisWillingRelay != thatWillingRelay) {
            return false;
        }
        // Mode strings compare exactly, so values that differ only in letter case make the configs
        // unequal.
        String thisRelayMode = this.getRelayMode();
        String thatRelayMode = that.getRelayMode();
        if (thisRelayMode == null) {
        	if (thatRelayMode != null) {
            	return false;
           	}
       	} else if (!thisRelayMode.equals(thatRelayMode)) {
            return false;
        }
        long thisMaxRelayBandwidth = this.getMaxRelayBandwidth();
        long thatMaxRelayBandwidth = that.getMaxRelayBandwidth();
        if (thisMaxRelayBandwidth != thatMaxRelayBandwidth) {
            return false;
        }
        long thisMaxRelaySessions = this.getMaxRelaySessions();
        long thatMaxRelaySessions = that.getMaxRelaySessions();
        if (thisMaxRelaySessions != thatMaxRelaySessions) {
            return false;
        }
        boolean thisPreferPeerRelay = this.getPreferPeerRelay();
        boolean thatPreferPeerRelay = that.getPreferPeerRelay();
        if (thisPreferPeerRelay != thatPreferPeerRelay) {
            return false;
        }
        String thisRelayLevel = this.getRelayLevel();
        String thatRelayLevel = that.getRelayLevel();
        if (thisRelayLevel == null) {
        	if (thatRelayLevel != null) {
            	return false;
           	}
       	} else if (!thisRelayLevel.equals(thatRelayLevel)) {
            return false;
        }
        // Compared as one whole string; two lists holding the same entries in a different order or
        // with different separators do not match.
        String thisTrustedCommunities = this.getTrustedCommunities();
        String thatTrustedCommunities = that.getTrustedCommunities();
        if (thisTrustedCommunities == null) {
        	if (thatTrustedCommunities != null) {
            	return false;
           	}
       	} else if (!thisTrustedCommunities.equals(thatTrustedCommunities)) {
            return false;
        }
        boolean thisPublicRelay = this.getPublicRelay();
        boolean thatPublicRelay = that.getPublicRelay();
        if (thisPublicRelay != thatPublicRelay) {
            return false;
        }
        long thisPublicMaxSessions = this.getPublicMaxSessions();
        long thatPublicMaxSessions = that.getPublicMaxSessions();
        if (thisPublicMaxSessions != thatPublicMaxSessions) {
            return false;
        }
        long thisPublicBandwidth = this.getPublicBandwidth();
        long thatPublicBandwidth = that.getPublicBandwidth();
        if (thisPublicBandwidth != thatPublicBandwidth) {
            return false;
        }
        long thisPublicQuota = this.getPublicQuota();
        long thatPublicQuota = that.getPublicQuota();
        if (thisPublicQuota != thatPublicQuota) {
            return false;
        }
        long thisSiteID = this.getSiteID();
        long thatSiteID = that.getSiteID();
        if (thisSiteID != thatSiteID) {
            return false;
        }
        boolean thisDisableRelayPreWarm = this.getDisableRelayPreWarm();
        boolean thatDisableRelayPreWarm = that.getDisableRelayPreWarm();
        if (thisDisableRelayPreWarm != thatDisableRelayPreWarm) {
            return false;
        }
        long thisManagementPort = this.getManagementPort();
        long thatManagementPort = that.getManagementPort();
        if (thisManagementPort != thatManagementPort) {
            return false;
        }
        // Compared as text with the null-safe pattern, like the other String settings.
        String thisLogLevel = this.getLogLevel();
        String thatLogLevel = that.getLogLevel();
        if (thisLogLevel == null) {
        	if (thatLogLevel != null) {
            	return false;
           	}
       	} else if (!thisLogLevel.equals(thatLogLevel)) {
            return false;
        }
        boolean thisVerbose = this.getVerbose();
        boolean thatVerbose = that.getVerbose();
        if (thisVerbose != thatVerbose) {
            return false;
        }
        // Reached only when every property pair matched, which keeps this method consistent with
        // hashCode below.
        return true;
    }
    
    /**
     * Hashes the same properties that equals compares, in the same order, by passing them to
     * Arrays.hashCode: long and boolean values are boxed to Long and Boolean, and each element
     * folds in as 31 * result + its hash (0 for null), starting from 1. Equal configs therefore
     * get equal hashes. Because the values come from native getters, any setter call can change
     * the hash, so a Config changed while stored in a HashMap or HashSet can no longer be found
     * there.
     */
    @Override public int hashCode() {
        // Building the array calls every getter once, so each hash costs one native call per
        // property.
        return java.util.Arrays.hashCode(new Object[] {this.getCommunity(), this.getSupernodes(), this.getLocalIP(), this.getNetmask(), this.getAcceptedRoutes(), this.getFilterRules(), this.getMacAddr(), this.getBindIP(), this.getPreferredLocalIP(), this.getEncryptKey(), this.getUsername(), this.getPassword(), this.getFederationPublicKey(), this.getDeviceDescription(), this.getTransformID(), this.getCompressionID(), this.getHeaderEncryption(), this.getMTU(), this.getLocalPort(), this.getAllowRouting(), this.getAcceptMulticast(), this.getDisableP2P(), this.getDisableIPv6(), this.getEnableIPv6(), this.getEnableSTUN(), this.getSTUNServers(), this.getUseTCP(), this.getEnablePortMapping(), this.getEnableTCPP2P(), this.getHTTPSRelayURL(), this.getHTTPSRelayInsecure(), this.getHTTPSRelayProxy(), this.getEnableMeshRelay(), this.getWillingRelay(), this.getRelayMode(), this.getMaxRelayBandwidth(), this.getMaxRelaySessions(), this.getPreferPeerRelay(), this.getRelayLevel(), this.getTrustedCommunities(), this.getPublicRelay(), this.getPublicMaxSessions(), this.getPublicBandwidth(), this.getPublicQuota(), this.getSiteID(), this.getDisableRelayPreWarm(), this.getManagementPort(), this.getLogLevel(), this.getVerbose()});
    }
    
    /**
     * Builds text of the form Config{Community:value,Supernodes:value,...,Verbose:value,} by
     * reading each property through its getter; every entry, the last one included, is followed by
     * a comma.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Config").append("{");
        // A null String property is appended as the four letters null by StringBuilder rather than
        // failing.
        b.append("Community:").append(getCommunity()).append(",");
        b.append("Supernodes:").append(getSupernodes()).append(",");
        b.append("LocalIP:").append(getLocalIP()).append(",");
        b.append("Netmask:").append(getNetmask()).append(",");
        b.append("AcceptedRoutes:").append(getAcceptedRoutes()).append(",");
        b.append("FilterRules:").append(getFilterRules()).append(",");
        b.append("MacAddr:").append(getMacAddr()).append(",");
        b.append("BindIP:").append(getBindIP()).append(",");
        b.append("PreferredLocalIP:").append(getPreferredLocalIP()).append(",");
        b.append("EncryptKey:").append(getEncryptKey()).append(",");
        b.append("Username:").append(getUsername()).append(",");
        b.append("Password:").append(getPassword()).append(",");
        b.append("FederationPublicKey:").append(getFederationPublicKey()).append(",");
        b.append("DeviceDescription:").append(getDeviceDescription()).append(",");
        // Long values print in decimal and booleans as true or false, giving entries such as
        // MTU:1400, or HeaderEncryption:false,.
        b.append("TransformID:").append(getTransformID()).append(",");
        b.append("CompressionID:").append(getCompressionID()).append(",");
        b.append("HeaderEncryption:").append(getHeaderEncryption()).append(",");
        b.append("MTU:").append(getMTU()).append(",");
        b.append("LocalPort:").append(getLocalPort()).append(",");
        b.append("AllowRouting:").append(getAllowRouting()).append(",");
        b.append("AcceptMulticast:").append(getAcceptMulticast()).append(",");
        b.append("DisableP2P:").append(getDisableP2P()).append(",");
        b.append("DisableIPv6:").append(getDisableIPv6()).append(",");
        b.append("EnableIPv6:").append(getEnableIPv6()).append(",");
        b.append("EnableSTUN:").append(getEnableSTUN()).append(",");
        b.append("STUNServers:").append(getSTUNServers()).append(",");
        b.append("UseTCP:").append(getUseTCP()).append(",");
        b.append("EnablePortMapping:").append(getEnablePortMapping()).append(",");
        b.append("EnableTCPP2P:").append(getEnableTCPP2P()).append(",");
        b.append("HTTPSRelayURL:").append(getHTTPSRelayURL()).append(",");
        b.append("HTTPSRelayInsecure:").append(getHTTPSRelayInsecure()).append(",");
        b.append("HTTPSRelayProxy:").append(getHTTPSRelayProxy()).append(",");
        b.append("EnableMeshRelay:").append(getEnableMeshRelay()).append(",");
        b.append("WillingRelay:").append(getWillingRelay()).append(",");
        b.append("RelayMode:").append(getRelayMode()).append(",");
        b.append("MaxRelayBandwidth:").append(getMaxRelayBandwidth()).append(",");
        b.append("MaxRelaySessions:").append(getMaxRelaySessions()).append(",");
        b.append("PreferPeerRelay:").append(getPreferPeerRelay()).append(",");
        b.append("RelayLevel:").append(getRelayLevel()).append(",");
        b.append("TrustedCommunities:").append(getTrustedCommunities()).append(",");
        b.append("PublicRelay:").append(getPublicRelay()).append(",");
        b.append("PublicMaxSessions:").append(getPublicMaxSessions()).append(",");
        b.append("PublicBandwidth:").append(getPublicBandwidth()).append(",");
        b.append("PublicQuota:").append(getPublicQuota()).append(",");
        b.append("SiteID:").append(getSiteID()).append(",");
        b.append("DisableRelayPreWarm:").append(getDisableRelayPreWarm()).append(",");
        b.append("ManagementPort:").append(getManagementPort()).append(",");
        b.append("LogLevel:").append(getLogLevel()).append(",");
        b.append("Verbose:").append(getVerbose()).append(",");
        // Closes the brace after the trailing comma, so the text always ends in ",}".
        return b.append("}").toString();
    }
    
}
