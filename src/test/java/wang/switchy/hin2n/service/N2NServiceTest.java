package wang.switchy.hin2n.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.LogViewerActivity;
import wang.switchy.hin2n.api.NetworkingConfigParser;
import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.event.ConnectingEvent;
import wang.switchy.hin2n.event.ErrorEvent;
import wang.switchy.hin2n.event.LinkEvent;
import wang.switchy.hin2n.event.LogChangeEvent;
import wang.switchy.hin2n.event.QSTileEvent;
import wang.switchy.hin2n.event.StartEvent;
import wang.switchy.hin2n.event.StopEvent;
import wang.switchy.hin2n.model.EdgeStatus.RunningStatus;
import wang.switchy.hin2n.model.N2NSettingInfo;
import wang.switchy.hin2n.stubs.ShadowGoSession;
import wang.switchy.hin2n.stubs.ShadowVpnServiceBuilder;
import wang.switchy.hin2n.tool.PeerTransportStatusHelper;

/** N2NService driven as NewMainActivity starts it, on the Go engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class N2NServiceTest {
    /**
     * Two supernodes and one routerConfig route, so that the tests can check how both reach the
     * VPN builder and the engine Config.
     */
    static final String CONFIG = "{\"networking_ip\":\"10.0.0.2/24\",\"network_name\":\"mesh1\",\"password\":\"k3y\","
            + "\"supernode_addresses\":[\"sn1.example:7777\",\"sn2.example:7777\"],\"mac_address\":\"02:11:22:33:44:55\","
            + "\"routerConfig\":[{\"destination\":\"192.168.50.0/24\",\"gateway\":\"10.0.0.9\"}]}";

    public static class Recorder {
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());

        /**
         * Because EventBus delivers an event to subscribers of its supertypes by default, a
         * subscriber on Object records every event posted to the default bus.
         */
        @Subscribe
        public void onEvent(Object event) {
            events.add(event);
        }

        /**
         * Reads a copy, since events may be added while it counts.
         */
        int count(Class<?> type) {
            int n = 0;
            for (Object e : new ArrayList<>(events)) {
                n += type.isInstance(e) ? 1 : 0;
            }
            return n;
        }

        <T> T last(Class<T> type) {
            // Searches a snapshot from the end, so the most recent event of the type is returned,
            // or null if there is none.
            List<Object> copy = new ArrayList<>(events);
            for (int i = copy.size() - 1; i >= 0; i--) {
                if (type.isInstance(copy.get(i))) {
                    return type.cast(copy.get(i));
                }
            }
            return null;
        }
    }

    private final Recorder recorder = new Recorder();
    private ServiceController<N2NService> controller;

    @Before
    public void setUp() {
        EventBus.getDefault().register(recorder);
        ShadowVpnServiceBuilder.addresses.clear();
        ShadowVpnServiceBuilder.routes.clear();
    }

    @After
    public void tearDown() {
        // The controller is null when a test never called start, as in the tile test.
        if (controller != null) {
            controller.destroy();
        }
        EventBus.getDefault().unregister(recorder);
    }

    static Intent startIntent(String json) {
        N2NSettingInfo info = NetworkingConfigParser.parse(new Gson().fromJson(json, Map.class), 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("n2nSettingInfo", info);
        return new Intent(RuntimeEnvironment.getApplication(), N2NService.class).putExtra("Setting", bundle);
    }

    N2NService start(String json) {
        // The controller is kept so that tearDown can destroy the service and a later test step
        // can send a second start command.
        controller = Robolectric.buildService(N2NService.class, startIntent(json)).create().startCommand(0, 1);
        return controller.get();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    @Test
    public void connectsRebindsOnNetworkChangeAndDisconnects() throws Exception {
        N2NService service = start(CONFIG);
        Await.until("connected", () -> service.getCurrentStatus() == RunningStatus.CONNECTED
                && recorder.count(StartEvent.class) == 1);
        // The last ConnectingEvent must come before the last StartEvent.
        assertTrue(recorder.events.indexOf(recorder.last(ConnectingEvent.class))
                < recorder.events.indexOf(recorder.last(StartEvent.class)));
        assertEquals("[10.0.0.2/24]", ShadowVpnServiceBuilder.addresses.toString());
        assertTrue(ShadowVpnServiceBuilder.routes.contains("192.168.50.0/24"));
        // the routerConfig routes the service saved are the engine's accepted routes
        assertEquals("192.168.50.0/24:10.0.0.9", ShadowGoSession.lastStartedConfig.getAcceptedRoutes());
        // The supernodes reach the engine as one comma-separated string, in the order given.
        assertEquals("sn1.example:7777,sn2.example:7777", ShadowGoSession.lastStartedConfig.getSupernodes());

        int connecting = recorder.count(ConnectingEvent.class);
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Two networks become available in turn, and the test then waits for a second StartEvent,
        // proving that a network change makes the service connect again.
        callback.onAvailable(ShadowNetwork.newInstance(100));
        callback.onAvailable(ShadowNetwork.newInstance(101));
        Await.until("connected again", () -> recorder.count(StartEvent.class) == 2);
        assertTrue(recorder.count(ConnectingEvent.class) > connecting);

        // A one-element array lets the completion lambda record that the stop finished.
        boolean[] stopped = {false};
        // stop returns true when it begins a stop, and the stop stays in progress until the
        // callback runs.
        assertTrue(service.stop(() -> stopped[0] = true));
        assertTrue(service.isStopInProgress());
        Await.until("stopped", () -> stopped[0]);
        assertFalse(service.isStopInProgress());
        assertEquals(RunningStatus.DISCONNECT, service.getCurrentStatus());
        assertTrue(recorder.count(StopEvent.class) > 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Once the service is stopped, a further stop returns false.
        assertFalse(service.stop(null));
        String log = read(service.getCurrentLogPath());
        assertTrue(log, log.contains("registered with supernode sn1.example:7777"));
        assertTrue(log, log.contains("INFO VPN stopped"));
    }

    @Test
    public void restartOpensANewLogWhosePathReachesThePreferences() throws Exception {
        N2NService service = start(CONFIG);
        Await.until("connected", () -> service.getCurrentStatus() == RunningStatus.CONNECTED);
        String firstLog = service.getCurrentLogPath();

        // A second start command with startId 2 on the same controller restarts the running
        // service.
        controller.withIntent(startIntent(CONFIG)).startCommand(0, 2);
        Await.until("connected", () -> service.getCurrentStatus() == RunningStatus.CONNECTED);
        String log = service.getCurrentLogPath();
        assertNotEquals(firstLog, log);
        // The new log path is stored under "current_log_path" in the "Hin2n" preferences and
        // carried by the latest LogChangeEvent.
        assertEquals(log, service.getSharedPreferences("Hin2n", Context.MODE_PRIVATE).getString("current_log_path", ""));
        assertEquals(log, recorder.last(LogChangeEvent.class).getTxtPath());
        // The first log is closed with the stopping line of the old session.
        assertTrue(read(firstLog).contains("stopping Go mobile session"));
    }

    @Test
    public void rejectedEdgeCmdEndsInErrorEventAndClosesTheTun() throws Exception {
        // Removing mac_address makes the EdgeCmd be rejected.
        N2NService service = start(CONFIG.replace("\"mac_address\":\"02:11:22:33:44:55\",", ""));
        // Runs the work posted to the main looper, so the ErrorEvent and the status change have
        // happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("VPN 启动失败：stable MAC address is required", recorder.last(ErrorEvent.class).getMessage());
        assertEquals(RunningStatus.DISCONNECT, service.getCurrentStatus());
        // The tun descriptor the builder established must be closed after the failed start.
        assertFalse(ShadowVpnServiceBuilder.established.getFileDescriptor().valid());
        assertTrue(read(service.getCurrentLogPath()).contains("ERROR VPN start failed"));
    }

    @Test
    public void diagnosticsGiveDevicesTheirTransport() throws Exception {
        N2NService service = start(CONFIG);
        Await.until("connected", () -> service.getCurrentStatus() == RunningStatus.CONNECTED);
        ShadowGoSession.peerHeard("02:AA:BB:CC:DD:01", "10.0.0.3", "p2p", "p2p_udp");
        // This peer has no MAC, only an IP, and is heard over the relay.
        ShadowGoSession.peerHeard("", "10.0.0.4", "relay", "supernode");
        List<DeviceEntity> devices = new ArrayList<>();
        // The first device matches the first peer by MAC, written here lower-case with dashes,
        // even though its IP differs. The second device matches the relay peer by IP. The third
        // device matches no peer, so its preset "直连" is expected to be replaced by "--".
        for (String device : new String[]{"{'MAC':'02-aa-bb-cc-dd-01','networking_ip':'10.0.0.9'}",
                "{'networking_ip':'10.0.0.4'}", "{'networking_ip':'10.0.0.5','transportDisplay':'直连'}"}) {
            devices.add(new Gson().fromJson(device, DeviceEntity.class));
        }

        PeerTransportStatusHelper.applyToDevices(devices);
        assertEquals("直连", devices.get(0).getTransportDisplay());
        assertEquals("转发", devices.get(1).getTransportDisplay());
        assertEquals("--", devices.get(2).getTransportDisplay());
    }

    @Test
    public void logViewerShowsTheSessionLogAndTheError() {
        N2NService service = start(CONFIG);
        Await.until("connected", () -> service.getCurrentStatus() == RunningStatus.CONNECTED);
        // The viewer gets the service's current log path and an error text through its intent
        // extras.
        Intent intent = new Intent(service, LogViewerActivity.class)
                .putExtra("log_path", service.getCurrentLogPath()).putExtra("error_message", "连接失败");
        LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class, intent).setup().get();

        assertEquals("连接失败", ((TextView) viewer.findViewById(R.id.tv_error_message)).getText().toString());
        String shown = ((TextView) viewer.findViewById(R.id.tv_log)).getText().toString();
        assertTrue(shown, shown.contains("INFO start VPN") && shown.contains("registered with supernode"));
    }

    @Test
    public void tileFollowsLinkEventAndTapPostsQSTileEvent() {
        QSTileService tile = Robolectric.buildService(QSTileService.class).create().get();
        tile.onStartListening();
        // Before any LinkEvent has been posted, the tile starts out inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // After a LinkEvent carrying 2 is handled on the main looper, the tile shows active.
        EventBus.getDefault().post(new LinkEvent(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        // Tapping the tile posts a QSTileEvent that carries the tile's active state.
        assertEquals(Tile.STATE_ACTIVE, recorder.last(QSTileEvent.class).getState());
        tile.onStopListening();
    }
}
