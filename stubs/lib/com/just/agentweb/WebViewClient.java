/*
 * Stand-in for AgentWeb's com.just.agentweb.WebViewClient (AgentWeb is not served by Maven
 * Central). Written from the app's callers: the client a page gives to AgentWeb; AgentWeb's own
 * client (DefaultWebClient) calls it for every page event it does not handle itself.
 */
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
