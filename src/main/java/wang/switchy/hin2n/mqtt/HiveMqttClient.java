/*
 * Wraps a HiveMQ MQTT 3 asynchronous client behind a Paho-style surface, so callers keep using
 * MqttConnectOptions, MqttMessage, IMqttActionListener and MqttCallbackExtended while HiveMQ does
 * the network work. connect builds a client from the server URI and the options, registers a
 * catch-all publish handler and connection listeners, then sends the CONNECT; each asynchronous
 * result is passed on to the per-call listener and to the shared callback. The isConnected flag is
 * set by the connect future and the connected listener, and cleared by drops, disconnect and
 * close; subscribe, unsubscribe and publish check it, so connect must complete before they are
 * called. Returned tokens are placeholders that report completion at once and carry no result.
 */
package wang.switchy.hin2n.mqtt;

import android.content.Context;
import android.util.Log;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3Connect;
import com.hivemq.client.mqtt.mqtt3.message.connect.Mqtt3ConnectBuilder;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.auth.Mqtt3SimpleAuthBuilder;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.suback.Mqtt3SubAck;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

/**
 * HiveMQ MQTT Client适配器
 * 提供与Eclipse Paho兼容的接口，但使用HiveMQ实现
 */
public class HiveMqttClient {
    private static final String TAG = "HiveMqttClient";

    private Context context;
    private String serverUri;
    private String clientId;
    /**
     * Null until the first connect; each connect call replaces it, and subscribe, publish and
     * isConnected test it for null.
     */
    private Mqtt3AsyncClient client;
    private MqttCallbackExtended callback;
    /**
     * True only between a successful CONNACK (or an automatic reconnect) and a drop, disconnect or
     * close; written from library threads in the listeners and futures.
     */
    private boolean isConnected = false;
    /**
     * Set when a drop follows a live connection, so the connected listener can tell a reconnect,
     * reported as connectComplete(true, ...), from the first connect, which the connect future
     * reports.
     */
    private boolean connectionLost = false;

    public HiveMqttClient(Context context, String serverUri, String clientId) {
        // getApplicationContext keeps this wrapper from holding a reference to a shorter-lived
        // Activity or Service context.
        this.context = context.getApplicationContext();
        this.serverUri = serverUri;
        this.clientId = clientId;
    }

    /**
     * 设置回调监听器
     */
    public void setCallback(MqttCallbackExtended callback) {
        // The field is read when each event fires, not captured when connect runs, so a callback
        // set after connect still receives later messages and connection events.
        this.callback = callback;
    }

    /**
     * 连接到MQTT服务器（模拟Paho接口）
     */
    public void connect(MqttConnectOptions options) throws MqttException {
        // Returns before the broker answers; a failure that comes back later is only logged,
        // because no listener is passed.
        connect(options, null, null);
    }

    /**
     * 连接到MQTT服务器
     */
    public IMqttToken connect(MqttConnectOptions options, Object userContext, 
                             IMqttActionListener listener) throws MqttException {
        Log.d(TAG, "Connecting to MQTT broker using HiveMQ client: " + serverUri);

        // Any exception while parsing the URI or building the client, such as a malformed URI or
        // null options, is rethrown as MqttException with REASON_CODE_CLIENT_EXCEPTION; a failed
        // connection attempt arrives later through the future instead.
        try {
            // 解析服务器URI
            URI uri = URI.create(serverUri);
            String host = uri.getHost();
            int port = uri.getPort();
            // ssl:// or an SSL socket factory in the options asks for TLS
            boolean tls = "ssl".equals(uri.getScheme()) || options.getSocketFactory() instanceof SSLSocketFactory;
            if (port == -1) {
                port = tls ? 8883 : 1883; // 默认MQTT端口
            }

            // 构建HiveMQ客户端
            Mqtt3ClientBuilder clientBuilder = MqttClient.builder()
                    .useMqttVersion3()
                    .identifier(clientId)
                    .serverHost(host)
                    .serverPort(port)
                    .addDisconnectedListener(disconnected -> {
                        // A drop after a successful connect is reported; a failed connect goes to
                        // the connect listener instead.
                        if (isConnected) {
                            // Clearing the flag first makes further disconnect events during
                            // reconnect attempts silent, so connectionLost is reported once per
                            // outage.
                            isConnected = false;
                            connectionLost = true;
                            if (callback != null) {
                                callback.connectionLost(disconnected.getCause());
                            }
                        }
                    })
                    .addConnectedListener(connected -> {
                        // Only a connection restored after a reported drop is announced here; the
                        // first connect is reported by the connect future, so connectComplete is
                        // not called twice for it.
                        if (connectionLost) {
                            connectionLost = false;
                            isConnected = true;
                            if (callback != null) {
                                callback.connectComplete(true, serverUri);
                            }
                        }
                    });
            // The library's default TLS settings are used; a custom SSLSocketFactory in the
            // options only switches TLS on and is not itself handed to HiveMQ.
            if (tls) {
                clientBuilder.sslWithDefaultConfig();
            }
            // Reconnect delays start at 1 s and are capped at 30 s.
            if (options.isAutomaticReconnect()) {
                clientBuilder.automaticReconnect()
                        .initialDelay(1, TimeUnit.SECONDS)
                        .maxDelay(30, TimeUnit.SECONDS)
                        .applyAutomaticReconnect();
            }

            // 设置超时
            if (options.getConnectionTimeout() > 0) {
                // A zero or negative timeout leaves the library default in place; Paho expresses
                // the timeout in seconds, hence TimeUnit.SECONDS.
                clientBuilder.transportConfig()
                        .mqttConnectTimeout(options.getConnectionTimeout(), TimeUnit.SECONDS)
                        .applyTransportConfig();
            }

            // The client is built and the publish handler below is registered before the CONNECT
            // is sent, so messages that arrive as soon as the session is up are handled too.
            client = clientBuilder.buildAsync();

            // 设置消息回调: messages that a subscription's own listener takes do not reach it
            client.publishes(MqttGlobalPublishFilter.REMAINING, publish -> {
                // Runs for each incoming publish that no per-subscription callback has claimed;
                // the topic is turned into a String and the payload copied into a byte array for
                // the Paho message.
                String topic = publish.getTopic().toString();
                byte[] payload = publish.getPayloadAsBytes();

                Log.d(TAG, "Message arrived - Topic: " + topic);

                if (callback != null) {
                    // Exceptions from the callback are logged and kept from propagating into the
                    // HiveMQ delivery thread.
                    try {
                        // 转换为Paho格式的消息
                        MqttMessage message = new MqttMessage(payload);
                        // The QoS code (0, 1 or 2) and the retain flag are carried over, so the
                        // Paho message mirrors what the broker delivered.
                        message.setQos(publish.getQos().getCode());
                        message.setRetained(publish.isRetain());

                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing message", e);
                    }
                }
            });

            // 构建连接选项
            Mqtt3ConnectBuilder connectBuilder = Mqtt3Connect.builder()
                    .keepAlive(options.getKeepAliveInterval())
                    .cleanSession(options.isCleanSession());

            // 设置用户名密码
            if (options.getUserName() != null) {
                // Credentials are only sent when a user name is set; a password without a user
                // name is ignored, which matches MQTT 3.1.1, where a password requires a user
                // name.
                Mqtt3SimpleAuthBuilder.Nested.Complete<? extends Mqtt3ConnectBuilder> auth = connectBuilder.simpleAuth()
                        .username(options.getUserName());
                if (options.getPassword() != null) {
                    // The char[] password becomes a String and then UTF-8 bytes, e.g. the password
                    // ab becomes the two bytes 0x61 0x62.
                    auth.password(new String(options.getPassword()).getBytes(StandardCharsets.UTF_8));
                }
                // applySimpleAuth attaches the credentials to connectBuilder; without this call
                // the user name and password would not be part of the CONNECT.
                auth.applySimpleAuth();
            }

            // 设置遗嘱消息
            if (options.getWillMessage() != null) {
                // The will takes its topic from the will destination and its payload, QoS and
                // retain flag from the options' MqttMessage; the broker publishes it if this
                // client drops without a clean DISCONNECT.
                connectBuilder.willPublish()
                        .topic(options.getWillDestination())
                        .payload(options.getWillMessage().getPayload())
                        .qos(MqttQos.fromCode(options.getWillMessage().getQos()))
                        .retain(options.getWillMessage().isRetained())
                        .applyWillPublish();
            }

            // 设置成功和失败回调
            CompletableFuture<Mqtt3ConnAck> connectFuture = client.connect(connectBuilder.build());
            
            // Runs once the CONNACK arrives or the attempt fails; on success the shared callback
            // gets connectComplete(false, ...) before the per-call listener gets onSuccess.
            connectFuture.whenComplete((connAck, throwable) -> {
                if (throwable != null) {
                    Log.e(TAG, "Connect failed", throwable);
                    isConnected = false;
                    if (listener != null) {
                        listener.onFailure(new SimpleMqttToken(), throwable);
                    }
                } else {
                    Log.d(TAG, "Connect success");
                    isConnected = true;
                    if (callback != null) {
                        callback.connectComplete(false, serverUri);
                    }
                    if (listener != null) {
                        listener.onSuccess(new SimpleMqttToken());
                    }
                }
            });

            // Returned while the connection is still being set up; its isComplete is always true,
            // so the real outcome is known only through the listener or the callback.
            return new SimpleMqttToken();
        } catch (Exception e) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_EXCEPTION, e);
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() throws MqttException {
        // Like connect, returns without waiting; the outcome is only logged.
        disconnect(null, null);
    }

    /**
     * 断开连接
     */
    public IMqttToken disconnect(Object userContext, IMqttActionListener listener) throws MqttException {
        Log.d(TAG, "Disconnecting from MQTT broker");
        // Cleared before the DISCONNECT is sent, so the disconnected listener sees a deliberate
        // close and does not call connectionLost.
        isConnected = false;

        // With no client yet, nothing is sent and a completed placeholder token is still returned.
        if (client != null) {
            CompletableFuture<Void> disconnectFuture = client.disconnect();
            disconnectFuture.whenComplete((v, throwable) -> {
                if (throwable != null) {
                    Log.e(TAG, "Disconnect failed", throwable);
                    if (listener != null) {
                        listener.onFailure(new SimpleMqttToken(), throwable);
                    }
                } else {
                    Log.d(TAG, "Disconnect success");
                    if (listener != null) {
                        listener.onSuccess(new SimpleMqttToken());
                    }
                }
            });
        }

        return new SimpleMqttToken();
    }

    /**
     * 订阅主题
     */
    public void subscribe(String topic, int qos) throws MqttException {
        subscribe(topic, qos, null, null, null);
    }

    /**
     * 订阅主题
     */
    public void subscribe(String topic, int qos, Object userContext, 
                         IMqttActionListener listener) throws MqttException {
        subscribe(topic, qos, userContext, listener, null);
    }

    /**
     * 订阅主题（带消息监听器）
     */
    public void subscribe(String topic, int qos, Object userContext, IMqttActionListener listener, 
                         IMqttMessageListener messageListener) throws MqttException {
        // Throws REASON_CODE_CLIENT_NOT_CONNECTED before connect completes and after a drop,
        // including while automatic reconnect is still trying.
        if (client == null || !isConnected) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }

        Log.d(TAG, "Subscribing to topic: " + topic + " with QoS: " + qos);

        // Without a message listener, the topic's messages go to the global callback.
        Mqtt3AsyncClient.Mqtt3SubscribeAndCallbackBuilder.Start.Complete subscribeBuilder = client.subscribeWith()
                .topicFilter(topic)
                .qos(MqttQos.fromCode(qos));
        // With a message listener, matching publishes go to that listener and, because the connect
        // handler uses the REMAINING filter, not to the global callback; without one, a plain
        // send() leaves delivery to the global handler.
        CompletableFuture<Mqtt3SubAck> subscribeFuture = messageListener == null ? subscribeBuilder.send()
                : subscribeBuilder
                .callback(publish -> {
                    if (messageListener != null) {
                        try {
                            byte[] payload = publish.getPayloadAsBytes();
                            MqttMessage message = new MqttMessage(payload);
                            message.setQos(publish.getQos().getCode());
                            message.setRetained(publish.isRetain());
                            
                            // The subscribed filter string is passed, not the publish's own topic,
                            // so a subscription to a/# reports a/# for a message on a/b.
                            messageListener.messageArrived(topic, message);
                        } catch (Exception e) {
                            Log.e(TAG, "Error in message listener", e);
                        }
                    }
                })
                .send();

        // Success means a SUBACK arrived; the listener gets a placeholder token whose
        // getGrantedQos is empty.
        subscribeFuture.whenComplete((subAck, throwable) -> {
            if (throwable != null) {
                Log.e(TAG, "Subscribe failed for topic: " + topic, throwable);
                if (listener != null) {
                    listener.onFailure(new SimpleMqttToken(), throwable);
                }
            } else {
                Log.d(TAG, "Subscribe success for topic: " + topic);
                if (listener != null) {
                    listener.onSuccess(new SimpleMqttToken());
                }
            }
        });
    }

    /**
     * 取消订阅
     */
    public void unsubscribe(String topic) throws MqttException {
        unsubscribe(topic, null, null);
    }

    /**
     * 取消订阅
     */
    public void unsubscribe(String topic, Object userContext, IMqttActionListener listener) throws MqttException {
        // Unlike subscribe and publish, this returns silently when not connected, so the listener
        // hears nothing during a drop.
        if (client == null || !isConnected) {
            return;
        }

        Log.d(TAG, "Unsubscribing from topic: " + topic);

                 client.unsubscribeWith()
                 .topicFilter(topic)
                 .send()
                 .whenComplete((v, throwable) -> {
                     if (throwable != null) {
                         Log.e(TAG, "Unsubscribe failed", throwable);
                         if (listener != null) {
                             listener.onFailure(new SimpleMqttToken(), throwable);
                         }
                     } else {
                         Log.d(TAG, "Unsubscribe success");
                         if (listener != null) {
                             listener.onSuccess(new SimpleMqttToken());
                         }
                     }
                 });
    }

    /**
     * 发布消息
     */
    public void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        publish(topic, payload, qos, retained, null, null);
    }

    /**
     * 发布消息
     */
    public void publish(String topic, byte[] payload, int qos, boolean retained, 
                       Object userContext, IMqttActionListener listener) throws MqttException {
        // Wraps the raw arguments in a Paho MqttMessage so every publish overload ends in the
        // four-argument version; a QoS outside 0 to 2, e.g. 3, makes Paho's setQos throw
        // IllegalArgumentException.
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        message.setRetained(retained);
        publish(topic, message, userContext, listener);
    }

    /**
     * 发布消息
     */
    public void publish(String topic, MqttMessage message) throws MqttException {
        publish(topic, message, null, null);
    }

    /**
     * 发布消息
     */
    public void publish(String topic, MqttMessage message, Object userContext, 
                       IMqttActionListener listener) throws MqttException {
        // Throws REASON_CODE_CLIENT_NOT_CONNECTED rather than queueing the message while
        // disconnected.
        if (client == null || !isConnected) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }

        Log.d(TAG, "Publishing to topic: " + topic);

        CompletableFuture<Mqtt3Publish> publishFuture = client.publishWith()
                .topic(topic)
                .payload(message.getPayload())
                .qos(MqttQos.fromCode(message.getQos()))
                .retain(message.isRetained())
                .send();

        // On success the shared callback gets deliveryComplete for every QoS, including 0, and
        // then the listener gets onSuccess; success means the library finished the publish flow
        // for the chosen QoS.
        publishFuture.whenComplete((publish, throwable) -> {
            if (throwable != null) {
                Log.e(TAG, "Publish failed", throwable);
                if (listener != null) {
                    listener.onFailure(new SimpleMqttToken(), throwable);
                }
            } else {
                Log.d(TAG, "Publish success");
                if (callback != null) {
                    callback.deliveryComplete(new SimpleDeliveryToken());
                }
                if (listener != null) {
                    listener.onSuccess(new SimpleMqttToken());
                }
            }
        });
    }

    /**
     * 检查连接状态
     */
    public boolean isConnected() {
        // Also false before the first connect, while client is still null.
        return client != null && isConnected;
    }

    /**
     * 获取客户端ID
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * 获取服务器URI
     */
    public String getServerURI() {
        return serverUri;
    }

    /**
     * 关闭客户端
     */
    public void close() {
        // a deliberate close, as disconnect: not reported as a lost connection
        isConnected = false;
        try {
            if (client != null) {
                // Unlike disconnect(), this blocks the caller for up to 5 s waiting for the
                // DISCONNECT; a timeout or failure is only logged.
                client.disconnect().get(5, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error closing MQTT client", e);
        }
    }

    /**
     * 简单的Token实现
     */
    private static class SimpleMqttToken implements IMqttToken {
        /**
         * Each method is a no-op or returns a fixed empty value: waits return at once, isComplete
         * is true, and there is no exception, client, user context or message id.
         */
        @Override public void waitForCompletion() throws MqttException {}
        @Override public void waitForCompletion(long timeout) throws MqttException {}
        @Override public boolean isComplete() { return true; }
        @Override public MqttException getException() { return null; }
        @Override public IMqttActionListener getActionCallback() { return null; }
        @Override public void setActionCallback(IMqttActionListener listener) {}
        @Override public IMqttAsyncClient getClient() { return null; }
        @Override public String[] getTopics() { return new String[0]; }
        @Override public Object getUserContext() { return null; }
        @Override public void setUserContext(Object userContext) {}
        @Override public int getMessageId() { return 0; }
        @Override public int[] getGrantedQos() { return new int[0]; }
        @Override public boolean getSessionPresent() { return false; }
        @Override public MqttWireMessage getResponse() { return null; }
    }

    /**
     * 简单的DeliveryToken实现
     */
    private static class SimpleDeliveryToken implements IMqttDeliveryToken {
        /**
         * Same fixed empty values as SimpleMqttToken; getMessage also returns null, so
         * deliveryComplete handlers cannot read back the published message.
         */
        @Override public void waitForCompletion() throws MqttException {}
        @Override public void waitForCompletion(long timeout) throws MqttException {}
        @Override public boolean isComplete() { return true; }
        @Override public MqttException getException() { return null; }
        @Override public IMqttActionListener getActionCallback() { return null; }
        @Override public void setActionCallback(IMqttActionListener listener) {}
        @Override public IMqttAsyncClient getClient() { return null; }
        @Override public String[] getTopics() { return new String[0]; }
        @Override public Object getUserContext() { return null; }
        @Override public void setUserContext(Object userContext) {}
        @Override public int getMessageId() { return 0; }
        @Override public int[] getGrantedQos() { return new int[0]; }
        @Override public boolean getSessionPresent() { return false; }
        @Override public MqttWireMessage getResponse() { return null; }
        @Override public MqttMessage getMessage() { return null; }
    }
}
