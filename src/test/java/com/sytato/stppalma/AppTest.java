package com.sytato.stppalma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import org.junit.Test;

// J1 launch, J2 page loaded, J13 back key
public class AppTest extends AppTestBase {

    @Test
    public void launchTakesTheClientConfigAndLoadsTheAppUrl() {
        start(null);
        String agent = webView.getSettings().getUserAgentString();
        assertTrue(agent, agent.endsWith(" SytatoApp/stp-palma") && !agent.startsWith("%useragent%"));
        assertTrue(Constants.TOKEN.length() > 0);
        assertEquals("https://app.appvendor.example/stp-palma?customapp=1&uuid=device-1&token=" + Constants.TOKEN, loadedUrl());
        assertEquals("splash", screenShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void configServerDownStillLoadsTheUrlWithDefaults() {
        api.stop();
        start(null);
        assertTrue(!webView.getSettings().getUserAgentString().contains("SytatoApp"));
        assertTrue(loadedUrl().startsWith("https://app.appvendor.example/stp-palma?customapp=1&uuid=device-1&token="));
        finishPage();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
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
        shadowOf(webView).pushEntryToHistory(loadedUrl());
        shadowOf(webView).pushEntryToHistory("https://app.appvendor.example/stp-palma/page2");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
