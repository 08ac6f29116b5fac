package wang.switchy.hin2n.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import wang.switchy.hin2n.gomobile.mobile.Config;
import wang.switchy.hin2n.model.EdgeCmd;
import wang.switchy.hin2n.model.EdgeStatus.RunningStatus;
import wang.switchy.hin2n.model.SettingInfo;
import wang.switchy.hin2n.model.SettingInfo.TransportType;
import wang.switchy.hin2n.stubs.ShadowGoSession;
import wang.switchy.hin2n.user.UserSingleton;

/** GoMobileEdge's rules: the status read from the engine's health JSON, the Config it fills. */
@RunWith(RobolectricTestRunner.class)
public class GoMobileEdgeTest {

    /**
     * The edge is built on a created but not started N2NService, so only its own mapping and
     * config code is exercised.
     */
    private final GoMobileEdge edge = new GoMobileEdge(Robolectric.buildService(N2NService.class).create().get());

    /**
     * Calls the private statusFromHealthJSON reflectively with one JSON string.
     */
    private RunningStatus health(String json) {
        return ReflectionHelpers.callInstanceMethod(edge, "statusFromHealthJSON", ClassParameter.from(String.class, json));
    }

    @Test
    public void healthJsonMapsToStatus() {
        String up = "{\"running\":true,";
        // When running is false the result is DISCONNECT, even if registered and healthy are both
        // true.
        assertEquals(RunningStatus.DISCONNECT, health("{\"running\":false,\"registered\":true,\"healthy\":true}"));
        assertEquals(RunningStatus.DISCONNECT, health(up + "\"registered\":true,\"state\":\"stopped\"}"));
        // A "Degraded" state still counts as CONNECTED, while "unhealthy" gives FAILED.
        assertEquals(RunningStatus.CONNECTED, health(up + "\"registered\":true,\"state\":\"Degraded\"}"));
        assertEquals(RunningStatus.FAILED, health(up + "\"registered\":true,\"state\":\"unhealthy\"}"));
        assertEquals(RunningStatus.SUPERNODE_DISCONNECT, health(up + "\"registered\":true,\"healthy\":true,\"code\":\"supernode_timeout\"}"));
        // a rejected registration fails even inside the 20 s start-up grace
        assertEquals(RunningStatus.FAILED, health(up + "\"code\":\"register_rejected_auth\",\"uptime_seconds\":3}"));
        // Together with the next line this marks the grace boundary: not_registered at 20 s uptime
        // is still CONNECTING, and at 21 s it becomes SUPERNODE_DISCONNECT.
        assertEquals(RunningStatus.CONNECTING, health(up + "\"code\":\"not_registered\",\"uptime_seconds\":20}"));
        assertEquals(RunningStatus.SUPERNODE_DISCONNECT, health(up + "\"code\":\"not_registered\",\"uptime_seconds\":21}"));
        // Even at 90 s uptime, a register attempt 5 s ago keeps no_supernode at CONNECTING.
        assertEquals(RunningStatus.CONNECTING, health(up + "\"code\":\"no_supernode\",\"uptime_seconds\":90,\"last_register_attempt_ago\":5}"));
        // Input that is not JSON maps to no status at all.
        assertEquals(null, health("not json"));
    }

    @Test
    public void transportAndRelaySettingsShapeTheEngineConfig() throws Exception {
        // transport, forcedTransferMode -> UseTCP, DisableP2P, EnableTCPP2P
        Object[][] cases = {
            {TransportType.P2P, 0, false, false, true},
            {TransportType.P2P_UDP, 0, false, false, false},
            {TransportType.P2P_TCP, 0, true, false, true},
            {TransportType.P2P_TCP, 2, false, true, false},
            {TransportType.P2P_UDP, 3, true, true, false},
        };
        // The settings must be on UserSingleton before start, because the transport flags are
        // expected to follow them rather than the EdgeCmd.
        for (Object[] c : cases) {
            SettingInfo settingInfo = new SettingInfo();
            settingInfo.setTransportType((TransportType) c[0]);
            settingInfo.setForcedTransferMode((Integer) c[1]);
            UserSingleton.getInstance().setSettingInfo(settingInfo);
            EdgeCmd cmd = new EdgeCmd();
            cmd.vpnFd = 1000;
            cmd.ipAddr = "10.0.0.2";
            cmd.ipNetmask = "255.255.255.0";
            cmd.macAddr = EdgeCmd.getRandomMac();
            // The blank second supernode entry is part of the input that start must accept.
            cmd.supernodes = new String[]{"sn1.example:7777", " "};
            cmd.encKey = "k3y";
            cmd.encryptionMode = "AES-CBC";

            assertTrue(edge.start(cmd));
            Config config = ShadowGoSession.lastStartedConfig;
            String label = c[0] + "/" + c[1];
            assertEquals(label, c[2], config.getUseTCP());
            assertEquals(label, c[3], config.getDisableP2P());
            assertEquals(label, c[4], config.getEnableTCPP2P());
            // With "AES-CBC" as the encryption mode, every case is expected to use transform id 3,
            // whatever its transport.
            assertEquals(3, config.getTransformID());
            // Stopping between cases lets the next start record a fresh Config in ShadowGoSession.
            edge.stop();
        }
    }

    @Test
    public void configComparesByValue() {
        Config a = new Config();
        Config b = new Config();
        a.setCommunity("mesh1");
        b.setCommunity("mesh1");
        a.setMTU(1400);
        b.setMTU(1400);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // toString lists fields as Name:value followed by a comma, which the two contains checks
        // rely on.
        assertTrue(a.toString().contains("Community:mesh1,") && a.toString().contains("MTU:1400,"));
        b.setMTU(1401);
        assertNotEquals(a, b);
    }
}
