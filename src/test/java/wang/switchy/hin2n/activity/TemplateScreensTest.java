package wang.switchy.hin2n.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.R;
import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.user.UserSingleton;

/** The device list and device detail screens on the page template. */
@RunWith(RobolectricTestRunner.class)
public class TemplateScreensTest {

    @Test
    public void deviceListRowOpensDetailWhoseRowIsCopied() throws Exception {
        ReflectionHelpers.setStaticField(UserSingleton.class, "instance", null);
        Hin2nApplication.getInstance().getDaoSession().getUserModelDao()
                .insert(new UserModel(null, MainScreenTest.USER, MainScreenTest.PASSWORD, "device-1"));
        int expected = MainScreenTest.devices().size();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals(list.getString(R.string.title_device_list), ((TextView) list.findViewById(R.id.title_text)).getText().toString());
        ListView rows = list.findViewById(R.id.lv_device);
        Await.until("device rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == expected);

        DeviceEntity device = (DeviceEntity) rows.getAdapter().getItem(0);
        TextView name = rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_name);
        assertEquals(device.getName(), name.getText().toString());
        rows.performItemClick(null, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();

        DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
        assertEquals(device.getName(), ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
        ListView details = detail.findViewById(R.id.lv_device);
        ListAdapter adapter = details.getAdapter();
        assertEquals(4, adapter.getCount());
        assertEquals("组网IP:", ((TextView) adapter.getView(0, null, details).findViewById(R.id.tv_left)).getText().toString());
        details.performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(device.getNetworking_ip(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("组网IP:已复制", ShadowToast.getTextOfLatestToast());
    }
}
