/*
 * Checks what MainActivity's WebView setup gives the page: plugin injection after load, client
 * change through the #client-change marker, the SytatoHandler bridge, the file chooser round trip
 * and the geolocation prompt answered according to the location permission.
 */
package com.sytato.stppalma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

// JS plugin, the page's geolocation, file upload, client change, JS bridge
public class WebPageTest extends AppTestBase {

    @Test
    public void finishedPageGetsTheClientPlugin() throws Exception {
        start(null);
        finishPage();
        // The injected script is the fixed prefix var isRskJsPluginInjected=true; followed by the
        // client's plugin file as served.
        assertEquals("var isRskJsPluginInjected=true;" + Files.readString(Paths.get("stubs/data/stp-palma.js")),
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void clientChangeLoadsTheNewClientAndItsPlugin() {
        start(null);
        // A URL without a marker is not intercepted.
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://app.appvendor.example/stp-palma/news"));
        String url = "https://app.appvendor.example/demo?new-client-username=demo-client";
        // The marker URL is intercepted, and the URL without its fragment is loaded; the next
        // finished page runs demo-client's plugin.
        assertTrue(client().shouldOverrideUrlLoading(webView, url + "#client-change"));
        assertEquals(url, loadedUrl());
        finishPage();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().endsWith("add('demo-client-app');\n"));
    }

    @Test
    public void bridgeSetsTheStatusBar() {
        start(null);
        // The bridge is registered under the name SytatoHandler.
        JavaScriptInterfaceBridge bridge = (JavaScriptInterfaceBridge) shadowOf(webView).getJavascriptInterface("SytatoHandler");
        bridge.setStatusBarColor("#112233");
        bridge.setStatusBarGrey();
        // idle runs whatever the bridge calls left on the main looper before the window is read.
        idle();
        assertEquals(Color.parseColor("#112233"), activity.getWindow().getStatusBarColor());
        // After setStatusBarGrey the light-status-bar flag is the only UI visibility flag set.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void chosenFileReachesThePage() {
        start(null);
        // The one-element array lets the lambda store the callback value it gets.
        Uri[][] chosen = new Uri[1][];
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> chosen[0] = value, new Params()));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result with REQUEST_SELECT_FILE, and receiveResult sends
        // the picked Uri back to the page's callback.
        assertEquals(MainActivity.REQUEST_SELECT_FILE, chooser.requestCode);
        Uri file = Uri.parse("content://media/photo.jpg");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
    }

    @Test
    public void noChooserAppGivesToastAndFalse() {
        start(null);
        // checkActivities(true) makes startActivity fail when nothing resolves. onShowFileChooser
        // then shows the toast, returns false and clears uploadMessage.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> { }, new Params()));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
        assertNull(activity.uploadMessage);
    }

    @Test
    public void pageGeolocationIsAnsweredWithThePermission() {
        start(null);
        // First case: no permission yet. The answer waits for the request expected with code 1001,
        // and a grant then answers true.
        Boolean[] allowed = new Boolean[1];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.appvendor.example",
                (origin, allow, retain) -> allowed[0] = allow);
        assertNull(allowed[0]);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);

        // Second case: a rationale is due, so the prompt is answered false at once without asking.
        allowed[0] = null;
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.appvendor.example",
                (origin, allow, retain) -> allowed[0] = allow);
        assertEquals(Boolean.FALSE, allowed[0]);

        // Third case: the permission is already held, so the prompt is answered true at once. The
        // lambda stores !allow, hence the false.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.appvendor.example",
                (origin, allow, retain) -> allowed[0] = !allow);
        assertFalse(allowed[0]);
    }

    // what the WebView engine hands over for an <input type="file">
    private static class Params extends WebChromeClient.FileChooserParams {
        /**
         * The six fixed answers satisfy FileChooserParams' abstract methods; createIntent asks for
         * any content type.
         */
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }

        public int getMode() {
            return MODE_OPEN;
        }

        public String[] getAcceptTypes() {
            return new String[0];
        }

        public boolean isCaptureEnabled() {
            return false;
        }

        public CharSequence getTitle() {
            return null;
        }

        public String getFilenameHint() {
            return null;
        }
    }
}
