/*
 * Drives connectivity through the receiver that the scheduled job registers. Losing the network
 * shows the no-network screen, and an offline page error leaves it there. Restoring the network
 * shows the web page again only after a delay, reloading the original app URL.
 */
package com.sytato.stppalma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

// network: the scheduled job hears connectivity go and come back
public class NetworkTest extends AppTestBase {

    @Test
    public void lostNetworkShowsNoNetworkScreenAndBackShowsTheWebView() throws Exception {
        start(null);
        runScheduledJob();
        String appUrl = loadedUrl();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        setNetwork(connectivity, null);
        assertEquals("no network", screenShown());
        // Loading a blank page and reporting a host lookup error plays the page failing offline.
        // onReceivedError hides the splash, but the no-network screen stays.
        webView.loadUrl("about:blank");
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", appUrl);
        assertEquals("no network", screenShown());

        // Right after the network returns the screen is unchanged. Only after 1500 ms of main
        // looper time does the web page show, with the app URL reloaded.
        setNetwork(connectivity, network);
        assertEquals("no network", screenShown());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("web page", screenShown());
        assertEquals(appUrl, loadedUrl());
    }

    private void setNetwork(ConnectivityManager connectivity, NetworkInfo network) {
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast reaches the job's receiver, and idle delivers it and the EventBus post it
        // makes.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}
