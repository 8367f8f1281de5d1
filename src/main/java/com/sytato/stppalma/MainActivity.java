/*
 * Hosts one WebView that shows the client's web app and links it to native features: remote
 * configuration, an optional injected script, push token, location, file upload and a camera
 * scanner. onCreate first fetches the configuration and plugin script on a worker thread and waits
 * for it. It then builds the WebView, its chrome and web clients and the JavaScript bridge. The
 * first page loads once the Firebase token arrives (through TokenEvent), or at once when
 * notifications are off. EventBus events switch between splash, page and no-network views and
 * trigger reloads, so registration spans onStart to onDestroy. Every page load goes through a
 * contentPlayerRun method, which validates the URL and appends token and uuid parameters.
 */
package com.sytato.stppalma;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.sytato.stppalma.camera.CameraActivity;
import com.sytato.stppalma.events.CameraScanEvent;
import com.sytato.stppalma.events.ClientChangeEvent;
import com.sytato.stppalma.events.PageLoadFinishEvent;
import com.sytato.stppalma.plugins.PluginsLoader;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Single-screen activity; its state fields are read and written both by lifecycle callbacks and by
 * EventBus handlers, so their order of arrival decides what is shown and loaded.
 */
public class MainActivity extends Activity {

    /**
     * Request code for the startup location request made by checkLocationPermission; kept apart
     * from RP_ACCESS_LOCATION so onRequestPermissionsResult only answers the WebView's pending
     * geolocation prompt.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1000;
    /**
     * Request code used when a web page's geolocation prompt needs the system permission first.
     */
    private static final int RP_ACCESS_LOCATION = 1001;

    /**
     * Origin and callback of the WebView geolocation prompt waiting on the permission dialog;
     * onRequestPermissionsResult answers them.
     */
    private String mGeolocationOrigin;
    private GeolocationPermissions.Callback mGeolocationCallback;

    /**
     * onActivityResult matches this code to hand the chosen files to uploadMessage.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    /**
     * Latitude and longitude as strings; empty until getLastLocation succeeds, so calls that send
     * them can go out with empty values if they run first.
     */
    protected String latitude = "";
    protected String longitude = "";
    /**
     * Set from ANDROID_ID in onCreateStuff and appended to loaded URLs as the uuid parameter.
     */
    protected String uuid = "";
    protected String mac = "";

    //start componentes interface
    private ImageView tempscreen;
    private LinearLayout noNetwork;
    private WebView mWebView;

    /**
     * Cleared by NoInternetEvent and set again by InternetBackEvent; decides whether
     * hideSplashScreen reveals the page or the no-network layout.
     */
    private boolean networkAvailable = true;
    /**
     * Makes hideSplashScreen act only once; InternetBackEvent does nothing until this is true.
     */
    private boolean splashScreenDone = false;
    /**
     * Set on the first PageLoadFinishEvent; while false, InternetBackEvent reloads the start URL.
     */
    private boolean beenLoadedAtLeastOnce = false;
    private SytatoWebViewClient sytatoWebViewClient;

    /**
     * Starts as a default config so its fields can be read even when no fetch has completed;
     * loadConfigForClient replaces it.
     */
    private RskConfig configFromRsk = new RskConfig();
    private PluginsLoader pluginsLoader;
    /**
     * Cache path of the downloaded plugin script, or null when there is none or the download
     * failed.
     */
    private String jsPluginFilename = null;

    /**
     * Pending file-chooser callback; the WebView expects exactly one onReceiveValue per chooser,
     * so it is answered and cleared in every path.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private FusedLocationProviderClient fusedLocationClient;
    private ZXingScannerView mScannerView;

    private final int BARCODE_READER_REQUEST_CODE = 1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground but registration lasts until onDestroy;
        // EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so no event handler reaches the plugins loader after it is destroyed.
        EventBus.getDefault().unregister(this);
        pluginsLoader.destroy();
        super.onDestroy();
    }

    /**
     * The configuration must be loaded before onCreateStuff, which reads its user agent, plugin
     * flag and username; loadConfigForClient blocks until the fetch ends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadConfigForClient("stp-palma");

        onCreateStuff();

    }

    /**
     * Runs the network fetch on a separate thread, because Android forbids network access on the
     * main thread, then joins it so the call returns only with the result in place.
     */
    private void loadConfigForClient(final String company) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Resets both values first, so a failed fetch for a new client leaves defaults
                // rather than the previous client's config and plugin.
                configFromRsk = new RskConfig();
                jsPluginFilename = null;
                try {
                    configFromRsk = getConfigFromRsk(company);
                    if (configFromRsk.withJSPlugin) {
                        jsPluginFilename = downloadJSPlugin(configFromRsk);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * GETs API_URL + "config/" + company, e.g. "config/stp-palma", with 3-second connect and read
     * timeouts, and parses a 200 JSON body into RskConfig. Any other status gives a default
     * config. Timeouts and connection errors throw IOException to the caller.
     */
    private RskConfig getConfigFromRsk(String company) throws IOException {
        URL url = new URL(Constants.API_URL + "config/" + company);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(3000);
        urlConnection.setReadTimeout(3000);
        int statusCode = urlConnection.getResponseCode();

        if (statusCode == HttpURLConnection.HTTP_OK) {
            try (InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8)) {
                Gson gson = new Gson();
                return gson.fromJson(inputStreamReader, RskConfig.class);
            }
        }

        urlConnection.disconnect();
        return new RskConfig();
    }

    private void onCreateStuff() {
        // Builds the screen; it must run after the config is loaded and before any page load,
        // because later steps read configFromRsk and mWebView.
        setContentView(R.layout.activity_main);

        tempscreen = findViewById(R.id.tempscreen);
        noNetwork = findViewById(R.id.noNetworkLayout);
        uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        scheduleJob();

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setTextZoom(100);

        // When the config gives a template, it replaces the WebView's user agent; see
        // setCustomUserAgent.
        if (configFromRsk.customUserAgentAndroid != null) {
            setCustomUserAgent(configFromRsk.customUserAgentAndroid);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Ask for the location permission first if it has not been granted yet;
                // the web page gets its answer in onRequestPermissionsResult, or a refusal
                // at once when the user refused it before

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The permission is checked at each prompt, because the user can revoke it in
                    // settings while the app is running.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        // When the system says a rationale should be shown, the user refused
                        // before, and the page is denied without a dialog. Otherwise the dialog is
                        // requested and the prompt is parked for onRequestPermissionsResult.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, RP_ACCESS_LOCATION);

                            mGeolocationOrigin = origin;
                            mGeolocationCallback = callback;
                        } else {
                            callback.invoke(origin, false, false);
                        }

                    } else {

                        callback.invoke(origin, true, false);

                    }

                } else {

                    // Below Android M, permissions are granted at install time, so the page is
                    // allowed directly.
                    callback.invoke(origin, true, false);

                }

            }

            // Handles file inputs in the page by starting the system picker for the accept types
            // given by the WebView.
            @SuppressLint("NewApi")
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // Only one chooser can be pending; an older callback is answered with null so its
                // page request does not wait forever.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {

                    // Returning false tells the WebView this callback will not be invoked, so it
                    // is dropped here and onActivityResult ignores the result.
                    uploadMessage = null;
                    Toast.makeText(getApplicationContext(), "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }
        });


        // Needs configFromRsk and jsPluginFilename, so it runs after loadConfigForClient has
        // finished.
        loadWebViewClient();

        // Page scripts reach the native bridge as the global object SytatoHandler.
        mWebView.addJavascriptInterface(new JavaScriptInterfaceBridge(this, mWebView), "SytatoHandler");

        pluginsLoader = PluginsLoader.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.setAcceptThirdPartyCookies(mWebView, true);
            }
        }

        // Starts with the splash shown and portrait locked; hideSplashScreen or NoInternetEvent
        // change this later.
        tempscreen.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
        noNetwork.setVisibility(View.INVISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // With notifications on, the first load waits for fetchFirebaseToken, which loads on
        // failure or posts TokenEvent on success. With notifications off, an empty token is stored
        // and the page loads at once.
        if (checkNotifySetting()) {
            fetchFirebaseToken();
        } else {
            saveVariableIntoDisk("token", "");
            loadURL();
        }

        // The location is read only when checkLocationPermission reports true; getLastLocation
        // checks again and returns early without a grant.
        if (checkLocationPermission()) {

            getLastLocation();

        }

        // Must be false, or loadURL never loads anything.
        fromUrlScheme = false;
        initInstallReferer();
    }

    private void setCustomUserAgent(String agentTemplate) {
        // Replaces every "%useragent%" in the template with the default agent; e.g. "Client
        // %useragent%" becomes "Client " followed by the WebView's own agent string.
        String newUserAgent = agentTemplate.replace("%useragent%", mWebView.getSettings().getUserAgentString());

        mWebView.getSettings().setUserAgentString(newUserAgent);
    }

    /**
     * Every finished page load calls hideSplashScreen, but only the first one changes the views.
     */
    @Subscribe
    public void onEvent(PageLoadFinishEvent event) {
        hideSplashScreen();
        beenLoadedAtLeastOnce = true;
    }

    /**
     * One-shot switch from the splash to either the page or the no-network layout, based on
     * networkAvailable, and then unlocks the orientation.
     */
    public void hideSplashScreen() {
        if (!splashScreenDone) {
            splashScreenDone = true;
            tempscreen.setVisibility(View.INVISIBLE);

            if (networkAvailable) {
                mWebView.setVisibility(View.VISIBLE);
                noNetwork.setVisibility(View.INVISIBLE);
            } else {
                mWebView.setVisibility(View.INVISIBLE);
                noNetwork.setVisibility(View.VISIBLE);
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    private void loadWebViewClient() {
        // The plugin script is read only when the config asks for it and the download produced a
        // file; otherwise the web client gets null.
        String jsPlugin = null;

        if (configFromRsk.withJSPlugin && jsPluginFilename != null) {
            jsPlugin = getJSContent(jsPluginFilename);
        }

        sytatoWebViewClient = new SytatoWebViewClient(jsPlugin, this, configFromRsk.username);
        mWebView.setWebViewClient(sytatoWebViewClient);
    }

    /**
     * Only RP_ACCESS_LOCATION is answered; it completes the geolocation prompt parked in
     * onGeolocationPermissionsShowPrompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Note: Other permissions are requested at app startup
        switch (requestCode) {
            case RP_ACCESS_LOCATION: {

                // An empty grantResults array, which comes from a cancelled request, counts as a
                // refusal.
                final boolean access_fine_location_granted = (
                        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);


                // Handle access to location services

                if (mGeolocationCallback != null) {
                    mGeolocationCallback.invoke(mGeolocationOrigin, access_fine_location_granted, false);
                }

            }
        }
    }

    /**
     * Reads the plugin file in one read and prefixes "var isRskJsPluginInjected=true;" so page
     * code can detect the injection. It returns "" rather than null on an IOException.
     */
    private String getJSContent(String filename){
        try {

            InputStream in = new FileInputStream(filename);

            // Read the entire file
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outStream.write("var isRskJsPluginInjected=true;".getBytes());
            outStream.write(buffer);

            return outStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Streams the script at rskPluginJsUrl, with 3-second timeouts, into the fixed file
     * layout-app.js in the cache dir, overwriting any earlier client's script, and returns its
     * path. The try-with-resources block closes both streams even on failure.
     */
    private String downloadJSPlugin(RskConfig configFromRsk) throws IOException {
        URL url = new URL(configFromRsk.rskPluginJsUrl);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        connection.connect();

        InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
        String filename = getCacheDir().getAbsoluteFile().toString()+"/layout-app.js";
        try (input; OutputStream output = new FileOutputStream(filename)) {

            byte[] data = new byte[1024];

            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
        }

        return filename;
    }

    /**
     * Shows the no-network layout at once, hiding the splash and page. The second orientation call
     * replaces the first, leaving the orientation fixed as NOSENSOR until connectivity returns.
     */
    @Subscribe
    public void onEvent(NoInternetEvent event) {
        tempscreen.setVisibility(View.INVISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
        noNetwork.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        networkAvailable = false;


    }

    /**
     * Ignored until the splash is done. Coming back from offline, the page is revealed after 1.5
     * seconds; otherwise it is shown at once. The start URL is loaded again only if no page has
     * finished loading yet.
     */
    @Subscribe
    public void onEvent(InternetBackEvent event) {
        if (splashScreenDone) {
            if (!networkAvailable) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tempscreen.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                        noNetwork.setVisibility(View.INVISIBLE);
                    }
                }, 1500L);

            } else {
                tempscreen.setVisibility(View.INVISIBLE);
                mWebView.setVisibility(View.VISIBLE);
                noNetwork.setVisibility(View.INVISIBLE);
            }
            if (!beenLoadedAtLeastOnce) {
                loadURL();
            }
            networkAvailable = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

    }

    /**
     * Replaces the activity's intent with the notification's, so loadURL reads its data and extras
     * (target_url, title, body, url).
     */
    @Subscribe
    public void onEvent (NotificationRecievedEvent event){
        setIntent(event.getI());
        loadURL();
    }

    private boolean fromUrlScheme;

    // the client's web app: the only site that the launch extras may open
    private static final String APP_SITE = "https://app.appvendor.example/";

    /**
     * Chooses the start page from the current intent. Intent data is wrapped, URL-encoded, as a
     * customapp=3 url parameter. A target_url extra opens a dialog whose "Ver" button loads it.
     * Otherwise the customapp=1 page is used, or a url extra when it lies under APP_SITE.
     */
    private void loadURL() {
        if (mWebView != null) {

            if (!fromUrlScheme) {
                // Callers include async callbacks and EventBus handlers, and WebView and dialog
                // calls must run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Uri data = getIntent().getData();
                        String scheme = null;

                        if (data != null) {
                            scheme = data.toString();
                        }

                        if (scheme != null) {

                            try {
                                // Encoding keeps the data URL's own '?', '&' and '=' from mixing
                                // with the outer query; e.g. "a?b=1" becomes "a%3Fb%3D1".
                                scheme = URLEncoder.encode(scheme, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            String loadUrl = "https://app.appvendor.example/stp-palma?customapp=3&url=" + scheme + "&uuid=" + uuid + "&token=" + Constants.TOKEN;
                            Log.i(Constants.LOG, "LoadUrlCaller1");
                            contentPlayerRun1(loadUrl);
                        } else {

                            String loadurl = "https://app.appvendor.example/stp-palma?customapp=1&uuid=" + uuid + "&token=" + Constants.TOKEN;
                            if (getIntent().hasExtra("target_url")) {
                                // The splash is hidden so the dialog is shown over the app rather
                                // than the splash image.
                                tempscreen.setVisibility(View.INVISIBLE);

                                String target_url = getIntent().getStringExtra("target_url");
                                // Only URLs starting with APP_SITE are kept. A rejected one
                                // becomes null, so validateUrl throws in contentPlayerRun2 and
                                // "Ver" loads nothing.
                                if (target_url != null && !target_url.startsWith(APP_SITE)) {
                                    target_url = null;
                                }
                                if (target_url != null) {
                                    // Picks the right separator; e.g. "…/news" becomes
                                    // "…/news?token=T&uuid=U", and "…/news?id=5" becomes
                                    // "…/news?id=5&token=T&uuid=U". getUrl then adds nothing,
                                    // since both parameters are present.
                                    if (target_url.contains("?")) {
                                        target_url = target_url + "&token=" + Constants.TOKEN + "&uuid=" + uuid;
                                    } else {
                                        target_url = target_url + "?token=" + Constants.TOKEN + "&uuid=" + uuid;
                                    }
                                }

                                // Skips the dialog when the activity is going away, since showing
                                // a dialog on a finishing activity fails.
                                if (!isFinishing()) {

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(getIntent().getStringExtra("title"));
                                    builder.setMessage(getIntent().getStringExtra("body"));

                                    final String finalTarget_url = target_url;
                                    builder.setPositiveButton("Ver", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            contentPlayerRun2(finalTarget_url);
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    final AlertDialog alert = builder.create();
                                    alert.setCanceledOnTouchOutside(false);
                                    alert.show();

                                }

                            } else {

                                if (getIntent().getExtras() != null) {

                                    Bundle extras = getIntent().getExtras();
                                    if (extras != null) {

                                        String urlFromPayload = extras.getString("url");
                                        if (urlFromPayload != null) {
                                            // The url extra replaces the default page only when it
                                            // is non-empty and starts with APP_SITE; any other
                                            // value keeps the customapp=1 page.
                                            if (!urlFromPayload.equalsIgnoreCase("") && urlFromPayload.startsWith(APP_SITE)) {
                                                loadurl = urlFromPayload;
                                            }
                                        }

                                    }

                                }

                                contentPlayerRun3(loadurl);

                            }
                        }
                    }
                });
            }

        }
    }

    //start activity for result
    static final int TAKE_QR_REQUEST = 1243;

    //on result receiver
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles two requests: files from the web chooser and codes from CameraActivity.
        super.onActivityResult(requestCode, resultCode, data);

        // parseResult gives null on a cancel, which tells the page no file was picked; the
        // callback is then cleared so the next chooser starts fresh.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) {
                return;
            } else {
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadMessage = null;
            }
        }

        if (requestCode == TAKE_QR_REQUEST) {

            // The scanner reply carries the scanned content, the page URL that asked for the scan
            // ("origin") and the scan type; a content of "-1" is treated as no result and nothing
            // loads.
            String content = data.getStringExtra("content");
            String url = data.getStringExtra("origin");
            String type = data.getStringExtra("type");
            if (content.equalsIgnoreCase("-1")) {
                return;
            }

            if (type != null) {
                // For "native-scan-url", a plain code fills %code% in the origin URL, e.g.
                // "…?c=%code%" with "123" gives "…?c=123"; content starting with http is loaded as
                // the URL itself.
                if (type.equalsIgnoreCase("native-scan-url")) {

                    if (!content.startsWith("http") && !content.startsWith("https")) {
                        url = url.replace("%code%", content);
                    } else {
                        url.replace("#native-scan-url", "");
                        url = content;
                    }
                }
            }

            if (type != null) {
                // For "native-scan", the "#native-scan" marker is stripped and a plain code fills
                // %code%; content that looks like a URL (http or www) ends the handling without
                // loading.
                if (type.equalsIgnoreCase("native-scan")) {

                    url = url.replace("#native-scan", "");

                    if (!content.startsWith("http") && !content.startsWith("https") && !content.startsWith("www")) {
                        url = url.replace("%code%", content);
                    } else {
                        return;
                    }
                }
            }

            // With a plugin, the URL is loaded directly. Without one, it is wrapped as the encoded
            // url parameter of a customapp=3 page, and getUrl then appends "&token=…&uuid=…"
            // because the wrapper already has a '?'.
            if (configFromRsk.withJSPlugin) {
                Log.i(Constants.LOG, "LoadUrlCaller4");
                contentPlayerRun4(url);
            } else {

                try {
                    url = URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String loadUrl = "https://app.appvendor.example/stp-palma?customapp=3&url=" + url;
                contentPlayerRun5(loadUrl);
            }
        }

    }

    /**
     * Back walks the WebView history first and closes the activity only when there is none; the
     * key is consumed either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fires after fetchFirebaseToken stores a token: loads the start page and registers with the
     * location, token, uuid and device language, on the UI thread. The location may still be empty
     * at this point.
     */
    @Subscribe
    public void onEvent(TokenEvent event) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadURL();
                APIService.addFavorite(latitude, longitude, Constants.TOKEN, uuid, Locale.getDefault().getLanguage());
            }
        });

    }

    /**
     * Starts CameraActivity with the request's content and type; the scan comes back in
     * onActivityResult under TAKE_QR_REQUEST. Events with a null type or content are ignored.
     */
    @Subscribe
    public void onEvent (CameraScanEvent event) {
        String type = event.type();

        if (type != null) {

            String url = event.content();
            if (url != null) {

                Intent takeQR = new Intent(getBaseContext(), CameraActivity.class);
                takeQR.putExtra("content", url);
                takeQR.putExtra("type", type);
                startActivityForResult(takeQR, TAKE_QR_REQUEST);
            }

        }

    }

    /**
     * Switches to another client: strips "#client-change", reads the new-client-username query
     * parameter (the last one wins), reloads config and plugin, and hands them to the existing web
     * client. A missing parameter leaves displayUsername null, and it is passed on as null.
     */
    @Subscribe
    public void onEvent (ClientChangeEvent event) throws URISyntaxException {
        if (event.type() != null) {
            String url = event.content().replace("#client-change", "");
            String displayUsername = null;

            List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), StandardCharsets.UTF_8);
            for (NameValuePair param : params) {
                if (param.getName().equals("new-client-username")) {
                    displayUsername = param.getValue();
                }
            }

            // Blocks this thread until the new config and plugin are fetched, so the plugin check
            // below sees the new values.
            loadConfigForClient(displayUsername);

            String jsPlugin = null;
            if (configFromRsk.withJSPlugin && jsPluginFilename != null) {
                jsPlugin = getJSContent(jsPluginFilename);
            }

            sytatoWebViewClient.changeContent(jsPlugin, displayUsername, event.view(), url);
        }

    }

    /**
     * setIntent is not called here, so getIntent keeps returning the intent the activity was
     * created with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Posted to the main looper so bridge callers on other threads can use it. The color string
     * must suit Color.parseColor, e.g. "#FF0000", or it throws on the main thread.
     */
    public void setStatusBarColor(final String color) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor(color));
                }
            }
        });
    }

    /**
     * Asks for dark status-bar icons on Android M and later; setSystemUiVisibility replaces any
     * other system UI flags set before.
     */
    public void setStatusBarGrey() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        });
    }

    /**
     * Schedules NetworkSchedulerService with job id 0, no deadline wait and no network
     * requirement, so it runs as soon as possible. Scheduling again with the same id replaces the
     * pending job.
     */
    private void scheduleJob() {
        ComponentName serviceName = new ComponentName(this, NetworkSchedulerService.class);
        JobInfo jobInfo = new JobInfo.Builder(0, serviceName)
                .setOverrideDeadline(0)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .build();

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Opens an Install Referrer connection and closes it as soon as setup finishes, whatever the
     * response code.
     */
    private void initInstallReferer() {
        InstallReferrerClient mReferrerClient = InstallReferrerClient.newBuilder(this).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                mReferrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Returns true when the permission is granted, and also when a rationale should be shown;
     * getLastLocation then finds no grant and returns. In the remaining case it starts the system
     * request and returns false.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                return true;
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Either fine or coarse permission is enough. The last known location can be null, and then
     * nothing is stored or sent. A non-null fix is kept as strings and sent with the current
     * token.
     */
    private void getLastLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    APIService.sendSetVars(latitude, longitude, Constants.TOKEN, uuid, "stp-palma");
                }
            }
        });
    }

    /**
     * Loads the stored token first so URLs built before the callback already carry it. Failure
     * stores an empty token and loads the page. Success stores the token, sends it with location
     * and uuid, and posts TokenEvent, which loads the page.
     */
    private void fetchFirebaseToken() {
        Constants.TOKEN = getVariableFromDisk("token", "");

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            saveVariableIntoDisk("token", "");
                            loadURL();
                            Log.i(Constants.LOG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();

                        saveVariableIntoDisk("token", token);
                        Constants.TOKEN = token;
                        APIService.sendSetVars(latitude, longitude, Constants.TOKEN, uuid, "stp-palma");

                        Log.i(Constants.LOG, "fetchFirebaseToken received", task.getException());

                        boolean isToken = getSharedPreferences("sytato.custom.app.stp-palma", Context.MODE_PRIVATE).contains("token");

                        if (!isToken)
                            saveVariableIntoDisk("token", token);

                        EventBus.getDefault().post(new TokenEvent());
                    }
                });
    }
    /**
     * Writes to the same preferences file that fetchFirebaseToken checks; commit writes
     * synchronously on the calling thread, so the value is on disk when the call returns.
     */
    private void saveVariableIntoDisk(String key, String value) {
        SharedPreferences prefs = getSharedPreferences("sytato.custom.app.stp-palma", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getVariableFromDisk(String key, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences("sytato.custom.app.stp-palma", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }
    /**
     * The value decides in onCreateStuff whether the first load waits for a Firebase token.
     */
    private boolean checkNotifySetting() {
        boolean notificationStatusEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        Log.i(Constants.LOG, "user has enabled push notifications = " + notificationStatusEnabled);

        return notificationStatusEnabled;
    }

    private String getUrl(String url) {
        if (!url.contains("?")) {
            url += "?customapp=1";
        }

        if (!url.contains("token=")) {
            url += "&token=" + Constants.TOKEN;
        }

        if (!url.contains("uuid=")) {
            url += "&uuid=" + uuid;
        }

        Log.i(Constants.LOG, "Loading URL: "+url);
        return url;
    }

    /**
     * Accepts only non-null http or https URLs with no "javascript" substring anywhere, including
     * paths and parameters; it throws otherwise. Callers ignore the true result and rely on the
     * exception to skip loading.
     */
    private boolean validateUrl(String url) throws Exception {
        if (url != null && !url.contains("javascript") && (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)))
            return true;
        else
            throw new Exception("Invalid URL: "+url);
    }


    //LOAD URL RUN METHODS
    private void contentPlayerRun1(String url) {
        // The five contentPlayerRun methods share one body: validate, append parameters with
        // getUrl, load. An invalid URL is only logged and the WebView keeps its current page. This
        // one loads the intent-data page from loadURL.
        try {
            validateUrl(url);
            mWebView.loadUrl(getUrl(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the target_url chosen in the notification dialog; a null URL fails validation.
     */
    private void contentPlayerRun2(String url) {
        try {
            validateUrl(url);
            mWebView.loadUrl(getUrl(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the default start page or the permitted url extra from loadURL.
     */
    private void contentPlayerRun3(String url) {
        try {
            validateUrl(url);
            mWebView.loadUrl(getUrl(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a scanned or scan-built URL directly when a plugin is configured.
     */
    private void contentPlayerRun4(String url) {
        try {
            validateUrl(url);
            mWebView.loadUrl(getUrl(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the customapp=3 wrapper built from a scan result.
     */
    private void contentPlayerRun5(String url) {
        try {
            validateUrl(url);
            mWebView.loadUrl(getUrl(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
