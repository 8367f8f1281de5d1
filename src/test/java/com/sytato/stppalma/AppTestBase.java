/*
 * Before each test, a VendorApiStub serves stubs/data on a free port, and the app's statics and
 * device id are reset. start builds MainActivity through its full lifecycle. The helpers act as
 * JobScheduler and the WebView engine, and screenShown reports which of the three screens is
 * visible.
 */
package com.sytato.stppalma;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;

import vendorapi.VendorApiStub;
import webview.ShadowFileChooserParams;

// starts the vendor API stand-in on stubs/data and the app as Android does
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public abstract class AppTestBase {
    protected VendorApiStub api;
    protected MainActivity activity;
    protected WebView webView;

    @Before
    public void startApi() throws Exception {
        api = new VendorApiStub(0, Paths.get("stubs/data"));
        // Constants are statics that outlive a test in the same JVM. API_URL is pointed at this
        // test's server and TOKEN is cleared, so nothing leaks in from an earlier test.
        Constants.API_URL = api.apiUrl();
        Constants.TOKEN = "";
        // Fixes the device id the app reads, which is why the expected URLs carry uuid=device-1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopApi() {
        // The default EventBus is one per process, so an activity left registered would receive
        // the next test's events.
        if (activity != null) {
            EventBus.getDefault().unregister(activity);
        }
        api.stop();
    }

    protected MainActivity start(Intent intent) {
        // setup drives create, start and resume. idle then runs what those callbacks posted to the
        // paused main looper.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the job MainActivity scheduled, as JobScheduler would
    @SuppressWarnings("unchecked")
    protected JobService runScheduledJob() throws Exception {
        // Reads the class of the job with id 0 that MainActivity scheduled, and builds that
        // service directly.
        String service = activity.getSystemService(JobScheduler.class).getPendingJob(0).getService().getClassName();
        JobService job = Robolectric.buildService((Class<? extends JobService>) Class.forName(service)).create().get();
        // The params are null because NetworkSchedulerService never reads them.
        job.onStartJob(null);
        return job;
    }

    protected String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected SytatoWebViewClient client() {
        return (SytatoWebViewClient) shadowOf(webView).getWebViewClient();
    }

    // the WebView engine's part: the page loaded
    protected void finishPage() {
        client().onPageFinished(webView, loadedUrl());
        idle();
    }

    protected String screenShown() {
        // Checked in this order, so a visible splash wins even when the WebView is visible too.
        return activity.findViewById(R.id.tempscreen).getVisibility() == View.VISIBLE ? "splash"
                : webView.getVisibility() == View.VISIBLE ? "web page"
                : activity.findViewById(R.id.noNetworkLayout).getVisibility() == View.VISIBLE ? "no network" : "none";
    }
}
