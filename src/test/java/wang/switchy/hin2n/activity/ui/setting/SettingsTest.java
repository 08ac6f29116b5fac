/*
 * Robolectric tests of the settings, transport type and feedback screens. logIn clears
 * UserSingleton and inserts one user row, so each test's singleton loads USER. Most tests act on a
 * screen and then read the stored SettingInfo through UserSingleton. The first follows the stored
 * port and log level through NetworkingConfigParser and N2NService into the engine Config caught
 * by ShadowGoSession. The feedback test looks for its upload in ApiStandIn.uploads.
 */
package wang.switchy.hin2n.activity.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;


import wang.switchy.hin2n.ApiStandIn;
import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.ui.login.LoginActivity;
import wang.switchy.hin2n.api.ApiMannger;
import wang.switchy.hin2n.api.NetworkingConfigParser;
import wang.switchy.hin2n.gomobile.mobile.Config;
import wang.switchy.hin2n.model.SettingInfo;
import wang.switchy.hin2n.service.N2NService;
import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.stubs.ShadowGoSession;
import wang.switchy.hin2n.user.UserSingleton;

/** Settings, transport type and feedback, as stored and sent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * USER and PASSWORD are sent to the API for the networking config and stored as the feedback
     * sender, so the account must be one the API knows.
     */
    static final String USER = "demo:laptop";
    static final String PASSWORD = "laptop-pass";

    @Before
    public void logIn() {
        // Clearing the static instance makes getInstance load the user inserted below instead of a
        // user cached by another test.
        ReflectionHelpers.setStaticField(UserSingleton.class, "instance", null);
        Hin2nApplication.getInstance().getDaoSession().getUserModelDao()
                .insert(new UserModel(null, USER, PASSWORD, "device-2"));
    }

    @Test
    public void settingsAreStoredAndReadByTheEngineConfig() throws Exception {
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The debug log level is what the engine config later reports as "4".
        screen.findViewById(R.id.rb_log_debug).performClick();
        EditText port = screen.findViewById(R.id.et_local_port);
        port.setText("40000");
        // 40000 is accepted and stored, while 70000 exceeds the 65535 port limit. It only sets an
        // error, so the engine still receives 40000.
        port.setText("70000");
        assertNotNull("out of range, not stored", port.getError());
        screen.findViewById(R.id.sw_auto_networking).performClick();
        // The transport row only opens its own screen, checked through the recorded intent.
        screen.findViewById(R.id.rl_transport_type).performClick();
        assertEquals(SettingTransportTypeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        SettingInfo stored = UserSingleton.getInstance().getSettingInfo();
        assertTrue(stored.isAutoNetworking());
        // as NewMainActivity.linkVPN starts the service: the network's config with the stored port
        Object config = ApiMannger.getApiService("https://api.mesh-app.example/")
                .getNetworkingConfig(USER, PASSWORD).execute().body().getData();
        Bundle bundle = new Bundle();
        bundle.putParcelable("n2nSettingInfo", NetworkingConfigParser.parse(config, stored.getPort()));
        // Clearing the static capture makes the await below see this service start, not one left
        // from an earlier test.
        ShadowGoSession.lastStartedConfig = null;
        // The Bundle goes under "Setting" and holds the parsed info under "n2nSettingInfo", which
        // is the shape the service is started with here.
        ServiceController<N2NService> service = Robolectric.buildService(N2NService.class,
                new Intent().putExtra("Setting", bundle)).create().startCommand(0, 1);
        Await.until("engine started", () -> ShadowGoSession.lastStartedConfig != null);
        Config engine = ShadowGoSession.lastStartedConfig;
        // The service is destroyed once the config is captured, so it does not run on into later
        // tests.
        service.destroy();
        assertEquals(40000, engine.getLocalPort());
        assertEquals("4", engine.getLogLevel());
    }

    @Test
    public void transportTypeChoiceIsStoredAndShownAgain() {
        SettingTransportTypeActivity screen = Robolectric.buildActivity(SettingTransportTypeActivity.class).setup().get();
        // With nothing stored, the plain P2P mark shows.
        assertEquals(View.VISIBLE, screen.mP2PIV.getVisibility());

        screen.mP2PTCPContainerView.performClick();
        assertEquals(SettingInfo.TransportType.P2P_TCP, UserSingleton.getInstance().getSettingInfo().getTransportType());

        // A fresh screen reads the stored choice, so only the TCP mark is visible.
        SettingTransportTypeActivity again = Robolectric.buildActivity(SettingTransportTypeActivity.class).setup().get();
        assertEquals(View.INVISIBLE, again.mP2PIV.getVisibility());
        assertEquals(View.INVISIBLE, again.mP2PUDPIV.getVisibility());
        assertEquals(View.VISIBLE, again.mP2PTCPIV.getVisibility());
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        assertEquals(USER, UserSingleton.getInstance().getUsername());
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        screen.findViewById(R.id.btn_logout).performClick();
        // Idling runs the logout work posted to the main looper before its results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(UserSingleton.getInstance().getUsername());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void feedbackReachesTheStandInAsAnUpload() throws Exception {
        // nanoTime makes the description unique, so only this run's upload can match among earlier
        // ones.
        String description = "连上后打不开 NAS " + System.nanoTime();
        SettingFeedbackActivity screen = Robolectric.buildActivity(SettingFeedbackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_description)).setText(description);
        ((EditText) screen.findViewById(R.id.et_contact)).setText("qq 10001");
        screen.findViewById(R.id.btn_submit).performClick();

        JsonObject[] upload = {null};
        // Read errors while the uploads file is being rewritten are ignored and retried on the
        // next poll. If several entries match, the last one is kept.
        Await.until("the upload at the stand-in", () -> {
            try {
                for (JsonElement e : ApiStandIn.uploads()) {
                    if (description.equals(e.getAsJsonObject().get("content").getAsString())) {
                        upload[0] = e.getAsJsonObject();
                    }
                }
            } catch (Exception ignored) {
                // the file is being replaced
            }
            return upload[0] != null;
        });
        assertEquals(USER, upload[0].get("username").getAsString());
        assertEquals("qq 10001", upload[0].get("contact").getAsString());
        // The feedback is uploaded as a non-empty zip file.
        assertTrue(upload[0].get("file").getAsString().endsWith(".zip"));
        assertTrue(upload[0].get("size").getAsInt() > 0);
    }
}
