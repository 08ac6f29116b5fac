/*
 * Keeps one process-wide MQTT session for the app. connect builds a client for a fixed broker and
 * logs in with the uuid and password. On completion it subscribes the default topics, starts a
 * once-a-minute heartbeat and announces an online status. Incoming JSON payloads are parsed into
 * the app's message model, filtered by expiry and recipient, handed to the message handler and the
 * listener, and acknowledged when asked. The connectionStatus field changes only through
 * updateConnectionStatus, gates publish and subscribe, and drives five-second timed retries; init
 * must run before connect so a context exists.
 */
package wang.switchy.hin2n.mqtt;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttManager {
    private static final String TAG = "MqttManager";
    /**
     * Created lazily on first getInstance call; all callers then share this one session.
     */
    private static MqttManager instance;

    private Context context;
    private HiveMqttClient mqttClient;
    private MqttConnectionListener connectionListener;

    private String uuid;
    private String password;
    private String clientId;

    private MqttConstants.ConnectionStatus connectionStatus = MqttConstants.ConnectionStatus.DISCONNECTED;
    /**
     * Topic to QoS for subscriptions the broker has confirmed; entries are added only in the
     * subscribe success callback and removed only on confirmed unsubscribe.
     */
    private Map<String, Integer> subscribedTopics = new HashMap<>();
    private Timer heartbeatTimer;
    private Gson gson = new Gson();

    private static final long RECONNECT_DELAY = 5000L; // 5秒重连间隔
    private boolean autoReconnect = true;
    /**
     * Counts retries scheduled since the last completed connection; connectComplete resets it to
     * 0.
     */
    private int reconnectAttempts = 0;
    /**
     * Upper bound on retries: once reconnectAttempts reaches 10, connectionLost schedules no more
     * and the timer task skips connect.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10;

    public interface MqttConnectionListener {
        void onConnectionStatusChanged(MqttConstants.ConnectionStatus status);
        void onMessageReceived(String topic, wang.switchy.hin2n.mqtt.model.MqttMessage message);
        void onError(String error);
    }

    private MqttManager() {
    }

    public static synchronized MqttManager getInstance() {
        if (instance == null) {
            instance = new MqttManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context so the long-lived singleton holds the app-wide context
        // rather than the caller's.
        this.context = context.getApplicationContext();
    }

    public void setConnectionListener(MqttConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * 连接MQTT服务器
     */
    public void connect(String uuid, String password) {
        // Only CONNECTED and CONNECTING return early; RECONNECTING, ERROR and DISCONNECTED
        // proceed, which is how a scheduled retry re-enters this method.
        if (connectionStatus == MqttConstants.ConnectionStatus.CONNECTED ||
            connectionStatus == MqttConstants.ConnectionStatus.CONNECTING) {
            Log.d(TAG, "MQTT已连接或正在连接中");
            return;
        }

        this.uuid = uuid;
        this.password = password;
        // The client id is built from the uuid, e.g. "abc" gives "stars-client-abc". It also names
        // the personal topic, the ack topic and the recipient filter in handleMessage.
        this.clientId = "stars-client-" + uuid;

        updateConnectionStatus(MqttConstants.ConnectionStatus.CONNECTING);

        try {
            // A new client object replaces the previous one on every call, including retries.
            mqttClient = new HiveMqttClient(context, MqttConstants.MQTT_BROKER, clientId);
            mqttClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    Log.d(TAG, "连接完成: reconnect=" + reconnect + ", serverURI=" + serverURI);
                    updateConnectionStatus(MqttConstants.ConnectionStatus.CONNECTED);
                    reconnectAttempts = 0;

                    // 订阅主题
                    subscribeDefaultTopics();

                    // 启动心跳
                    startHeartbeat();

                    // 发布在线状态
                    publishOnlineStatus();
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Log.e(TAG, "连接丢失", cause);
                    updateConnectionStatus(MqttConstants.ConnectionStatus.DISCONNECTED);
                    stopHeartbeat();

                    // A lost connection is retried only while below the attempt cap and while
                    // autoReconnect is still set.
                    if (autoReconnect && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                        scheduleReconnect();
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    handleMessage(topic, message);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    Log.d(TAG, "消息发送完成");
                }
            });

            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(false); // 禁用Paho自动重连，使用自定义重连逻辑
            // With a persistent session, the broker keeps this clientId's subscriptions and queued
            // QoS 1 messages across reconnects.
            options.setCleanSession(false);
            options.setConnectionTimeout(MqttConstants.MQTT_CONNECTION_TIMEOUT);
            options.setKeepAliveInterval(MqttConstants.MQTT_KEEP_ALIVE);
            options.setUserName(uuid);
            // The password must be non-null; only MqttException is caught below.
            options.setPassword(password.toCharArray());

            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Only logs; state changes and subscriptions wait for connectComplete.
                    Log.d(TAG, "连接成功");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "连接失败", exception);
                    updateConnectionStatus(MqttConstants.ConnectionStatus.ERROR);

                    if (connectionListener != null) {
                        connectionListener.onError("连接失败: " + exception.getMessage());
                    }

                    // This path does not check the attempt cap itself; the cap is checked when the
                    // timer task fires.
                    if (autoReconnect) {
                        scheduleReconnect();
                    }
                }
            });

        } catch (MqttException e) {
            Log.e(TAG, "MQTT连接异常", e);
            updateConnectionStatus(MqttConstants.ConnectionStatus.ERROR);
            if (connectionListener != null) {
                connectionListener.onError("MQTT连接异常: " + e.getMessage());
            }
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        Log.d(TAG, "断开MQTT连接");
        // Cleared first so that neither connectionLost from this disconnect nor a pending retry
        // timer reconnects. A later connect gets no automatic retries until setAutoReconnect(true)
        // is called.
        autoReconnect = false;
        stopHeartbeat();

        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                // 发布离线状态
                publishOfflineStatus();

                mqttClient.disconnect(null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.d(TAG, "断开连接成功");
                        updateConnectionStatus(MqttConstants.ConnectionStatus.DISCONNECTED);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(TAG, "断开连接失败", exception);
                    }
                });
            } catch (MqttException e) {
                Log.e(TAG, "断开连接异常", e);
            }
        }

        // Set immediately, whether or not the client was connected; the async success callback
        // sets it again, so the listener may see DISCONNECTED twice.
        updateConnectionStatus(MqttConstants.ConnectionStatus.DISCONNECTED);
    }

    /**
     * 发布消息
     */
    public void publishMessage(String topic, String payload, int qos) {
        // Messages sent while not connected are dropped, not queued.
        if (!isConnected()) {
            Log.w(TAG, "MQTT未连接，无法发送消息");
            return;
        }

        try {
            // Encoded with the platform default charset, the same one handleMessage uses to
            // decode.
            MqttMessage message = new MqttMessage(payload.getBytes());
            message.setQos(qos);
            message.setRetained(false);

            mqttClient.publish(topic, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "消息发送成功: topic=" + topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "消息发送失败: topic=" + topic, exception);
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "发布消息异常", e);
        }
    }

    /**
     * 订阅主题
     */
    public void subscribeTopic(String topic, int qos) {
        if (!isConnected()) {
            Log.w(TAG, "MQTT未连接，无法订阅主题");
            return;
        }

        try {
            mqttClient.subscribe(topic, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "订阅成功: " + topic);
                    // The map is updated only after the broker confirms.
                    subscribedTopics.put(topic, qos);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "订阅失败: " + topic, exception);
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "订阅主题异常", e);
        }
    }

    /**
     * 取消订阅
     */
    public void unsubscribeTopic(String topic) {
        if (!isConnected()) {
            return;
        }

        try {
            mqttClient.unsubscribe(topic, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "取消订阅成功: " + topic);
                    subscribedTopics.remove(topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "取消订阅失败: " + topic, exception);
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "取消订阅异常", e);
        }
    }

    /**
     * 订阅默认主题
     */
    private void subscribeDefaultTopics() {
        // Four QoS 1 subscriptions: the per-client topic (prefix plus clientId), then the
        // broadcast, system info and system command topics.
        subscribeTopic(MqttConstants.TOPIC_PREFIX_CLIENT + clientId, MqttConstants.QOS_AT_LEAST_ONCE);
        subscribeTopic(MqttConstants.TOPIC_BROADCAST_ALL, MqttConstants.QOS_AT_LEAST_ONCE);
        subscribeTopic(MqttConstants.TOPIC_SYSTEM_INFO, MqttConstants.QOS_AT_LEAST_ONCE);
        subscribeTopic(MqttConstants.TOPIC_SYSTEM_CMD, MqttConstants.QOS_AT_LEAST_ONCE);
    }

    /**
     * 处理接收到的消息
     */
    private void handleMessage(String topic, MqttMessage mqttMessage) {
        String payload = new String(mqttMessage.getPayload());
        Log.d(TAG, "收到消息: topic=" + topic + ", payload=" + payload);

        try {
            // A payload that parses to null or fails to parse ends in the catch below and is only
            // logged.
            wang.switchy.hin2n.mqtt.model.MqttMessage message =
                gson.fromJson(payload, wang.switchy.hin2n.mqtt.model.MqttMessage.class);

            // Expired messages are dropped before the recipient check, and neither case is
            // acknowledged.
            if (message.isExpired()) {
                Log.w(TAG, "消息已过期，忽略");
                return;
            }

            if (!message.isForClient(clientId)) {
                Log.w(TAG, "消息不是针对当前客户端，忽略");
                return;
            }

            // 委托给消息处理器
            MqttMessageHandler.getInstance().handleMessage(message);

            // 同时通知监听器
            if (connectionListener != null) {
                connectionListener.onMessageReceived(topic, message);
            }

            // An ack is sent only when the header exists and asks for one, keyed by its messageId.
            if (message.getHeader() != null && message.getHeader().isRequireAck()) {
                sendAck(message.getHeader().getMessageId());
            }

        } catch (Exception e) {
            Log.e(TAG, "处理消息异常: " + e.getMessage());
            Log.e(TAG, "消息内容: " + payload);
            e.printStackTrace();
        }
    }

    /**
     * 发送确认
     */
    private void sendAck(String messageId) {
        Map<String, Object> ackData = new HashMap<>();
        ackData.put("messageId", messageId);
        ackData.put("clientId", clientId);
        // The timestamp is in whole seconds, e.g. 1700000000123 ms / 1000 gives 1700000000.
        ackData.put("timestamp", System.currentTimeMillis() / 1000);

        // Acks go to a per-client topic, TOPIC_ACK followed by the clientId.
        String topic = MqttConstants.TOPIC_ACK + clientId;
        publishMessage(topic, gson.toJson(ackData), MqttConstants.QOS_AT_LEAST_ONCE);
    }

    /**
     * 启动心跳
     */
    private void startHeartbeat() {
        // Stopping first keeps a reconnect from leaving two heartbeat timers running.
        stopHeartbeat();
        heartbeatTimer = new Timer();
        // Delay 0 sends the first beat at once, then every 60000 ms on the Timer's own thread.
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 0, 60000L);
    }

    /**
     * 停止心跳
     */
    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // startHeartbeat builds a new one.
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * 发送心跳
     */
    private void sendHeartbeat() {
        Map<String, Object> heartbeatData = new HashMap<>();
        heartbeatData.put("clientId", clientId);
        heartbeatData.put("uuid", uuid);
        heartbeatData.put("timestamp", System.currentTimeMillis() / 1000);

        // Heartbeats use QoS 0; a lost beat is not resent, and the next one follows 60 s later.
        publishMessage(MqttConstants.TOPIC_STATUS_HEARTBEAT, gson.toJson(heartbeatData),
                MqttConstants.QOS_AT_MOST_ONCE);
    }

    /**
     * 发布在线状态
     */
    private void publishOnlineStatus() {
        Map<String, Object> statusData = new HashMap<>();
        statusData.put("clientId", clientId);
        statusData.put("uuid", uuid);
        statusData.put("status", "online");
        statusData.put("timestamp", System.currentTimeMillis() / 1000);

        publishMessage(MqttConstants.TOPIC_STATUS_ONLINE, gson.toJson(statusData),
                MqttConstants.QOS_AT_LEAST_ONCE);
    }

    /**
     * 发布离线状态
     */
    private void publishOfflineStatus() {
        Map<String, Object> statusData = new HashMap<>();
        statusData.put("clientId", clientId);
        statusData.put("uuid", uuid);
        statusData.put("status", "offline");
        statusData.put("timestamp", System.currentTimeMillis() / 1000);

        publishMessage(MqttConstants.TOPIC_STATUS_OFFLINE, gson.toJson(statusData),
                MqttConstants.QOS_AT_LEAST_ONCE);
    }

    /**
     * 安排重连
     */
    private void scheduleReconnect() {
        // Counted when scheduled: the first loss after a completed connection makes attempt 1, and
        // the tenth makes 10, after which no further connect runs.
        reconnectAttempts++;
        updateConnectionStatus(MqttConstants.ConnectionStatus.RECONNECTING);

        Log.d(TAG, "将在" + RECONNECT_DELAY + "ms后尝试第" + reconnectAttempts + "次重连");

        // A fresh Timer for each retry; the task cancels its own timer so its thread ends after
        // the single run.
        Timer reconnectTimer = new Timer();
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                reconnectTimer.cancel();
                // Rechecked after the 5000 ms wait, so a disconnect or setAutoReconnect(false)
                // during the wait cancels the retry.
                if (autoReconnect && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                    // Reuses the stored credentials. The RECONNECTING status lets the call pass
                    // connect's guard.
                    connect(uuid, password);
                }
            }
        }, RECONNECT_DELAY);
    }

    /**
     * 更新连接状态
     */
    private void updateConnectionStatus(MqttConstants.ConnectionStatus status) {
        // The listener is called on whichever thread caused the change: a Paho callback, a timer
        // thread or the caller.
        this.connectionStatus = status;
        if (connectionListener != null) {
            connectionListener.onConnectionStatusChanged(status);
        }
    }

    /**
     * 是否已连接
     */
    public boolean isConnected() {
        // Both the client's own flag and the managed status must agree, so a CONNECTING client
        // that is already connected at the transport level still counts as not connected.
        return mqttClient != null && mqttClient.isConnected() &&
               connectionStatus == MqttConstants.ConnectionStatus.CONNECTED;
    }

    /**
     * 获取连接状态
     */
    public MqttConstants.ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * 设置自动重连
     */
    public void setAutoReconnect(boolean autoReconnect) {
        // connect never resets this flag, so a value set here lasts until the next call or a
        // disconnect.
        this.autoReconnect = autoReconnect;
    }
}
