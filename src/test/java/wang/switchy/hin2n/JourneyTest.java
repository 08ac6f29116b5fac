package wang.switchy.hin2n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import wang.switchy.hin2n.activity.DeviceDetailActivity;
import wang.switchy.hin2n.activity.DeviceListActivity;
import wang.switchy.hin2n.activity.LaunchActivity;
import wang.switchy.hin2n.activity.LogViewerActivity;
import wang.switchy.hin2n.activity.NewMainActivity;
import wang.switchy.hin2n.activity.ui.login.LoginActivity;
import wang.switchy.hin2n.activity.ui.setting.SettingActivity;
import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.gomobile.mobile.Config;
import wang.switchy.hin2n.model.EdgeStatus;
import wang.switchy.hin2n.service.N2NService;
import wang.switchy.hin2n.service.QSTileService;
import wang.switchy.hin2n.stubs.ShadowGoSession;
import wang.switchy.hin2n.stubs.SystemHost;

/**
 * A fresh install used from the launcher, as a user does: consent, login, the main screen with the
 * network's devices, connect, stop-and-retry after a supernode loss, disconnect and the session's
 * log; the device list and a device's details; auto networking after an auto-login, and the
 * quick-settings tile. Needs the API stand-in (stubs/servers.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {
    private final SystemHost host = new SystemHost();

    @Test
    public void consentLoginDevicesConnectDisconnect() {
        loginFromLauncher();
        LinearLayout left = (LinearLayout) find(R.id.device_column_left);
        LinearLayout right = (LinearLayout) find(R.id.device_column_right);
        assertEquals(3, left.getChildCount() + right.getChildCount());
        assertEquals("own device first", android.os.Build.MODEL,
                ((TextView) left.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        TextView status = (TextView) find(R.id.tv_status);
        find(R.id.btn_action).performClick();
        waitFor("connected", () -> "星空组网已建立安全连接".equals(status.getText().toString()));
        assertEquals(EdgeStatus.RunningStatus.CONNECTED, N2NService.INSTANCE.getCurrentStatus());

        Config lost = ShadowGoSession.lastStartedConfig;
        ShadowGoSession.supernodeLost();
        find(R.id.btn_action).performClick();
        waitFor("stop and retry", () -> ShadowGoSession.lastStartedConfig != lost
                && N2NService.INSTANCE != null
                && N2NService.INSTANCE.getCurrentStatus() == EdgeStatus.RunningStatus.CONNECTED
                && "星空组网已建立安全连接".equals(status.getText().toString()));

        find(R.id.btn_action).performClick();
        waitFor("disconnected", () -> "星空组网暂未建立连接".equals(status.getText().toString()));

        status.performClick();
        waitFor("log viewer", () -> host.top() instanceof LogViewerActivity);
        String log = ((TextView) find(R.id.tv_log)).getText().toString();
        assertTrue(log, log.contains("start VPN") && log.contains("VPN stopped"));
    }

    @Test
    public void autoNetworkingSetInSettingsConnectsAfterAutoLoginAtNextStartAndTheTileDisconnects() {
        loginFromLauncher();
        find(R.id.rl_setting).performClick();
        waitFor("settings", () -> host.top() instanceof SettingActivity);
        ((CompoundButton) find(R.id.sw_auto_networking)).setChecked(true);
        host.finishAll();

        SystemHost next = new SystemHost();
        next.launch();
        for (int i = 0; i < 100 && !(next.top() instanceof NewMainActivity); i++) {
            next.run(200);
        }
        assertTrue("auto-login opens the main screen", next.top() instanceof NewMainActivity);
        TextView status = (TextView) next.top().findViewById(R.id.tv_status);
        for (int i = 0; i < 100 && !"星空组网已建立安全连接".equals(status.getText().toString()); i++) {
            next.run(200);
        }
        assertEquals("星空组网已建立安全连接", status.getText().toString());

        // the quick-settings tile follows the link, and a tap on it disconnects through the main screen
        TileService tile = Robolectric.buildService(QSTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        for (int i = 0; i < 100 && !"星空组网暂未建立连接".equals(status.getText().toString()); i++) {
            next.run(200);
        }
        assertEquals("星空组网暂未建立连接", status.getText().toString());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void deviceListFromTheAuthorisationCountAndDetailCopied() {
        loginFromLauncher();
        find(R.id.ll_auth).performClick();
        waitFor("device list", () -> host.top() instanceof DeviceListActivity
                && ((ListView) find(R.id.lv_device)).getCount() == 3);

        ListView list = (ListView) find(R.id.lv_device);
        DeviceEntity device = (DeviceEntity) list.getItemAtPosition(0);
        list.performItemClick(null, 0, 0);
        waitFor("device detail", () -> host.top() instanceof DeviceDetailActivity);
        assertEquals(device.getName(), ((TextView) find(R.id.title_text)).getText().toString());

        ((ListView) find(R.id.lv_device)).performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(device.getNetworking_ip(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Consent on the launch screen, then a member account logged in on the login screen. */
    private void loginFromLauncher() {
        assertTrue(host.launch() instanceof LaunchActivity);
        waitFor("consent dialog", () -> find(R.id.btn_agree) != null);
        find(R.id.btn_agree).performClick();

        waitFor("login screen", () -> host.top() instanceof LoginActivity);
        ((EditText) find(R.id.et_username)).setText("demo:phone");
        ((EditText) find(R.id.et_password)).setText("phone-pass");
        find(R.id.btn_check).performClick();
        find(R.id.login).performClick();

        waitFor("main screen with the devices", () -> host.top() instanceof NewMainActivity
                && ((LinearLayout) find(R.id.device_column_left)).getChildCount() > 0);
    }

    private View find(int id) {
        Activity top = host.top();
        return top == null ? null : top.getWindow().getDecorView().findViewById(id);
    }

    private void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 100; i++) {
            host.run(200);
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what + "; screen:\n" + host.screenText());
    }
}
