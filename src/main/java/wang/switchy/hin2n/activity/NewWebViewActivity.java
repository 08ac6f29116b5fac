/*
 * Shows one web page inside the activity through AgentWeb, with a toolbar title, a back button, a
 * close button and a confirm-before-close dialog. The page is picked from the intent.
 * WEB_VIEW_TYPE chooses one of the fixed pages and also sets the title. Any other type falls back
 * to the WEB_VIEW_URL extra, or to the site root when that extra is empty. setListener builds the
 * AgentWeb instance and loads getUrl(). The key handler and the pause, resume and destroy
 * callbacks all use that instance, so they rely on setListener having run first. AgentWeb's own
 * lifecycle is paused and resumed before the activity's, and destroyed after it.
 */
package wang.switchy.hin2n.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.gyf.immersionbar.ImmersionBar;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.tool.xlog.XLog;
import wang.switchy.hin2n.widget.CoolIndicatorLayout;
import wang.switchy.hin2n.widget.WebLayout;

public class NewWebViewActivity extends NewBaseActivity {

    /**
     * Log tag used for the timing and activity-result messages.
     */
    private static String TAG = NewWebViewActivity.class.getSimpleName();

    private AgentWeb mAgentWeb;
    @BindView(R.id.container)
    LinearLayout mLinearLayout;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.tv_title)
    TextView mTitleTextView;
    @BindView(R.id.btn_back)
    Button mBackBtn;
    @BindView(R.id.btn_close)
    Button mCloseBtn;
    private AlertDialog mAlertDialog;

    /**
     * Intent extra key for the page type. getUrl reads it with TYPE_WEB_VIEW_CUSTOM as the
     * default.
     */
    public static final String WEB_VIEW_TYPE = "web_view_type";

    /**
     * Values 0 to 9 each select a fixed page in getUrl. TYPE_WEB_VIEW_CUSTOM, or any other number,
     * keeps the URL taken from the WEB_VIEW_URL extra.
     */
    public final static int TYPE_WEB_VIEW_CUSTOM = -1;
    public final static int TYPE_WEB_VIEW_ABOUT = 0;
    public final static int TYPE_WEB_VIEW_FEEDBACK = 1;
    public final static int TYPE_WEB_VIEW_SHARE = 2;
    public final static int TYPE_WEB_VIEW_CONTACT = 3;
    public final static int TYPE_WEB_VIEW_DEVICE = 4;
    public final static int TYPE_WEB_VIEW_FORGET_PASSWORD = 5;
    public final static int TYPE_WEB_VIEW_HELP = 6;
    public final static int TYPE_WEB_VIEW_HOME = 7;
    public final static int TYPE_WEB_VIEW_PRIVATE_POLICY = 8;
    public final static int TYPE_WEB_VIEW_USER_PROTOCOL = 9;

    public final static String ABOUT_URL = "https://cdn.vpnsite.example/android/about.html";
    public final static String FEEDBACK_URL = "https://support.qq.com/product/YOUR_PRODUCT_ID#label=show";
    public final static String SHARE_URL = "https://github.com/example-org/example-project/wiki/Welcome";
    public final static String CONTACT_URL = "https://github.com/example-org/example-project/wiki/Feedback-&-Contact-Us";
    public final static String DEVICE_URL = "https://vpnsite.example/user/index.html";
    public final static String FORGET_PASSWORD_URL = "https://vpnsite.example/user/recover-password.html";
    public final static String HELP_URL = "https://doc.vpnsite.example/";
    public static final String HOME_URL = "https://vpnsite.example/";
    public static final String PRIVATE_POLICY_URL = "https://doc.vpnsite.example/#/privacy";
    public static final String USER_PROTOCOL_URL = "https://doc.vpnsite.example/#/terms";

    /**
     * Intent extra key for a caller-supplied address. It only takes effect when the type is not
     * one of the fixed page values.
     */
    public final static String WEB_VIEW_URL = "web_view_url";

    /**
     * Passes link handling to AgentWeb's default and logs each page start.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            XLog.i("Info", "BaseWebActivity onPageStarted");
        }
    };

    /**
     * The received page title goes only to the superclass. The toolbar text stays whatever getUrl
     * set.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_new;
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // Ties the status bar to mToolbar and uses dark status-bar icons. mToolbar must already be
        // bound when this runs.
        ImmersionBar.with(this).navigationBarColor(R.color.empty)
                .titleBar(mToolbar)
                .statusBarDarkFont(true).init();
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void setListener() {
        super.setListener();

        // The toolbar's navigation icon does not close the page directly. It asks first through
        // showDialog.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        // Brackets the AgentWeb setup so its cost shows up in the log as milliseconds.
        long startTime = System.currentTimeMillis();

        CoolIndicatorLayout mCoolIndicatorLayout = new CoolIndicatorLayout(mActivity);

        // The web view fills mLinearLayout, since -1 is MATCH_PARENT for both sizes. Calling
        // go(getUrl()) also sets the title text, so mTitleTextView must be bound before
        // setListener runs.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(mLinearLayout, new LinearLayout.LayoutParams(-1, -1))
                .setCustomIndicator(mCoolIndicatorLayout)
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setWebLayout(new WebLayout(this))
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                .interceptUnkownUrl()//拦截找不到相关页面的Scheme
                .createAgentWeb()
                .ready()
                .go(getUrl());

        long endTime = System.currentTimeMillis();

        XLog.i(TAG, "init used time:" + (endTime - startTime));

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back in the web view's own history rather than leaving the activity.
                mAgentWeb.back();
            }
        });

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes at once, without the confirmation the toolbar icon shows.
                finish();
            }
        });
    }

    /**
     * Builds the address in two steps: first the WEB_VIEW_URL extra or the site root, then an
     * override from the type. For example, type 2 sets the title to Share and returns SHARE_URL
     * even if a URL extra was passed. Type -1 with an empty URL extra returns the site root and
     * leaves the title unchanged.
     */
    public String getUrl() {
        int URL_TYPE = getIntent().getIntExtra(WEB_VIEW_TYPE, TYPE_WEB_VIEW_CUSTOM);

        String URL = getIntent().getStringExtra(WEB_VIEW_URL);
        // An absent or zero-length extra both fall back to the site root. This means go() never
        // receives null.
        if (URL == null || URL.length() == 0) {
            URL = "https://vpnsite.example";
        }

        switch (URL_TYPE) {
            case TYPE_WEB_VIEW_ABOUT:
                mTitleTextView.setText(R.string.about);
                URL = ABOUT_URL;
                break;
            case TYPE_WEB_VIEW_FEEDBACK:
                mTitleTextView.setText(R.string.feedback);
                URL = FEEDBACK_URL;
                break;
            case TYPE_WEB_VIEW_SHARE:
                // The Share and Contact titles are literal strings, not string resources, so they
                // are not localised like the other titles.
                mTitleTextView.setText("Share");
                URL = SHARE_URL;
                break;
            case TYPE_WEB_VIEW_CONTACT:
                mTitleTextView.setText("Contact");
                URL = CONTACT_URL;
                break;
            case TYPE_WEB_VIEW_DEVICE:
                mTitleTextView.setText(R.string.deviceList);
                URL = DEVICE_URL;
                break;
            case TYPE_WEB_VIEW_FORGET_PASSWORD:
                mTitleTextView.setText(R.string.forgetPassword);
                URL = FORGET_PASSWORD_URL;
                break;
            case TYPE_WEB_VIEW_HELP:
                mTitleTextView.setText(R.string.help);
                URL = HELP_URL;
                break;
            case TYPE_WEB_VIEW_HOME:
                mTitleTextView.setText(R.string.app_name);
                URL = HOME_URL;
                break;
            case TYPE_WEB_VIEW_PRIVATE_POLICY:
                mTitleTextView.setText(R.string.private_policy);
                URL = PRIVATE_POLICY_URL;
                break;
            case TYPE_WEB_VIEW_USER_PROTOCOL:
                mTitleTextView.setText(R.string.user_protocol);
                URL = USER_PROTOCOL_URL;
                break;
            // Unknown types, including TYPE_WEB_VIEW_CUSTOM, keep the URL chosen above and the
            // layout's default title.
            default:
                break;
        }

        return URL;
    }

    /**
     * The dialog is created on first use and then reused on later calls. Both buttons dismiss it.
     * Only the positive button also finishes the activity.
     */
    private void showDialog() {
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(this).setMessage("您确定要关闭该页面吗?").setNegativeButton("再逛逛", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                    NewWebViewActivity.this.finish();
                }
            }).create();
        }
        mAlertDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // AgentWeb gets the key first, for example to go back a page. Only keys it does not
        // consume reach the default activity handling, where back closes the screen.
        if (mAgentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The web view is paused before the activity's own onPause runs.
        mAgentWeb.getWebLifeCycle().onPause();
        super.onPause();

    }

    @Override
    protected void onResume() {
        // The web view is resumed before the activity's own onResume runs.
        mAgentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the request and result codes, then passes everything on unchanged.
        XLog.i(TAG, "onResult:" + requestCode + " onResult:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AgentWeb is torn down after the superclass has finished its destroy work.
        mAgentWeb.getWebLifeCycle().onDestroy();
    }
}
