// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services on a device.
// getToken() completes at once with a fresh random registration token, as the FCM server issues one.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final SecureRandom random = new SecureRandom();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // New token each call, unlike Firebase, which returns the same one until it rotates.
        return Tasks.forResult(part(16) + ":APA91b" + part(100));
    }

    private String part(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
