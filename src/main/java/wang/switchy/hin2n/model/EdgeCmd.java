package wang.switchy.hin2n.model;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

/**
 * One start command for the edge engine: the values N2NService takes from the VPN profile and
 * the detached VPN fd. GoMobileEdge checks it and copies it into the engine's Config.
 */
public class EdgeCmd {
    public int ipMode;                  // 0 = 固定 IP
    public int vpnFd = -1;              // 已 detach 的 VPN 接口 fd
    public String ipAddr;
    public String ipNetmask;
    public String macAddr;
    public boolean dropMuticast = true;
    public boolean httpTunnel;
    public String gatewayIp;
    public String localIP;
    public String[] supernodes;
    public String community;
    public String encKey;
    public String devDesc;
    public String encryptionMode;
    public boolean headerEnc;
    public int mtu;
    public int localPort;
    public List<PortForwardRule> portForwardRules;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A random locally administered unicast MAC such as "02:1A:2B:3C:4D:5E": in the first octet
     * bit 1 (locally administered) is set and bit 0 (multicast) is cleared.
     */
    public static String getRandomMac() {
        byte[] mac = new byte[6];
        RANDOM.nextBytes(mac);
        mac[0] = (byte) ((mac[0] & 0xFC) | 0x02);
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
