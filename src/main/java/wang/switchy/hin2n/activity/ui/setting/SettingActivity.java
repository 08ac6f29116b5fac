/*
 * Edits the settings kept in UserSingleton. initView loads the stored SettingInfo into the
 * controls, and onResume refreshes the transport label each time the screen comes back.
 * setListener gives each control a listener that reads SettingInfo, changes one field and writes
 * it back. Logging out disables the button and hands a continuation to VpnStopHelper. That
 * continuation then restarts the task at the login screen.
 */
package wang.switchy.hin2n.activity.ui.setting;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.NewBaseActivity;
import wang.switchy.hin2n.activity.ui.login.LoginActivity;
import wang.switchy.hin2n.model.SettingInfo;
import wang.switchy.hin2n.tool.VpnStopHelper;
import wang.switchy.hin2n.tool.xlog.XLog;
import wang.switchy.hin2n.user.UserSingleton;

/**
 * 设置: transport type (on its own screen), log mode, local port and auto networking. Each change
 * is stored at once through UserSingleton's SettingInfo, which GoMobileEdge reads when it fills
 * the engine's Config and NewMainActivity reads for the port and auto networking. Log out stops
 * the VPN, clears the user and goes to the login screen.
 */
public class SettingActivity extends NewBaseActivity {

    private static String TAG = SettingActivity.class.getSimpleName();

    private TextView mTransportTypeTV;
    private RadioGroup mLogModeGroup;
    private EditText mLocalPortET;
    private CompoundButton mAutoNetworkingSwitch;
    private Button mLogoutBtn;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    @Override
    protected void initView() {
        super.initView();
        mTransportTypeTV = findViewById(R.id.tv_transport_type);
        mLogModeGroup = findViewById(R.id.rg_log_mode);
        mLocalPortET = findViewById(R.id.et_local_port);
        mAutoNetworkingSwitch = findViewById(R.id.sw_auto_networking);
        mLogoutBtn = findViewById(R.id.btn_logout);

        // The controls are filled here, before setListener attaches any listener, so loading the
        // stored values does not fire a save.
        SettingInfo settingInfo = UserSingleton.getInstance().getSettingInfo();
        mLogModeGroup.check(settingInfo.isDebugLogMode() ? R.id.rb_log_debug : R.id.rb_log_info);
        // A port of 0 or less shows as an empty field, which savePort reads back as 0.
        mLocalPortET.setText(settingInfo.getPort() > 0 ? String.valueOf(settingInfo.getPort()) : "");
        mAutoNetworkingSwitch.setChecked(settingInfo.isAutoNetworking());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The transport type is chosen on SettingTransportTypeActivity, so it is read again here.
        switch (UserSingleton.getInstance().getSettingInfo().getTransportType()) {
            case P2P_UDP:
                mTransportTypeTV.setText("P2P（仅UDP）");
                break;
            case P2P_TCP:
                mTransportTypeTV.setText("P2P（TCP连接超级节点）");
                break;
            // Any value other than P2P_UDP and P2P_TCP is shown as automatic.
            default:
                mTransportTypeTV.setText("P2P（自动）");
                break;
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.rl_transport_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, SettingTransportTypeActivity.class));
            }
        });

        // Each listener reads the stored SettingInfo afresh, so a value changed on another screen
        // is not written back with an old one.
        mLogModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SettingInfo settingInfo = UserSingleton.getInstance().getSettingInfo();
                // Only the debug button maps to DEBUG; any other checked id is stored as INFO.
                settingInfo.setLogMode(checkedId == R.id.rb_log_debug ? SettingInfo.LogMode.DEBUG : SettingInfo.LogMode.INFO);
                UserSingleton.getInstance().setSettingInfo(settingInfo);
            }
        });

        mLocalPortET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The port is saved on every keystroke. Typing 8080 stores 8, 80, 808 and 8080 in
                // turn, and an invalid text in between is simply not stored.
                savePort(s.toString().trim());
            }
        });

        mAutoNetworkingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingInfo settingInfo = UserSingleton.getInstance().getSettingInfo();
                settingInfo.setAutoNetworking(isChecked);
                UserSingleton.getInstance().setSettingInfo(settingInfo);
            }
        });

        mLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    /**
     * An empty field means 0, a port picked by the engine. A value outside 0-65535 is not stored.
     */
    private void savePort(String text) {
        int port;
        try {
            // For example, "70000" parses but fails the range check. "abc", or a number too large
            // for int, throws and becomes -1. All of these end at the field error, and the last
            // valid port stays stored.
            port = text.length() == 0 ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (port < 0 || port > 65535) {
            mLocalPortET.setError("端口范围为 0-65535");
            return;
        }
        SettingInfo settingInfo = UserSingleton.getInstance().getSettingInfo();
        settingInfo.setPort(port);
        UserSingleton.getInstance().setSettingInfo(settingInfo);
    }

    private void logout() {
        XLog.i(TAG, "退出登录");
        // The button is disabled at once, so repeated taps cannot start more stops while the first
        // one is pending.
        mLogoutBtn.setEnabled(false);
        VpnStopHelper.stopForLogout(this, new Runnable() {
            @Override
            public void run() {
                // The user is cleared only inside the callback, after VpnStopHelper calls back,
                // not before the stop starts.
                UserSingleton.getInstance().clear();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back
                // from the login screen cannot return to the settings or main screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
