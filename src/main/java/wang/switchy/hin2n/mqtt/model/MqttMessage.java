/*
 * Models a JSON MQTT message as a header plus a free-form body, with Gson mapping the snake_case
 * keys onto fields. Receivers deserialize into it, then call isExpired and isForClient to decide
 * whether to act on it. The nested Header turns its raw type string and numeric priority into
 * MqttConstants enums. Header keys absent from the JSON keep Java defaults: ttl 0, priority 0,
 * requireAck false and null strings.
 */
package wang.switchy.hin2n.mqtt.model;

import com.google.gson.annotations.SerializedName;

import wang.switchy.hin2n.mqtt.MqttConstants;

/**
 * MQTT消息实体类
 */
public class MqttMessage {
    
    @SerializedName("header")
    private Header header;
    
    /**
     * Gson fills an Object field with generic structures (maps, lists, strings, numbers) rather
     * than a specific class, so callers must convert the body according to the header type.
     */
    @SerializedName("body")
    private Object body; // 使用Object类型以支持不同消息类型的body
    
    public MqttMessage() {
    }
    
    public MqttMessage(Header header, Object body) {
        this.header = header;
        this.body = body;
    }
    
    public Header getHeader() {
        return header;
    }
    
    public void setHeader(Header header) {
        this.header = header;
    }
    
    public Object getBody() {
        return body;
    }
    
    public void setBody(Object body) {
        this.body = body;
    }
    
    /**
     * 检查消息是否过期
     */
    public boolean isExpired() {
        // Timestamp and ttl are both treated as seconds; a missing header or a ttl of zero or less
        // means the message never expires. Example: timestamp 1000 and ttl 60 expire only once the
        // current second count passes 1060; at exactly 1060 the message is still live.
        if (header != null && header.getTtl() > 0) {
            long currentTime = System.currentTimeMillis() / 1000; // 转换为秒
            return currentTime > header.getTimestamp() + header.getTtl();
        }
        return false;
    }
    
    /**
     * 检查消息是否发送给当前客户端
     */
    public boolean isForClient(String clientId) {
        // A set target must equal clientId exactly, case included, so a null clientId never
        // matches a targeted message.
        if (header != null && header.getTargetClientId() != null) {
            return header.getTargetClientId().equals(clientId);
        }
        return true; // 如果没有指定客户端ID，认为是广播消息
    }
    
    @Override
    public String toString() {
        return "MqttMessage{" +
                "header=" + header +
                ", body=" + body +
                '}';
    }
    
    /**
     * 消息头类
     */
    public static class Header {
        @SerializedName("message_id")
        private String messageId;
        
        @SerializedName("type")
        private String type;
        
        @SerializedName("priority")
        private int priority;
        
        /**
         * Seconds, since isExpired compares it against the current time divided by 1000.
         */
        @SerializedName("timestamp")
        private long timestamp;
        
        /**
         * Lifetime in seconds added to timestamp; zero or negative disables expiry.
         */
        @SerializedName("ttl")
        private int ttl;
        
        @SerializedName("source")
        private String source;
        
        @SerializedName("target_client_id")
        private String targetClientId;
        
        @SerializedName("target_user_id")
        private int targetUserId;
        
        @SerializedName("require_ack")
        private boolean requireAck;
        
        @SerializedName("retry_count")
        private int retryCount;
        
        public String getMessageId() {
            return messageId;
        }
        
        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }
        
        public String getType() {
            return type;
        }
        
        public void setType(String type) {
            this.type = type;
        }
        
        /**
         * Maps the wire string to an enum: first the eight listed strings, then any constant whose
         * lowercase name equals the string, and otherwise SYSTEM_NOTICE, which is also the result
         * for null. The input itself is not lowercased, so "COMMAND_CONFIG" matches no lowercase
         * name and yields SYSTEM_NOTICE.
         */
        public MqttConstants.MessageType getMessageType() {
            if (type == null) {
                return MqttConstants.MessageType.SYSTEM_NOTICE;
            }
            
            switch (type) {
                case "command_config":
                    return MqttConstants.MessageType.COMMAND_CONFIG;
                case "command_restart":
                    return MqttConstants.MessageType.COMMAND_RESTART;
                case "command_shutdown":
                    return MqttConstants.MessageType.COMMAND_SHUTDOWN;
                case "command_upgrade":
                    return MqttConstants.MessageType.COMMAND_UPGRADE;
                case "command_upload_log":
                    return MqttConstants.MessageType.COMMAND_UPLOAD_LOG;
                case "system_maintenance":
                    return MqttConstants.MessageType.SYSTEM_MAINTENANCE;
                case "system_notice":
                    return MqttConstants.MessageType.SYSTEM_NOTICE;
                case "system_upgrade":
                    return MqttConstants.MessageType.SYSTEM_UPGRADE;
                default:
                    for (MqttConstants.MessageType messageType : MqttConstants.MessageType.values()) {
                        // Locale.ROOT keeps the lowercasing the same whatever the device language,
                        // e.g. no Turkish dotless i.
                        if (messageType.name().toLowerCase(java.util.Locale.ROOT).equals(type)) {
                            return messageType;
                        }
                    }
                    return MqttConstants.MessageType.SYSTEM_NOTICE;
            }
        }
        
        public int getPriority() {
            return priority;
        }
        
        public void setPriority(int priority) {
            this.priority = priority;
        }
        
        /**
         * The int-to-level conversion is left wholly to MessagePriority.fromLevel.
         */
        public MqttConstants.MessagePriority getMessagePriority() {
            return MqttConstants.MessagePriority.fromLevel(priority);
        }
        
        public long getTimestamp() {
            return timestamp;
        }
        
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
        
        public int getTtl() {
            return ttl;
        }
        
        public void setTtl(int ttl) {
            this.ttl = ttl;
        }
        
        public String getSource() {
            return source;
        }
        
        public void setSource(String source) {
            this.source = source;
        }
        
        public String getTargetClientId() {
            return targetClientId;
        }
        
        public void setTargetClientId(String targetClientId) {
            this.targetClientId = targetClientId;
        }
        
        public int getTargetUserId() {
            return targetUserId;
        }
        
        public void setTargetUserId(int targetUserId) {
            this.targetUserId = targetUserId;
        }
        
        public boolean isRequireAck() {
            return requireAck;
        }
        
        public void setRequireAck(boolean requireAck) {
            this.requireAck = requireAck;
        }
        
        public int getRetryCount() {
            return retryCount;
        }
        
        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }
        
        @Override
        public String toString() {
            // MqttMessage.toString embeds this text, so message logs show these five fields.
            return "Header{" +
                    "messageId='" + messageId + '\'' +
                    ", type='" + type + '\'' +
                    ", priority=" + priority +
                    ", timestamp=" + timestamp +
                    ", source='" + source + '\'' +
                    '}';
        }
    }
}
