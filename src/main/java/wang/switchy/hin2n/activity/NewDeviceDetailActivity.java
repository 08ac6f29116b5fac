/*
 * Shows one mesh device and lets the user refresh it. initData takes the DeviceEntity from the
 * intent and applies the peer transport status, then initView renders it through showDevice. The
 * two grid-cell listeners either copy the IP or call reloadDevice. reloadDevice fetches the whole
 * device list with the stored credentials, finds this device by uuid and clientId, replaces
 * mDevice and renders again. mDevice is the state shared by the listeners and the display.
 */
package wang.switchy.hin2n.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.gyf.immersionbar.ImmersionBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.data.model.RespJson;
import wang.switchy.hin2n.adapter.DeviceGridAdapter;
import wang.switchy.hin2n.api.ApiMannger;
import wang.switchy.hin2n.api.DeviceListParser;
import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.tool.PeerTransportStatusHelper;
import wang.switchy.hin2n.tool.xlog.XLog;
import wang.switchy.hin2n.user.UserSingleton;

/**
 * 设备详情: the device card tapped on the main screen (extra "data"), shown as a grid of IP,
 * system, ping and transport type. The IP cell copies the IP; the ping cell reloads this device
 * from the device list.
 */
public class NewDeviceDetailActivity extends NewBaseActivity {

    private static String TAG = NewDeviceDetailActivity.class.getSimpleName();

    @BindView(R.id.btn_back)
    Button mBackBtn;
    @BindView(R.id.tv_title)
    TextView mTitleView;
    @BindView(R.id.iv_owner)
    ImageView mIconView;
    @BindView(R.id.grid_view)
    GridView mGridView;

    /**
     * The device on screen. It is replaced on each successful reload, and the listeners read it
     * only when clicked.
     */
    private DeviceEntity mDevice;

    private View.OnClickListener mIpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // mDevice is read at click time, so after a reload the copied IP is the refreshed one.
            clipboard.setPrimaryClip(ClipData.newPlainText("ip", mDevice.getNetworking_ip()));
            Toast.makeText(getApplicationContext(), "组网IP已复制", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * This listener is handed to DeviceGridAdapter for the ping cell, so tapping that cell reloads
     * the device.
     */
    private View.OnClickListener mRefreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reloadDevice();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_device_detail;
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    @Override
    protected void initData() {
        super.initData();
        mDevice = (DeviceEntity) getIntent().getSerializableExtra("data");
        // The transport status is applied here before the first render, and again to each reloaded
        // device. That way both the first view and every refreshed view carry it.
        PeerTransportStatusHelper.applyToDevice(mDevice);
    }

    @Override
    protected void initView() {
        super.initView();
        showDevice();
    }

    @Override
    protected void setListener() {
        super.setListener();
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showDevice() {
        mTitleView.setText(mDevice.getName());
        // The owner mark shows on the user's own device, as on the main screen's cards.
        if (mDevice.getUuid() != null && mDevice.getUuid().equals(UserSingleton.getInstance().getUsername())) {
            mIconView.setVisibility(View.VISIBLE);
            mIconView.setImageResource(R.mipmap.ic_owner);
        } else {
            mIconView.setVisibility(View.GONE);
        }
        // A new adapter is built on every call, so a reload redraws every cell from the current
        // mDevice instead of patching cells in place.
        mGridView.setAdapter(new DeviceGridAdapter(mActivity, mDevice, mIpListener, mRefreshListener));
    }

    /**
     * Fetches the device list again and shows this device (same uuid and clientId) as it is now.
     */
    private void reloadDevice() {
        String username = UserSingleton.getInstance().getUsername();
        String password = UserSingleton.getInstance().getPassword();
        ApiMannger.getApiService("https://api.mesh-app.example/")
                .getDeviceList(username, password)
                .enqueue(new Callback<RespJson>() {
                    @Override
                    public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                        // The reply can arrive after the user has left the screen. In that case it
                        // is dropped, so no views are touched and no toast is shown.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        RespJson respJson = response.body();
                        // A non-200 status, an empty body or a service code other than 0 all count
                        // as failure. The toast shows the HTTP status message, not the service's
                        // own message.
                        if (response.code() != 200 || respJson == null || respJson.getCode() != 0) {
                            Toast.makeText(getApplicationContext(), "刷新失败:" + response.message(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        for (DeviceEntity device : DeviceListParser.parse(respJson.getData())) {
                            // The uuid and clientId pair picks out this device. TextUtils.equals
                            // treats two nulls as equal, so a device with a null clientId can
                            // still be matched.
                            if (TextUtils.equals(device.getUuid(), mDevice.getUuid())
                                    && TextUtils.equals(device.getClientId(), mDevice.getClientId())) {
                                PeerTransportStatusHelper.applyToDevice(device);
                                mDevice = device;
                                showDevice();
                                Toast.makeText(getApplicationContext(), "刷新成功", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // Reached when no entry matched. The old details stay on screen unchanged.
                        Toast.makeText(getApplicationContext(), "设备已不在列表中", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<RespJson> call, Throwable t) {
                        // The failure is logged even if the screen is gone, since only the toast
                        // needs a live activity.
                        XLog.w(TAG, "reload device failed: " + t.getMessage());
                        if (!isFinishing() && !isDestroyed()) {
                            Toast.makeText(getApplicationContext(), "刷新失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
