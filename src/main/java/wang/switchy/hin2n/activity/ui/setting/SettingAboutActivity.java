/*
 * Builds the about screen in NewBaseActivity's order. initView fills in the version text, then
 * setListener wires the back button and three rows. openWebOnClick binds each row to
 * NewWebViewActivity, passing only a page type under WEB_VIEW_TYPE.
 */
package wang.switchy.hin2n.activity.ui.setting;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.NewBaseActivity;
import wang.switchy.hin2n.activity.NewWebViewActivity;
import wang.switchy.hin2n.tool.N2nTools;

/**
 * 关于: the app's version, and its about page, privacy policy and user protocol, each opened in
 * NewWebViewActivity by its fixed page type.
 */
public class SettingAboutActivity extends NewBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_about;
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    @Override
    protected void initView() {
        super.initView();
        TextView versionTV = findViewById(R.id.tv_version);
        // The version name is read through N2nTools each time the screen is created.
        versionTV.setText("版本 " + N2nTools.getVersionName(this));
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
        openWebOnClick(R.id.rl_about_page, NewWebViewActivity.TYPE_WEB_VIEW_ABOUT);
        openWebOnClick(R.id.rl_private_policy, NewWebViewActivity.TYPE_WEB_VIEW_PRIVATE_POLICY);
        openWebOnClick(R.id.rl_user_protocol, NewWebViewActivity.TYPE_WEB_VIEW_USER_PROTOCOL);
    }

    /**
     * webViewType is final so the anonymous listener can capture it. Each call binds one row id to
     * one page type, so another page needs only one more call in setListener.
     */
    private void openWebOnClick(int rowId, final int webViewType) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, NewWebViewActivity.class);
                intent.putExtra(NewWebViewActivity.WEB_VIEW_TYPE, webViewType);
                startActivity(intent);
            }
        });
    }
}
