/*
 * Robolectric tests of LoginActivity. setUp clears the UserSingleton and PrivacyPolicyManager
 * singletons by reflection, so each test starts with no cached user and no recorded consent. open
 * optionally records consent before building the activity, and type fills the two fields.
 * awaitStarted polls because the next activity is started only after the API replies. Results are
 * read back from the DAO database, MMKV, UserSingleton and, for the client info report, the API's
 * own device list.
 */
package wang.switchy.hin2n.activity.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.Links;
import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.NewMainActivity;
import wang.switchy.hin2n.activity.data.model.LoggedInUser;
import wang.switchy.hin2n.activity.data.model.RespJson;
import wang.switchy.hin2n.api.ApiConstants;
import wang.switchy.hin2n.api.ApiMannger;
import wang.switchy.hin2n.api.DeviceListParser;
import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.storage.db.base.model.N2NSettingModel;
import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.tool.PrivacyPolicyManager;
import wang.switchy.hin2n.user.UserSingleton;

/** The login screen against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Set by open; type and the view lookups in each test read it.
     */
    private LoginActivity activity;

    @Before
    public void setUp() {
        // The singletons are static, so without this reset one test's user or consent would carry
        // into the next.
        ReflectionHelpers.setStaticField(UserSingleton.class, "instance", null);
        ReflectionHelpers.setStaticField(PrivacyPolicyManager.class, "instance", null);
    }

    /**
     * When consented is false, clicking login first shows the consent dialog rather than logging
     * in, as the first test relies on.
     */
    private Button open(boolean consented) {
        if (consented) {
            PrivacyPolicyManager.getInstance().agreePrivacyPolicy();
        }
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return activity.findViewById(R.id.login);
    }

    private void type(String username, String password) {
        ((EditText) activity.findViewById(R.id.et_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
    }

    /**
     * The one-element array lets the lambda keep what it polled. getNextStartedActivity removes
     * the entry it returns, so the intent must be kept the moment it is non-null.
     */
    private Intent awaitStarted() {
        Intent[] started = new Intent[1];
        Await.until("an activity started", () -> (started[0] =
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * unique() gives null when no user row exists, which the error test uses to prove nothing was
     * stored.
     */
    private UserModel storedUser() {
        return Hin2nApplication.getInstance().getDaoSession().getUserModelDao().queryBuilder().unique();
    }

    @Test
    public void memberLoginThroughTheConsentDialogReportsTheClientInfo() {
        // nanoTime makes the name unique per run, so the device list search below cannot match a
        // report left by an earlier run.
        String deviceName = "robo-" + System.nanoTime();
        // The hostname checked in the device list at the end is expected to come from this
        // setting.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", deviceName);
        Button login = open(false);
        type("demo:phone", "");
        // An empty password keeps the button disabled, and both fields filled enable it.
        assertFalse(login.isEnabled());
        type("demo:phone", "phone-pass");
        assertTrue(login.isEnabled());

        login.performClick();
        // Idling the main looper lets the consent dialog appear before its views are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = activity.getWindow().getDecorView();
        TextView text = dialog.findViewById(R.id.tv_text);
        assertEquals("https://doc.vpn-service.example/#/privacy", Links.openedBy(text, "隐私政策"));
        assertEquals("https://doc.vpn-service.example/#/terms", Links.openedBy(text, "用户服务协议"));
        // Agreeing both records consent and lets the pending login carry on, so no second click is
        // needed.
        dialog.findViewById(R.id.btn_agree).performClick();
        assertTrue(PrivacyPolicyManager.getInstance().hasAgreedPrivacyPolicy());

        assertEquals(NewMainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("demo:phone", storedUser().getUsername());
        assertEquals("phone-pass", UserSingleton.getInstance().getPassword());
        // the password is stored encrypted, and reads back through the DAO
        try (Cursor row = Hin2nApplication.getInstance().getDaoSession().getDatabase()
                .rawQuery("SELECT PASSWORD FROM USER_MODEL", null)) {
            assertTrue(row.moveToFirst());
            // The raw column is read past the DAO to show the stored text is not the plain
            // password.
            assertFalse(row.getString(0).contains("phone-pass"));
        }
        // The MMKV entry under the username must not hold the plain password either.
        assertFalse(MMKV.defaultMMKV().decodeString("demo:phone").contains("phone-pass"));
        // detachAll drops cached entities, so the next query builds the user from the database row
        // and decrypts it. Without it, the cached object that already holds the plain password
        // would be returned.
        Hin2nApplication.getInstance().getDaoSession().getUserModelDao().detachAll();
        assertEquals("phone-pass", storedUser().getPassword());
        // the client info report reached the stand-in: this device is in the network's list
        Await.until("this device in the device list", () -> {
            try {
                RespJson list = ApiMannger.getApiService(ApiConstants.BASE_URL)
                        .getDeviceList("demo:phone", "phone-pass").execute().body();
                for (DeviceEntity device : DeviceListParser.parse(list.getData())) {
                    if (deviceName.equals(device.getHostname())) {
                        return "Android".equals(device.getGoos()) && device.getStatus() == 2;
                    }
                }
                return false;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void mainAccountLogsInAsItsMemberAccount() {
        Button login = open(true);
        activity.findViewById(R.id.btn_check).performClick();
        type("demo", "demo-main-pass");
        login.performClick();
        assertEquals(NewMainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // Logging in with the main account name stores the member account name and its password,
        // not the credentials that were typed.
        assertEquals("demo:phone", storedUser().getUsername());
        assertEquals("phone-pass", storedUser().getPassword());
    }

    @Test
    public void errorsAreShownAndTheScreenStays() {
        Button login = open(true);
        activity.findViewById(R.id.btn_check).performClick();
        type("demo:phone", "wrong");
        login.performClick();
        // The reply arrives off the main thread, so the toast is awaited rather than read at once.
        Await.until("error toast", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        // A whitespace-only username still enables the button, so the blank check happens only
        // when login is clicked.
        type("   ", "phone-pass");
        assertTrue(login.isEnabled());
        login.performClick();
        Await.until("error toast", () -> "账号或密码不能为空".equals(ShadowToast.getTextOfLatestToast()));
        // No started activity and no user row show that both failed attempts left the screen in
        // place.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(storedUser());
    }

    @Test
    public void rememberedNamesPasswordToggleAndLinks() {
        // Seeding one remembered name gives the dropdown a single item, at position 0.
        MMKV.defaultMMKV().encode(LoginActivity.kLoginedUsersKey, Collections.singleton("demo:laptop"));
        open(true);
        activity.findViewById(R.id.bt_username_list).performClick();
        // Idling shows the popup so its ListView can be found in the window.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = find(activity.getWindow().getDecorView(), ListView.class);
        menu.performItemClick(null, 0, 0);
        assertEquals("demo:laptop", ((EditText) activity.findViewById(R.id.et_username)).getText().toString());

        EditText password = activity.findViewById(R.id.et_password);
        Button eye = activity.findViewById(R.id.bt_password_visiable);
        // Each click flips both the input type and the icon, so two clicks bring back the masked
        // type and the closed-eye drawable.
        eye.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(R.mipmap.ic_new_pwd_visiable, shadowOf(eye.getBackground()).getCreatedFromResId());
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(R.mipmap.ic_new_pwd, shadowOf(eye.getBackground()).getCreatedFromResId());

        TextView protocol = activity.findViewById(R.id.tv_protocol);
        // Links.openedBy reports the URL opened by clicking the span with that text.
        assertEquals("https://doc.vpn-service.example/#/privacy", Links.openedBy(protocol, "隐私政策"));
        assertEquals("https://doc.vpn-service.example/#/terms", Links.openedBy(protocol, "用户服务协议"));
        assertEquals("https://vpn-service.example/",
                Links.openedBy(activity.findViewById(R.id.tv_websit), "vpn-service.example"));
    }

    @Test
    public void addUserStoresTheNetworkOfTheOldLoginUnderAUniqueName() throws IOException {
        open(true);
        type("demo:phone", "phone-pass");
        // The login info is fetched from the API directly, so addUser is tested without going
        // through the login flow.
        LoggedInUser user = ApiMannger.getApiService(ApiConstants.BASE_URL)
                .getLoginInfo("demo:phone", "phone-pass").execute().body();
        activity.addUser(user);
        // The second call with the same user stores a second setting, named with a (1) suffix so
        // the names stay unique.
        activity.addUser(user);

        List<N2NSettingModel> saved = Hin2nApplication.getInstance().getDaoSession().getN2NSettingModelDao().loadAll();
        assertEquals("demo:phone", saved.get(0).getName());
        assertEquals("demo:phone(1)", saved.get(1).getName());
        assertEquals("demo-office", saved.get(0).getCommunity());
        assertEquals("office-secret-key", saved.get(0).getPassword());
        assertEquals("sn1.service.example:7654", saved.get(0).getSuperNode());
        // Only the subnet is checked, since the host part of the IP comes from the API.
        assertTrue(saved.get(0).getIp().matches("10\\.88\\.0\\.\\d+"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Same depth-first search as findWebView, for any view type: returns the first match in child
     * order or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
