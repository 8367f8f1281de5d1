/*
 * Checks startup against VendorApiStub. The client config sets the user agent, and the app URL
 * carries device id and push token. A stopped, half-served or stalled config server still leads to
 * the default URL with no plugin. Teardown, a finished page and the back key behave as expected.
 * Each test begins from AppTestBase's fresh server and reset statics.
 */
package com.sytato.stppalma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import vendorapi.VendorApiStub;

// launch, page loaded, back key
public class AppTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launchTakesTheClientConfigAndLoadsTheAppUrl() {
        start(null);
        String agent = webView.getSettings().getUserAgentString();
        // The agent must end with the client suffix and must no longer begin with the literal
        // %useragent% token, so the config's template had that token replaced.
        assertTrue(agent, agent.endsWith(" SytatoApp/stp-palma") && !agent.startsWith("%useragent%"));
        assertTrue(Constants.TOKEN.length() > 0);
        assertEquals("https://app.appvendor.example/stp-palma?customapp=1&uuid=device-1&token=" + Constants.TOKEN, loadedUrl());
        assertEquals("splash", screenShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void configServerDownStillLoadsTheUrlWithDefaults() {
        // Stopping the server before start makes the config fetch fail. The agent then gets no
        // client suffix and no script runs at page finish, yet the URL still loads.
        api.stop();
        start(null);
        assertTrue(!webView.getSettings().getUserAgentString().contains("SytatoApp"));
        assertTrue(loadedUrl().startsWith("https://app.appvendor.example/stp-palma?customapp=1&uuid=device-1&token="));
        finishPage();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void failedPluginDownloadStillLoadsTheUrl() throws Exception {
        Path data = folder.getRoot().toPath();
        // The temporary folder holds only the client JSON, not the plugin script that stubs/data
        // also has, so the config arrives but the plugin fetch fails.
        Files.copy(Paths.get("stubs/data/stp-palma.json"), data.resolve("stp-palma.json"));
        api.stop();
        api = new VendorApiStub(0, data);
        // The replacement server listens on a new port, so API_URL is repointed after the one from
        // @Before was stopped.
        Constants.API_URL = api.apiUrl();
        start(null);
        assertTrue(loadedUrl().startsWith("https://app.appvendor.example/stp-palma?customapp=1&uuid=device-1&token="));
        finishPage();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void stalledConfigServerSoonGivesDefaults() throws Exception {
        // With a backlog of 1 on loopback, the TCP connection is accepted by the system but
        // nothing ever reads or answers it, so the app's request hangs until its own timeout.
        ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Closing after 20 s bounds the socket's life even if an assertion fails before the close
        // at the end.
        Executors.newSingleThreadScheduledExecutor().schedule(() -> { stalled.close(); return null; }, 20, TimeUnit.SECONDS);
        Constants.API_URL = "http://127.0.0.1:" + stalled.getLocalPort() + "/api/";
        long began = System.nanoTime();
        start(null);
        // start must return within 15 s, before the 20-s close, so the defaults come from the app
        // giving up and not from a closed socket.
        assertTrue(System.nanoTime() - began < TimeUnit.SECONDS.toNanos(15));
        assertTrue(loadedUrl().startsWith("https://app.appvendor.example/stp-palma?customapp=1&uuid=device-1&token="));
        stalled.close();
    }

    @Test
    public void destroyedActivityLeavesTheEventBus() {
        // The activity is built here rather than with start, so the activity field stays null.
        // stopApi's unregister then never touches it, and the assertion sees only MainActivity's
        // own unregistering.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(controller.get()));
    }

    @Test
    public void pageFinishedShowsTheWebView() {
        start(null);
        finishPage();
        assertEquals("web page", screenShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        start(null);
        // Two history entries let the first back call goBack once without finishing.
        shadowOf(webView).pushEntryToHistory(loadedUrl());
        shadowOf(webView).pushEntryToHistory("https://app.appvendor.example/stp-palma/page2");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
        // After goBack one entry is left, so nothing remains to go back to and back finishes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
