package wang.switchy.hin2n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import wang.switchy.hin2n.devicelibrary.UtilsApp;
import wang.switchy.hin2n.devicelibrary.data.BatteryStatusData;
import wang.switchy.hin2n.devicelibrary.utils.FileUtils;
import wang.switchy.hin2n.storage.db.base.UserModelDao;
import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.tool.PrivacyPolicyManager;
import wang.switchy.hin2n.user.UserSingleton;

/** The app's core: stored user, device id behind consent, battery snapshot. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(UserSingleton.class, "instance", null);
        ReflectionHelpers.setStaticField(PrivacyPolicyManager.class, "instance", null);
        UtilsApp.batteryStatusData = null;
    }

    @Test
    public void storedUserIsRestoredUntilLoginIsCleared() {
        UserModelDao dao = Hin2nApplication.getInstance().getDaoSession().getUserModelDao();
        dao.insert(new UserModel(null, "old", "pw0", "dev"));
        dao.insert(new UserModel(null, "alice:phone", "secret", "dev"));

        UserSingleton user = UserSingleton.getInstance();
        assertEquals("alice:phone", user.getUsername());
        assertEquals("secret", user.getPassword());

        user.clear();
        assertNull(user.getUsername());
        assertNull(user.getPassword());
        ReflectionHelpers.setStaticField(UserSingleton.class, "instance", null);
        assertNull("a cleared login is not restored by a new instance either",
                UserSingleton.getInstance().getUsername());
    }

    @Test
    public void deviceIdIsEmptyBeforeConsentThenStable() {
        assertEquals("", FileUtils.getSDDeviceTxt());

        PrivacyPolicyManager.getInstance().agreePrivacyPolicy();
        String id = FileUtils.getSDDeviceTxt();
        assertFalse(id.isEmpty());
        assertEquals(id, FileUtils.getSDDeviceTxt());
    }

    @Test
    public void batterySnapshotIsTakenOnlyAfterConsent() {
        Hin2nApplication app = Hin2nApplication.getInstance();
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no receiver before consent", UtilsApp.batteryStatusData);

        PrivacyPolicyManager.getInstance().agreePrivacyPolicy();
        app.initThirdPartySdks();
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();

        BatteryStatusData data = UtilsApp.batteryStatusData;
        assertEquals(57.0, data.battery_pct, 0);
        assertEquals(312, data.battery_temperature);
        assertEquals(2, data.is_charging);
        assertEquals(2, data.charge_type);
        assertEquals(3, data.battery_health);
    }
}
