package wang.switchy.hin2n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import wang.switchy.hin2n.activity.LaunchActivity;
import wang.switchy.hin2n.activity.NewMainActivity;
import wang.switchy.hin2n.activity.ui.login.LoginActivity;
import wang.switchy.hin2n.model.EdgeStatus;
import wang.switchy.hin2n.service.N2NService;
import wang.switchy.hin2n.stubs.SystemHost;

/**
 * A fresh install used from the launcher, as a user does: consent, login, the main screen with the
 * network's devices, connect and disconnect. Needs the API stand-in (stubs/servers.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {
    private final SystemHost host = new SystemHost();

    @Test
    public void consentLoginDevicesConnectDisconnect() {
        assertTrue(host.launch() instanceof LaunchActivity);
        waitFor("consent dialog", () -> find(R.id.btn_agree) != null);
        find(R.id.btn_agree).performClick();

        waitFor("login screen", () -> host.top() instanceof LoginActivity);
        ((EditText) find(R.id.et_username)).setText("demo:phone");
        ((EditText) find(R.id.et_password)).setText("phone-pass");
        find(R.id.btn_check).performClick();
        find(R.id.login).performClick();

        waitFor("main screen", () -> host.top() instanceof NewMainActivity);
        LinearLayout left = (LinearLayout) find(R.id.device_column_left);
        LinearLayout right = (LinearLayout) find(R.id.device_column_right);
        waitFor("device cards", () -> left.getChildCount() + right.getChildCount() == 3);
        assertEquals("own device first", android.os.Build.MODEL,
                ((TextView) left.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        TextView status = (TextView) find(R.id.tv_status);
        find(R.id.btn_action).performClick();
        waitFor("connected", () -> "星空组网已建立安全连接".equals(status.getText().toString()));
        assertEquals(EdgeStatus.RunningStatus.CONNECTED, N2NService.INSTANCE.getCurrentStatus());

        find(R.id.btn_action).performClick();
        waitFor("disconnected", () -> "星空组网暂未建立连接".equals(status.getText().toString()));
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
