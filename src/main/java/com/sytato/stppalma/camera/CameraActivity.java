/*
 * Shows a ZXing scanner full screen and finishes at the first decoded code or on back. Either way,
 * the launcher's content and type extras are sent back with the result. The camera runs only
 * between onResume and onPause, and only once camera permission is held.
 */
package com.sytato.stppalma.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

// scans a code for the page: extras in "content" (the page's URL) and "type";
// out "content" (the text, "-1" when left with back), "origin" and "type"
public class CameraActivity extends Activity implements ZXingScannerView.ResultHandler {

    private static final int RP_CAMERA = 1;

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
        // The permission dialog pauses this activity, and when it closes onResume runs again and
        // starts the camera if the permission was granted. If it was denied, the view stays
        // without a camera until back is pressed.
        if (!cameraGranted()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RP_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraGranted()) {
            // The handler is set before startCamera, so the first decoded frame reaches
            // handleResult.
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground, including while the
        // permission dialog is up.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // Example: scanning ABC-123 after a native-scan launch returns RESULT_OK with content
        // ABC-123, origin set to the page URL and type native-scan.
        finishWith(RESULT_OK, result.getText());
    }

    @Override
    public void onBackPressed() {
        // Back is turned into RESULT_CANCELED with content "-1", so the caller still gets origin
        // and type.
        finishWith(RESULT_CANCELED, "-1");
    }

    private boolean cameraGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void finishWith(int resultCode, String content) {
        Intent data = new Intent();
        data.putExtra("content", content);
        // The launcher's "content" extra comes back as "origin", because "content" now holds the
        // scan. A missing extra comes back as null.
        data.putExtra("origin", getIntent().getStringExtra("content"));
        data.putExtra("type", getIntent().getStringExtra("type"));
        setResult(resultCode, data);
        finish();
    }
}
