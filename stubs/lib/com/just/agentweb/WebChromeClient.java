/*
 * Stand-in for AgentWeb's com.just.agentweb.WebChromeClient (AgentWeb is not served by Maven
 * Central). Written from the app's callers: the chrome client a page gives to AgentWeb, which
 * forwards progress and titles to it after driving its indicator.
 */
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
