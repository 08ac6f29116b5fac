/*
 * Drives the logged-in main screen against the live API host under Robolectric. Before each test,
 * a member account is stored, this phone is reported to the service, and the test waits until the
 * service lists it as a device; only then is the main activity created. The tests read the
 * activity's views directly, poll with Await for asynchronous loads, and confirm navigation
 * through the intents the shadow records.
 */
package wang.switchy.hin2n.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.ui.setting.SettingAboutActivity;
import wang.switchy.hin2n.activity.ui.setting.SettingActivity;
import wang.switchy.hin2n.activity.ui.setting.SettingFeedbackActivity;
import wang.switchy.hin2n.api.ApiMannger;
import wang.switchy.hin2n.api.DeviceListParser;
import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.mqtt.MqttManager;
import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.tool.ClientInfoUploadHelper;
import wang.switchy.hin2n.user.UserSingleton;

/**
 * The main screen of a logged-in member against the API stand-in: greeting, VIP, device cards,
 * the detail grid behind a card, and the drawer's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * USER is also the uuid the service gives this phone's device entry, which own() relies on.
     */
    static final String USER = "demo:phone";
    static final String PASSWORD = "phone-pass";

    private ActivityController<NewMainActivity> controller;

    /** The device list of this member as the stand-in has it now. */
    static List<DeviceEntity> devices() throws Exception {
        // Each call runs a fresh synchronous request, so the list reflects the service's state at
        // that moment.
        return DeviceListParser.parse(ApiMannger.getApiService("https://api.mesh-app.example/")
                .getDeviceList(USER, PASSWORD).execute().body().getData());
    }

    /**
     * Scans the fetched list for the entry whose uuid equals USER, and returns null when the phone
     * is not yet listed.
     */
    static DeviceEntity own() throws Exception {
        for (DeviceEntity device : devices()) {
            if (USER.equals(device.getUuid())) {
                return device;
            }
        }
        return null;
    }

    /** As after a login: the stored account, and this phone reported to the service. */
    @Before
    public void logIn() {
        // Clearing the static instance field keeps the singleton from being carried over from an
        // earlier test.
        ReflectionHelpers.setStaticField(UserSingleton.class, "instance", null);
        Hin2nApplication.getInstance().getDaoSession().getUserModelDao()
                .insert(new UserModel(null, USER, PASSWORD, "device-1"));
        ClientInfoUploadHelper.uploadAfterLogin(RuntimeEnvironment.getApplication(), USER, PASSWORD);
        // own() is called twice, so each poll makes two requests; any exception counts as not
        // ready yet, and the wait ends only once the entry's status is 2.
        Await.until("this phone in the device list", () -> {
            try {
                return own() != null && own().getStatus() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        // The activity is built only after the phone is listed, so its first device load already
        // includes it.
        controller = Robolectric.buildActivity(NewMainActivity.class).setup();
    }

    @After
    public void leave() {
        // Runs the activity through its remaining lifecycle, and the MQTT connection is dropped so
        // it does not outlive this test.
        controller.pause().stop().destroy();
        MqttManager.getInstance().disconnect();
    }

    @Test
    public void showsGreetingVipAndDevicesInTwoColumnsOwnFirst() throws Exception {
        NewMainActivity main = controller.get();
        assertEquals("你好，" + USER, main.mUserTV.getText().toString());
        // The upgrade button turns GONE once the VIP info has loaded, and only after that is the
        // expiry text checked.
        Await.until("VIP info", () -> main.mLevelUpBtn.getVisibility() == View.GONE);
        assertEquals("2099-12-31", main.mAuthTV.getText().toString());

        // A card in the right column means at least two cards have been laid out, and the member's
        // own device is expected first, in the left column, with the owner icon visible.
        Await.until("cards in both columns", () -> main.mDeviceColumnRight.getChildCount() > 0);
        View first = main.mDeviceColumnLeft.getChildAt(0);
        assertEquals(own().getName(), ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_owner).getVisibility());

        // pull to refresh
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(main.mDeviceRefreshLayout, "mListener").onRefresh();
        // The listener is invoked directly through its private field, and the success toast
        // appears only after the reload finishes.
        Await.until("refresh toast", () -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cardOpensDetailGridWhoseIpIsCopied() throws Exception {
        NewMainActivity main = controller.get();
        Await.until("device cards", () -> main.mDeviceColumnLeft.getChildCount() > 0);
        main.mDeviceColumnLeft.getChildAt(0).performClick();
        // The intent recorded from the card click is reused to build the detail activity, so the
        // detail screen receives the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        NewDeviceDetailActivity detail = Robolectric.buildActivity(NewDeviceDetailActivity.class, intent).setup().get();

        assertEquals(own().getName(), detail.mTitleView.getText().toString());
        assertEquals(View.VISIBLE, detail.mIconView.getVisibility());
        // Grid position 0 is the IP cell; a null convertView makes the adapter inflate a fresh
        // cell.
        View ipCell = detail.mGridView.getAdapter().getView(0, null, detail.mGridView);
        assertEquals(own().getNetworking_ip(), ((TextView) ipCell.findViewById(R.id.tv_text)).getText().toString());
        ipCell.findViewById(R.id.iv_action).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(own().getNetworking_ip(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the ping cell reloads this device from the list
        detail.mGridView.getAdapter().getView(2, null, detail.mGridView).performClick();
        Await.until("device reloaded", () -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        NewMainActivity main = controller.get();
        // Each row pairs a view id with its expected target: a class name for in-app screens, and
        // a URL for rows that open a web page.
        Object[][] rows = {
            {R.id.rl_setting, SettingActivity.class.getName()},
            {R.id.rl_feedback, SettingFeedbackActivity.class.getName()},
            {R.id.rl_about, SettingAboutActivity.class.getName()},
            {R.id.rl_uploadlog, LogViewerActivity.class.getName()},
            {R.id.rl_help, "https://doc.mesh-app.example/"},
            {R.id.btn_gotoOfficialWeb, "https://mesh-app.example/user/index.html"},
        };
        for (Object[] row : rows) {
            main.findViewById((Integer) row[0]).performClick();
            // Reading the next started intent removes it from the queue, so each iteration sees
            // only its own click.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents that name a component are compared by class name, and URL intents by their
            // data string.
            String opened = started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString();
            assertEquals(row[1], opened);
        }
    }
}
