/*
 * Holds the MQTT settings and vocabulary shared by the client code: the broker address and
 * connection timings, topic names and prefixes, QoS levels, and three enums that pair numeric
 * codes with Chinese descriptions. MessageType and MessagePriority map an incoming integer back to
 * a constant with a linear scan that falls back to a default for unknown values, while
 * ConnectionStatus maps only from constant to code.
 */
package wang.switchy.hin2n.mqtt;

/**
 * MQTT常量定义类
 * 包含连接配置、主题定义、消息类型等常量
 */
public class MqttConstants {

    // MQTT Broker配置
    public static final String MQTT_BROKER_HOST = "mqtt.broker.example";
    public static final int MQTT_PORT = 8883;  // 使用TLS 8883端口
    public static final String MQTT_BROKER = "ssl://" + MQTT_BROKER_HOST + ":" + MQTT_PORT;

    // MQTT连接配置
    public static final int MQTT_KEEP_ALIVE = 60;  // 心跳间隔60秒
    /**
     * Both values are in seconds, the unit MqttConnectOptions uses for keep-alive and connection
     * timeout.
     */
    public static final int MQTT_CONNECTION_TIMEOUT = 30;  // 连接超时30秒
    public static final int MQTT_PING_TIMEOUT = 10;  // Ping超时10秒

    // MQTT主题定义
    public static final String TOPIC_PREFIX_CLIENT = "client/";
    public static final String TOPIC_BROADCAST_ALL = "broadcast/all";
    public static final String TOPIC_BROADCAST_VIP = "broadcast/vip";
    public static final String TOPIC_BROADCAST_NORMAL = "broadcast/normal";
    public static final String TOPIC_SYSTEM_CMD = "system/cmd";
    public static final String TOPIC_SYSTEM_INFO = "system/info";
    public static final String TOPIC_STATUS_HEARTBEAT = "status/heartbeat";
    public static final String TOPIC_STATUS_ONLINE = "status/online";
    public static final String TOPIC_STATUS_OFFLINE = "status/offline";
    /**
     * TOPIC_PREFIX_CLIENT, TOPIC_ACK, TOPIC_STATUS and TOPIC_SYSTEM end in a slash and so form
     * prefixes, e.g. ack/ plus abc gives ack/abc; the other topic constants are complete topics.
     */
    public static final String TOPIC_ACK = "ack/";
    public static final String TOPIC_STATUS = "status/";
    public static final String TOPIC_SYSTEM = "system/";

    // MQTT QoS等级
    public static final int QOS_AT_MOST_ONCE = 0;   // 最多一次
    /**
     * These values equal the MQTT QoS codes, so they can go straight to MqttMessage.setQos or
     * MqttQos.fromCode.
     */
    public static final int QOS_AT_LEAST_ONCE = 1;  // 至少一次
    public static final int QOS_EXACTLY_ONCE = 2;   // 正好一次

    /**
     * 消息类型枚举
     */
    public enum MessageType {
        // 系统通知类型
        SYSTEM_NOTICE(0, "系统通知"),
        SYSTEM_MAINTENANCE(1, "系统维护通知"),
        SYSTEM_UPGRADE(2, "系统升级通知"),

        // 指令类型
        COMMAND_RESTART(10, "重启客户端"),
        COMMAND_SHUTDOWN(11, "关闭客户端"),
        COMMAND_UPGRADE(12, "升级客户端"),
        COMMAND_CONFIG(13, "更新配置"),
        COMMAND_UPLOAD_LOG(14, "上传日志"),

        // 设备管理类型
        DEVICE_KICK_OFF(20, "设备踢下线"),
        DEVICE_FORCE_LOGIN(21, "强制重新登录"),

        // 业务提醒类型
        BUSINESS_EXPIRE(30, "服务到期提醒"),
        BUSINESS_RENEWAL(31, "续费成功通知"),
        BUSINESS_TRAFFIC(32, "流量使用通知"),
        BUSINESS_PORT_CHANGE(33, "端口变更通知"),

        // 网络状态类型
        NETWORK_LINE_SWITCH(40, "线路切换通知"),
        NETWORK_NODE_CHANGE(41, "节点变更通知"),
        NETWORK_STATUS(42, "网络状态通知"),

        // 实时数据类型
        REALTIME_TRAFFIC(50, "实时流量数据"),
        REALTIME_CONN_COUNT(51, "实时连接数"),
        REALTIME_LATENCY(52, "实时延迟数据");

        /**
         * Codes are grouped by tens per category (0 to 2 system, 10 to 14 commands, 20 to 21
         * device, 30 to 33 business, 40 to 42 network, 50 to 52 real-time) and must stay unique,
         * since fromCode returns the first match.
         */
        private final int code;
        private final String description;

        MessageType(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        /**
         * 根据code获取消息类型
         */
        public static MessageType fromCode(int code) {
            // Linear scan over all constants; any unmatched code, e.g. 15 or -1, yields
            // SYSTEM_NOTICE, so an unknown code looks the same as a real code 0.
            for (MessageType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return SYSTEM_NOTICE;  // 默认返回系统通知
        }
    }

    /**
     * 消息优先级枚举
     */
    public enum MessagePriority {
        /**
         * Levels rise with urgency from 0 to 3, so comparing getLevel values orders messages by
         * priority.
         */
        LOW(0, "低优先级"),
        NORMAL(1, "普通优先级"),
        HIGH(2, "高优先级"),
        URGENT(3, "紧急优先级");

        private final int level;
        private final String description;

        MessagePriority(int level, String description) {
            this.level = level;
            this.description = description;
        }

        public int getLevel() {
            return level;
        }

        public String getDescription() {
            return description;
        }

        public static MessagePriority fromLevel(int level) {
            // Unknown levels, e.g. 7, fall back to NORMAL, so the result is never null.
            for (MessagePriority priority : values()) {
                if (priority.level == level) {
                    return priority;
                }
            }
            return NORMAL;
        }
    }

    /**
     * 连接状态枚举
     */
    public enum ConnectionStatus {
        /**
         * Codes follow declaration order, so each code equals the constant's ordinal().
         */
        DISCONNECTED(0, "未连接"),
        CONNECTING(1, "连接中"),
        CONNECTED(2, "已连接"),
        ERROR(3, "连接错误"),
        RECONNECTING(4, "重连中");

        private final int code;
        private final String description;

        ConnectionStatus(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
    }

}
