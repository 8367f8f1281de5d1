/*
 * Checks the push and location paths. The Firebase token reaches the setvars and favorite posts
 * and the app URL, and the token is empty when notifications are off. Push messages with
 * target_url or url are loaded. Launch intents with an outside URL or a deep link are handled. The
 * last known location reaches setvars.
 */
package com.sytato.stppalma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.Map;

// push token, push message, deep link, location
public class PushTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenReachesTheVendorApiAndTheUrl() throws Exception {
        start(null);
        assertTrue(Constants.TOKEN.length() > 0);
        // nextPost returns the form fields of the next post the server got on that endpoint.
        Map<String, String> setvars = api.nextPost("setvars");
        assertEquals(Constants.TOKEN, setvars.get("token"));
        assertEquals("device-1", setvars.get("uuid"));
        assertEquals("stp-palma", setvars.get("company"));
        assertEquals(Constants.TOKEN, api.nextPost("favorite").get("token"));
        assertTrue(loadedUrl().endsWith("&token=" + Constants.TOKEN));
    }

    @Test
    public void notificationsOffLoadsTheUrlWithAnEmptyToken() {
        // With notifications disabled no token is obtained, so the URL ends with an empty token=
        // and the stored token is "".
        notificationsOff();
        start(null);
        assertEquals("https://app.appvendor.example/stp-palma?customapp=1&uuid=device-1&token=", loadedUrl());
        assertEquals("", activity.getSharedPreferences("sytato.custom.app.stp-palma", 0).getString("token", null));
    }

    @Test
    public void messageWithTargetUrlShowsDialogAndVerLoadsIt() {
        start(null);
        // A message with title, body and target_url shows a dialog. Its positive button loads the
        // target with token and uuid added after &, because the target already has a query
        // (?id=4).
        receive(Map.of("title", "Aviso", "body", "Nueva parada", "target_url", "https://app.appvendor.example/stp-palma/news?id=4"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Aviso", shadowOf(dialog).getTitle());
        assertEquals("Nueva parada", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://app.appvendor.example/stp-palma/news?id=4&token=" + Constants.TOKEN + "&uuid=device-1", loadedUrl());
    }

    @Test
    public void messageWithUrlLoadsIt() {
        start(null);
        // The url field has no query, so ? starts the added customapp=1, token and uuid.
        receive(Map.of("url", "https://app.appvendor.example/stp-palma/offers"));
        assertEquals("https://app.appvendor.example/stp-palma/offers?customapp=1&token=" + Constants.TOKEN + "&uuid=device-1",
                loadedUrl());
    }

    @Test
    public void launchUrlOffTheAppSiteIsNotLoaded() {
        // A launch url on another host is ignored and the default app URL is loaded.
        start(new Intent().putExtra("url", "https://elsewhere.example/page"));
        assertEquals("https://app.appvendor.example/stp-palma?customapp=1&uuid=device-1&token=" + Constants.TOKEN, loadedUrl());
    }

    @Test
    public void deepLinkIsHandedToTheApp() throws Exception {
        String link = "https://stp-palma.example/line/3?stop=12";
        // A VIEW intent's link is passed URL-encoded in a url parameter of the app URL, with
        // customapp=3.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals("https://app.appvendor.example/stp-palma?customapp=3&url=" + URLEncoder.encode(link, "UTF-8")
                + "&uuid=device-1&token=" + Constants.TOKEN, loadedUrl());
    }

    @Test
    public void lastKnownLocationReachesSetvars() throws Exception {
        notificationsOff();
        // The last known GPS fix is 39.57, 2.65, and setvars carries it as the strings "39.57" and
        // "2.65".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.57);
        location.setLongitude(2.65);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        start(null);
        Map<String, String> setvars = api.nextPost("setvars");
        assertEquals("39.57", setvars.get("lat"));
        assertEquals("2.65", setvars.get("lon"));
        assertEquals("stp-palma", setvars.get("company"));
    }

    @Test
    public void withoutLocationPermissionItIsRequested() {
        start(null);
        // Without the location permission, start asks for ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private void notificationsOff() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    }

    // the message as Firebase hands it to the app's messaging service
    private void receive(Map<String, String> data) {
        // The messaging service is built as Android would and called directly; idle then lets
        // MainActivity's subscriber act.
        Robolectric.buildService(SytatoMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        idle();
    }
}
