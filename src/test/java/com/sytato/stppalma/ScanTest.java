/*
 * Exercises QR scanning end to end. A marker URL goes through SytatoWebViewClient, and
 * MainActivity starts CameraActivity for a result. A synthetic frame holding a real QR code is
 * decoded, and the result is handed back to MainActivity, whose loaded URL shows the outcome.
 */
package com.sytato.stppalma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sytato.stppalma.camera.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

// QR scan: page URL, scanner, result back through MainActivity.onActivityResult
public class ScanTest extends AppTestBase {
    private ShadowActivity.IntentForResult request;

    @Before
    public void backCamera() {
        // Registers a back camera with the shadow camera and grants camera permission, so
        // CameraActivity.onResume starts the camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scannedCodeGoesIntoThePageUrl() throws Exception {
        start(null);
        // Example: ABC-123 replaces %code% in the page URL, the fragment is dropped, and token and
        // uuid are appended with & since a query exists.
        scan(openScanner("https://app.appvendor.example/stp-palma/check?code=%code%#native-scan"), "ABC-123");
        assertEquals("https://app.appvendor.example/stp-palma/check?code=ABC-123&token=" + Constants.TOKEN + "&uuid=device-1",
                loadedUrl());
    }

    @Test
    public void scannedUrlIsLoadedForNativeScanUrl() throws Exception {
        start(null);
        // For native-scan-url the scanned text itself is loaded as a URL, with customapp=1, token
        // and uuid added.
        scan(openScanner("https://app.appvendor.example/stp-palma/go?to=%code%#native-scan-url"),
                "https://app.appvendor.example/stp-palma/item/7");
        assertEquals("https://app.appvendor.example/stp-palma/item/7?customapp=1&token=" + Constants.TOKEN + "&uuid=device-1",
                loadedUrl());
    }

    @Test
    public void backPressedLoadsNothing() {
        start(null);
        String before = loadedUrl();
        CameraActivity camera = openScanner("https://app.appvendor.example/stp-palma/check?code=%code%#native-scan");
        // Back returns RESULT_CANCELED with content "-1", and the loaded URL stays as it was.
        camera.onBackPressed();
        returnResult(camera);
        assertEquals(before, loadedUrl());
    }

    private CameraActivity openScanner(String pageUrl) {
        // true means the marker was caught. MainActivity then starts CameraActivity for a result
        // with the launch intent recorded here.
        assertTrue(client().shouldOverrideUrlLoading(webView, pageUrl));
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
    }

    private void returnResult(CameraActivity camera) {
        assertTrue(camera.isFinishing());
        // Hands the camera's result code and intent to MainActivity as onActivityResult would
        // receive them.
        shadowOf(activity).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    // a QR code drawn dark on a white 640x480 NV21 frame, in the scanner's framing rect
    private void scan(CameraActivity camera, String text) throws Exception {
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        // The preview child appears once the camera has opened. The loop waits at most 100 × 20 ms
        // = 2 s, idling the main looper each round.
        for (int i = 0; i < 100 && scanner.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        // The framing rect is asked for in preview coordinates of the 640×480 frame, so the code
        // lands where the scanner looks.
        Rect rect = scanner.getFramingRectInPreview(640, 480);
        int size = Math.min(rect.width(), rect.height());
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 is a full luma plane plus half as many chroma bytes: 640×480 = 307200 plus 153600
        // gives 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // All white. Only luma bytes, at row × 640 + column, are later set to 0 for dark modules.
        Arrays.fill(frame, (byte) 255);
        // Centres the QR matrix on the framing rect.
        int left = rect.centerX() - qr.getWidth() / 2;
        int top = rect.centerY() - qr.getHeight() / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    frame[(top + y) * 640 + left + x] = 0;
                }
            }
        }
        // Camera.open() yields the shadow camera. idle runs what the decode posted to the main
        // thread, so handleResult has finished the activity before the result is returned.
        scanner.onPreviewFrame(frame, Camera.open());
        idle();
        returnResult(camera);
    }
}
