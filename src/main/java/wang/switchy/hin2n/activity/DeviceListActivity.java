/*
 * Fetches the current user's devices from a remote API, sorts them with DeviceComparator and shows
 * them in a pull-to-refresh list. Tapping a device opens DeviceDetailActivity with that
 * DeviceEntity. doOnCreate wires the listeners and makes the first load with refreshAction false,
 * and each swipe calls loadDeviceList(true). The flag changes only which toasts appear. The
 * request and each of its callbacks first check isDeviceListScreenForeground, which onPause,
 * onResume and isFinishing drive, so results that arrive while the screen is hidden are dropped.
 * Every exit path ends in finishDeviceListRefresh.
 */
package wang.switchy.hin2n.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.data.model.RespJson;
import wang.switchy.hin2n.adapter.DeviceListAdapter;
import wang.switchy.hin2n.api.ApiConstants;
import wang.switchy.hin2n.api.ApiMannger;
import wang.switchy.hin2n.api.DeviceListParser;
import wang.switchy.hin2n.compare.DeviceComparator;
import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.storage.db.base.UserModelDao;
import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.template.BaseTemplate;
import wang.switchy.hin2n.template.CommonTitleTemplate;
import wang.switchy.hin2n.tool.xlog.XLog;

public class DeviceListActivity extends BaseActivity {

    private static String TAG = DeviceListActivity.class.getSimpleName();



    private ListView mLv;

    private SwipeRefreshLayout mDeviceRefreshLayout;

    private List<DeviceEntity> mList;

    private ImageButton mIb;

    private TextView mTt;
    /**
     * Set true in onPause and false in onResume; the network callbacks read it later to decide
     * whether to touch the UI.
     */
    private boolean isInBackground = false;

    @Override
    protected BaseTemplate createTemplate() {
        return new CommonTitleTemplate(mContext, getString(R.string.title_device_list));
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {

        //获取列表实例
        mLv = findViewById(R.id.lv_device);
        mDeviceRefreshLayout = findViewById(R.id.swipe_refresh_devices);
        mIb = findViewById(R.id.back_button);
        mTt = findViewById(R.id.title_text);
        //设置标题名称
        mTt.setText(R.string.title_device_list);
        //隐藏左上角返回按钮
        mIb.setVisibility(View.INVISIBLE);
        mDeviceRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        mIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        //跳转到设备详情界面
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getBaseContext(), DeviceDetailActivity.class);
                // Position indexes into mList, which reloadDevices replaces together with the
                // adapter, so the list and the rows on screen stay in step.
                intent.putExtra("data", mList.get(position));
                startActivity(intent);
            }
        });

        //设备列表下拉刷新
        mDeviceRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDeviceList(true);
            }
        });

        // The initial load passes false, so a success shows no toast and an error message appears
        // without the refresh prefix.
        loadDeviceList(false);
    }


    private void loadDeviceList(boolean refreshAction) {
        // A swipe may already have started the spinner, so even a skipped request has to stop it.
        if (!isDeviceListScreenForeground()) {
            XLog.i(TAG, "skip device list request while background");
            finishDeviceListRefresh();
            return;
        }

        //获取当前表中的数据
        UserModelDao userModelDao = Hin2nApplication.getInstance().getDaoSession().getUserModelDao();
        // Sorts by Id in descending order and keeps one row, so the credentials come from the user
        // row that was inserted last.
        UserModel userModel = userModelDao.queryBuilder().orderDesc(UserModelDao.Properties.Id).limit(1).unique();

        ApiMannger.getApiService("https://api.devices.example/")
                .getDeviceList(userModel.getUsername(), userModel.getPassword())
                .enqueue(new Callback<RespJson>() {
                    @Override
                    public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                        // The response can arrive after the user has left the screen, so
                        // foreground is checked again here and not only when the request is sent.
                        if (!isDeviceListScreenForeground()) {
                            XLog.i(TAG, "ignore device list response while background");
                            finishDeviceListRefresh();
                            return;
                        }
                        // This check covers the HTTP status; the check below covers a missing body
                        // and the API's own code inside a 200 response.
                        if (response.code() != 200) {
                            showDeviceListError(refreshAction, "获取设备列表异常:" + response.message());
                            finishDeviceListRefresh();
                            return;
                        }
                        RespJson data = response.body();
                        if (data == null || data.getCode() != ApiConstants.CODE_SUCCESS) {
                            showDeviceListError(refreshAction, "解析设备列表异常");
                            finishDeviceListRefresh();
                            return;
                        }

                        //解析设备列表
                        ArrayList<DeviceEntity> deviceEntityList = DeviceListParser.parse(data.getData());

                        //排序
                        Collections.sort(deviceEntityList, new DeviceComparator());

                        XLog.i(TAG, "设备列表: " + deviceEntityList);

                        // The list is swapped in before the success toast, so the toast only
                        // appears once the new rows are bound.
                        reloadDevices(deviceEntityList);
                        showDeviceListSuccess(refreshAction);
                        finishDeviceListRefresh();
                    }

                    @Override
                    public void onFailure(Call<RespJson> call, Throwable t) {
                        if (!isDeviceListScreenForeground()) {
                            XLog.i(TAG, "ignore device list failure while background: " + t.getMessage());
                            finishDeviceListRefresh();
                            return;
                        }
                        showDeviceListError(refreshAction, "获取设备列表异常：" + t.getMessage());
                        finishDeviceListRefresh();
                    }
                });
    }

    private boolean isDeviceListScreenForeground() {
        // True only between onResume and onPause while the activity is not finishing.
        return !isInBackground && !isFinishing();
    }

    private void showToastIfForeground(String text, int duration) {
        if (isDeviceListScreenForeground()) {
            Toast.makeText(getApplicationContext(), text, duration).show();
        } else {
            XLog.i(TAG, "skip toast while background: " + text);
        }
    }

    private void finishDeviceListRefresh() {
        // Stopping only when isRefreshing is true keeps this call harmless on the initial load,
        // where no swipe started the spinner.
        if (mDeviceRefreshLayout != null && mDeviceRefreshLayout.isRefreshing()) {
            mDeviceRefreshLayout.setRefreshing(false);
        }
    }

    private void showDeviceListSuccess(boolean refreshAction) {
        // Only a user-started refresh confirms success; the silent first load shows nothing.
        if (refreshAction) {
            showToastIfForeground("刷新成功", Toast.LENGTH_SHORT);
        }
    }

    private void showDeviceListError(boolean refreshAction, String message) {
        // For example, a parse error during a swipe shows "刷新失败：解析设备列表异常", while the same error on
        // the first load shows "解析设备列表异常"; both use a long toast.
        showToastIfForeground(refreshAction ? "刷新失败：" + message : message, Toast.LENGTH_LONG);
    }

    private void reloadDevices(ArrayList<DeviceEntity> deviceEntityList) {
        // A new adapter is built for each successful load instead of updating the old one, and the
        // click listener then reads this new list.
        mList = deviceEntityList;
        DeviceListAdapter deviceListAdapter = new DeviceListAdapter(DeviceListActivity.this, R.layout.device_list_item, mList);
        //绑定适配器
        mLv.setAdapter(deviceListAdapter);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_device_list;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared after super.onResume, so responses that arrive from here on are shown.
        isInBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once set, later callbacks only stop the spinner and log, and they show no toast or new
        // list.
        isInBackground = true;
    }

}
