/*
 * Exposes two status bar setters to the page's JavaScript, each forwarding straight to
 * MainActivity. The WebView invokes @JavascriptInterface methods on a thread of its own, not the
 * main thread, so the activity's setters are reached from there.
 */
package com.sytato.stppalma;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

// reached by the page as window.SytatoHandler
public class JavaScriptInterfaceBridge {
    private final MainActivity activity;
    private final WebView webView;

    public JavaScriptInterfaceBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void setStatusBarColor(String color) {
        activity.setStatusBarColor(color);
    }

    @JavascriptInterface
    public void setStatusBarGrey() {
        activity.setStatusBarGrey();
    }
}
