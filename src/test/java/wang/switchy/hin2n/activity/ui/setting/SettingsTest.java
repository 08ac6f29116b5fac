package wang.switchy.hin2n.activity.ui.setting;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wang.switchy.hin2n.model.SettingInfo;
import wang.switchy.hin2n.user.UserSingleton;

/** Settings, transport type and feedback, as stored and sent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void transportTypeChoiceIsStoredAndShownAgain() {
        SettingTransportTypeActivity screen = Robolectric.buildActivity(SettingTransportTypeActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.mP2PIV.getVisibility());

        screen.mP2PTCPContainerView.performClick();
        assertEquals(SettingInfo.TransportType.P2P_TCP, UserSingleton.getInstance().getSettingInfo().getTransportType());

        SettingTransportTypeActivity again = Robolectric.buildActivity(SettingTransportTypeActivity.class).setup().get();
        assertEquals(View.INVISIBLE, again.mP2PIV.getVisibility());
        assertEquals(View.INVISIBLE, again.mP2PUDPIV.getVisibility());
        assertEquals(View.VISIBLE, again.mP2PTCPIV.getVisibility());
    }
}
