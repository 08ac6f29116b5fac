/*
 * Runs the app's main screen: it shows whether the edge VPN link is idle, connecting, connected,
 * disconnecting or failed, and it drives that link by fetching a networking config from the API,
 * asking for VPN permission and then starting N2NService and a companion ForeService. A 3-second
 * refresh loop reads the service status while the screen is in the foreground, and EventBus events
 * from the service push status changes. The two sides meet in shared flags: an action lock that
 * disables the main button, a pending-disconnect flag, and lastLinkStatus, which decides when the
 * device list is fetched again. Devices are laid out in two balanced columns. VIP details, the
 * side menu and an MQTT session are also set up here.
 */
package wang.switchy.hin2n.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.data.LoginDataSource;
import wang.switchy.hin2n.activity.data.Result;
import wang.switchy.hin2n.activity.data.model.RespJson;
import wang.switchy.hin2n.activity.ui.login.LoginActivity;
import wang.switchy.hin2n.activity.ui.setting.SettingAboutActivity;
import wang.switchy.hin2n.activity.ui.setting.SettingActivity;
import wang.switchy.hin2n.activity.ui.setting.SettingFeedbackActivity;
import wang.switchy.hin2n.adapter.MainGridAdapter;
import wang.switchy.hin2n.api.ApiMannger;
import wang.switchy.hin2n.api.DeviceListParser;
import wang.switchy.hin2n.api.NetworkingConfigParser;
import wang.switchy.hin2n.compare.DeviceComparator;
import wang.switchy.hin2n.entity.DeviceEntity;
import wang.switchy.hin2n.entity.VIPInfo;
import wang.switchy.hin2n.event.ConnectingEvent;
import wang.switchy.hin2n.event.ErrorEvent;
import wang.switchy.hin2n.event.LinkEvent;
import wang.switchy.hin2n.event.LogChangeEvent;
import wang.switchy.hin2n.event.QSTileEvent;
import wang.switchy.hin2n.event.StartEvent;
import wang.switchy.hin2n.event.StopEvent;
import wang.switchy.hin2n.event.SupernodeDisconnectEvent;
import wang.switchy.hin2n.model.EdgeStatus;
import wang.switchy.hin2n.model.EdgeStatus.RunningStatus;
import wang.switchy.hin2n.model.N2NSettingInfo;
import wang.switchy.hin2n.model.SettingInfo;
import wang.switchy.hin2n.mqtt.MqttConstants;
import wang.switchy.hin2n.mqtt.MqttManager;
import wang.switchy.hin2n.mqtt.MqttMessageHandler;
import wang.switchy.hin2n.mqtt.model.MqttMessage;
import wang.switchy.hin2n.service.ForeService;
import wang.switchy.hin2n.service.N2NService;
import wang.switchy.hin2n.tool.ExternalLinkHelper;
import wang.switchy.hin2n.tool.PeerTransportStatusHelper;
import wang.switchy.hin2n.tool.xlog.XLog;
import wang.switchy.hin2n.user.UserSingleton;

/**
 * app主界面
 */
public class NewMainActivity extends NewBaseActivity {

    /**
     * Log tag used by every XLog call in this class.
     */
    private static String TAG = NewMainActivity.class.getSimpleName();
    private static final int REQUECT_CODE_SDCARD = 1;
    private static final int REQUECT_CODE_VPN = 2;
    /**
     * Static holder for the config parsed by linkVPN. startN2NService reads it both directly and
     * later from onActivityResult after the VPN permission dialog, so it must be set before either
     * path runs.
     */
    public static N2NSettingInfo mCurrentSettingInfo;
    /**
     * Period, in milliseconds, of the foreground status and device refresh loop. It is also the
     * first delay after setListener and onResume.
     */
    private static final int REFRESH_INTERVAL = 3000;
    //左侧滑动菜单
    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    //主页内容
    @BindView(R.id.mIv)
    ImageView mBgIV;
    @BindView(R.id.iv_menu)
    ImageView mMenuIV;
    @BindView(R.id.btn_level_up)
    Button mLevelUpBtn;
    @BindView(R.id.iv_status)
    ImageView mStatusIV;
    @BindView(R.id.tv_user)
    TextView mUserTV;
    @BindView(R.id.tv_status)
    TextView mStatusTV;
    @BindView(R.id.swipe_refresh_devices)
    SwipeRefreshLayout mDeviceRefreshLayout;
    @BindView(R.id.device_column_left)
    LinearLayout mDeviceColumnLeft;
    @BindView(R.id.device_column_right)
    LinearLayout mDeviceColumnRight;
    @BindView(R.id.btn_action)
    Button mActionBtn;

    //vip信息
    @BindView(R.id.ll_vip_bg)
    LinearLayout mVIPBGView;
    @BindView(R.id.ll_auth)
    LinearLayout mAuthBGView;
    @BindView(R.id.iv_vip)
    ImageView mVIPIV;
    @BindView(R.id.tv_auth)
    TextView mAuthTV;

    //左侧滑动菜单
    @BindView(R.id.ll_menu_left)
    LinearLayout mLeftMenu;
    @BindView(R.id.tv_user_id)
    TextView mUsernameTV;
    @BindView(R.id.ic_avatar)
    ImageView mAvatarIV;
    @BindView(R.id.btn_gotoOfficialWeb)
    LinearLayout mGotoWebBtn;

    /**
     * Stays null until getVIPInfo succeeds. getDeviceList checks for null before it touches the
     * authorisation count.
     */
    private VIPInfo mVipInfo;
    /**
     * Holds the most recent sorted device list. It is replaced only after a successful fetch, so a
     * failed request keeps the old cards. reloadDeviceList inspects its first entry, and initVIP
     * uses its size.
     */
    private List<DeviceEntity> mList;
    private LoginDataSource dataSource = new LoginDataSource();
    /**
     * Action lock. lockVpnAction sets it and unlockVpnAction or the timeout clears it. While it is
     * set the main button ignores taps, and refreshConnectStatus does not let a DISCONNECT report
     * reset the view.
     */
    private boolean vpnActionInProgress = false;
    /**
     * True from unLinkVPN until finishDisconnectAction, onStopEvent or onErrorEvent clears it.
     * While it is true, every status refresh and connecting event shows the disconnecting view
     * instead of what the service reports.
     */
    private boolean vpnDisconnectInProgress = false;
    /**
     * Set only once, by ensureUserSession, when credentials are missing. After that the lifecycle
     * and setup methods return early because the activity is already finishing.
     */
    private boolean missingUserSession = false;
    /**
     * Periodic refresh task, created in initData. It stays null if the session check fails first,
     * and onResume and onPause test for that.
     */
    private Runnable runnable;
    /**
     * Binding used only so that stopForeService has a connection to unbind. Both callbacks are
     * intentionally empty.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the whole task to the background instead of finishing this activity. The
        // running link, the action lock and the timers stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private int i = 0;
    // 创建Handler
    private Handler handler = new Handler();
    private String logTxtPath;

    /**
     * Set by onPause and cleared by onResume. It stops the refresh loop from re-posting itself and
     * makes device requests and toasts skip their work.
     */
    private boolean isInBackground = false;

    /**
     * Last view state applied by the state methods. Each state method except disconnectingState
     * reloads devices only when the state actually changes.
     */
    private LinkStatus lastLinkStatus;

    /**
     * View states of the main screen, tracked by lastLinkStatus. They mirror the five
     * state-rendering methods.
     */
    enum LinkStatus {
        normal,
        linking,
        disconnecting,
        success,
        error
    }

    enum DeviceType {
        Windows,
        Linux,
        Synology,
        Debian,
        Ubuntu,
        Fedora,
        Centos,
        RHEL,
        OpenSUSE,
        ArchLinux,
        Mint,
        Manjaro,
        PVE,
        Macos,
        OpenWRT,
        Android,
        I0S,
        Unknown
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_new;
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
    }

    @Override
    protected void initData() {
        // The session check comes first, so a logged-out user is redirected before EventBus
        // registration, network calls or the timer are created. The registration guard keeps a
        // repeated initData from registering twice.
        super.initData();
        if (!ensureUserSession()) {
            return;
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Must be set before reloadDeviceList, which compares the first device's status against
        // this value. When mList is still null the fetch always happens.
        lastLinkStatus = LinkStatus.normal;
        reloadDeviceList(false);
        // 2.开启定时器，每隔 3 秒刷新一次
        runnable = new Runnable() {
            public void run() {
                // The loop keeps itself going only while in the foreground. Once backgrounded it
                // stops re-posting, and onResume starts a new chain.
                if (!isInBackground) {
                    XLog.i(TAG, "runnable - 前台刷新");
                    refreshConnectStatus();
                    reloadDeviceList(false);
                    handler.postDelayed(this, REFRESH_INTERVAL);
                } else {
                    XLog.i(TAG, "runnable - 后台停止刷新");
                }
            }
        };
        getVIPInfo();
    }

    @Override
    protected void initView() {
        super.initView();
        // initData has already redirected to login, so no views are wired for a finishing
        // activity.
        if (missingUserSession) {
            return;
        }
        bindUsername();
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null, R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // A clickable drawer view consumes its own touches, so taps on the open menu do
                // not fall through to the main content underneath.
                drawerView.setClickable(true);
                // The status bar font turns dark while the drawer is open and switches back to
                // light when it closes.
                ImmersionBar.with(mActivity).statusBarDarkFont(true).init();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                ImmersionBar.with(mActivity).statusBarDarkFont(false).init();
            }
        };

        // 界面初始化操作
        initLeftMenu();
    }

    private void bindUsername() {
        String username = UserSingleton.getInstance().getUsername();
        // A null username becomes an empty string so the greeting format never prints "null".
        if (username == null) {
            username = "";
        }
        mUserTV.setText(getString(R.string.main_greeting_user, username));
    }

    @Override
    protected void setListener() {
        super.setListener();
        if (missingUserSession) {
            return;
        }
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);

        // Paints the initial view from the live service state. No service counts as idle.
        // LinkEvent(2) is posted only for CONNECTED, and every other branch posts LinkEvent(1).
        if (N2NService.INSTANCE == null) {
            normalState();
            EventBus.getDefault().post(new LinkEvent(1));
        } else {
            RunningStatus status = N2NService.INSTANCE.getCurrentStatus();
            switch (status) {
                case CONNECTING:
                    linkingState();
                    EventBus.getDefault().post(new LinkEvent(1));
                    break;
                case CONNECTED:
                    successState();
                    EventBus.getDefault().post(new LinkEvent(2));
                    break;
                case DISCONNECT:
                    normalState();
                    EventBus.getDefault().post(new LinkEvent(1));
                    break;
                default:
                    errorState();
                    EventBus.getDefault().post(new LinkEvent(1));
                    break;
            }
        }

        mDeviceRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh passes true, which skips reloadDeviceList's skip rule and makes the
        // result toast visible to the user.
        mDeviceRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadDeviceList(true);
            }
        });

        mGotoWebBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalLinkHelper.open(NewMainActivity.this, "https://mesh-app.example/user/index.html");
            }
        });

        // Tapping the status text opens the log viewer with no error message attached.
        mStatusTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogViewer("");
            }
        });

        mActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three guards come before any action: a stop already running in the service, this
                // screen's own action lock, and a service that is still connecting.
                if (N2NService.INSTANCE != null && N2NService.INSTANCE.isStopInProgress()) {
                    XLog.i(TAG, "ignore VPN action click while edge is stopping");
                    return;
                }
                if (vpnActionInProgress) {
                    XLog.i(TAG, "ignore duplicate VPN action click");
                    return;
                }

                // With no service instance the link counts as DISCONNECT, so the else branch below
                // links.
                RunningStatus status = N2NService.INSTANCE == null
                        ? RunningStatus.DISCONNECT
                        : N2NService.INSTANCE.getCurrentStatus();
                if (status == RunningStatus.CONNECTING) {
                    XLog.i(TAG, "ignore VPN action click while edge is connecting");
                    return;
                }
                // The live status chooses the action. CONNECTED disconnects and
                // SUPERNODE_DISCONNECT stops the service and then relinks. Anything else links
                // fresh, including DISCONNECT, FAILED and the no-service case. Every branch then
                // schedules the 3 s and 6 s device refreshes.
                if (N2NService.INSTANCE != null && status == RunningStatus.CONNECTED) {
                    unLinkVPN();
                    scheduleDeviceListRefreshAfterAction();
                } else if (N2NService.INSTANCE != null && status == RunningStatus.SUPERNODE_DISCONNECT) {
                    retryVPNAfterStop();
                    scheduleDeviceListRefreshAfterAction();
                } else {
                    linkVPN();
                    scheduleDeviceListRefreshAfterAction();
                }
            }
        });
        mMenuIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(mLeftMenu);
            }
        });

        // The authorisation count opens the list of the network's devices.
        mAuthBGView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the base context to start the device list screen.
                startActivity(new Intent(NewMainActivity.this.getBaseContext(), DeviceListActivity.class));
            }
        });

        mLevelUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalLinkHelper.open(NewMainActivity.this, "https://mesh-app.example/");
            }
        });

        // 启动定时器
        handler.postDelayed(runnable, REFRESH_INTERVAL);

        SettingInfo settingInfo = UserSingleton.getInstance().getSettingInfo();
        if (settingInfo.isAutoNetworking()) {
            // Auto-networking simulates a tap so the same guards and branch choice apply as for a
            // manual click.
            mActionBtn.performClick();
        }
    }

    private boolean isMainScreenForeground() {
        // Foreground means not paused and not finishing or destroyed. Network callbacks and toasts
        // check this because they can arrive after the screen has gone.
        return !isInBackground && !isFinishing() && !isDestroyed();
    }

    private void showToastIfForeground(String msg, int duration) {
        if (isMainScreenForeground()) {
            // Uses the application context so the toast does not hold onto this activity.
            Toast.makeText(getApplicationContext(), msg, duration).show();
        } else {
            XLog.i(TAG, "skip toast while background: " + msg);
        }
    }

    private void unLinkVPN() {
        XLog.i(TAG, "unLinkVPN");
        // The flag and the 10-second lock are set first, so that any status event arriving during
        // the stop renders as disconnecting and further taps are ignored.
        vpnDisconnectInProgress = true;
        lockVpnAction(10000);
        if (runnable != null) {
            // The refresh loop is removed here and is not re-posted on this path. It resumes only
            // through onResume or a successful linkVPN.
            handler.removeCallbacks(runnable);
        }
        disconnectingState();
        EventBus.getDefault().post(new LinkEvent(1));
        boolean stopping = false;
        if (N2NService.INSTANCE != null) {
            // Cleanup runs in the stop callback. If there is no service, or stop returns false,
            // the disconnect is finished right here instead of waiting for the callback.
            stopping = N2NService.INSTANCE.stop(new Runnable() {
                @Override
                public void run() {
                    stopForeService();
                    finishDisconnectAction();
                }
            });
        }
        if (!stopping) {
            stopForeService();
            finishDisconnectAction();
        }
    }

    private void finishDisconnectAction() {
        // Clears the pending-disconnect flag before normalState, so later refreshes show the real
        // status again. It ends by releasing the action lock.
        vpnDisconnectInProgress = false;
        normalState();
        EventBus.getDefault().post(new LinkEvent(1));
        unlockVpnAction();
    }

    private void retryVPNAfterStop() {
        XLog.i(TAG, "retryVPNAfterStop");
        // The 30-second lock covers both the stop and the relink. If there is no service it goes
        // straight to linkVPN, which takes its own lock.
        lockVpnAction(30000);
        linkingState();
        if (N2NService.INSTANCE == null) {
            unlockVpnAction();
            linkVPN();
            return;
        }
        boolean stopping = N2NService.INSTANCE.stop(new Runnable() {
            @Override
            public void run() {
                stopForeService();
                // After the foreground service is stopped, a 300 ms pause comes before relinking.
                // The lock is released first and linkVPN then locks again with its own 25-second
                // timeout.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unlockVpnAction();
                        linkVPN();
                    }
                }, 300);
            }
        });
        // When stop returns false, only the lock is released. The view stays in the linking state
        // and no relink is attempted.
        if (!stopping) {
            unlockVpnAction();
        }
    }

    private void linkVPN() {
        XLog.i(TAG, "linkVPN");
        // The 25-second lock spans the config request, the permission dialog and the service
        // start. On success it is released later by a CONNECTED status or by the timeout.
        lockVpnAction(25000);
        XLog.i(TAG, "开始获取连接VPN的配置");
        String username = UserSingleton.getInstance().getUsername();
        String password = UserSingleton.getInstance().getPassword();
        // Same credential rule as ensureUserSession: the username must not be blank after trimming
        // and the password must not be empty. Failing it releases the lock without making a
        // request.
        if (username == null || username.trim().length() == 0 || password == null || password.length() == 0) {
            XLog.w(TAG, "linkVPN skipped: missing user session");
            Toast.makeText(getApplicationContext(), "登录状态失效，请重新登录", Toast.LENGTH_LONG).show();
            unlockVpnAction();
            return;
        }
        Call<RespJson> call = ApiMannger.getApiService("https://api.mesh-app.example/")
                .getNetworkingConfig(username.trim(), password);
        call.enqueue(new Callback<RespJson>() {
            @Override
            public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                // Every failure branch below shows a toast and releases the lock, so the button
                // becomes usable again.
                if (response.code() != 200) {
                    Toast.makeText(getApplicationContext(), "获取组网配置异常:" + response.message(), Toast.LENGTH_LONG).show();
                    unlockVpnAction();
                    return;
                }
                RespJson respJson = response.body();
                if (respJson == null) {
                    Toast.makeText(getApplicationContext(), "服务器异常，请稍后再试！", Toast.LENGTH_LONG).show();
                    unlockVpnAction();
                    return;
                }
                if (respJson.getCode() != 0) {
                    Toast.makeText(getApplicationContext(), "获取组网配置异常:" + response.message(), Toast.LENGTH_LONG).show();
                    unlockVpnAction();
                    return;
                }

                try {
                    // The parser's IllegalArgumentException marks a malformed config. Any other
                    // exception from parsing is not caught here.
                    mCurrentSettingInfo = getN2NSettingModel(respJson.getData());
                } catch (IllegalArgumentException e) {
                    Toast.makeText(getApplicationContext(), "组网配置格式异常", Toast.LENGTH_LONG).show();
                    XLog.e(TAG, "解析组网配置失败: " + e.getMessage());
                    unlockVpnAction();
                    return;
                }
                XLog.i(TAG, "连接VPN的配置：" + mCurrentSettingInfo.toString());

                linkingState();
                // A true result means either that the service started or that the permission
                // dialog was shown. A false result means handleVpnStartException has already reset
                // the view and the lock.
                if (!requestVpnPermissionOrStart()) {
                    return;
                }
                // The companion foreground service starts even while the permission dialog is
                // still open.
                startForeService();

                // Posts the refresh loop after 1 second so the connecting progress is picked up
                // quickly.
                handler.postDelayed(runnable, 1000);
            }

            @Override
            public void onFailure(Call<RespJson> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "获取组网配置异常：" + t.getMessage(), Toast.LENGTH_LONG).show();
                unlockVpnAction();
            }
        });
    }

    private boolean ensureUserSession() {
        // Once the session is marked missing, later calls return false at once without starting
        // another redirect.
        if (missingUserSession) {
            return false;
        }
        String username = UserSingleton.getInstance().getUsername();
        String password = UserSingleton.getInstance().getPassword();
        if (username != null && username.trim().length() > 0 && password != null && password.length() > 0) {
            return true;
        }
        missingUserSession = true;
        // Stops the refresh loop if it already exists, so no request is sent without credentials.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        XLog.w(TAG, "missing user session, redirect to login");
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so leaving login does not
        // return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        return false;
    }

    private Runnable actionUnlockRunnable;

    private void lockVpnAction(long timeoutMs) {
        // Disables the button and replaces any earlier timeout, so only the newest timeout is
        // pending. For example, linkVPN's 25000 ms releases the lock 25 s later if no status event
        // does it first.
        vpnActionInProgress = true;
        mActionBtn.setEnabled(false);
        if (actionUnlockRunnable != null) {
            handler.removeCallbacks(actionUnlockRunnable);
        }
        actionUnlockRunnable = new Runnable() {
            @Override
            public void run() {
                unlockVpnAction();
            }
        };
        handler.postDelayed(actionUnlockRunnable, timeoutMs);
    }

    private void unlockVpnAction() {
        // Safe to call repeatedly. It re-enables the button and cancels the pending timeout, so a
        // stale timeout cannot fire later.
        vpnActionInProgress = false;
        mActionBtn.setEnabled(true);
        if (actionUnlockRunnable != null) {
            handler.removeCallbacks(actionUnlockRunnable);
            actionUnlockRunnable = null;
        }
    }

    private void scheduleDeviceListRefreshAfterAction() {
        // 分两次延迟刷新设备列表
        mActionBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDeviceList(false);
            }
        }, 3000);
        mActionBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDeviceList(false);
            }
        }, 6000);
    }

    /**
     * 初始化侧边栏
     */
    private void initLeftMenu() {
        // Shows the raw username, which may be null, in the side menu header.
        TextView userIdTextView = findViewById(R.id.tv_user_id);
        userIdTextView.setText(UserSingleton.getInstance().getUsername());

        // 初始化MQTT连接
        initMqtt();

        // 点击设置
        RelativeLayout settingItem = findViewById(R.id.rl_setting);
        settingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewMainActivity.this.getBaseContext(), SettingActivity.class);
                NewMainActivity.this.startActivity(intent);
            }
        });

        // 点击意见反馈
        RelativeLayout feedbackItem = findViewById(R.id.rl_feedback);
        feedbackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewMainActivity.this.getBaseContext(), SettingFeedbackActivity.class);
                NewMainActivity.this.startActivity(intent);
            }
        });

        // 点击关于
        RelativeLayout aboutItem = findViewById(R.id.rl_about);
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewMainActivity.this.getBaseContext(), SettingAboutActivity.class);
                NewMainActivity.this.startActivity(intent);
            }
        });

        // 点击使用帮助
        RelativeLayout helpItem = findViewById(R.id.rl_help);
        helpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalLinkHelper.open(NewMainActivity.this, "https://doc.mesh-app.example/");
            }
        });

        // 点击查看运行日志
        RelativeLayout upLoadItem = findViewById(R.id.rl_uploadlog);
        upLoadItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogViewer("");
            }
        });
    }

    private void initVIP() {
        // Requires mVipInfo to be non-null, so it is called only from the VIP response. A VIP user
        // sees the expiry text and no upgrade button.
        if (mVipInfo.isVip()) {
            // 设置背景圆角
            mVIPBGView.setBackgroundResource(R.drawable.vip_rounded_corner);
            mVIPIV.setImageResource(R.mipmap.ic_vip);
            mAuthTV.setText(mVipInfo.getVipExpireTime());
            mLevelUpBtn.setVisibility(View.GONE);

        } else {
            // 设置背景圆角
            mVIPBGView.setBackgroundResource(R.drawable.novip_rounded_corner);
            mVIPIV.setImageResource(R.mipmap.ic_no_vip);
            mLevelUpBtn.setVisibility(View.VISIBLE);

            // The count is shown only if devices have already loaded. Otherwise getDeviceList
            // fills it in later. For example, 3 devices give a count of 3 out of 20.
            if (mList != null && mList.size() > 0) {
                mAuthTV.setText("授权数量：" + mList.size() + "/20");
            }
        }
    }

    /**
     * Intent of the last started ForeService. stopForeService reuses it to stop the same service.
     */
    private Intent forceIntent;

    private void startForeService() {
        XLog.i(TAG, "startForeService");
        try {
            forceIntent = new Intent().setClass(NewMainActivity.this, ForeService.class);
            // Binds and starts the service. From Android O onward, a service started from here
            // must be started as a foreground service. Failures are only logged.
            bindService(forceIntent, mConnection, BIND_AUTO_CREATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(forceIntent);
            } else {
                startService(forceIntent);
            }
        } catch (Exception e) {
            XLog.w(TAG, "startForeService failed", e);
        }
    }

    private boolean requestVpnPermissionOrStart() {
        try {
            // VpnService.prepare returns null when this app already holds VPN consent. Otherwise
            // it returns the system consent intent, and the answer arrives in onActivityResult
            // under REQUECT_CODE_VPN.
            Intent vpnPrepareIntent = VpnService.prepare(NewMainActivity.this);
            if (vpnPrepareIntent != null) {
                XLog.i(TAG, "request VPN permission");
                startActivityForResult(vpnPrepareIntent, REQUECT_CODE_VPN);
                return true;
            }
            XLog.i(TAG, "VPN permission already granted");
            return startN2NService();
        } catch (Exception e) {
            handleVpnStartException("无法打开系统 VPN 授权页面，请检查系统 VPN 组件", e);
            return false;
        }
    }

    private boolean startN2NService() {
        // A missing config is handled like a failed start, so the view and the lock are reset.
        if (mCurrentSettingInfo == null) {
            handleVpnStartException("VPN 配置为空，无法启动连接", null);
            return false;
        }
        Intent intent = new Intent(NewMainActivity.this, N2NService.class);
        Bundle bundle = new Bundle();
        XLog.i(TAG, "onActivityResult: " + mCurrentSettingInfo.toString());
        // The config travels as a Parcelable inside a bundle. The bundle is put under the
        // "Setting" extra and the config under the "n2nSettingInfo" key within it.
        bundle.putParcelable("n2nSettingInfo", mCurrentSettingInfo);

        intent.putExtra("Setting", bundle);
        System.out.println("配置信息:" + mCurrentSettingInfo.getVersion());
        try {
            // From Android O onward the service must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            return true;
        } catch (Exception e) {
            handleVpnStartException("启动 VPN 服务失败", e);
            return false;
        }
    }

    private void handleVpnStartException(String error, Exception e) {
        // A null exception means a validation failure, so nothing is attached to the log.
        if (e == null) {
            XLog.e(TAG, error);
        } else {
            XLog.e(TAG, error, e);
        }
        // Returns the screen to idle, releases the lock and posts LinkEvent(1) before showing a
        // user-facing message.
        normalState();
        unlockVpnAction();
        EventBus.getDefault().post(new LinkEvent(1));
        Toast.makeText(getApplicationContext(), getVpnStartUserMessage(error), Toast.LENGTH_LONG).show();
    }

    private String getVpnStartUserMessage(String error) {
        // Matches by exact string, so callers must pass one of these three literals. Any other
        // text falls back to the generic retry message.
        if ("无法打开系统 VPN 授权页面，请检查系统 VPN 组件".equals(error)) {
            return "当前设备缺少系统 VPN 授权组件，无法建立连接。请联系设备管理员处理。";
        }
        if ("启动 VPN 服务失败".equals(error)) {
            return "VPN 服务启动失败，请稍后重试。";
        }
        if ("VPN 配置为空，无法启动连接".equals(error)) {
            return "连接配置异常，请重新登录后再试。";
        }
        return "连接启动失败，请稍后重试。";
    }

    private void stopForeService() {
        XLog.i(TAG, "stopForeService");
        try {
            // Any exception in this block is caught and printed, including one from unbinding a
            // connection that is not bound, so every disconnect and destroy path can call it.
            unbindService(mConnection);
            stopService(forceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XLog.i(TAG, "onActivityResult");
        // Only the VPN request code is handled. Consent starts the edge service, and refusal
        // releases the lock and returns the view to idle.
        if (requestCode == REQUECT_CODE_VPN && resultCode == RESULT_OK) {
            startN2NService();
        } else if (requestCode == REQUECT_CODE_VPN) {
            unlockVpnAction();
            normalState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when the session redirect is under way or initData never created the loop.
        if (missingUserSession || runnable == null) {
            return;
        }
        XLog.i(TAG, "onResume - 切换到前台");
        this.isInBackground = false;
        SharedPreferences n2nSp = getSharedPreferences("Hin2n", MODE_PRIVATE);
        // Reloads the log path persisted by onPause or onLogChangeEvent. The default is an empty
        // string.
        this.logTxtPath = n2nSp.getString("current_log_path", "");

        refreshConnectStatus();
        reloadDeviceList(false);
        // 重新启动定时器
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, REFRESH_INTERVAL);
        XLog.i(TAG, "前台定时刷新已启动");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (missingUserSession || runnable == null) {
            return;
        }
        XLog.i(TAG, "onPause - 切换到后台");
        this.isInBackground = true;
        SharedPreferences n2nSp = getSharedPreferences("Hin2n", MODE_PRIVATE);
        // Persists the current log path so that it survives a process restart.
        n2nSp.edit().putString("current_log_path", this.logTxtPath).apply();

        // 停止定时器，不移除已创建的 runnable
        handler.removeCallbacks(runnable);
        XLog.i(TAG, "后台定时刷新已停止");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XLog.i(TAG, "onDestroy");
        // 确保停止定时器
        if (handler != null && runnable != null) {
            // Removes both handler tasks, so no refresh and no lock timeout reaches a destroyed
            // screen.
            handler.removeCallbacks(runnable);
            XLog.i(TAG, "定时器已停止");
        }
        if (handler != null && actionUnlockRunnable != null) {
            handler.removeCallbacks(actionUnlockRunnable);
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The MQTT session outlives this screen; its listener holds the screen and goes with it.
        MqttManager.getInstance().setConnectionListener(null);
        // Unbinds and stops the companion service when the screen is destroyed.
        stopForeService();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartEvent(StartEvent startEvent) {
        XLog.i(TAG, "onStartEvent");
        // Waits 200 ms and then re-reads the real status. The screen turns successful and unlocks
        // only if the service reports CONNECTED, and a pending disconnect takes precedence.
        mActionBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVpnDisconnecting()) {
                    disconnectingState();
                    return;
                }
                RunningStatus status = getRealEdgeStatus();
                if (status == RunningStatus.CONNECTED) {
                    successState();
                    unlockVpnAction();
                    EventBus.getDefault().post(new LinkEvent(2));
                }
            }
        }, 200);
    }

    /**
     * 快速设置磁贴点击事件
     *
     * @param qstileEvent 磁贴状态事件
     */
    @Subscribe
    public void onQSTileEvent(QSTileEvent qstileEvent) {
        XLog.i(TAG, "onQSTileEvent");
        qstileEvent.getState();
        // The tile takes the same path as a button tap, including its guards. It then schedules
        // its own 3 s and 6 s device refreshes.
        mActionBtn.performClick();

        mActionBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDeviceList(false);
            }
        }, 3000);
        mActionBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDeviceList(false);
            }
        }, 6000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopEvent(StopEvent stopEvent) {
        XLog.i(TAG, "onStopEvent");
        mActionBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only if the service still reports DISCONNECT or FAILED 200 ms later. It
                // clears the disconnect flag and the lock and stops the companion service.
                RunningStatus status = getRealEdgeStatus();
                if (status == RunningStatus.DISCONNECT || status == RunningStatus.FAILED) {
                    stopForeService();
                    vpnDisconnectInProgress = false;
                    normalState();
                    unlockVpnAction();
                    EventBus.getDefault().post(new LinkEvent(1));
                }
            }
        }, 200);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorEvent(ErrorEvent errorEvent) {
        XLog.i(TAG, "onErrorEvent");
        // Resets the whole link state whatever was in progress. The error toast and the log viewer
        // appear only in the foreground, and a blank message is replaced by the generic
        // connect-failed text.
        vpnDisconnectInProgress = false;
        normalState();
        unlockVpnAction();
        EventBus.getDefault().post(new LinkEvent(1));
        String message = errorEvent.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = getString(R.string.toast_connect_failed);
        }
        if (isMainScreenForeground()) {
            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
            openLogViewer(message);
        } else {
            XLog.i(TAG, "skip error prompt while background: " + message);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectingEvent(ConnectingEvent connectingEvent) {
        XLog.i(TAG, "onConnectingEvent");
        // While a disconnect is pending, connecting events keep showing the disconnecting view.
        if (isVpnDisconnecting()) {
            disconnectingState();
            EventBus.getDefault().post(new LinkEvent(1));
            return;
        }
        linkingState();
        EventBus.getDefault().post(new LinkEvent(1));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSupernodeDisconnectEvent(SupernodeDisconnectEvent supernodeDisconnectEvent) {
        XLog.i(TAG, "onSupernodeDisconnectEvent");
        // Releasing the lock lets the next tap reach the SUPERNODE_DISCONNECT branch, which stops
        // the service and relinks.
        errorState();
        unlockVpnAction();
        EventBus.getDefault().post(new LinkEvent(1));
        showToastIfForeground(getString(R.string.toast_disconnect_and_retry), Toast.LENGTH_SHORT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogChangeEvent(LogChangeEvent logChangeEvent) {
        // Stores the new path under the same preference key that onResume and refreshLogPath read.
        this.logTxtPath = logChangeEvent.getTxtPath();
        SharedPreferences n2nSp = getSharedPreferences("Hin2n", MODE_PRIVATE);
        n2nSp.edit().putString("current_log_path", this.logTxtPath).apply();
        showLog();
    }

    private void showLog() {
    }

    private void openLogViewer(String errorMessage) {
        // Resolves the log path first. Each extra is added only when it is non-blank, and the
        // drawer is closed after the viewer starts.
        refreshLogPath();
        Intent intent = new Intent(NewMainActivity.this.getBaseContext(), LogViewerActivity.class);
        if (logTxtPath != null && !logTxtPath.trim().isEmpty()) {
            intent.putExtra("log_path", logTxtPath);
        }
        if (errorMessage != null && !errorMessage.trim().isEmpty()) {
            intent.putExtra("error_message", errorMessage);
        }
        startActivity(intent);
        if (mDrawerLayout != null && mLeftMenu != null && mDrawerLayout.isDrawerOpen(mLeftMenu)) {
            mDrawerLayout.closeDrawer(mLeftMenu);
        }
    }

    private void refreshLogPath() {
        // Fallback order: the field, then the running service's current log path, then the
        // persisted preference.
        if ((logTxtPath == null || logTxtPath.trim().isEmpty()) && N2NService.INSTANCE != null) {
            logTxtPath = N2NService.INSTANCE.getCurrentLogPath();
        }
        if (logTxtPath == null || logTxtPath.trim().isEmpty()) {
            SharedPreferences n2nSp = getSharedPreferences("Hin2n", MODE_PRIVATE);
            logTxtPath = n2nSp.getString("current_log_path", "");
        }
    }

    public Result<Object> addMac(String ucid, String mac) {
        System.out.println(String.format("ADD--MAC：%s -- %s", ucid, mac));
        // Returns the data source's result unchanged. Only a Success result is logged.
        Result<Object> result = dataSource.addMac(ucid, mac);
        if (result instanceof Result.Success) {
            Log.e("添加成功", "-------" + ucid + "-----" + mac);
        }
        return result;
    }

    private N2NSettingInfo getN2NSettingModel(Object data) {
        // Combines the server data with the port from the user's local settings.
        return NetworkingConfigParser.parse(data, UserSingleton.getInstance().getSettingInfo().getPort());
    }

    /**
     * @Description: 正常状态（初始状态）
     */
    private void normalState() {
        // The view reset runs every time. The device reload runs only when the state changes, as
        // in the other state methods.
        mStatusIV.clearAnimation();
        mBgIV.setImageResource(R.mipmap.bg_normal);
        mStatusIV.setImageResource(0);
        mStatusTV.setText("星空组网暂未建立连接");
        mActionBtn.setText("");
        mActionBtn.setBackgroundResource(R.mipmap.ic_btn_link_normal);
        if (lastLinkStatus != LinkStatus.normal) {
            reloadDeviceList(false);
        }
        lastLinkStatus = LinkStatus.normal;
    }

    /**
     * @Description: 链接中状态
     */
    private void linkingState() {
        // The rotating icon marks the pending state. Switching to linking from any other state
        // triggers a device reload.
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_animation);
        mStatusIV.startAnimation(animation);
        mBgIV.setImageResource(R.mipmap.bg_linking);
        mStatusIV.setImageResource(R.mipmap.ic_tip_link_ing);
        mStatusTV.setText("正在建立安全连接");
        mActionBtn.setText("");
        mActionBtn.setBackgroundResource(R.mipmap.ic_btn_link_ing);
        if (lastLinkStatus != LinkStatus.linking) {
            reloadDeviceList(false);
        }
        lastLinkStatus = LinkStatus.linking;
    }

    private void disconnectingState() {
        // Unlike the other state methods, this one never reloads devices. It also writes a label
        // with its own text colour and size onto the button.
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_animation);
        mStatusIV.startAnimation(animation);
        mBgIV.setImageResource(R.mipmap.bg_linking);
        mStatusIV.setImageResource(R.mipmap.ic_tip_link_ing);
        mStatusTV.setText("正在断开安全连接");
        mActionBtn.setText("断开中");
        mActionBtn.setTextColor(0xFF0C233B);
        mActionBtn.setTextSize(12);
        mActionBtn.setBackgroundResource(R.drawable.main_action_btn_pending);
        lastLinkStatus = LinkStatus.disconnecting;
    }

    /**
     * @Description: 链接成功
     */
    private void successState() {
        // Stops the rotation and shows the connected visuals. Arriving from any other state
        // reloads the devices.
        mStatusIV.clearAnimation();
        mBgIV.setImageResource(R.mipmap.bg_success);
        mStatusIV.setImageResource(R.mipmap.ic_tip_link_success);
        mStatusTV.setText("星空组网已建立安全连接");
        mActionBtn.setText("");
        mActionBtn.setBackgroundResource(R.mipmap.ic_btn_link_success);
        if (lastLinkStatus != LinkStatus.success) {
            reloadDeviceList(false);
        }
        lastLinkStatus = LinkStatus.success;
    }

    /**
     * @Description: 链接失败
     */
    private void errorState() {
        // Shown for a lost supernode or a failed status. Arriving from any other state reloads the
        // devices.
        mStatusIV.clearAnimation();
        mBgIV.setImageResource(R.mipmap.bg_error);
        mStatusIV.setImageResource(R.mipmap.ic_tip_link_error);
        mStatusTV.setText("连接失败，请重新连接");
        mActionBtn.setText("");
        mActionBtn.setBackgroundResource(R.mipmap.ic_btn_link_error);
        if (lastLinkStatus != LinkStatus.error) {
            reloadDeviceList(false);
        }
        lastLinkStatus = LinkStatus.error;
    }

    private void reloadDeviceList(boolean needAnimation) {
        // Without animation and with a cached list, the fetch is skipped when the first device's
        // status agrees with the link. That covers status 2 while the link is success, or any
        // other status while it is not. For example, with the link linking and the first device at
        // status 1, nothing is fetched.
        if (!needAnimation && mList != null && mList.size() > 0) {
            DeviceEntity deviceEntity = mList.get(0);
            if (deviceEntity.getStatus() == 2) {
                if (lastLinkStatus == LinkStatus.success) {
                    return;
                }
            } else {
                if (lastLinkStatus != LinkStatus.success) {
                    return;
                }
            }
        }
        getDeviceList(needAnimation);
    }

    private void getDeviceList(final boolean needAnimation) {
        // Both guards finish the refresh spinner so that a pull-to-refresh never stays spinning.
        if (!isMainScreenForeground()) {
            XLog.i(TAG, "skip device list request while background");
            finishDeviceListRefresh();
            return;
        }
        if (!ensureUserSession()) {
            finishDeviceListRefresh();
            return;
        }
        String username = UserSingleton.getInstance().getUsername();
        String password = UserSingleton.getInstance().getPassword();
        Call<RespJson> call = ApiMannger.getApiService("https://api.mesh-app.example/")
                .getDeviceList(username, password);
        call.enqueue(new Callback<RespJson>() {
            @Override
            public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                // The response can arrive after onPause, so the foreground check is repeated
                // before any views are touched.
                if (!isMainScreenForeground()) {
                    XLog.i(TAG, "ignore device list response while background");
                    finishDeviceListRefresh();
                    return;
                }
                if (response.code() != 200) {
                    showDeviceListError(needAnimation, "获取设备列表异常:" + response.message());
                    finishDeviceListRefresh();
                    return;
                }
                RespJson respJson = response.body();
                if (respJson == null || respJson.getCode() != 0) {
                    showDeviceListError(needAnimation, "解析设备列表异常");
                    finishDeviceListRefresh();
                    return;
                }

                // The list is sorted before transport status is applied. The sorted result
                // replaces mList and is drawn at once.
                ArrayList<DeviceEntity> list = DeviceListParser.parse(respJson.getData());
                Collections.sort(list, new DeviceComparator());
                PeerTransportStatusHelper.applyToDevices(list);
                XLog.i(TAG, "设备列表: " + list);
                mList = list;

                bindDeviceColumns(list);
                showDeviceListSuccess(needAnimation);
                finishDeviceListRefresh();

                // Non-VIP users see the fresh device count out of 20. For VIP users the expiry
                // text set by initVIP stays unchanged.
                if (mVipInfo != null && !mVipInfo.isVip()) {
                    mAuthTV.setText("授权数量：" + mList.size() + "/20");
                }
            }

            @Override
            public void onFailure(Call<RespJson> call, Throwable t) {
                if (!isMainScreenForeground()) {
                    XLog.i(TAG, "ignore device list failure while background: " + t.getMessage());
                    finishDeviceListRefresh();
                    return;
                }
                showDeviceListError(needAnimation, "获取设备列表异常：" + t.getMessage());
                finishDeviceListRefresh();
            }
        });
    }

    private void bindDeviceColumns(ArrayList<DeviceEntity> deviceList) {
        // Both columns are cleared first, so an empty or null list leaves no cards.
        mDeviceColumnLeft.removeAllViews();
        mDeviceColumnRight.removeAllViews();
        if (deviceList == null || deviceList.isEmpty()) {
            return;
        }

        MainGridAdapter adapter = new MainGridAdapter(mActivity, deviceList);
        int leftHeight = 0;
        int rightHeight = 0;
        for (int i = 0; i < deviceList.size(); i++) {
            DeviceEntity device = deviceList.get(i);
            // Each card goes into the column with the smaller estimated height, with ties going
            // left. For heights 156, 180 and 156 the cards go left, right and then left again,
            // because the third compares 156 against 180.
            LinearLayout targetColumn = leftHeight <= rightHeight ? mDeviceColumnLeft : mDeviceColumnRight;
            // The adapter is built over the whole list and asked for each index with no recycled
            // view, so every card is new.
            View item = adapter.getView(i, null, targetColumn);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.bottomMargin = dpToPx(12);
            item.setLayoutParams(params);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewMainActivity.this.getBaseContext(), NewDeviceDetailActivity.class);
                    // Each click listener captures its own device and hands it to the detail
                    // screen.
                    intent.putExtra("data", device);
                    NewMainActivity.this.startActivity(intent);
                }
            });
            targetColumn.addView(item);
            int estimatedHeight = estimateDeviceCardHeight(device);
            if (targetColumn == mDeviceColumnLeft) {
                leftHeight += estimatedHeight;
            } else {
                rightHeight += estimatedHeight;
            }
        }
    }

    private int estimateDeviceCardHeight(DeviceEntity device) {
        // These are relative weights compared only against each other. The base is 156, plus 24
        // for a name longer than 10 characters, plus 20 when the device uuid equals the current
        // username. For example, a 12-character name on the user's own device gives 200.
        int height = 156;
        String name = device == null ? "" : device.getName();
        if (name != null && name.length() > 10) {
            height += 24;
        }
        String currentUser = UserSingleton.getInstance().getUsername();
        if (device != null && device.getUuid() != null && device.getUuid().equals(currentUser)) {
            height += 20;
        }
        return height;
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 12 dp at density 2.75 gives 33 + 0.5 = 33.5,
        // which truncates to 33.
        return (int) (dp * density + 0.5f);
    }

    private void finishDeviceListRefresh() {
        // Called on every exit path of a device request. It is harmless when no refresh is
        // showing.
        if (mDeviceRefreshLayout != null && mDeviceRefreshLayout.isRefreshing()) {
            mDeviceRefreshLayout.setRefreshing(false);
        }
    }

    private void showDeviceListSuccess(boolean needAnimation) {
        if (needAnimation) {
            showToastIfForeground("刷新成功", Toast.LENGTH_SHORT);
        }
    }

    private void showDeviceListError(boolean needAnimation, String message) {
        // A pull-to-refresh gets a "refresh failed" prefix, while background refreshes show the
        // bare message. Both go through the foreground check.
        if (needAnimation) {
            showToastIfForeground("刷新失败：" + message, Toast.LENGTH_LONG);
        } else {
            showToastIfForeground(message, Toast.LENGTH_LONG);
        }
    }

    private void getVIPInfo() {
        // Does nothing without a session. The VIP view is drawn only after a successful response.
        if (!ensureUserSession()) {
            return;
        }
        String username = UserSingleton.getInstance().getUsername();
        String password = UserSingleton.getInstance().getPassword();
        Call<RespJson> call = ApiMannger.getApiService("https://api.mesh-app.example/")
                .getVIPInfo(username, password);
        call.enqueue(new Callback<RespJson>() {
            @Override
            public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                if (response.code() != 200) {
                    showToastIfForeground("获取会员信息异常:" + response.message(), Toast.LENGTH_LONG);
                    return;
                }
                RespJson respJson = response.body();
                if (respJson == null || respJson.getCode() != 0) {
                    showToastIfForeground("解析会员信息异常", Toast.LENGTH_LONG);
                    return;
                }

                Object dataObj = respJson.getData();
                // The data arrives as a generic object, so it is serialised back to JSON and read
                // again as VIPInfo.
                Gson gson = new Gson();
                String jsonData = gson.toJson(dataObj);
                mVipInfo = gson.fromJson(jsonData, VIPInfo.class);
                initVIP();
            }

            @Override
            public void onFailure(Call<RespJson> call, Throwable t) {
                showToastIfForeground("获取会员信息异常：" + t.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * 初始化MQTT连接
     */
    private void initMqtt() {
        try {
            // 获取用户信息
            String username = UserSingleton.getInstance().getUsername();
            String password = UserSingleton.getInstance().getPassword();
            
            // Only null is checked here, unlike the blank checks used elsewhere. Any exception
            // during setup is logged, and MQTT is skipped without affecting the link.
            if (username == null || password == null) {
                XLog.w(TAG, "用户未登录，跳过MQTT连接");
                return;
            }

            // 初始化MQTT管理器
            MqttManager mqttManager = MqttManager.getInstance();
            // Both singletons get the application context, so they do not hold this activity.
            mqttManager.init(getApplicationContext());

            // 初始化MQTT消息处理器
            MqttMessageHandler mqttMessageHandler = MqttMessageHandler.getInstance();
            mqttMessageHandler.init(getApplicationContext());

            // 设置连接监听器
            mqttManager.setConnectionListener(new MqttManager.MqttConnectionListener() {
                @Override
                public void onConnectionStatusChanged(MqttConstants.ConnectionStatus status) {
                    XLog.i(TAG, "MQTT连接状态变化: " + status.getDescription());
                    // Switches to the main thread before the foreground check and the toast. Only
                    // the ERROR status is shown to the user.
                    runOnUiThread(() -> {
                        if (status == MqttConstants.ConnectionStatus.ERROR) {
                            showToastIfForeground("MQTT连接失败", Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void onMessageReceived(String topic, MqttMessage message) {
                    XLog.i(TAG, "收到MQTT消息: topic=" + topic);
                }

                @Override
                public void onError(String error) {
                    XLog.e(TAG, "MQTT错误: " + error);
                }
            });

            // 开始连接
            mqttManager.connect(username, password);

        } catch (Exception e) {
            XLog.e(TAG, "初始化MQTT失败，跳过MQTT功能: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private EdgeStatus.RunningStatus getRealEdgeStatus() {
        // No service instance counts as DISCONNECT, matching the click handler.
        if (N2NService.INSTANCE == null) {
            return EdgeStatus.RunningStatus.DISCONNECT;
        }
        return N2NService.INSTANCE.getCurrentStatus();
    }

    private boolean isVpnDisconnecting() {
        // A disconnect is pending if this screen started one or the service reports a stop in
        // progress.
        return vpnDisconnectInProgress || (N2NService.INSTANCE != null && N2NService.INSTANCE.isStopInProgress());
    }

    /**
     * A pending disconnect overrides whatever the service reports. CONNECTING is the only reported
     * state that keeps the action lock; every settled state releases it, except DISCONNECT while a
     * link is still pending (its own paths and the safety timeout release the lock).
     */
    private void refreshConnectStatus() {
        XLog.i(TAG, "refreshConnectStatus");
        if (isVpnDisconnecting()) {
            disconnectingState();
            EventBus.getDefault().post(new LinkEvent(1));
            return;
        }
        RunningStatus status = getRealEdgeStatus();
        if (status == RunningStatus.DISCONNECT) {
            // While a link is being set up, the service can still report DISCONNECT, so the view
            // is left as it is.
            if (vpnActionInProgress) {
                return;
            }
            normalState();
            unlockVpnAction();
            EventBus.getDefault().post(new LinkEvent(1));
        } else if (status == RunningStatus.CONNECTED) {
            successState();
            unlockVpnAction();
            EventBus.getDefault().post(new LinkEvent(2));
        } else if (status == RunningStatus.SUPERNODE_DISCONNECT || status == RunningStatus.FAILED) {
            errorState();
            unlockVpnAction();
            EventBus.getDefault().post(new LinkEvent(1));
        } else if (status == RunningStatus.CONNECTING) {
            linkingState();
            EventBus.getDefault().post(new LinkEvent(1));
        } else {
            normalState();
            EventBus.getDefault().post(new LinkEvent(1));
        }
    }

}
