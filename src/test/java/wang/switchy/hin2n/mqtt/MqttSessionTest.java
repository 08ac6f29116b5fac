package wang.switchy.hin2n.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import wang.switchy.hin2n.ApiStandIn;
import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.api.NetworkingConfigParser;
import wang.switchy.hin2n.event.StopEvent;
import wang.switchy.hin2n.model.EdgeStatus.RunningStatus;
import wang.switchy.hin2n.service.N2NService;
import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.user.UserSingleton;

/**
 * The MQTT session after login, against the running broker (mosquitto, reached by the app's own
 * host name): MqttManager connects and subscribes as LoginActivity.initMqtt starts it, and the
 * messages a second client publishes are acted on by MqttMessageHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttSessionTest {
    /**
     * Parsed by NetworkingConfigParser in startVpn into the settings the N2NService start intent
     * carries; a single supernode and a fixed MAC address are enough for the service to reach
     * CONNECTED.
     */
    private static final String VPN_CONFIG = "{\"networking_ip\":\"10.0.0.2/24\",\"network_name\":\"mesh1\","
            + "\"password\":\"k3y\",\"supernode_addresses\":[\"sn1.example:7777\"],\"mac_address\":\"02:11:22:33:44:55\"}";

    /**
     * Registered on the default EventBus for each test; the list is synchronized because the test
     * thread reads it while the MQTT handling may post StopEvents from another thread.
     */
    public static class StopEvents {
        final List<StopEvent> events = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onStop(StopEvent event) {
            events.add(event);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the broker delivers to the second client: topic, then payload. */
    private final List<String[]> seen = Collections.synchronizedList(new ArrayList<>());
    private final StopEvents stops = new StopEvents();
    private final Gson gson = new Gson();
    private Mqtt3AsyncClient peer;
    private String uuid;
    private String clientId;

    @Before
    public void logInAndConnect() throws Exception {
        // Clears the static singleton so that getInstance below builds a new MqttManager for this
        // test instead of reusing the one the previous test disconnected.
        Field instance = MqttManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        EventBus.getDefault().register(stops);
        // a fresh member account each time: the broker keeps every session (cleanSession false)
        uuid = "demo:phone-" + UUID.randomUUID();
        // The tests rely on the app publishing its status and acks under this same id and
        // listening on "client/" plus this id, so from, acks and publish all match on it.
        clientId = "stars-client-" + uuid;
        // A random identifier keeps the peer from colliding with the app's client id; only the
        // second test reuses that id on purpose. The blocking get() makes sure the peer is
        // connected before it subscribes.
        peer = MqttClient.builder().useMqttVersion3().identifier("test-" + UUID.randomUUID())
                .serverHost(MqttConstants.MQTT_BROKER_HOST).serverPort(MqttConstants.MQTT_PORT).sslWithDefaultConfig().buildAsync();
        peer.connect().get();
        // status/# takes in the online, heartbeat and offline statuses. Waiting on each subscribe
        // with get() means the app's first online status, sent after connect below, cannot be
        // missed.
        for (String topic : new String[]{"status/#", "ack/" + clientId}) {
            peer.subscribeWith().topicFilter(topic).qos(MqttQos.AT_LEAST_ONCE)
                    .callback(p -> seen.add(new String[]{p.getTopic().toString(),
                            new String(p.getPayloadAsBytes(), StandardCharsets.UTF_8)}))
                    .send().get();
        }

        // what LoginActivity does after a successful login
        Hin2nApplication.getInstance().getDaoSession().getUserModelDao()
                .insert(new UserModel(null, uuid, "phone-pass", "device"));
        // These are the same steps as after login: the user row is stored and set, both singletons
        // are initialised, and only then does connect start the session.
        UserSingleton.getInstance().setUser(uuid, "phone-pass");
        MqttManager.getInstance().init(app);
        MqttMessageHandler.getInstance().init(app);
        MqttManager.getInstance().connect(uuid, "phone-pass");
        // Setup finishes only after the app has published its online status under this client id,
        // so every test begins on a connected session.
        Await.until("online status", () -> from("status/online") != null);
    }

    @After
    public void disconnect() throws Exception {
        MqttManager.getInstance().disconnect();
        peer.disconnect().get();
        EventBus.getDefault().unregister(stops);
    }

    @Test
    public void connectsAndShowsOneNotificationPerNoticeIgnoringExpiredAndForeignOnesAckingWhenAsked() {
        assertEquals(MqttConstants.ConnectionStatus.CONNECTED, MqttManager.getInstance().getConnectionStatus());
        Map<?, ?> online = from("status/online");
        assertEquals("online", online.get("status"));
        assertEquals(uuid, online.get("uuid"));
        Await.until("heartbeat", () -> from("status/heartbeat") != null);

        // The header timestamps are in seconds. message() gives every nonzero timestamp a ttl of
        // 60, so m1, which is 3600 s old, is already expired when it arrives.
        long now = System.currentTimeMillis() / 1000;
        publish(message("m1", "system_notice", now - 3600, null, true,
                "{\"title\":\"旧通知\",\"content\":\"已过期\"}"));
        // m2 asks for an ack but names another client in target_client_id, so it must be ignored.
        publish(message("m2", "system_notice", now, "stars-client-other", true,
                "{\"title\":\"别人的通知\",\"content\":\"不是本机\"}"));
        // m3 has no target and is fresh, so it is shown, but it asks for no ack.
        publish(message("m3", "system_notice", now, null, false,
                "{\"title\":\"新功能\",\"content\":\"欢迎体验\"}"));
        publish(message("m4", "business_expire", now, clientId, true,
                "{\"expireDate\":\"2030-01-31\",\"remainingDays\":3}"));
        // no traffic limit: a total of 0
        publish(message("m5", "business_traffic", now, clientId, true, "{\"usedTraffic\":5,\"totalTraffic\":0}"));
        // m5 is published last, so the test waits for its ack before counting; m1 and m2 were
        // dropped without an ack, and m3 did not ask for one.
        Await.until("ack of m5", () -> acks().contains("m5"));

        assertEquals("only m4 and m5 asked for an ack and were acted on", "[m4, m5]", acks().toString());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Only m3's notice and m4's expiry reminder are shown; m5, which has a total of 0,
        // produces no notification.
        assertEquals(2, shown.size());
        List<String> texts = new ArrayList<>();
        for (Notification n : shown) {
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Sorting makes the comparison independent of the order in which the notifications were
        // posted.
        Collections.sort(texts);
        // The reminder title is fixed, and its text is built from m4's expireDate and
        // remainingDays: 2030-01-31 and 3.
        assertEquals("[新功能: 欢迎体验, 服务到期提醒: 您的服务将于2030-01-31到期，剩余3天]", texts.toString());
    }

    @Test
    public void aDroppedSessionIsReportedAndConnectsAgain() throws Exception {
        // another client under the same id makes the broker drop the app's connection
        Mqtt3AsyncClient intruder = MqttClient.builder().useMqttVersion3().identifier(clientId)
                .serverHost(MqttConstants.MQTT_BROKER_HOST).serverPort(MqttConstants.MQTT_PORT).sslWithDefaultConfig().buildAsync();
        intruder.connect().get();
        intruder.disconnect().get();
        // Two online statuses for this client id are expected, the one from setup and the one sent
        // after the session reconnects following the takeover by the intruder.
        Await.until("online status again", () -> seen.stream().filter(m -> m[0].equals("status/online")
                && m[1].contains(clientId)).count() == 2);
        assertEquals(MqttConstants.ConnectionStatus.CONNECTED, MqttManager.getInstance().getConnectionStatus());
    }

    @Test
    public void tlsClientWithUserNameOnlyHandsEachMessageToItsSubscriptionListenerAlone() throws Exception {
        List<String> viaCallback = Collections.synchronizedList(new ArrayList<>());
        List<String> viaListener = Collections.synchronizedList(new ArrayList<>());
        // HiveMqttClient is given a Paho-style callback and connect options, but here it is
        // connected with a user name and no password, over TLS to the broker address.
        HiveMqttClient client = new HiveMqttClient(app, MqttConstants.MQTT_BROKER, "test-" + UUID.randomUUID());
        // The general callback records each topic it sees; the test expects it to get nothing,
        // because the subscription below has its own message listener.
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
                viaCallback.add(topic);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(uuid);
        client.connect(options);
        Await.until("TLS connection", client::isConnected);

        // A random topic keeps messages that other sessions left on the broker out of this test.
        String topic = "test/" + UUID.randomUUID();
        CompletableFuture<Void> subscribed = new CompletableFuture<>();
        // At QoS 1 the action listener completes the future once the subscription is acknowledged,
        // and the last argument is the per-subscription listener that collects payloads.
        client.subscribe(topic, 1, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                subscribed.complete(null);
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                subscribed.completeExceptionally(exception);
            }
        }, (t, m) -> viaListener.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
        // Publishing only after the subscription is confirmed makes sure the message is routed to
        // it.
        subscribed.get();
        peer.publishWith().topic(topic).qos(MqttQos.AT_LEAST_ONCE).payload("hello".getBytes(StandardCharsets.UTF_8)).send().join();
        Await.until("the listener's message", () -> !viaListener.isEmpty());
        // The pause gives a second delivery through the general callback time to show up before
        // the test checks that there was none.
        Thread.sleep(500);
        client.close();
        assertEquals("[hello]", viaListener.toString());
        assertEquals("[]", viaCallback.toString());
    }

    @Test
    public void restartAndShutdownStopTheRunningVpn() {
        N2NService vpn = startVpn();
        // A timestamp of 0 makes message() set ttl to 0 as well; the test expects such a command
        // to be acted on and acked.
        publish(message("r1", "command_restart", 0, null, true, "{}"));
        Await.until("VPN stopped by restart, acked", () -> shadowOf(vpn).isStoppedBySelf() && acks().contains("r1"));
        assertEquals(RunningStatus.DISCONNECT, vpn.getCurrentStatus());

        N2NService again = startVpn();
        // Clearing the list leaves only StopEvents from the shutdown command, since the restart
        // above also stopped a VPN.
        stops.events.clear();
        // The shutdown command is addressed to this client and asks for no ack, so the test waits
        // only for the service stop and the StopEvent.
        publish(message("s1", "command_shutdown", 0, clientId, false, "{}"));
        Await.until("VPN stopped by shutdown", () -> shadowOf(again).isStoppedBySelf() && !stops.events.isEmpty());
        assertEquals(RunningStatus.DISCONNECT, again.getCurrentStatus());
    }

    @Test
    public void uploadLogCommandUploadsOneArchiveToTheApi() throws Exception {
        publish(message("u1", "command_upload_log", 0, null, true, "{}"));
        Await.until("upload stored by the API stand-in", () -> uploadsOf(uuid) > 0);
        Await.until("ack of u1", () -> acks().contains("u1"));
        // Waiting after the ack lets any second upload arrive, so that exactly one is asserted.
        Thread.sleep(1000);
        assertEquals(1, uploadsOf(uuid));
    }

    @Test
    public void forceLoginClearsTheStoredLoginAndDisconnects() {
        publish(message("f1", "device_force_login", 0, clientId, false, "{}"));
        // Forced login ends with the app publishing its offline status, and the stored login is
        // expected to be cleared by then.
        Await.until("offline status", () -> from("status/offline") != null);
        assertNull(UserSingleton.getInstance().getUsername());
        assertTrue(UserSingleton.getInstance().isLoginCleared());
        assertEquals(MqttConstants.ConnectionStatus.DISCONNECTED, MqttManager.getInstance().getConnectionStatus());
    }

    /**
     * Builds the header and body JSON that the app parses. ttl is 0 when timestamp is 0, otherwise
     * 60, and target_client_id is left out when target is null. The body is inserted as raw JSON,
     * so it must be valid JSON itself. For example, ("r1", "command_restart", 0, null, true, "{}")
     * gives
     * {"header":{"message_id":"r1","type":"command_restart","timestamp":0,"ttl":0,"require_ack":true},"body":{}}.
     */
    private static String message(String id, String type, long timestamp, String target, boolean ack, String body) {
        return "{\"header\":{\"message_id\":\"" + id + "\",\"type\":\"" + type + "\",\"timestamp\":" + timestamp
                + ",\"ttl\":" + (timestamp == 0 ? 0 : 60) + (target == null ? "" : ",\"target_client_id\":\"" + target + "\"")
                + ",\"require_ack\":" + ack + "},\"body\":" + body + "}";
    }

    /**
     * Publishes on this client's own topic only: the broadcast and system topics would also queue the
     * message for every other client's kept session (a restart command among them).
     */
    private void publish(String payload) {
        // join() blocks until the QoS 1 publish completes, so messages published one after another
        // leave the peer in that order.
        peer.publishWith().topic("client/" + clientId).qos(MqttQos.AT_LEAST_ONCE)
                .payload(payload.getBytes(StandardCharsets.UTF_8)).send().join();
    }

    /** The last message this client published on the topic, or null. */
    private Map<?, ?> from(String topic) {
        // The loop walks a copy because the peer's callbacks keep adding to the list. Later
        // matches overwrite earlier ones, so the last status published for this client id wins.
        Map<?, ?> found = null;
        for (String[] m : new ArrayList<>(seen)) {
            Map<?, ?> payload = gson.fromJson(m[1], Map.class);
            if (m[0].equals(topic) && clientId.equals(payload.get("clientId"))) {
                found = payload;
            }
        }
        return found;
    }

    /**
     * Collects the messageId of each ack on this client's topic in arrival order, which lets the
     * first test compare the list with "[m4, m5]" directly.
     */
    private List<Object> acks() {
        List<Object> ids = new ArrayList<>();
        for (String[] m : new ArrayList<>(seen)) {
            if (m[0].equals("ack/" + clientId)) {
                ids.add(gson.fromJson(m[1], Map.class).get("messageId"));
            }
        }
        return ids;
    }

    private N2NService startVpn() {
        // The start intent carries a "Setting" bundle holding the parsed settings under
        // "n2nSettingInfo", which is the same layout N2NServiceTest uses.
        Bundle bundle = new Bundle();
        bundle.putParcelable("n2nSettingInfo", NetworkingConfigParser.parse(gson.fromJson(VPN_CONFIG, Map.class), 0));
        N2NService vpn = Robolectric.buildService(N2NService.class,
                new Intent(app, N2NService.class).putExtra("Setting", bundle)).create().startCommand(0, 1).get();
        // The VPN is returned only once it is CONNECTED, so the commands that follow always act on
        // a running VPN.
        Await.until("VPN connected", () -> vpn.getCurrentStatus() == RunningStatus.CONNECTED);
        return vpn;
    }

    /** Uploads the API stand-in keeps for the user. */
    private static int uploadsOf(String username) {
        int n = 0;
        try {
            for (com.google.gson.JsonElement upload : ApiStandIn.uploads()) {
                n += username.equals(upload.getAsJsonObject().get("username").getAsString()) ? 1 : 0;
            }
        } catch (Exception e) {
            throw new AssertionError("API stand-in data", e);
        }
        return n;
    }
}
