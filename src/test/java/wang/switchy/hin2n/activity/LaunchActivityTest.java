package wang.switchy.hin2n.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import com.tencent.mmkv.MMKV;

import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.Links;
import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.ui.login.LoginActivity;
import wang.switchy.hin2n.storage.db.base.UserModelDao;
import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.tool.PrivacyPolicyManager;
import wang.switchy.hin2n.user.UserSingleton;

/** Start and privacy consent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private LaunchActivity activity;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(UserSingleton.class, "instance", null);
        ReflectionHelpers.setStaticField(PrivacyPolicyManager.class, "instance", null);
    }

    private View launch() {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idle(200);
        return activity.getWindow().getDecorView();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void agreeStoresConsentStartsSdksAndGoesOn() {
        View dialog = launch();
        TextView text = dialog.findViewById(R.id.tv_text);
        assertEquals("https://docs.appvendor.example/#/terms", Links.openedBy(text, "《用户服务协议》"));
        assertEquals("https://docs.appvendor.example/#/privacy", Links.openedBy(text, "《隐私政策》"));
        dialog.findViewById(R.id.btn_agree).performClick();

        assertTrue(PrivacyPolicyManager.getInstance().hasAgreedPrivacyPolicy());
        assertTrue(PrivacyPolicyManager.getInstance().isSdkInitialized());
        idle(1100);
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LaunchActivity.FLAG, next.getStringExtra(LaunchActivity.FLAG));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeExits() {
        View dialog = launch();
        dialog.findViewById(R.id.btn_disagree).performClick();
        assertEquals("您已拒绝用户协议与隐私政策，应用将退出", ShadowToast.getTextOfLatestToast());
        assertFalse(PrivacyPolicyManager.getInstance().hasAgreedPrivacyPolicy());

        SecurityManager before = System.getSecurityManager();
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            idle(1600);
        } catch (SecurityException expected) {
            // System.exit was called
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withConsentStoredItGoesStraightOn() {
        PrivacyPolicyManager.getInstance().agreePrivacyPolicy();
        View decor = launch();
        assertEquals(null, decor.findViewById(R.id.btn_agree));
        idle(1100);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNotNull(Hin2nApplication.getInstance());
    }

    private Intent awaitStarted() {
        Intent[] started = new Intent[1];
        Await.until("an activity started", () -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    private UserModelDao storeUser(String password) {
        PrivacyPolicyManager.getInstance().agreePrivacyPolicy();
        UserModelDao dao = Hin2nApplication.getInstance().getDaoSession().getUserModelDao();
        dao.insert(new UserModel(null, "demo:phone", password, "device"));
        return dao;
    }

    @Test
    public void autoLoginWithTheStoredAccountOpensTheMainScreen() {
        UserModelDao dao = storeUser("phone-pass");
        launch();
        assertEquals(NewMainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals(1, dao.count());
        assertEquals("demo:phone", UserSingleton.getInstance().getUsername());
        assertTrue(MMKV.defaultMMKV().decodeStringSet(LoginActivity.kLoginedUsersKey).contains("demo:phone"));
    }

    @Test
    public void autoLoginFailureShowsTheMessageThenLogin() {
        storeUser("changed-meanwhile");
        launch();
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    /** Turns System.exit into a SecurityException and keeps its status. */
    private static class ExitTrap extends SecurityManager {
        Integer status;

        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }
}
