/*
 * Lets the user pick one of three transport types and marks the chosen row by showing its check
 * image while hiding the other two. initView reads the shared SettingInfo from UserSingleton and
 * sets the marks from its current type. Each row's click handler then updates the marks, writes
 * the new type into that same SettingInfo object and passes it back to UserSingleton. The click
 * handlers use the settingInfo field assigned in initView, so they depend on initView having run
 * first. The back button only closes the screen.
 */
package wang.switchy.hin2n.activity.ui.setting;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.gyf.immersionbar.ImmersionBar;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.NewBaseActivity;
import wang.switchy.hin2n.model.SettingInfo;
import wang.switchy.hin2n.user.UserSingleton;

public class SettingTransportTypeActivity extends NewBaseActivity {

    private static String TAG = "SettingActivity";

    /**
     * BindView fields are assigned directly by the generated
     * SettingTransportTypeActivity_ViewBinding class, so they must stay non-private.
     */
    @BindView(R.id.back_button)
    Button mBackBtn;

    @BindView(R.id.rl_p2p)
    RelativeLayout mP2PContainerView;
    @BindView(R.id.iv_p2p)
    ImageView mP2PIV;

    @BindView(R.id.rl_p2p_tcp)
    RelativeLayout mP2PTCPContainerView;
    @BindView(R.id.iv_p2p_tcp)
    ImageView mP2PTCPIV;

    @BindView(R.id.rl_p2p_udp)
    RelativeLayout mP2PUDPContainerView;
    @BindView(R.id.iv_p2p_udp)
    ImageView mP2PUDPIV;

    /**
     * This is the object taken from UserSingleton in initView. The row click handlers change it in
     * place and hand it back.
     */
    private SettingInfo settingInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_transport_type;
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();

        // Runs after the base setup, so the dark status-bar icons applied here are the final
        // setting.
        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();

        // The marks below reflect whatever type the singleton holds when the view is built. A null
        // type would make the enum switch throw a NullPointerException.
        settingInfo = UserSingleton.getInstance().getSettingInfo();

        SettingInfo.TransportType transportType = settingInfo.getTransportType();
        switch (transportType) {
            case P2P:
                mP2PIV.setVisibility(View.VISIBLE);
                mP2PUDPIV.setVisibility(View.INVISIBLE);
                mP2PTCPIV.setVisibility(View.INVISIBLE);
                break;
            case P2P_UDP:
                mP2PIV.setVisibility(View.INVISIBLE);
                mP2PUDPIV.setVisibility(View.VISIBLE);
                mP2PTCPIV.setVisibility(View.INVISIBLE);
                break;
            case P2P_TCP:
                mP2PIV.setVisibility(View.INVISIBLE);
                mP2PUDPIV.setVisibility(View.INVISIBLE);
                mP2PTCPIV.setVisibility(View.VISIBLE);
                break;
            // Any other enum value shows P2P as selected, exactly like the P2P case.
            default:
                mP2PIV.setVisibility(View.VISIBLE);
                mP2PUDPIV.setVisibility(View.INVISIBLE);
                mP2PTCPIV.setVisibility(View.INVISIBLE);
                break;
        }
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

        // The whole row is the tap target, not only the check image. Each handler updates the
        // marks first and then stores the choice.
        mP2PContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mP2PIV.setVisibility(View.VISIBLE);
                mP2PUDPIV.setVisibility(View.INVISIBLE);
                mP2PTCPIV.setVisibility(View.INVISIBLE);
                settingInfo.setTransportType(SettingInfo.TransportType.P2P);
                // Passes the mutated object back through setSettingInfo so the singleton is given
                // the new type, not just this screen.
                UserSingleton.getInstance().setSettingInfo(settingInfo);
            }
        });

        mP2PUDPContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mP2PIV.setVisibility(View.INVISIBLE);
                mP2PUDPIV.setVisibility(View.VISIBLE);
                mP2PTCPIV.setVisibility(View.INVISIBLE);
                settingInfo.setTransportType(SettingInfo.TransportType.P2P_UDP);
                UserSingleton.getInstance().setSettingInfo(settingInfo);
            }
        });

        mP2PTCPContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mP2PIV.setVisibility(View.INVISIBLE);
                mP2PUDPIV.setVisibility(View.INVISIBLE);
                mP2PTCPIV.setVisibility(View.VISIBLE);
                settingInfo.setTransportType(SettingInfo.TransportType.P2P_TCP);
                UserSingleton.getInstance().setSettingInfo(settingInfo);
            }
        });

    }

}
