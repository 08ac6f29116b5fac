/*
 * Carries one VPN profile across the Parcel boundary into N2NService: the stored model, a route
 * list, a port-forward list and a route-mode flag. writeToParcel flattens the model value by
 * value, and the Parcel constructor rebuilds it through the model's all-argument constructor. Both
 * must therefore list the same values in the same order and with the same Parcel types, so a new
 * model field means editing both. The list setters store the caller's list reference, and the
 * getters hand that same list back.
 */
package wang.switchy.hin2n.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import wang.switchy.hin2n.storage.db.base.model.N2NSettingModel;

/**
 * One VPN profile handed to N2NService in the start intent: the stored N2NSettingModel plus what
 * the networking config adds (routes, port forwards, route mode).
 */
public class N2NSettingInfo implements Parcelable {

    /**
     * Final but not copied: changes made through setHeaderEnc reach this same model object, which
     * the code that built this profile still holds.
     */
    private final N2NSettingModel model;
    /**
     * Both lists start empty, so writeTypedList has a list to write unless a setter passed null; a
     * null list is sent as null and read back as null.
     */
    private List<RouteConfig> routerConfig = new ArrayList<>();
    private List<PortForwardRule> portForwardRules = new ArrayList<>();
    private boolean routeMode;

    public N2NSettingInfo(N2NSettingModel model) {
        this.model = model;
    }

    /**
     * Reads in the order writeToParcel writes: the model's 27 values, then routes, port forwards
     * and route mode.
     */
    protected N2NSettingInfo(Parcel in) {
        // The id goes through readValue so a null Long survives the trip. Booleans travel as a
        // byte, 1 for true, and are read back as != 0.
        model = new N2NSettingModel((Long) in.readValue(Long.class.getClassLoader()), in.readInt(),
                in.readString(), in.readInt(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readByte() != 0, in.readString(),
                in.readString(), in.readInt(), in.readString(), in.readInt(), in.readByte() != 0, in.readInt(),
                in.readByte() != 0, in.readByte() != 0, in.readByte() != 0, in.readInt(), in.readByte() != 0,
                in.readString(), in.readString(), in.readString(), in.readByte() != 0);
        // The lists are read only after all 27 model values; reading them any earlier would shift
        // every later read.
        routerConfig = in.createTypedArrayList(RouteConfig.CREATOR);
        portForwardRules = in.createTypedArrayList(PortForwardRule.CREATOR);
        routeMode = in.readByte() != 0;
    }

    public static final Creator<N2NSettingInfo> CREATOR = new Creator<N2NSettingInfo>() {
        @Override
        public N2NSettingInfo createFromParcel(Parcel in) {
            return new N2NSettingInfo(in);
        }

        @Override
        public N2NSettingInfo[] newArray(int size) {
            return new N2NSettingInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        N2NSettingModel m = model;
        // Each write pairs with the argument at the same position in the Parcel constructor. For
        // example, the 11th value, moreSettings, is written as a byte here and read there with
        // readByte.
        dest.writeValue(m.getId());
        dest.writeInt(m.getVersion());
        dest.writeString(m.getName());
        dest.writeInt(m.getIpMode());
        dest.writeString(m.getIp());
        dest.writeString(m.getNetmask());
        dest.writeString(m.getCommunity());
        dest.writeString(m.getPassword());
        dest.writeString(m.getDevDesc());
        dest.writeString(m.getSuperNode());
        dest.writeByte((byte) (m.getMoreSettings() ? 1 : 0));
        dest.writeString(m.getSuperNodeBackup());
        dest.writeString(m.getMacAddr());
        dest.writeInt(m.getMtu());
        dest.writeString(m.getLocalIP());
        dest.writeInt(m.getHolePunchInterval());
        dest.writeByte((byte) (m.getResolveSupernodeIP() ? 1 : 0));
        dest.writeInt(m.getLocalPort());
        dest.writeByte((byte) (m.getAllowRouting() ? 1 : 0));
        dest.writeByte((byte) (m.getDropMuticast() ? 1 : 0));
        dest.writeByte((byte) (m.getUseHttpTunnel() ? 1 : 0));
        dest.writeInt(m.getTraceLevel());
        dest.writeByte((byte) (m.getIsSelcected() ? 1 : 0));
        dest.writeString(m.getGatewayIp());
        dest.writeString(m.getDnsServer());
        dest.writeString(m.getEncryptionMode());
        dest.writeByte((byte) (m.getHeaderEnc() ? 1 : 0));
        // Routes, then port forwards, then route mode: the same order the Parcel constructor reads
        // them.
        dest.writeTypedList(routerConfig);
        dest.writeTypedList(portForwardRules);
        dest.writeByte((byte) (routeMode ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    public N2NSettingModel getModel() {
        return model;
    }

    public int getVersion() {
        return model.getVersion();
    }

    public List<RouteConfig> getRouterConfig() {
        return routerConfig;
    }

    public void setRouterConfig(List<RouteConfig> routerConfig) {
        this.routerConfig = routerConfig;
    }

    public List<PortForwardRule> getPortForwardRules() {
        return portForwardRules;
    }

    public void setPortForwardRules(List<PortForwardRule> portForwardRules) {
        this.portForwardRules = portForwardRules;
    }

    /**
     * Gateway (route) mode from the networking config; with it N2NService hands the model's
     * gatewayIp to the edge.
     */
    public boolean isRouteMode() {
        return routeMode;
    }

    public void setRouteMode(boolean routeMode) {
        this.routeMode = routeMode;
    }

    /**
     * Writes through to the model, so writeToParcel and getModel both see the new value.
     */
    public void setHeaderEnc(boolean headerEnc) {
        model.setHeaderEnc(headerEnc);
    }

    /**
     * Leaves the community key out, as this is written to logs.
     */
    @Override
    public String toString() {
        // The two lists print through their elements' own toString.
        return "N2NSettingInfo{version=" + model.getVersion() + ", name='" + model.getName()
                + "', ip='" + model.getIp() + "/" + model.getNetmask() + "', community='" + model.getCommunity()
                + "', superNode='" + model.getSuperNode() + "', superNodeBackup='" + model.getSuperNodeBackup()
                + "', mac='" + model.getMacAddr() + "', mtu=" + model.getMtu() + ", localPort=" + model.getLocalPort()
                + ", encryptionMode='" + model.getEncryptionMode() + "', headerEnc=" + model.getHeaderEnc()
                + ", routeMode=" + routeMode + ", routerConfig=" + routerConfig
                + ", portForwardRules=" + portForwardRules + '}';
    }
}
