/*
 * Stand-in for AgentWeb's com.just.agentweb.DefaultWebClient (AgentWeb is not served by Maven
 * Central). Written from the app's callers: AgentWeb's own WebViewClient. Web pages load in the
 * WebView; a link to another scheme (tel:, mailto:, market:, ...) goes to the app that handles it
 * after asking the user (OpenOtherPageWays.ASK), and is swallowed when no app handles it and
 * unknown URLs are intercepted. A main-frame error shows AgentWeb's error view. Everything else
 * goes on to the page's own client.
 */
package com.just.agentweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class DefaultWebClient extends android.webkit.WebViewClient {

    /** How a link to another app is opened. */
    public enum OpenOtherPageWays {
        /** Ask the user before leaving for the other app. */
        ASK
    }

    private final Activity mActivity;
    private final AgentWeb mAgentWeb;
    private final android.webkit.WebViewClient mDelegate;
    private final OpenOtherPageWays mWays;
    private final boolean mInterceptUnknownUrl;

    DefaultWebClient(Activity activity, AgentWeb agentWeb, android.webkit.WebViewClient delegate,
                     OpenOtherPageWays ways, boolean interceptUnknownUrl) {
        mActivity = activity;
        mAgentWeb = agentWeb;
        mDelegate = delegate == null ? new android.webkit.WebViewClient() : delegate;
        mWays = ways;
        mInterceptUnknownUrl = interceptUnknownUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("about")
                || scheme.equals("data") || scheme.equals("javascript")) {
            return mDelegate.shouldOverrideUrlLoading(view, request);
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            // Nothing can open it: the WebView would only show an error page.
            return mInterceptUnknownUrl || mDelegate.shouldOverrideUrlLoading(view, request);
        }
        if (mWays == OpenOtherPageWays.ASK && !mActivity.isFinishing()) {
            new AlertDialog.Builder(mActivity)
                    .setMessage("是否打开其他应用？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("打开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.startActivity(intent);
                        }
                    }).show();
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mAgentWeb.onPageStarted();
        mDelegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mDelegate.onPageFinished(view, url);
        mAgentWeb.onPageFinished();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            mAgentWeb.onMainFrameError();
        }
        mDelegate.onReceivedError(view, request, error);
    }
}
