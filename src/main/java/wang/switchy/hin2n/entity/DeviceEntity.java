package wang.switchy.hin2n.entity;

import java.io.Serializable;

/**
 * One device of the user's network, as the device list returns it (Gson reads the JSON keys
 * into the fields of the same name). The transport fields are filled in on the phone from the
 * engine's diagnostics. Serializable, so that it can travel as the "data" extra.
 */
public class DeviceEntity implements Serializable {

    private String uuid;
    private String clientId;
    private String name;
    private String hostname;
    private String networking_ip;
    private String MAC;
    private String goos;
    /** 2 means online. */
    private Integer status;
    private String ping;
    private String transportPath;
    private String transportPathDetail;
    private String transportDisplay;

    public String getUuid() {
        return uuid;
    }

    public String getClientId() {
        return clientId;
    }

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public String getNetworking_ip() {
        return networking_ip;
    }

    public String getMAC() {
        return MAC;
    }

    public String getGoos() {
        return goos;
    }

    public Integer getStatus() {
        return status;
    }

    public String getPing() {
        return ping;
    }

    public String getTransportDisplay() {
        return transportDisplay;
    }

    public void setTransportPath(String transportPath) {
        this.transportPath = transportPath;
    }

    public void setTransportPathDetail(String transportPathDetail) {
        this.transportPathDetail = transportPathDetail;
    }

    public void setTransportDisplay(String transportDisplay) {
        this.transportDisplay = transportDisplay;
    }

    @Override
    public String toString() {
        return "DeviceEntity{uuid='" + uuid + "', clientId='" + clientId + "', name='" + name
                + "', hostname='" + hostname + "', networking_ip='" + networking_ip + "', MAC='" + MAC
                + "', goos='" + goos + "', status=" + status + ", ping='" + ping
                + "', transportPath='" + transportPath + "', transportPathDetail='" + transportPathDetail
                + "', transportDisplay='" + transportDisplay + "'}";
    }
}
