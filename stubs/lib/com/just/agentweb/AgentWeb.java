/*
 * Stand-in for AgentWeb (com.just.agentweb.AgentWeb), which Maven Central does not serve.
 * Written from the app's callers (NewWebViewActivity), not from the library: a builder that puts
 * a web layout with its WebView into a parent view, lays a loading indicator over it, keeps an
 * error view for main-frame errors (a tap reloads), and then loads a URL; back, key events and
 * the WebView's lifecycle go through the built instance. It drives a real android.webkit.WebView.
 */
package com.just.agentweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AgentWeb {

    /** How strictly the WebView's settings are locked down. */
    public enum SecurityType {
        /** No access to local files from pages. */
        STRICT_CHECK
    }

    /** The WebView's lifecycle, tied to the activity's. */
    public interface WebLifeCycle {
        void onResume();

        void onPause();

        void onDestroy();
    }

    private final CommonBuilder mBuilder;
    private final FrameLayout mFrame;
    private final WebView mWebView;
    private View mErrorView;
    private boolean mMainFrameError;
    private boolean mReady;

    private AgentWeb(CommonBuilder builder) {
        mBuilder = builder;
        Activity activity = builder.mActivity;
        IWebLayout<?, ?> webLayout = builder.mWebLayout;
        mWebView = webLayout.getWebView();
        mFrame = new FrameLayout(activity);
        mFrame.addView(webLayout.getLayout(), new FrameLayout.LayoutParams(-1, -1));
        if (builder.mIndicator != null) {
            mFrame.addView(builder.mIndicator, builder.mIndicator.offerLayoutParams());
        }
        builder.mParent.addView(mFrame, builder.mParentParams);
        mWebView.setWebViewClient(new DefaultWebClient(activity, this, builder.mWebViewClient,
                builder.mOpenOtherPageWays, builder.mInterceptUnknownUrl));
        final android.webkit.WebChromeClient chrome = builder.mWebChromeClient == null
                ? new android.webkit.WebChromeClient() : builder.mWebChromeClient;
        mWebView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mBuilder.mIndicator != null) {
                    mBuilder.mIndicator.setProgress(newProgress);
                    if (newProgress >= 100) {
                        mBuilder.mIndicator.hide();
                    }
                }
                chrome.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                chrome.onReceivedTitle(view, title);
            }
        });
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    /** Goes one page back in the WebView's history; false when there is none. */
    public boolean back() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /** The back key steps back in the page history; other keys are left to the activity. */
    public boolean handleKeyEvent(int keyCode, KeyEvent keyEvent) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle() {
            @Override
            public void onResume() {
                mWebView.onResume();
                mWebView.resumeTimers();
            }

            @Override
            public void onPause() {
                mWebView.onPause();
                mWebView.pauseTimers();
            }

            @Override
            public void onDestroy() {
                mWebView.stopLoading();
                if (mFrame.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mFrame.getParent()).removeView(mFrame);
                }
                mWebView.destroy();
            }
        };
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void ready() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (mBuilder.mSecurityType == SecurityType.STRICT_CHECK) {
            settings.setAllowFileAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        mReady = true;
    }

    private void go(String url) {
        if (!mReady) {
            ready();
        }
        if (url != null && url.length() > 0) {
            mWebView.loadUrl(url);
        }
    }

    void onPageStarted() {
        mMainFrameError = false;
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
        if (mBuilder.mIndicator != null) {
            mBuilder.mIndicator.show();
        }
    }

    void onPageFinished() {
        if (mBuilder.mIndicator != null) {
            mBuilder.mIndicator.hide();
        }
        if (mErrorView != null && !mMainFrameError) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    /** Shows the error layout over the page; a tap on it (or on its reload view) reloads. */
    void onMainFrameError() {
        mMainFrameError = true;
        if (mBuilder.mErrorLayout == 0) {
            return;
        }
        if (mErrorView == null) {
            mErrorView = LayoutInflater.from(mFrame.getContext()).inflate(mBuilder.mErrorLayout, mFrame, false);
            mFrame.addView(mErrorView, new FrameLayout.LayoutParams(-1, -1));
            View reload = mBuilder.mReloadId == -1 ? mErrorView : mErrorView.findViewById(mBuilder.mReloadId);
            if (reload != null) {
                reload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWebView.reload();
                    }
                });
            }
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    public static final class AgentBuilder {
        private final CommonBuilder mBuilder;

        AgentBuilder(Activity activity) {
            mBuilder = new CommonBuilder(activity);
        }

        public IndicatorBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams lp) {
            mBuilder.mParent = parent;
            mBuilder.mParentParams = lp;
            return new IndicatorBuilder(mBuilder);
        }
    }

    public static final class IndicatorBuilder {
        private final CommonBuilder mBuilder;

        IndicatorBuilder(CommonBuilder builder) {
            mBuilder = builder;
        }

        public CommonBuilder setCustomIndicator(BaseIndicatorView indicator) {
            mBuilder.mIndicator = indicator;
            return mBuilder;
        }
    }

    public static final class CommonBuilder {
        private final Activity mActivity;
        private ViewGroup mParent;
        private ViewGroup.LayoutParams mParentParams;
        private BaseIndicatorView mIndicator;
        private WebChromeClient mWebChromeClient;
        private WebViewClient mWebViewClient;
        private int mErrorLayout;
        private int mReloadId = -1;
        private SecurityType mSecurityType;
        private IWebLayout<?, ?> mWebLayout;
        private DefaultWebClient.OpenOtherPageWays mOpenOtherPageWays;
        private boolean mInterceptUnknownUrl;

        CommonBuilder(Activity activity) {
            mActivity = activity;
        }

        public CommonBuilder setWebChromeClient(WebChromeClient client) {
            mWebChromeClient = client;
            return this;
        }

        public CommonBuilder setWebViewClient(WebViewClient client) {
            mWebViewClient = client;
            return this;
        }

        /** @param clickViewId the view that reloads on a tap, -1 for the whole error layout */
        public CommonBuilder setMainFrameErrorView(int layoutRes, int clickViewId) {
            mErrorLayout = layoutRes;
            mReloadId = clickViewId;
            return this;
        }

        public CommonBuilder setSecurityType(SecurityType type) {
            mSecurityType = type;
            return this;
        }

        public CommonBuilder setWebLayout(IWebLayout<?, ?> webLayout) {
            mWebLayout = webLayout;
            return this;
        }

        public CommonBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            mOpenOtherPageWays = ways;
            return this;
        }

        /** Links no app can open are dropped instead of loaded. */
        public CommonBuilder interceptUnkownUrl() {
            mInterceptUnknownUrl = true;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(new AgentWeb(this));
        }
    }

    /** A built AgentWeb before its first page: ready() applies the settings, go() loads. */
    public static final class PreAgentWeb {
        private final AgentWeb mAgentWeb;

        PreAgentWeb(AgentWeb agentWeb) {
            mAgentWeb = agentWeb;
        }

        public PreAgentWeb ready() {
            mAgentWeb.ready();
            return this;
        }

        public AgentWeb go(String url) {
            mAgentWeb.go(url);
            return mAgentWeb;
        }
    }
}
