/*
 * Runs the app once and prints its state rather than asserting anything. It starts the app, runs
 * the scheduled connectivity job, and shows the screen before and after a finished page along with
 * the loaded URL, user agent and injected script.
 */
package com.sytato.stppalma;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

// the start: mvn -q test -Dtest=AppLauncher
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("vendor API stand-in at " + api.apiUrl());
        start(null);
        // Registers the job's receiver, as the system would once the job starts.
        runScheduledJob();
        System.out.println("screen at start: " + screenShown());
        finishPage();
        System.out.println("screen after the page finished: " + screenShown());
        System.out.println("URL loaded: " + loadedUrl());
        System.out.println("user agent: " + webView.getSettings().getUserAgentString());
        System.out.println("script given to the page: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
