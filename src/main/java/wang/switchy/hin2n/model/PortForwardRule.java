/*
 * Holds one port-forwarding rule (name, protocol, target IP and two port numbers) as a mutable
 * object that Android components can pass to each other as a Parcelable. The string getters turn a
 * null field into an empty string. The parcel and toString paths carry the raw values, nulls
 * included. The parcel constructor and writeToParcel must keep the same field order, because a
 * Parcel hands values back by position.
 */
package wang.switchy.hin2n.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PortForwardRule implements Parcelable {
    private String name;            // 规则名称
    private String protocol;        // 协议
    private String targetIP;        // 目标IP地址
    private int forwardingPort;     // 转发端口
    private int listeningPort;      // 监听端口

    /**
     * Leaves every string null and both ports zero; the string getters still return empty strings
     * for such an instance.
     */
    public PortForwardRule() {
    }

    public PortForwardRule(String name, String protocol, String targetIP, int forwardingPort, int listeningPort) {
        this.name = name;
        this.protocol = protocol;
        this.targetIP = targetIP;
        this.forwardingPort = forwardingPort;
        this.listeningPort = listeningPort;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: three strings, then the
     * forwarding port, then the listening port. Swapping either pair would silently exchange the
     * values.
     */
    protected PortForwardRule(Parcel in) {
        name = in.readString();
        protocol = in.readString();
        targetIP = in.readString();
        forwardingPort = in.readInt();
        listeningPort = in.readInt();
    }

    /**
     * Required by the Parcelable contract; Android looks up this public static field by name to
     * rebuild rules from a parcel.
     */
    public static final Creator<PortForwardRule> CREATOR = new Creator<PortForwardRule>() {
        @Override
        public PortForwardRule createFromParcel(Parcel in) {
            return new PortForwardRule(in);
        }

        @Override
        public PortForwardRule[] newArray(int size) {
            return new PortForwardRule[size];
        }
    };

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol == null ? "" : protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getTargetIP() {
        return targetIP == null ? "" : targetIP;
    }

    public void setTargetIP(String targetIP) {
        this.targetIP = targetIP;
    }

    public int getForwardingPort() {
        return forwardingPort;
    }

    public void setForwardingPort(int forwardingPort) {
        this.forwardingPort = forwardingPort;
    }

    public int getListeningPort() {
        return listeningPort;
    }

    public void setListeningPort(int listeningPort) {
        this.listeningPort = listeningPort;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(protocol);
        dest.writeString(targetIP);
        dest.writeInt(forwardingPort);
        dest.writeInt(listeningPort);
    }

    @Override
    public String toString() {
        return "PortForwardRule{" +
                "name='" + name + '\'' +
                ", protocol='" + protocol + '\'' +
                ", targetIP='" + targetIP + '\'' +
                ", forwardingPort=" + forwardingPort +
                ", listeningPort=" + listeningPort +
                '}';
    }
}
