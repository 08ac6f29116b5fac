package wang.switchy.hin2n.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class RouteConfig implements Parcelable {
    private static final String TAG = "RouteConfig";
    private String subnet;           // 子网，可能是CIDR格式如"192.168.1.0/24"或简单IP
    private String via;             // 下一跳IP地址
    private String description;     // 描述信息
    private int destinationId;      // 目标ID
    private String destinationNetworkCardName; // 目标网卡名称
    private int metric;             // 路由优先级

    public RouteConfig() {
    }

    public RouteConfig(String subnet, String via) {
        this.subnet = subnet;
        this.via = via;
    }

    /**
     * Reads subnet, via, description, destinationId, destinationNetworkCardName and metric in the
     * same order writeToParcel writes them; values come back by position, so both lists must
     * change together.
     */
    protected RouteConfig(Parcel in) {
        subnet = in.readString();
        via = in.readString();
        description = in.readString();
        destinationId = in.readInt();
        destinationNetworkCardName = in.readString();
        metric = in.readInt();
    }

    public static final Creator<RouteConfig> CREATOR = new Creator<RouteConfig>() {
        @Override
        public RouteConfig createFromParcel(Parcel in) {
            return new RouteConfig(in);
        }

        @Override
        public RouteConfig[] newArray(int size) {
            return new RouteConfig[size];
        }
    };

    /**
     * 获取网络地址（去掉CIDR前缀长度部分）
     */
    public String getNetworkAddress() {
        if (subnet != null && subnet.contains("/")) {
            return subnet.split("/")[0];
        }
        return subnet;
    }
    
    /**
     * 从CIDR格式中提取前缀长度
     * @return 前缀长度，默认为24
     */
    public int getPrefixLength() {
        if (subnet != null && subnet.contains("/")) {
            try {
                return Integer.parseInt(subnet.split("/")[1]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "Invalid prefix length in subnet: " + subnet);
            }
        }
        // Also reached for a null subnet or one without a slash. A parsed value outside 0..32,
        // such as 40, is returned unchanged rather than replaced here.
        return 24; // 默认前缀长度
    }
    
    /**
     * 获取子网掩码（格式为点分十进制，如 "255.255.255.0"）
     * @return 点分十进制表示的子网掩码
     */
    public String getSubnetMask() {
        int prefixLength = getPrefixLength();
        // Catches prefixes that parsed but cannot be IPv4 lengths, such as 33 or -1, and answers
        // with the /24 mask instead of shifting.
        if (prefixLength < 0 || prefixLength > 32) {
            return "255.255.255.0"; // 默认子网掩码
        }
        
        // Java 的移位量按 32 取模，前缀长度为 0 时需单独处理
        int mask = prefixLength == 0 ? 0 : 0xFFFFFFFF << (32 - prefixLength);
        return String.format("%d.%d.%d.%d",
                (mask >> 24) & 0xFF,
                (mask >> 16) & 0xFF,
                (mask >> 8) & 0xFF,
                mask & 0xFF);
    }
    
    /**
     * @return 完整的子网，可能包含CIDR表示法
     */
    public String getSubnet() {
        return subnet;
    }
    
    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }
    
    /**
     * 获取下一跳地址（网关）
     */
    public String getVia() {
        return via;
    }
    
    public void setVia(String via) {
        this.via = via;
    }
    
    /**
     * @return 路由描述
     */
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * @return 目标ID
     */
    public int getDestinationId() {
        return destinationId;
    }
    
    public void setDestinationId(int destinationId) {
        this.destinationId = destinationId;
    }
    
    /**
     * @return 目标网卡名称
     */
    public String getDestinationNetworkCardName() {
        return destinationNetworkCardName;
    }
    
    public void setDestinationNetworkCardName(String destinationNetworkCardName) {
        this.destinationNetworkCardName = destinationNetworkCardName;
    }
    
    /**
     * @return 路由优先级
     */
    public int getMetric() {
        return metric;
    }
    
    public void setMetric(int metric) {
        this.metric = metric;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subnet);
        dest.writeString(via);
        dest.writeString(description);
        dest.writeInt(destinationId);
        dest.writeString(destinationNetworkCardName);
        dest.writeInt(metric);
    }

    @Override
    public String toString() {
        return "RouteConfig{" +
                "subnet='" + subnet + '\'' +
                ", via='" + via + '\'' +
                ", description='" + description + '\'' +
                ", destinationId=" + destinationId +
                ", destinationNetworkCardName='" + destinationNetworkCardName + '\'' +
                ", metric=" + metric +
                '}';
    }
}
