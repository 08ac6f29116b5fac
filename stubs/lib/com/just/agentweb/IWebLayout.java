/*
 * Stand-in for AgentWeb's com.just.agentweb.IWebLayout (AgentWeb is not served by Maven Central).
 * Written from the app's callers: a layout that holds the WebView AgentWeb drives.
 */
package com.just.agentweb;

import android.view.ViewGroup;
import android.webkit.WebView;

public interface IWebLayout<T extends WebView, V extends ViewGroup> {

    /** The view AgentWeb places in its parent. */
    V getLayout();

    /** The WebView inside getLayout(). */
    T getWebView();
}
