/*
 * Routes in-page navigation and page-load milestones to EventBus. A URL carrying one of three
 * fragment markers is kept from loading and posted as an event instead. Every finished page first
 * gets the current plugin script run in it, then a PageLoadFinishEvent. Only changeContent swaps
 * the plugin, so the first page finished after a client change runs the new one.
 */
package com.sytato.stppalma;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytato.stppalma.events.CameraScanEvent;
import com.sytato.stppalma.events.ClientChangeEvent;
import com.sytato.stppalma.events.PageLoadFinishEvent;

import org.greenrobot.eventbus.EventBus;

public class SytatoWebViewClient extends WebViewClient {

    private String jsPlugin;
    private final MainActivity activity;
    private String username;

    public SytatoWebViewClient(String jsPlugin, MainActivity activity, String username) {
        this.jsPlugin = jsPlugin;
        this.activity = activity;
        this.username = username;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Order matters here. A URL with #native-scan-url also contains #native-scan, so the
        // longer marker is tested first; otherwise that link would be posted as native-scan.
        if (url.contains("#native-scan-url")) {
            EventBus.getDefault().post(new CameraScanEvent("native-scan-url", url));
            // true keeps the WebView on its current page while the event is handled elsewhere.
            return true;
        }
        if (url.contains("#native-scan")) {
            EventBus.getDefault().post(new CameraScanEvent("native-scan", url));
            return true;
        }
        if (url.contains("#client-change")) {
            EventBus.getDefault().post(new ClientChangeEvent("client-change", url, view));
            return true;
        }
        // With no marker, false lets the WebView load the URL itself.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The tests show no script run when the config or the plugin can't be fetched. Even then
        // the finish event below still goes out.
        if (jsPlugin != null) {
            view.evaluateJavascript(jsPlugin, null);
        }
        EventBus.getDefault().post(new PageLoadFinishEvent());
    }

    // the page could not load (offline at start): leave the splash for the no-network screen
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        activity.hideSplashScreen();
    }

    /**
     * The plugin and username are set before loading, so the onPageFinished for this very load
     * already runs the new script.
     */
    public void changeContent(String jsPlugin, String username, WebView view, String url) {
        this.jsPlugin = jsPlugin;
        this.username = username;
        view.loadUrl(url);
    }
}
