package com.tordenex.webview;

/**
 * What JsBridge asks of the web view's session controller (WebViewBridge): whether the network is
 * available, the session data handed to the page, and the session request the page sends back.
 */
public interface WebviewSession {

    Boolean isAvailable();

    String getUserInfoJson();

    void sendHttpRequest(String requestJson);
}
